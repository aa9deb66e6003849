/*
 * Carries a query outcome as Groovy properties: whether it succeeded, the Build objects returned,
 * and an error message.
 */
package au.com.cylalio.flow.jenkins.commands

import au.com.cylalio.flow.jenkins.Build
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryFlowBuildVarsResult {
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.QueryFlowBuildVarsResult")
	boolean success
	List<Build> builds
	String errorMessage
}
