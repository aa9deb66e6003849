/*
 * Extends Activiti's process diagram canvas so callers can outline an element with a colored,
 * thick rounded rectangle on the inherited graphics context; the constructors only pass their
 * sizes through to the parent.
 */
package au.com.cylalio.flow.image

import java.awt.Color
import java.awt.Paint
import java.awt.Stroke
import java.awt.geom.RoundRectangle2D

import org.activiti.engine.impl.bpmn.diagram.ProcessDiagramCanvas
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Override to add method to draw highlight
 *
 */
public class FlowProcessDiagramCanvas extends ProcessDiagramCanvas{

	private static Log log = LogFactory.getLog("au.com.cylalio.flow.image.FlowProcessDiagramCanvas")
	
  public FlowProcessDiagramCanvas(int width, int height) {
	  super(width, height)	 
  }
  public FlowProcessDiagramCanvas(int width, int height, int minX, int minY) {
	  super(width, height, minX, minY)
  }
  /**
   * Draw highligh around an element - roundrectangle.
   */
  public void drawHighLight(int x, int y, int width, int height, Color color) {
	// Save the current paint and stroke so this highlight leaves later drawing on the canvas
	// unchanged.
	Paint originalPaint = g.getPaint()
	Stroke originalStroke = g.getStroke()
	
	g.setPaint(color)
	g.setStroke(THICK_TASK_BORDER_STROKE)
	
	// Corner arcs are 20 wide and 20 high.
	RoundRectangle2D rect = new RoundRectangle2D.Double(x,y,width,height,20,20)
	g.draw(rect)
	
	// Restore the saved state.
	g.setPaint(originalPaint)
	g.setStroke(originalStroke)
  }
}
