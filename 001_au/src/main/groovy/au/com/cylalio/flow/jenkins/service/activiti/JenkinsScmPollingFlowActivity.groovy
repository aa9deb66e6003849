/*
 * Polls the source control of a Jenkins job through the CLI service and turns the outcome into a
 * flow result. On success the reported changes are stored as a process variable and the flow moves
 * on along the activity's first outgoing transition; on failure the flow is forced to end.
 */
package au.com.cylalio.flow.jenkins.service.activiti

import au.com.cylalio.flow.activiti.FlowActivity
import au.com.cylalio.flow.activiti.FlowExecuteResult
import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.jenkins.commands.ScmPollResult
import au.com.cylalio.flow.jenkins.service.cli.JenkinsCliService
import org.activiti.engine.delegate.Expression
import org.activiti.engine.impl.pvm.delegate.ActivityExecution

class JenkinsScmPollingFlowActivity extends FlowActivity{

    JenkinsCliService jenkinsCliService

    /**
     * Evaluated against each execution, so the job name can differ between process instances.
     */
    Expression jenkinsJob

    @Override
    public FlowExecuteResult executeFlowActivity(ActivityExecution activityExecution){
        log.error("HYPOTHESIS - this is not used")
        // poll the SCM of the job named by the expression
        ScmPollResult result = jenkinsCliService.pollScmByJobName(jenkinsJob.getValue(activityExecution))

        FlowExecuteResult flowExecuteResult = new FlowExecuteResult()

        if (result.success){
            activityExecution.setVariable("scmChanges",result.scmChange)
            // Only the first outgoing transition is taken, so any further transitions from this
            // activity are never chosen here.
            flowExecuteResult.transition = activityExecution.getActivity().outgoingTransitions[0]
            flowExecuteResult.flowStatus = FlowStatus.SUCCESS
        }else{
            // No transition is set on failure; the FORCE_END status alone decides what happens
            // next.
            flowExecuteResult.flowStatus=FlowStatus.FORCE_END
        }

        return flowExecuteResult

    }
}
