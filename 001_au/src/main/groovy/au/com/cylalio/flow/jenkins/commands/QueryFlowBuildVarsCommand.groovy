/*
 * Fetches, for each named job, the build that ran for the given flow process and the flow
 * variables that build exported; the script answers with one build element per build found.
 */
package au.com.cylalio.flow.jenkins.commands

import au.com.cylalio.flow.jenkins.Build
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryFlowBuildVarsCommand implements CliCommand<QueryFlowBuildVarsResult> {

	static final Log log = LogFactory.getLog(QueryFlowBuildVarsCommand.class)

	String script

	public QueryFlowBuildVarsCommand(List<String> jobNames, String theFlowProcessId) {
		script = CommandHelper.buildScript(QueryFlowBuildVarsCommand.class, [JOB_NAMES: jobNames, FLOW_PROCESS_ID: theFlowProcessId])
		log.debug(script)
	}

	public QueryFlowBuildVarsResult parseResult(CliResult cliResult) {
		QueryFlowBuildVarsResult result = new QueryFlowBuildVarsResult(builds: [])
		result.success = cliResult.success
		if (result.success) {
			new XmlSlurper().parseText(cliResult.stdOut).build.each { b ->
				Build build = new Build(jobName: b.jobName.text(), number: Integer.valueOf(b.number.text()))
				b.variable.each { build.buildVariables.put(it.name.text(), it.value.text()) }
				result.builds << build
			}
		} else {
			result.errorMessage = cliResult.stdErr
		}
		return result
	}
}
