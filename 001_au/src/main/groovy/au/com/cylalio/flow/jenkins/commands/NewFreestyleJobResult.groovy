/*
 * Carries the outcome of creating a new freestyle job, exposing only an error message string to
 * callers.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class NewFreestyleJobResult {

	String errorMessage
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.NewFreestyleJobResult")
}
