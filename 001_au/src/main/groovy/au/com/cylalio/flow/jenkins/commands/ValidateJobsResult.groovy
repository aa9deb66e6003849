/*
 * Carries a job-validation outcome in three Groovy properties with no logic. Groovy generates a
 * getter and setter for each, so callers fill the result by assignment or by a named-argument
 * constructor.
 */
package au.com.cylalio.flow.jenkins.commands

import au.com.cylalio.flow.jenkins.Job
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * This class captures the data returned after validating jobs.
 *
 */
class ValidateJobsResult {
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.jenkins.commands.ValidateJobsResult")
	
	/**
	 * Whether validation was successful
	 */
	boolean success
	
	/**
	 * The jobs retrieved from the Jenkins server
	 */
	List<Job> jobs
	
	/**
	 * If an error occurred, put it in here, along with success = false.
	 */
	String errorMessage
}
