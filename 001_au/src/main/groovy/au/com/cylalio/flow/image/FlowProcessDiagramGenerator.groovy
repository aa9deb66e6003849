/*
 * Renders a process definition's diagram into an image stream, adding colored highlights that mark
 * each activity's state. Both public entry points work in three steps. They size a canvas from the
 * bounds of all activities and sequence-flow waypoints, draw every activity through the inherited
 * Activiti drawing routine, and then overlay a highlight over each selected activity's bounds. One
 * path takes three id lists, with a fixed color per list. The other takes a per-activity status
 * map and turns each status into a color. The canvas becomes an image only when generateImage is
 * called with the requested image type.
 */
package au.com.cylalio.flow.image

import au.com.cylalio.flow.activiti.FlowStatus

import java.awt.Color

import org.activiti.engine.impl.bpmn.diagram.ProcessDiagramCanvas
import org.activiti.engine.impl.bpmn.diagram.ProcessDiagramGenerator
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity
import org.activiti.engine.impl.pvm.PvmTransition
import org.activiti.engine.impl.pvm.process.ActivityImpl
import org.activiti.engine.impl.pvm.process.TransitionImpl
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Activity specific image generator. Reuses most of the code from the ProcessDiagramGenerator, just adds
 * the activity highlights
 */
class FlowProcessDiagramGenerator extends ProcessDiagramGenerator {

    private static Log log =  LogFactory.getLog('au.com.cylalio.flow.image.FlowProcessDiagramGenerator')
    
    /**
     * Builds the canvas and encodes it straight away, so callers get a stream rather than a canvas
     * they could keep drawing on.
     */
    static InputStream generateDiagram(ProcessDefinitionEntity processDefinition, String imageType,
    List<String> failedActivities, List<String> successfulActivities, List<String> runningActivities) {
        return generateDiagram(processDefinition, failedActivities, successfulActivities, runningActivities).generateImage(imageType)
    }

    /**
     * Every activity in the definition is drawn whether or not its id appears in any list; the
     * lists only decide which extra highlights are added.
     */
    static protected ProcessDiagramCanvas generateDiagram(ProcessDefinitionEntity processDefinition,
    List<String> failedActivities, List<String> successfulActivities, List<String> runningActivities) {
        
        FlowProcessDiagramCanvas processDiagramCanvas = initProcessDiagramCanvas(processDefinition)

        // Draw activities and their sequence-flows
        for (ActivityImpl activity in processDefinition.getActivities()) {
            drawActivity(processDiagramCanvas, activity, failedActivities, successfulActivities, runningActivities)
        }

        return processDiagramCanvas
    }
    
    static protected void drawActivity(FlowProcessDiagramCanvas processDiagramCanvas, ActivityImpl activity,
    List<String> failedActivities, List<String> successfulActivities, List<String> runningActivities) {

        // The base routine draws the shape and its outgoing flows, and it is handed only the
        // failed list as its own highlight list.
        ProcessDiagramGenerator.drawActivity(processDiagramCanvas, activity, failedActivities)

        // These checks are independent rather than else-if, so an id found in several lists gets
        // every matching highlight, drawn in the order green, red, blue.
        if (successfulActivities.contains(activity.getId())) {
            processDiagramCanvas.drawHighLight(activity.getX(), activity.getY(), activity.getWidth(), activity.getHeight(), Color.GREEN)
        }
        if (failedActivities.contains(activity.getId())) {
            processDiagramCanvas.drawHighLight(activity.getX(), activity.getY(), activity.getWidth(), activity.getHeight(), Color.RED)
        }
        if (runningActivities.contains(activity.getId())) {
            processDiagramCanvas.drawHighLight(activity.getX(), activity.getY(), activity.getWidth(), activity.getHeight(), Color.BLUE)
        }
    }
    
    
   static InputStream generateDiagram(ProcessDefinitionEntity processDefinition, String imageType,
        Map<String, ImageActivityStatus> imageActivityStatusMap) {
        FlowProcessDiagramCanvas processDiagramCanvas = initProcessDiagramCanvas(processDefinition)

        // Draw activities and their sequence-flows
        for (ActivityImpl activity in processDefinition.getActivities()) {
            // An id missing from the map yields null, which leaves that activity drawn but
            // unhighlighted.
            ImageActivityStatus status = imageActivityStatusMap.get(activity.getId())
            
            drawActivity(processDiagramCanvas, activity, status)
        }

        return processDiagramCanvas.generateImage(imageType)
    }
    
