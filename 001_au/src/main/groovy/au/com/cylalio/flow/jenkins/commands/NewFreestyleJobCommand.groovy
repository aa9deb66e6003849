/*
 * Builds a CLI script for one job by filling the JOB_NAME slot through CommandHelper, and reads
 * nothing back from its output.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class NewFreestyleJobCommand implements CliCommand<NewFreestyleJobResult> {
	static final Log log = LogFactory.getLog(NewFreestyleJobCommand.class)
	
	String script
	String jobName
	
	public NewFreestyleJobCommand(
			String theJobName){
		jobName = theJobName
		script = CommandHelper.buildScript(NewFreestyleJobCommand.class, [JOB_NAME: jobName])
		log.debug(script)
	}

	/**
	 * The empty body makes Groovy return null, so callers get no result object at all.
	 */
	public NewFreestyleJobResult parseResult(CliResult result) {
		// No output is parsed for this command
	}
		
}
