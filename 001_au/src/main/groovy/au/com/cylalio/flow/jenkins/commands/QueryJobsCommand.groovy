/*
 * Lists the names of the jobs Jenkins holds; the script answers with one job element per name.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryJobsCommand implements CliCommand<QueryJobsResult> {

	static final Log log = LogFactory.getLog(QueryJobsCommand.class)

	String script = CommandHelper.buildScript(QueryJobsCommand.class, [:])

	public QueryJobsResult parseResult(CliResult cliResult) {
		QueryJobsResult result = new QueryJobsResult()
		result.success = cliResult.success
		if (result.success) {
			result.items = new XmlSlurper().parseText(cliResult.stdOut).job.collect { it.text() }
		} else {
			result.errorMessage = cliResult.stdErr
		}
		return result
	}
}
