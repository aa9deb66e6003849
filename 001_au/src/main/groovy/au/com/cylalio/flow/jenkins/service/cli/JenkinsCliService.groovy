/*
 * Drives Jenkins jobs from Activiti process steps by creating CLI command objects, sending each
 * through the injected remote CLI service and letting the command parse its own raw result. The
 * main path is doBuild. It checks that the process carries no status variable, then triggers the
 * job with the names of activities already recorded in the process history. It then polls once per
 * second until the build is found and is no longer queued or building. The outcome is written back
 * as local execution variables, with failure or skip recorded in the activity status.
 */
package au.com.cylalio.flow.jenkins.service.cli

import au.com.cylalio.flow.FlowInstance
import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.jenkins.Build
import au.com.cylalio.flow.jenkins.Job
import au.com.cylalio.flow.jenkins.commands.CliCommand
import au.com.cylalio.flow.jenkins.commands.CliResult
import au.com.cylalio.flow.jenkins.commands.ImportJobFromXMLCommand
import au.com.cylalio.flow.jenkins.commands.NewFreestyleJobCommand
import au.com.cylalio.flow.jenkins.commands.PollBuildCommand
import au.com.cylalio.flow.jenkins.commands.PollBuildResult
import au.com.cylalio.flow.jenkins.commands.QueryFlowBuildVarsCommand
import au.com.cylalio.flow.jenkins.commands.QueryJobsCommand
import au.com.cylalio.flow.jenkins.commands.ScmPollCommand
import au.com.cylalio.flow.jenkins.commands.ScmPollResult
import au.com.cylalio.flow.jenkins.commands.TriggerBuildCommand
import au.com.cylalio.flow.jenkins.commands.TriggerBuildResult
import au.com.cylalio.flow.jenkins.commands.ValidateJobsCommand

import org.activiti.engine.HistoryService
import org.activiti.engine.delegate.DelegateExecution
import org.apache.commons.logging.LogFactory

class JenkinsCliService {
	static final def log = LogFactory.getLog(this)

	def grailsApplication

	JenkinsRemoteCliService jenkinsRemoteCliService

	HistoryService historyService
	
	/**
	 * Pause in milliseconds between successive status polls in both wait loops.
	 */
	private static final int JOB_POLLING_INTERVAL = 1000

	ScmPollResult pollScmByJobName(String jobName) {
		def scmPollCommand = new ScmPollCommand(jobName)
		def result = jenkinsRemoteCliService.invokeCliCommand(scmPollCommand)
		scmPollCommand.parseResult(result)
	}

	TriggerBuildResult buildJob(String jobName, List<String> previousJobs, String processId) {
		def buildCommand = new TriggerBuildCommand(jobName, previousJobs, processId)
		buildCommand.parseResult(jenkinsRemoteCliService.invokeCliCommand(buildCommand))
	}

	void createJob(String jobName) {
		log.info("Will create Jenkins job if not present - ${jobName}")
		jenkinsRemoteCliService.invokeAndParseCliCommand(new NewFreestyleJobCommand(jobName))
	}

	void createJobFromXmlFile(String jobName, String path) {

		jenkinsRemoteCliService.invokeAndParseCliCommand(new ImportJobFromXMLCommand(jobName, path))

	}

	PollBuildResult pollJobStatus(String jobName, int buildNumber) {
		PollBuildCommand buildCommand = new PollBuildCommand(jobName, buildNumber)
		def result = jenkinsRemoteCliService.invokeCliCommand(buildCommand)
		buildCommand.parseResult(result)
	}

