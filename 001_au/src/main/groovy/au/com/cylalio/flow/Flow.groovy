/*
 * Holds the metadata of one process definition together with its task prototypes and its flow
 * instances. Status is taken from the instance at index 0 of flowInstances, so the order of that
 * list decides which instance counts as the latest. modelerName builds a Signavio editor file name
 * from resourceName or resourcePath. name() falls back to id, and toString relies on it.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.FlowStatus

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Class represents a workflow/process/flow of tasks which the User needs to perform action on.
 *
 */
class Flow
{
	/**
	 * ID of this process definition.
	 *
	 */
	String id

	/**
	 * Name of this process definition.
	 *
	 */
	String name

	/**
	 * Classpath to the resource file.
	 *
	 */
	String resourcePath


	/**
	 * Resource file name.
	 *
	 */
	String resourceName

	/**
	 * Diagram resource file name.
	 *
	 */
	String diagramResourceName

	/**
	 * ID of the deployment this process definition belongs to.
	 *
	 */
	String deploymentId

	/**
	 * Version of this process definition.
	 *
	 */
	Integer version

	/**
	 * Type of this Flow.
	 *
	 */
	FlowType type

	/**
	 * List of Task prototypes representing all Tasks in this Flow.
	 *
	 */
	List<FlowTask> flowTasks = []

	/**
	 * List of Flow instances associated with this Flow.
	 *
	 */
	List<FlowInstance> flowInstances = []

	/**
	 * Class-wide logger
	 *
	 */
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.Flow")

	/**
	 * File name suffix used by the Signavio Process Editor for its model files.
	 */
	static final String MODELER_SUFFIX = ".signavio.xml"

	// Yields null when flowInstances is empty, because lastFlowInstance returns null and the safe
	// navigation stops there.
	FlowStatus getStatus() {
		/* Determine this Flow's status. */
		lastFlowInstance()?.status
	}

	/**
	 * Determine the name of the .signavio.xml file which represents this Flow in the Signavio Process Editor.
	 *
	 * @return modelerName, or an empty string if neither resourceName nor resourcePath is set
	 */
	String modelerName() {
		String modelerName = ""

		// resourceName takes priority over resourcePath, and Groovy truth treats an empty string
		// as unset. For example, resourceName "order.bpmn" gives "order.bpmn.signavio.xml".
		if(resourceName)
			modelerName = resourceName + MODELER_SUFFIX
		else if(resourcePath)
			modelerName = FlowUtil.getBpmnResourceShortName(resourcePath) + MODELER_SUFFIX

		return modelerName
	}

	/**
	 * Returns the FlowInstance at index 0 of <code>flowInstances</code>.
	 * <br/>
	 * If no <code>flowInstance</code> exists, null is returned.
	 */
	FlowInstance lastFlowInstance() {
		// Groovy indexing returns null on an empty list instead of throwing.
		flowInstances[0]
	}

	/**
	 * If name is defined, return it, otherwise return id.
	 *
	 * @return name or id (if name is not defined).
	 */
	String name() {
		// The Elvis operator also treats an empty name as missing, so "" falls back to id.
		name ?: id
	}

	@Override
	String toString() {
		// Returns null when both name and id are null.
		return this.name()
	}
}
