/*
 * Plain data holder for the outcome of triggering a build: job name, status flags, build number,
 * estimated time and error text, with no logic of its own.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class TriggerBuildResult {
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.TriggerBuildResult")
	
	
	String jobName
	
	boolean success
	
	int buildNumber
	
	/**
	 * Kept as a long; this class fixes no time unit.
	 */
	long estimatedBuildTime
	
	boolean jobFound
	
	boolean buildScheduled
	
	String errorMessage
}