	/**
	 * Returns true only when the last poll succeeded and reported the status "SUCCESS"; a failed
	 * poll ends the loop early and yields false. The loop has no upper bound, so the calling
	 * thread blocks for as long as the build stays queued or running.
	 */
	boolean waitForBuildToComplete(String jobName, int buildNumber){
		PollBuildResult result = null
		waitForJobToBeScheduled(jobName, buildNumber)
		result = pollJobStatus(jobName, buildNumber)
		// keep polling while the build is queued or still running
		while(result.success && (result.isBuilding || result.isQueued)){
			// Polls before sleeping, so the first re-check follows the initial poll at once and
			// later ones come one interval apart.
			result = pollJobStatus(jobName, buildNumber)
			Thread.sleep(JOB_POLLING_INTERVAL)
			log.debug(String.format("Polling for Job name [%s] and no [%d]", jobName, buildNumber))
		}
		return result.success && "SUCCESS".equals(result.buildStatus)
	}
	
	/**
	 * A freshly triggered build may not yet be visible under its number, so this waits until it is
	 * found; a failed poll also ends the wait, and the caller cannot tell the two exits apart.
	 */
	void waitForJobToBeScheduled(String jobName, int buildNumber){
		PollBuildResult result = pollJobStatus(jobName, buildNumber)
		while(result.success && !result.isBuildFound()){
			Thread.sleep(JOB_POLLING_INTERVAL)
			result = pollJobStatus(jobName, buildNumber)
		}
	}
	
	void doBuild(String jobName, DelegateExecution execution ){
		if (isProcessOk(execution)) {
			TriggerBuildResult result = buildJob(jobName, findPreviousJobNames(execution.processInstanceId), execution.processInstanceId)

			// Waiting happens only when the trigger succeeded and the job exists; otherwise the
			// build counts as failed without any polling.
			boolean buildSuccessful = result.success && result.jobFound && waitForBuildToComplete(jobName, result.buildNumber)

			execution.setVariableLocal(FlowInstance.JOB_NAME, jobName)
			// The build number is stored even when the trigger failed, so it is then whatever the
			// result happens to hold.
			execution.setVariableLocal(FlowInstance.BUILD_NUMBER, result.buildNumber)
			// On success no activity status is written here, leaving any existing value in place.
			if (!buildSuccessful) {
				execution.setVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.FAILURE.name())
			}
		}else{
			execution.setVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.SKIPPED.name())
		}
	}
	
	/**
	 * Any FLOW_PROCESS_STATUS variable, whatever its value, marks the process as not ok, and
	 * doBuild then records the step as skipped.
	 */
	boolean isProcessOk(DelegateExecution execution){
		!execution.hasVariable(FlowStatus.FLOW_PROCESS_STATUS)
	}
	
	/**
	 * Returns an empty list when the CLI call fails instead of parsing an unsuccessful result.
	 */
	List findAllStencilItems(){
		def command = new QueryJobsCommand()
		CliResult result = jenkinsRemoteCliService.invokeCliCommand(command)
		def items = []
		if (result.success){
			items = command.parseResult(result).items
		}
		items
	}

	List<String> findPreviousJobNames(String processId){
		// Names of every historic activity in the process instance, in query order; nothing
		// removes duplicates or unnamed entries.
		historyService.createHistoricActivityInstanceQuery().processInstanceId(processId).list().collect { it.activityName }
	}

	/**
	 * Unlike findAllStencilItems, this and findBuildAndVarsForJobs parse the result even when the
	 * call failed, leaving that case to the command.
	 */
	List<Job> validateJobs(List<String> jobNames){
		ValidateJobsCommand command = new ValidateJobsCommand(jobNames)
		CliResult result = jenkinsRemoteCliService.invokeCliCommand(command)
		command.parseResult(result).jobs
	}

	List<Build> findBuildAndVarsForJobs(List<String> jobNames, String processId) {
		QueryFlowBuildVarsCommand command = new QueryFlowBuildVarsCommand(jobNames, processId)
		CliResult result = jenkinsRemoteCliService.invokeCliCommand(command)
		command.parseResult(result).builds
	}

	/**
	 * Pass-through for callers that hold this service rather than the remote one.
	 */
	def invokeAndParseCliCommand(CliCommand command){
		jenkinsRemoteCliService.invokeAndParseCliCommand(command)
	}
}
