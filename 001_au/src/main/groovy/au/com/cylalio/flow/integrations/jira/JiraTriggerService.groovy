/*
 * Creates a Jira issue from an Activiti process step. It builds a JSON body from the projectKey,
 * issueSummary and issueType variables and posts it with the Jira plugin's stored credentials and
 * URL. It then marks the activity in progress and saves the returned key as "issueKey".
 */
package au.com.cylalio.flow.integrations.jira

import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.integrations.IntegrationUtils
import au.com.cylalio.flow.plugins.FlowPlugin

import groovy.json.JsonBuilder

import org.activiti.engine.delegate.DelegateExecution
import org.json.JSONObject

class JiraTriggerService {

	def dataSource
	def grailsApplication

	def void createIssue (DelegateExecution execution){
		def plugin = FlowPlugin.findByName(FlowPlugin.JIRA)
		String response = IntegrationUtils.invokePostMethod(plugin.getConfig().username, plugin.getConfig().password,
				plugin.getConfig().issueCreateUrl, createIssueData(execution))

		// The status is written only after the POST call has returned.
		if (!execution.getVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS)) {
			execution.createVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS,FlowStatus.IN_PROGRESS.name())
		}
		else{
			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS , FlowStatus.IN_PROGRESS.name())
		}

		// The response must be a JSON object that holds the field named by issueKeyName, or
		// getString throws a JSONException.
		execution.setVariable("issueKey" , new JSONObject(response).getString(plugin.getConfig().issueKeyName))
	}


	/**
	 * Builds a body of the form
	 * {"fields":{"project":{"key":...},"summary":...,"issuetype":{"name":...}}}.
	 */
	private String createIssueData(DelegateExecution execution){
		def builder = new JsonBuilder()
		builder.call {
			fields {
				project {
					key execution.getVariable("projectKey")
				}
				summary execution.getVariable("issueSummary")
				issuetype {
					name execution.getVariable("issueType")
				}
			}
		}
		return builder.toPrettyString()
	}
}
