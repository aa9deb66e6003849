/*
 * Reports an SCM poll outcome as boolean properties, each false until set, plus an error message.
 */
package au.com.cylalio.flow.jenkins.commands

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ScmPollResult {
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.ScmPollResult")
	boolean success
	boolean scmChange
	boolean scmSupported
	boolean jobFound
	String errorMessage
}