    static protected void drawActivity(FlowProcessDiagramCanvas processDiagramCanvas, ActivityImpl activity,
    ImageActivityStatus imageActivityStatus) {
    
    // The empty lists give the base routine no ids to highlight, so all coloring on this path
    // comes from the status.
    ProcessDiagramGenerator.drawActivity(processDiagramCanvas, activity, new ArrayList(), new ArrayList())

    // By Groovy truth any non-null status object passes; a null skips the highlight and also keeps
    // getColorFromStatus from dereferencing null.
    if (imageActivityStatus) {
        processDiagramCanvas.drawHighLight(activity.getX(), activity.getY(), activity.getWidth(), activity.getHeight(),
                                            getColorFromStatus(imageActivityStatus))
        }
    }

    static Color getColorFromStatus(ImageActivityStatus imageActivityStatus) {
        Color color = null
        // Any status not named below, including a null status field, falls to the default branch
        // and is drawn red.
        switch (imageActivityStatus.status) {
            case FlowStatus.SUCCESS:
                color = Color.GREEN
                break
            case FlowStatus.IN_PROGRESS:
                color = Color.YELLOW
                break
            case FlowStatus.SKIPPED:
                color = Color.BLACK
                break
            case FlowStatus.PENDING:
                color = Color.GRAY
                break
            default:
                color = Color.RED
            }
        return color
    }



    /**
     * Create the processDiagramCanvas canvas.
     */
    protected static FlowProcessDiagramCanvas initProcessDiagramCanvas(ProcessDefinitionEntity processDefinition) {
        // We need to calculate maximum values to know how big the image will be in its entirety
        int minX = Integer.MAX_VALUE
        // Maxima start at 0, so the extents never go below 0. Minima start at Integer.MAX_VALUE,
        // and with no activities they reach the canvas unchanged.
        int maxX = 0
        int minY = Integer.MAX_VALUE
        int maxY = 0

        for (ActivityImpl activity in processDefinition.getActivities()) {
            if (activity.getX() + activity.getWidth() > maxX) {
                maxX = activity.getX() + activity.getWidth()
            }
            if (activity.getX() < minX) {
                minX = activity.getX()
            }
            if (activity.getY() + activity.getHeight() > maxY) {
                maxY = activity.getY() + activity.getHeight()
            }
            if (activity.getY() < minY) {
                minY = activity.getY()
            }

            // waypoints are stored as consecutive x, y pairs
            for (PvmTransition sequenceFlow in activity.getOutgoingTransitions()) {
                // The cast requires every outgoing transition to be a TransitionImpl, the type
                // that exposes waypoints.
                List waypoints = ((TransitionImpl) sequenceFlow).getWaypoints()
                // The loop reads index i + 1, so each waypoint list needs an even length. For
                // example, an activity spanning x 50 to 150 with waypoints [40, 60, 220, 60] ends
                // with minX 40 and maxX 220.
                for (int i = 0; i < waypoints.size(); i += 2) {
                    if (waypoints.get(i) > maxX) {
                        maxX = waypoints.get(i)
                    }
                    if (waypoints.get(i) < minX) {
                        minX = waypoints.get(i)
                    }

                    if (waypoints.get(i + 1) > maxY) {
                        maxY = waypoints.get(i + 1)
                    }
                    if (waypoints.get(i + 1) < minY) {
                        minY = waypoints.get(i + 1)
                    }
                }
            }
        }

        // Ten pixels are added to each maximum as a margin, and the raw minimums follow. With maxX
        // 220 and maxY 130, the first two arguments become 230 and 140.
        return new FlowProcessDiagramCanvas (maxX + 10, maxY + 10, minX, minY)
    }


}
