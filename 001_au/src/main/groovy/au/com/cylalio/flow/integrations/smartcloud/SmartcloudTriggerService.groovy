/*
 * Starts a new SmartCloud instance from a process activity and stores the new instance's ID on the
 * execution. provisionInstance marks the activity status in progress, then posts a form built by
 * buildParameterList from process variables, logging in with the ibmUserId and ibmPassword
 * variables. It parses the XML reply for the instance ID and stores it in the instanceId process
 * variable. Any failure along the way is rethrown as a RuntimeException.
 */
package au.com.cylalio.flow.integrations.smartcloud

import au.com.cylalio.flow.activiti.FlowStatus

import org.activiti.engine.delegate.DelegateExecution
import org.apache.http.HttpResponse
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.message.BasicNameValuePair

/**
 * Service that triggers provisioning of the environment on SmartCloud and stores the instanceId.
 */
class SmartcloudTriggerService {

    def runtimeService

    void provisionInstance(DelegateExecution execution) {

        println("provissioning!!")

        // set Activity status to InProgress
        if (!execution.getVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS)) {
            // The status is created as a local variable only when none is found locally; otherwise
            // setVariable overwrites the existing value.
            execution.createVariableLocal(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.IN_PROGRESS.name())
        } else {
            execution.setVariable(FlowStatus.FLOW_ACTIVITY_STATUS, FlowStatus.IN_PROGRESS.name())
        }

        try {
            // Each call builds its own client and credentials, matched to any host and port, so no
            // login state is shared between executions.
            DefaultHttpClient httpClient = new DefaultHttpClient()

            // login into IBM SmartCloud
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(execution.getVariable("ibmUserId"), execution.getVariable("ibmPassword")))
            def url = 'https://www-147.ibm.com/computecloud/enterprise/api/rest/20100331/instances'

            HttpPost postRequest = new HttpPost(url)

            // The parameters go in the request body as a URL-encoded form.
            postRequest.setEntity(new UrlEncodedFormEntity(buildParameterList(execution)))

            println "Executing provision instance REST service"
            HttpResponse response = httpClient.execute(postRequest)
            // Only the first line of the response body is read, so the whole XML reply must arrive
            // on one line to parse.
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())))
            String xml = br.readLine()
            println "XML response is: " + xml

            // Convert string to xml & get instanceId
            def records = new XmlSlurper().parseText(xml)
            // GPath steps from the root element into its Instance child and then into ID, and the
            // String assignment takes that node's text.
            String instanceId = records.'Instance'.ID
            // Set instance ID variable
            execution.setVariable("instanceId", instanceId)

            log.info("Created instance with ID of ${instanceId}")

        }
        catch (Exception e) {
            println "Exception  - printing stack trace"
            e.printStackTrace()
            // Every exception in the try block ends up here, from missing variables to network or
            // parse errors. Each is replaced by this one fixed message, so the printed stack trace
            // is the only record of the cause.
            throw new RuntimeException("Error whilst provisioning the instance")
        }
    }

    /**
     * Maps process variables to the form field names the endpoint expects. Each value is read when
     * the method is called and added in this fixed order.
     */
    private List buildParameterList(DelegateExecution execution) {
        List nameValuePairs = []

        nameValuePairs.add(new BasicNameValuePair("name", execution.getVariable("instanceName")))
        nameValuePairs.add(new BasicNameValuePair("imageID", execution.getVariable("imageId")))
        nameValuePairs.add(new BasicNameValuePair("instanceType", execution.getVariable("instanceType")))
        nameValuePairs.add(new BasicNameValuePair("location", execution.getVariable("location")))
        nameValuePairs.add(new BasicNameValuePair("PrcessCenterUserID", execution.getVariable("process_center_user")))
        nameValuePairs.add(new BasicNameValuePair("ProcessCenterPassword", execution.getVariable("process_center_password")))
        nameValuePairs.add(new BasicNameValuePair("PrcessCenterUrl", execution.getVariable("process_center_url")))
        nameValuePairs.add(new BasicNameValuePair("EnvironmentName", execution.getVariable("environment_name")))
        nameValuePairs.add(new BasicNameValuePair("EnvironmentType", execution.getVariable("environment_type")))

        nameValuePairs.add(new BasicNameValuePair("publicKey", execution.getVariable("public_key_name")))
        nameValuePairs.add(new BasicNameValuePair("BPMAdminUser", execution.getVariable("bpm_admin_username")))
        nameValuePairs.add(new BasicNameValuePair("BPMAdminPassword", execution.getVariable("bpm_admin_password")))
        // The field name here differs from the process variable name, so renaming either one means
        // updating this mapping.
        nameValuePairs.add(new BasicNameValuePair("db2_user_password", execution.getVariable("db2_password")))

        return nameValuePairs
    }
}
