/*
 * Wraps a command's standard output, standard error and success flag, which are all set together
 * by the constructor.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class CliResult {

    String stdOut
    String stdErr
    boolean success
    private static Log log = LogFactory.getLog(this)

    /**
     * Stores each argument as given, nulls included.
     */
    CliResult(String stdOut, String stdErr, boolean success) {
        this.stdOut = stdOut
        this.stdErr = stdErr
        this.success = success
    }

}
