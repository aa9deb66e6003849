/*
 * Polls a Jenkins job's latest build through a CLI command and writes the outcome into Activiti
 * process variables. checkStatus passes the execution's process instance id and activity id to
 * checkExecutionStatus. That method copies the poll result into a BuildVariable, decides whether
 * the build is still running, and hands this to checkAndUpdateExecutionStatus to set the flow
 * status and TOOL_STATUS. As an ActivityBehavior, execute either ends the execution or takes its
 * first outgoing transition.
 */
package au.com.cylalio.flow.integrations.jenkins

import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.activiti.variables.BuildVariable
import au.com.cylalio.flow.jenkins.commands.PollBuildCommand
import au.com.cylalio.flow.jenkins.commands.PollBuildResult
import au.com.cylalio.flow.jenkins.service.cli.JenkinsCliService

import org.activiti.engine.delegate.DelegateExecution
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior
import org.activiti.engine.impl.pvm.delegate.ActivityExecution

@SuppressWarnings(["GrMethodMayBeStatic"])
public class JenkinsJobStatusStepService implements ActivityBehavior {

    JenkinsCliService jenkinsCliService

    def runtimeService

    public void checkStatus(DelegateExecution execution) {
        checkExecutionStatus(execution.processInstanceId, execution.activityId, execution)
    }

    public void checkExecutionStatus(String pid, String activityId, DelegateExecution execution) {
        BuildVariable build = new BuildVariable()
        build.jobName = execution.getVariable("jobName")
        // The job name comes from the jobName process variable, and the process instance id is
        // sent with it in the poll command.
        PollBuildCommand buildCommand = new PollBuildCommand(build.jobName, pid)
        PollBuildResult result = jenkinsCliService.invokeAndParseCliCommand(buildCommand)

        build.isBuilding = result.isBuilding
        build.isQueued = result.isQueued
        build.status = result.buildStatus
        build.success = result.success

        if (build.buildNumber != result.buildNumber) {
            execution.setVariable("buildNumber", result.buildNumber)
        }
        build.buildNumber = result.buildNumber

        // Counts as still running only when the job and build were found, the poll succeeded, and
        // the build is building or queued; any false flag ends the wait.
        boolean stillBuilding = result.jobFound && result.success && result.buildFound && (result.isBuilding || result.isQueued)
        checkAndUpdateExecutionStatus(stillBuilding, build, execution)
    }

    private void checkAndUpdateExecutionStatus(boolean stillBuilding, BuildVariable build, DelegateExecution execution) {
        // A finished build with a non-empty status is mapped onto FlowStatus by constant name;
        // Enum.valueOf throws IllegalArgumentException if no constant matches.
        if (!stillBuilding && build.status && !build.status.isEmpty()) {
            FlowStatus status = Enum.valueOf(FlowStatus, build.status)
            execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, status.name())
            execution.setVariable("TOOL_STATUS", "Completed")

        } else if (!(build.status != null && build.buildNumber != -1)) {
            FlowStatus status = FlowStatus.EXTERNAL_ERROR
            execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, status.name())
            execution.setVariable("TOOL_STATUS", "Completed")
        }
    }

    @Override
    public void execute(ActivityExecution activityExecution) {
        boolean error = checkStatus(activityExecution.getVariable("jobName"), activityExecution)
        // A true result ends the execution here instead of moving on.
        if (error) {
            activityExecution.end()
        } else {
            activityExecution.take(activityExecution.getActivity().outgoingTransitions[0])
        }
    }
}
