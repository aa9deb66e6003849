/*
 * Reports a build-number lookup through success and found flags, the build number and an error
 * message.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class CurrentBuildNumberResult {

    boolean success
    boolean buildFound
    int buildNumber
    String errorMessage

    private static Log log = LogFactory.getLog(this)

}
