/*
 * Carries a query outcome as Groovy properties: a success flag, an error message, and untyped
 * items the caller must interpret.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryJobsResult {
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.QueryJobsResult")
	boolean success
	Object items
	String errorMessage
	
}
