/*
 * Checks a Jira issue's status from within an Activiti process step. checkStatus reads the
 * issueKey process variable and fetches that issue as JSON over HTTP with basic authentication,
 * using the Jira plugin's configuration. It writes the status name into the process variable that
 * the plugin config names. Only a status of exactly 'Closed' also marks the flow activity SUCCESS
 * and sets TOOL_STATUS to Completed.
 */
package au.com.cylalio.flow.integrations.jira

import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.plugins.FlowPlugin

import com.sun.jersey.api.client.Client
import com.sun.jersey.api.client.ClientResponse
import com.sun.jersey.api.client.WebResource
import com.sun.jersey.core.util.Base64

import org.activiti.engine.delegate.DelegateExecution
import org.json.JSONObject

class JiraCheckStatusService {

	def checkStatus(DelegateExecution execution) {
		JSONObject response = getIssueDetails(execution.getVariable("issueKey"))
		String issueStatus = getIssueStatusFromResponse(response)
    	def plugin = FlowPlugin.findByName(FlowPlugin.JIRA)
        execution.setVariable (plugin.config.flowVariableIssueStatus, issueStatus)
		print issueStatus
		// The comparison is case-sensitive, and any other status leaves both activity variables
		// untouched and returns null.
		if (issueStatus=='Closed'){
			FlowStatus status = Enum.valueOf(FlowStatus, "SUCCESS")
			    			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS,status.name())
			return execution.setVariable("TOOL_STATUS", "Completed")
		}
    	
    	return null
	}

	String getIssueStatusFromResponse(JSONObject response) {
		// Walks the nested fields.status.name path of the issue JSON returned by getIssueDetails.
		return response.fields.status.name
	}

	private JSONObject getIssueDetails(String issueKey) {
		def plugin = FlowPlugin.findByName(FlowPlugin.JIRA)
		// The issue key is appended as the last path segment, so a key of ABC-1 gives
		// issueDetailUrl/ABC-1.
		String urlString = plugin.config.issueDetailUrl +'/'+ issueKey
		// Basic authentication token built from the plugin's configured credentials
		String auth = new String(Base64.encode("${plugin.config.username}:${plugin.config.password}"))
		Client client = Client.create()
		WebResource webResource = client.resource(urlString)
		ClientResponse response = webResource.header("Authorization", "Basic " + auth).accept("application/json").get(ClientResponse.class)
		// The body is parsed as JSON whatever the HTTP status code is.
		String jsonString = response.getEntity(String.class)
		return  new JSONObject(jsonString)
	}

}
