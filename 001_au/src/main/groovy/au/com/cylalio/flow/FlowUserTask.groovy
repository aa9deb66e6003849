/*
 * Holds a user task's ids, status, assignee and candidate groups and users.
 */
package au.com.cylalio.flow

class FlowUserTask {
	String id
	String flowId
	String flowInstanceId
	String resourceName
	String name
	String status
	String assignee
	String processDefinitionId
	String taskDefinitionId
	List<String> candidateGroups
	List<String> candidateUsers

	/**
	 * Primitive boolean, so it is false until set.
	 */
	boolean currentUserIsAuthorised
}
