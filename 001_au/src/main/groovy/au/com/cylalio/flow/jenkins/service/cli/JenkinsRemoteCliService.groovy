/*
 * Runs a command on a remote Jenkins server over its CLI and returns its stdout, stderr and
 * success flag as a CliResult. invokeCliCommand opens a connection through createCli, hands it to
 * a CliExecutor, and closes it in a finally block so every path releases it.
 * invokeAndParseCliCommand passes that result to the command's own parseResult.
 */
package au.com.cylalio.flow.jenkins.service.cli

import au.com.cylalio.flow.jenkins.commands.CliCommand
import au.com.cylalio.flow.jenkins.commands.CliResult
import hudson.cli.CLI
import hudson.cli.CLIConnectionFactory
import org.apache.commons.logging.LogFactory

class JenkinsRemoteCliService {

	static final log = LogFactory.getLog(this)

	def grailsApplication

	CliResult invokeCliCommand(CliCommand command) {
		CliResult ret
		CLI cli

		try {
			cli = createCli()
			CliExecutor executor = new CliExecutor(cli)
			boolean result = executor.execute(command)
			ret = new CliResult(executor.getStdOut(), executor.getStdErr(), result)
		} catch (IOException ioe) {
			log.warn("IOException handling in the CLI Service", ioe)
			ret = new CliResult("", "Remote jenkinsRemoteCliService error", false)
		} finally {
			// cli is still null when createCli threw, for example on a malformed URL, which is an
			// IOException.
			if (cli) {
				cli.close()
			}
		}

		ret
	}

	Object invokeAndParseCliCommand(CliCommand command) {

		command.parseResult invokeCliCommand(command)
	}

	private CLI createCli() {
		String jenkinsUrl = grailsApplication.config.flow.jenkinsCliUrl
		log.info("Will attempt to connect to Flow Jenkins: " + jenkinsUrl)

		URL url = new URL(jenkinsUrl)

		CLI cli = null

		// Connection errors are logged and swallowed here, so createCli returns null rather than
		// throwing.
		try {
			cli = new CLIConnectionFactory().
					url(url).
					basicAuth(
					grailsApplication.config.flow.jenkinsFlowAdminUser, grailsApplication.config.flow.jenkinsFlowAdminPassword).
					connect()
		} catch (Exception e) {
			e.printStackTrace()
			log.error("Unable to connect to Jenkins server")
		}

		cli
	}
}
