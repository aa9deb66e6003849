/*
 * Builds a CLI script that polls one job's build, keyed by job name and flow process id, then
 * turns the script's XML output into a PollBuildResult. A failed run keeps only stderr as the
 * error message.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class PollBuildCommand implements CliCommand<PollBuildResult> {
	static final Log log = LogFactory.getLog(
		PollBuildCommand.class)
	
	String script
	String jobName
	String flowProcessId
	
	public PollBuildCommand(
			String theJobName,
			String theFlowProcessId){
		jobName = theJobName
		flowProcessId = theFlowProcessId
		script = CommandHelper.buildScript(PollBuildCommand.class, [JOB_NAME: jobName, FLOW_PROCESS_ID: theFlowProcessId])
		log.debug(script)
	}
	
	
	public PollBuildResult parseResult(CliResult cliResult) {
		
		PollBuildResult result = new PollBuildResult()
		result.success = cliResult.success
		if (result.success) {
			
			// stdOut must hold one XML document whose child elements carry the fields read below,
			// or parseText throws.
			def pollResult = new XmlSlurper().parseText(cliResult.stdOut)
			
			// buildStatus takes the node itself, not its text, so the stored value depends on the
			// field's declared type.
			result.buildStatus = pollResult.buildStatus
			// Boolean.valueOf gives true only for the text "true" in any case, so an absent
			// element reads as false.
			result.buildFound = Boolean.valueOf(pollResult.buildFound.text())
			result.jobFound = Boolean.valueOf(pollResult.jobFound.text())
			result.isBuilding = Boolean.valueOf(pollResult.isBuilding.text())
			result.isQueued = Boolean.valueOf(pollResult.isQueued.text())
			result.buildNumber = Integer.valueOf(pollResult.buildNumber.text())
			
		} else {
			result.errorMessage = cliResult.stdErr
		}
		
		return result
		
	}
		
}
