/*
 * Supplies a Groovy script, run against the Jenkins instance, that prints each installed plugin's
 * short name inside a <result> element. It then parses that printed XML into a list of names.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryExistingPlugginCommand implements CliCommand<QueryExistingPlugginResult> {

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.jenkins.commands.QueryExistingPlugginCommand')

	/**
	 * Each name gets its own <plugin> element so parseResult can collect them as children of the
	 * root.
	 */
	String getScript() {
		String sb = 'import jenkins.model.Jenkins; \n'
		sb+=' def list = Jenkins.instance.pluginManager.plugins \n'
		sb+=" println('<result>') \n"
		sb+=" list.each{ \n"
		sb+= " println ('<plugin>' + it.getShortName() + '</plugin>') } \n"
		sb+=" println('</result>')"
		return sb
	}

	QueryExistingPlugginResult parseResult(CliResult cliResult) {
		QueryExistingPlugginResult result = new QueryExistingPlugginResult()
		result.success = cliResult.success
		// names starts empty so a failed run or no plugins still yields an empty list, not null.
		result.names = []
		if (result.success) {
			def resultSlurper = new XmlSlurper().parseText(cliResult.stdOut)
			def plugins = resultSlurper.plugin
			if (plugins) {
				plugins.each { result.names << it.text() }
			}
		} else {
			result.errorMessage = cliResult.stdErr
		}
		return result
	}
}
