/*
 * Carries a Jenkins job name, a build number and string build variables, with no methods.
 */
package au.com.cylalio.flow.jenkins

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class Build {
    
    String jobName
    int number
    /**
     * Starts as an empty map rather than null.
     */
    Map<String,String> buildVariables = [:]
    private static Log log = LogFactory.getLog(this)

}
