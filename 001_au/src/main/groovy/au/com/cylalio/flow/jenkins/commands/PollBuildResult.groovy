/*
 * Records what a single build poll learned, with separate flags for job, build, building and
 * queued states.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class PollBuildResult {

	boolean success
	boolean jobFound
	boolean buildFound
	boolean isBuilding
	boolean isQueued
	String buildStatus
	String errorMessage
	/**
	 * Primitive int, so it reads 0 until it is set.
	 */
	int buildNumber
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.PollBuildResult")
}
