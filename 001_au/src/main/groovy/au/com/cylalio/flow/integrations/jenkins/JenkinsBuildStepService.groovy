/*
 * Triggers a Jenkins job as an Activiti service step. execute reads the job name, and triggerJob
 * marks the activity in progress and merges the process variables into the flowParameters map. It
 * then quotes each key and asks the CLI service to trigger the build. The outcome is written back
 * as process variables.
 */
package au.com.cylalio.flow.integrations.jenkins

import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.activiti.forms.PasswordSerialisationType
import au.com.cylalio.flow.jenkins.commands.TriggerBuildCommand
import au.com.cylalio.flow.jenkins.commands.TriggerBuildResult
import au.com.cylalio.flow.jenkins.service.cli.JenkinsCliService
import org.activiti.engine.delegate.DelegateExecution
import org.activiti.engine.delegate.JavaDelegate

class JenkinsBuildStepService implements JavaDelegate{

	public void buildJenkinsJob(String jobName, DelegateExecution execution) {

		triggerJob(jobName, execution.processInstanceId, execution.activityId, execution)
	}


	public void triggerJob(String jobName, String pid, String activityId, DelegateExecution execution) {

		// Creates the status locally when none is set on this execution, otherwise overwrites it.
		if(!execution.getVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS)){
			execution.createVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.IN_PROGRESS.name())
		}else{
			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.IN_PROGRESS.name())
		}

		// When FAILURE_ACTION is not set locally, any inherited value is removed before this run.
		if(!execution.getVariableLocal("FAILURE_ACTION")){
			execution.removeVariable("FAILURE_ACTION")
		}

		Map parameters = execution.getVariable("flowParameters")

		// Merges into the stored flowParameters map itself, and process variables replace entries
		// with the same key.
		parameters << execution.getVariables()
		Map map = new HashMap()
		// Quote each key; password values are passed on with a type marker
		parameters.each {
			if (it.value instanceof PasswordSerialisationType) {
				println "I am a password"
				map["'"+it.key+"'"] = "PASSWORDTYPE:${it.value.value}"
			} else {
				map["'"+it.key+"'"]=it.value
			}
		}
		TriggerBuildCommand triggerJobCommand = constructJenkinsCommand(jobName, pid, map)

		TriggerBuildResult result = jenkinsCliService.invokeAndParseCliCommand(triggerJobCommand)
		Map buildVars
		// Build details are recorded only when the run succeeded and found the job; success with
		// jobFound false still gets label FAIL.
		if (result.success && result.jobFound) {
			buildVars = ['jobName' : jobName, 'buildNumber' : result.buildNumber, 'version' : 0, 'date' : new Date()]
		} else {
			buildVars = ['jobName' : jobName, 'label':'FAIL']
		}
		execution.setVariables(buildVars)
	}

	/**
	 * @param jobName
	 * @param pid - process instance id, used to look up the previous job names
	 */
	public TriggerBuildCommand constructJenkinsCommand(String jobName, String pid, Map parameters) {
		// Earlier job names for this process instance go into the command alongside the new job.
		List previousJobNames = jenkinsCliService.findPreviousJobNames(pid)
		return new TriggerBuildCommand(jobName, previousJobNames, pid, parameters)
	}

	public JenkinsCliService jenkinsCliService

	void execute(DelegateExecution delegateExecution){
		buildJenkinsJob(delegateExecution.getVariable("jobName"),delegateExecution)
	}
}
