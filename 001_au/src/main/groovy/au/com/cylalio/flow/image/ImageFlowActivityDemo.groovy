/*
 * Simulates orchestration steps for demos. Each execution may first sleep when its activity id
 * matches sleepAtStep, then reports FORCE_END if the id matches errorAtStep and SUCCESS otherwise.
 * The three static fields are shared by every instance, so setting them configures all executions
 * of this class at once.
 */
package au.com.cylalio.flow.image

import au.com.cylalio.flow.activiti.FlowActivity
import au.com.cylalio.flow.activiti.FlowExecuteResult
import au.com.cylalio.flow.activiti.FlowStatus

import org.activiti.engine.impl.pvm.delegate.ActivityExecution
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ImageFlowActivityDemo extends FlowActivity{

    private static final Log log = LogFactory.getLog(ImageFlowActivityDemo.class)

    static String sleepAtStep
    static long sleepTime
    static String errorAtStep

    @Override
    FlowExecuteResult executeFlowActivity(ActivityExecution activityExecution) {
        log.info("Executing Id: " + activityExecution.activity.id)

        pauseActivityProcessing(activityExecution.activity.id)

        FlowExecuteResult result = new FlowExecuteResult()

        // Get the flow status based on the activity Id.
        result.flowStatus = getFlowStatus(activityExecution.activity.id)

        // Only the first outgoing transition is ever chosen, so any later branches from this
        // activity are never followed by this class.
        result.transition = activityExecution.activity.getOutgoingTransitions()[0]

        log.info("Id: " + activityExecution.activity.id + " is " + result.flowStatus.name())

        return result
    }

    /**
     * This method can reject and approve any orchestration task, based on the activity Id
     */
    FlowStatus getFlowStatus(String activityId){
        FlowStatus status = FlowStatus.SUCCESS

        // A null errorAtStep never equals an id, so every step succeeds until it is set.
        if (activityId.equals(errorAtStep)) {
            status = FlowStatus.FORCE_END
        }

        return status
    }

    /**
     * This method sleeps thread execution, emulating a long running process
     */
    def pauseActivityProcessing(String activityId){
        // With sleepAtStep unset no step pauses; Thread.sleep returns nothing, so this method
        // yields null either way.
        if (activityId.equals(sleepAtStep)) {
            return (Thread.sleep(sleepTime))
        }
    }
}
