/*
 * Asks Jenkins whether a job's source control has changes since its last build; the script answers
 * with XML saying whether the job was found, polls SCM at all and saw a change.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ScmPollCommand implements CliCommand<ScmPollResult> {

	static final Log log = LogFactory.getLog(ScmPollCommand.class)

	String script

	public ScmPollCommand(String jobName) {
		script = CommandHelper.buildScript(ScmPollCommand.class, [JOB_NAME: jobName])
		log.debug(script)
	}

	public ScmPollResult parseResult(CliResult cliResult) {
		ScmPollResult result = new ScmPollResult()
		result.success = cliResult.success
		if (result.success) {
			def pollResult = new XmlSlurper().parseText(cliResult.stdOut)
			result.jobFound = Boolean.valueOf(pollResult.jobFound.text())
			result.scmSupported = Boolean.valueOf(pollResult.scmSupported.text())
			result.scmChange = Boolean.valueOf(pollResult.scmChange.text())
		} else {
			result.errorMessage = cliResult.stdErr
		}
		return result
	}
}
