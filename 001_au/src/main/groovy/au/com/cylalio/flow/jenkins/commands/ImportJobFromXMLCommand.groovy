/*
 * Creates a Jenkins job from the job configuration XML in the given file, unless a job of that
 * name exists already.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ImportJobFromXMLCommand implements CliCommand<ImportJobFromXMLResult> {

	static final Log log = LogFactory.getLog(ImportJobFromXMLCommand.class)

	String script

	public ImportJobFromXMLCommand(String jobName, String path) {
		script = CommandHelper.buildScript(ImportJobFromXMLCommand.class, [JOB_NAME: jobName, XML_PATH: path])
		log.debug(script)
	}

	public ImportJobFromXMLResult parseResult(CliResult cliResult) {
		new ImportJobFromXMLResult(errorMessage: cliResult.success ? null : cliResult.stdErr)
	}
}
