/*
 * Plain holder for the answer to whether named jobs exist: a success flag, an error message, and
 * the names not recognised.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class JobsExistsQueryResult {
	
	String errorMessage
	boolean success
	List<String> unknownJobNames
	
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.JobsExistsQueryResult")

}
