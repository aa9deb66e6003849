/*
 * Read-only Grails domain class for one process execution record, with its start and end times and
 * duration, plus derived status, short resource name and whole seconds.
 */
package au.com.cylalio.flow.activiti

import au.com.cylalio.flow.FlowUtil
import grails.persistence.Entity

@Entity
class ProcessDefinitionExecutionHistory {

	String id
	String processDefinitionKey
	String processDefinitionId
	String resourcePath
	Integer parentProcessId
	int resourceVersion
	Long duration
	Date startTime
	Date endTime
	
	static constraints = {
	}
	
	/**
	 * The id maps to the processInstanceId column; no version column and mutable false mean
	 * records are read, never updated.
	 */
	static mapping = {
		id column: 'processInstanceId'
		processDefinitionKey column: 'processDefinitionKey'
		processDefinitionId column: 'processDefinitionId'
		resourcePath column: 'resourcePath'
		parentProcessId column: 'parentProcessId'
		resourceVersion column: 'resourceVersion'
		duration column: 'duration'
		startTime column: 'startTime'
		endTime column: 'endTime'
		version false
		mutable false
	}
	
	FlowStatus getFlowStatus() {
		// Any end time means SUCCESS, otherwise PENDING.
		endTime ? FlowStatus.SUCCESS : FlowStatus.PENDING
	}
	
	String getResourceName() {
		return FlowUtil.getBpmnResourceShortName(resourcePath)
	}
	
	Long durationInSec() {
		// Null or zero gives 0; 1500 gives 1.
		duration ? duration / 1000 : 0
	}

}
