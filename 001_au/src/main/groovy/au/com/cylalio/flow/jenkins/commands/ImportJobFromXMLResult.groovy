/*
 * Carries the outcome of importing a job from XML, reporting it only through an error message
 * string.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ImportJobFromXMLResult {

	String errorMessage
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.ImportJobFromXMLResult")
}
