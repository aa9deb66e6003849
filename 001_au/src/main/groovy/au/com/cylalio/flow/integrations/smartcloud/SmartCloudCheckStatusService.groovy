/*
 * Polls the cloud provider's REST API for one instance's state and translates it into flow status
 * variables on the running Activiti execution. Credentials and the instance id are read from
 * process variables, and the JSON response's numeric status is classified through
 * SmartCloudStatus. The matching branch writes the flow activity status and TOOL_STATUS, and a
 * running instance also gets its ip stored as process_server_hostname.
 */
package au.com.cylalio.flow.integrations.smartcloud

import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.integration.ibm.SmartCloudStatus

import groovy.json.JsonSlurper

import org.activiti.engine.delegate.DelegateExecution
import org.apache.http.HttpResponse
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient

/**
 * This service is responsible for setting the status of the IBM BPM SmartCloud service request.
 * The status of the instance is read from the SmartCloud API and mapped to a flow status:
 * <ul>
 * <li>failed sets FAILURE.
 * <li>running sets SUCCESS and the process server hostname.
 * <li>provisioning or starting up sets IN_PROGRESS.
 * </ul>
 */
class SmartCloudCheckStatusService {

	public checkStatus(DelegateExecution execution){
		String userId = execution.getVariable("ibmUserId")
		String pass= execution.getVariable("ibmPassword")
		String instanceId=execution.getVariable("instanceId")

		Integer returnStatus=null
		def jsonObj=null
		try {
			// calling smartcloud API to get the status
			DefaultHttpClient httpClient = new DefaultHttpClient()
			// Credentials are offered for any host and port, using the user id and password read
			// from the execution.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),new UsernamePasswordCredentials(userId, pass))
			HttpGet getRequest = new HttpGet( "https://www-147.ibm.com/computecloud/enterprise/api/rest/20100331/instances/"+instanceId)
			getRequest.addHeader("accept", "application/json")
			HttpResponse response = httpClient.execute(getRequest)
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())))
			// Only the first line of the body is read, so the JSON must arrive on a single line to
			// parse.
			String json = br.readLine()
			// retrieving the status
			jsonObj = new JsonSlurper().parseText(json)
  		    // A missing or non-numeric status field throws here and falls into the catch below.
  		    returnStatus = Integer.valueOf(jsonObj.status.toString())
		} catch (Exception e) {
			// Every failure (network, HTTP body, JSON or number parsing) collapses to status 0;
			// which branch 0 reaches depends on SmartCloudStatus.
			returnStatus = 0
		}

		// set the appropriate status for the service
		if (SmartCloudStatus.isFailed(returnStatus.toInteger())) {
			FlowStatus status = Enum.valueOf(FlowStatus.class, "FAILURE")
			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, status.name())
			execution.setVariable("TOOL_STATUS","Completed")
		} else if (SmartCloudStatus.isRunning(returnStatus.toInteger()))
		{
			FlowStatus status = Enum.valueOf(FlowStatus.class, "SUCCESS")
			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, status.name())
			execution.setVariable("TOOL_STATUS","Completed")
			// jsonObj is the response parsed above, so its ip field is exposed to later steps.
			execution.setVariable("process_server_hostname",jsonObj.ip.toString())
		}else if (SmartCloudStatus.isProvisioning(returnStatus.toInteger())||SmartCloudStatus.isStartingUp(returnStatus.toInteger())){
			FlowStatus status = Enum.valueOf(FlowStatus.class, "IN_PROGRESS")
			execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, status.name())
			execution.setVariable("TOOL_STATUS","In Progress")
		}

		println "TOOL STATUS variable is set to: " + execution.getVariable("TOOL_STATUS")
		println "Status of ${instanceId} is ${execution.getVariable(FlowStatus.FLOW_ACTIVITY_STATUS)} (${returnStatus})"
	}
}
