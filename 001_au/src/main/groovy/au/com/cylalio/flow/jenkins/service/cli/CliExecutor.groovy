/*
 * Sends a Groovy script to Jenkins by feeding it as standard input to the CLI's groovy command,
 * and captures stdout and stderr in memory. Each execute call builds fresh streams, runs the
 * command and logs both outputs. The getters then read from those streams, so they reflect only
 * the latest run. Because the streams are instance state, two calls on one executor overwrite each
 * other's output.
 */
package au.com.cylalio.flow.jenkins.service.cli

import au.com.cylalio.flow.jenkins.commands.CliCommand
import hudson.cli.CLI
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.apache.commons.logging.LogFactory

/**
 * Runs Groovy scripts on Jenkins through the given CLI and keeps the
 * output of the last run.
 */
class CliExecutor {

    static final log = LogFactory.getLog(this)

    /**
     * Replaced on every execute call; they hold only the most recent run.
     */
    private ByteArrayInputStream stdExecuteInStream
    private ByteArrayOutputStream stdExecuteOutStream
    private ByteArrayOutputStream stdExecuteErrStream

    private final CLI cli

    CliExecutor(CLI theCli) {
        cli = theCli
    }

    /**
     * Uses the cli to synchronously execute the given Groovy script.
     */
    public boolean execute(CliCommand command) {
        // Without a CLI nothing is sent and the result is false, leaving any earlier output in
        // place.
        boolean isNoError = false
        if (cli) {
            // Construct and execute command
            log.debug("\n\nSending script to Jenkins: " + command.script + "\n\n")
            createRequiredStreams(command)
            List args = initialiseGroovyCliCommand()
            /* Output from the command is returned via these streams */
            int result = cli.execute(args, stdExecuteInStream, stdExecuteOutStream, stdExecuteErrStream)
            isNoError = (result == 0)
            this.debugResults()
        }
        return isNoError
    }

    private void debugResults() {
        log.debug(String.format("/**********************/\n\tSTDOUT\n/**********************/\n'%s'", getStdOut()))
        log.debug(String.format("/**********************/\n\tSTDERR\n/**********************/\n'%s'", getStdErr()))
    }

    private List<String> initialiseGroovyCliCommand() {
        // The '=' argument makes the groovy command read its script from standard input, which is
        // why the script bytes become the input stream.
        def args = ['groovy', '=']
        return args
    }

    private void createRequiredStreams(CliCommand command) {
        // The script is encoded with the platform default charset.
        stdExecuteInStream = new ByteArrayInputStream(command.getScript().getBytes())
        stdExecuteOutStream = new ByteArrayOutputStream()
        stdExecuteErrStream = new ByteArrayOutputStream()
    }

    public String getStdOut() {
		// Trimmed, so surrounding whitespace or newlines from the remote output are dropped.
		return stdExecuteOutStream.toString().trim()
    }

	public String getStdErr() {
		return stdExecuteErrStream.toString().trim()
    }
}
