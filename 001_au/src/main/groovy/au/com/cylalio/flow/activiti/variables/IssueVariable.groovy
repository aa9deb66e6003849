/*
 * Carries an issue key and status, giving the same two-key shape both as JSON, through a
 * marshaller registered at class load, and as a plain map.
 */
package au.com.cylalio.flow.activiti.variables

import grails.converters.JSON
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * Variable object for issues 
 *
 */
@EqualsAndHashCode
@ToString
class IssueVariable {
	
	/**
	 * The key of the issue
	 */
	String issueKey
	
	/** 
	 * The status of the issue
	 */
	String status

	static { 
		// Registered in the static initializer, so the marshaller only takes effect once this
		// class has been loaded.
		JSON.registerObjectMarshaller(IssueVariable) {
			return [ issueKey: it.issueKey, status: it.status ]
		}
	}
	
	/**
	 * Instantiate issue object
	 * @param issueKey
	 * @param status
	 */
	IssueVariable(String issueKey = null, String status = null){
		this.issueKey = issueKey
		this.status = status
	}
	
	Map asMap(){
		[
			issueKey: issueKey,
			status: status
		]
	}
}
