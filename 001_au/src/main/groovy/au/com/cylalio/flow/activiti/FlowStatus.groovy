/*
 * Outcome of a flow, step or external build. A step records its outcome as the name of one of these
 * constants in the process variable named FLOW_ACTIVITY_STATUS; a process is marked not ok by the
 * variable named FLOW_PROCESS_STATUS.
 */
package au.com.cylalio.flow.activiti

enum FlowStatus {
	SUCCESS, FAILURE, UNSTABLE, PENDING, IN_PROGRESS, SKIPPED, FORCE_END, EXTERNAL_ERROR

	static final String FLOW_ACTIVITY_STATUS = 'FlowActivityStatus'
	static final String FLOW_PROCESS_STATUS = 'FlowProcessStatus'
}
