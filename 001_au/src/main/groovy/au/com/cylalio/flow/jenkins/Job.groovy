/*
 * Plain holder for the details of a Jenkins job; Groovy generates a getter and setter for each
 * field.
 */
package au.com.cylalio.flow.jenkins

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Holds information about a Jenkins job
 *
 */
public class Job {

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.jenkins.Job')

	String name
	boolean exists
	boolean scmConfigured
	String scmLocation
	String scmType
	boolean environmentVariablesEnabled
	boolean sharedObjectsEnabled
	boolean hasUpStreamProjects
	boolean hasDownStreamProjects
	/**
	 * The lists and maps start empty, so callers can add to them without null checks.
	 */
	List<String> downstreamProjects = []
	List<String> upstreamProjects = []
	Map<String, String> flowInputVariables = [:]
	Map<String, String> flowOutputVariables = [:]

}
