package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Configuration information for BPMN.
 *
 */
class FlowConfigurationObject
{
	/**
	 * The logical group name of this flow configuration information.
	 *
	 */
	String groupName

	/**
	 * BPMN configuration id.
	 *
	 */
	String id

	/**
	 * Shortened name of the flow, used in places where a shorter name is preferred.
	 *
	 */
	String shortName

	/**
	 * Type of BPMN configuration object.
	 *
	 */
	String type

	/**
	 * BPMN configuration field description.
	 *
	 */
	String description

	/**
	 * Value of BPMN configuration field.
	 *
	 */
	String value

	/**
	 * Is this configured item mandatory?
	 * Default = false.
	 *
	 */
	boolean mandatory

	/**
	 * Class-wide logger
	 *
	 */
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowConfigurationObject")
}
