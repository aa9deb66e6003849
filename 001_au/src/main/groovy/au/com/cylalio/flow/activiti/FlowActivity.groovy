/*
 * Base class for Activiti activity behaviours. The engine calls the final execute method, which
 * runs the subclass's executeFlowActivity. It then routes the execution by the returned result: it
 * ends the execution on FORCE_END, or otherwise takes the result's transition.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior
import org.activiti.engine.impl.pvm.delegate.ActivityExecution
import org.apache.commons.logging.LogFactory

abstract class FlowActivity implements ActivityBehavior {
    final static log = LogFactory.getLog(this)

    final void execute(ActivityExecution activityExecution) {
        FlowExecuteResult result = executeFlowActivity(activityExecution)
        performActivityTransition(result, activityExecution)
    }

    abstract FlowExecuteResult executeFlowActivity(ActivityExecution activityExecution)

    final void performActivityTransition(FlowExecuteResult flowExecuteResult,
                                          ActivityExecution activityExecution) {
        if (FlowStatus.FORCE_END.equals(flowExecuteResult.flowStatus)) {
            log.error('Forcing the end to an activity flow')
            activityExecution.end()
        } else {
            // Every status other than FORCE_END, failures included, leaves through the transition
            // named in the result.
            activityExecution.take(flowExecuteResult.transition)
        }
    }
}
