/*
 * Schedules a build of a Jenkins job for a flow process, passing the names of the steps that ran
 * before it, the process id and any build parameters; the script answers with XML describing the
 * scheduled build.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class TriggerBuildCommand implements CliCommand<TriggerBuildResult> {

	static final Log log = LogFactory.getLog(TriggerBuildCommand.class)

	String script

	String jobName

	public TriggerBuildCommand(String theJobName, List<String> previousJobs, String theFlowProcessId, Map parameters = [:]) {
		jobName = theJobName
		script = CommandHelper.buildScript(TriggerBuildCommand.class,
				[JOB_NAME: jobName, PREVIOUS_JOBS: previousJobs.findAll { it != null }, FLOW_PROCESS_ID: theFlowProcessId, BUILD_PARAMETERS: parameters ?: [:]])
		log.debug(script)
	}

	public TriggerBuildResult parseResult(CliResult cliResult) {
		TriggerBuildResult result = new TriggerBuildResult(jobName: jobName)
		result.success = cliResult.success
		if (result.success) {
			def triggerResult = new XmlSlurper().parseText(cliResult.stdOut)
			result.jobFound = Boolean.valueOf(triggerResult.jobFound.text())
			result.buildScheduled = Boolean.valueOf(triggerResult.buildScheduled.text())
			result.buildNumber = Integer.valueOf(triggerResult.buildNumber.text() ?: '0')
			result.estimatedBuildTime = Long.valueOf(triggerResult.estimatedBuildTime.text() ?: '0')
		} else {
			result.errorMessage = cliResult.stdErr
		}
		return result
	}
}
