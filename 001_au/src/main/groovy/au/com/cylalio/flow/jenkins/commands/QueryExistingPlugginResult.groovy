/*
 * Carries a query outcome as Groovy properties: a success flag, a list of names, and an error
 * message.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryExistingPlugginResult {
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.QueryExistingPlugginResult")
	/**
	 * Groovy leaves this false until it is set.
	 */
	boolean success
	List<String> names
	String errorMessage
	
}
