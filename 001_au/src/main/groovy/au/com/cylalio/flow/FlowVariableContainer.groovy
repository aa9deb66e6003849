/*
 * Serializable holder for a process parameter map that callers set.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Business object to hold process parameters.
 *
 */
class FlowVariableContainer implements  Serializable{

	private Map parameters = [:]
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowVariableContainer")

	public FlowVariableContainer () {
	}
	public Map getParameters () { // returns fixed sample parameters instead of the stored ones
		// Each call builds a fresh map, so edits to the returned map never reach the stored field.
		Map params = [:]
		params.put("name1", "value 1")
		params.put("name2", "value 2")
		params.put("name3", "value 3")
		params.put("name4", "value 4")
		params.put("name5", "value 5")

		return params
	}
	public void setParameters (final Map params) {
		// Stores the caller's map by reference, not as a copy.
		parameters = params
	}

}
