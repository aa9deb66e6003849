/*
 * Holds one Activiti execution variable as three strings (name, type and value) and has no
 * behaviour of its own.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * A variable of an Activiti execution.
 *
 */
class FlowActivitiVariable
{
	String name
	String type
	String value

	/**
	 * Class-wide logger
	 *
	 */
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowActivitiVariable")
}
