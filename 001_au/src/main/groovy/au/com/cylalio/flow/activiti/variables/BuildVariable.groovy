/*
 * Holds the state of one build as a value object that can travel as JSON or as a plain map. A
 * static block registers a Grails JSON marshaller when the class loads, so rendering an instance
 * emits the same ten keys that asMap returns.
 */
package au.com.cylalio.flow.activiti.variables

import grails.converters.JSON
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString
class BuildVariable {
	String jobName
	String version
	String label
	int buildNumber
	String date
	boolean isBuilding
	boolean isQueued
	boolean success
	String status
	String executionId

	static {
		// A field added to the class must also be added here and in asMap, or it will be missing
		// from that output.
		JSON.registerObjectMarshaller(BuildVariable) {
			return [
				jobName: it.jobName,
				version: it.version,
				label: it.label,
				buildNumber: it.buildNumber,
				date: it.date,
				isBuilding: it.isBuilding,
				isQueued: it.isQueued,
				success: it.success,
				status: it.status,
				executionId: it.executionId
			]
		}
	}

	/**
	 * Groovy binds defaulted arguments by position from the left, so new BuildVariable('job',
	 * '1.0') leaves buildNumber at 0 and all three flags false.
	 */
	BuildVariable(String jobName = null, String version = null, String label = null, int buildNumber = 0, String date = null, boolean isBuilding = false, boolean isQueued = false,
	boolean success = false, String status = null, String executionId = null) {
		this.jobName = jobName
		this.version = version
		this.label = label
		this.buildNumber = buildNumber
		this.date = date
		this.isBuilding = isBuilding
		this.isQueued = isQueued
		this.success = success
		this.status = status
		this.executionId = executionId
	}

	Map asMap() {
		return [
			jobName: jobName,
			version: version,
			label: label,
			buildNumber: buildNumber,
			date: date,
			isBuilding: isBuilding,
			isQueued: isQueued,
			success: success,
			status: status,
			executionId: executionId
		]
	}

}
