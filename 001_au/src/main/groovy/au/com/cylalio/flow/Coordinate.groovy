/*
 * Shifts a box's absolute position by an origin (minX, minY) and pads it with a fixed three-unit
 * margin, giving relative corners and padded size for drawing.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class Coordinate {
  int x
  int y
  int height
  int width
  int minX
  int minY

  private int leftCorrection = 3
  private int topCorrection = 3

  private static Log log = LogFactory.getLog("au.com.cylalio.flow.Coordinate")

  int getTopLeftX() {
    return x - minX
  }

  int getTopLeftY() {
    return y - minY
  }

  int getBottomRightX() {
    return x + width - minX
  }

  int getBottomRightY() {
    return y + height - minY
  }

  int getTop() {
    return topLeftY + topCorrection
  }

  int getLeft() {
    return topLeftX + leftCorrection
  }

  int getCorrectedHeight() {
    // The margin is added on both sides, so height 20 gives 26.
    return height + 2 * topCorrection
  }

  int getCorrectedWidth() {
    return width + 2 * leftCorrection
  }

}
