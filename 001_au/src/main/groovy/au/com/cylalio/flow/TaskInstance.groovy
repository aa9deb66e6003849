/*
 * Holds one task instance's state within a flow instance and reads its display and image names
 * from the linked FlowTask, giving null when no task is linked.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.FlowStatus

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * Represents a process task instance.
 * Subclasses such as UserTaskInstance add type-specific details.
 */
public class TaskInstance {

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.TaskInstance')

	static final String DELETE_REASON_COMPLETED = 'completed'

	static final String DELETE_REASON_DELETED = 'deleted'

	FlowTask flowTask

	String taskDefinitionId
	String id
	Period period
	
	DateTime completionDate

	FlowStatus status

	FlowInstance flowInstance

	@Override
	public String toString() {
		// Safe navigation lets this run before flowTask is set, printing null as the name.
		return "${flowTask?.name}, id: ${id}"
	}

	String getImgName() {
		return flowTask?.getImgName()
	}
}
