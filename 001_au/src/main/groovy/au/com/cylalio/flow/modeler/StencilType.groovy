/*
 * Kind of a stencil the modeler offers: a Jenkins task, a call to another flow, or a connector
 * sub-process for Jira, Bamboo or SmartCloud.
 */
package au.com.cylalio.flow.modeler

enum StencilType {
	JenkinsTask, Flow, jiraSubProcess, bambooSubProcess, smartCloudSubProcess
}
