/*
 * Drives a Bamboo server from Activiti process steps. checkStatus reads the plan list with an
 * HTTPBuilder GET and records a build status in the process variables, while doBuild queues a
 * build through a Jersey POST. Both helpers join the base URL with a REST path and use the same
 * fixed account.
 */
package au.com.cylalio.flow.integrations.bamboo

import com.sun.jersey.api.client.Client
import com.sun.jersey.api.client.ClientResponse
import com.sun.jersey.api.client.WebResource
import com.sun.jersey.core.util.Base64

import groovyx.net.http.HTTPBuilder

import org.activiti.engine.delegate.DelegateExecution
import org.json.JSONObject

class BambooService {
    static String BAMBOO_PWD = "<BAMBOO_PASSWORD>"
	static String BAMBOO_USER = "flowadmin"
	static String BAMBOO_URL = "http://bamboo.example:8085/"
	static String PARAM_BUILD_STATUS = "BUILD_STATUS"
	/**
	 * Ready-made Basic header value used only by the Jersey POST; the GET passes user and password
	 * to HTTPBuilder instead.
	 */
	String auth = new String(Base64.encode("flowadmin:<BAMBOO_PASSWORD>"))

    def doBuild(String bambooParam, DelegateExecution execution) {
		
		def response = callBambooPost("rest/api/latest/queue/")
		println(response)
    }
	
	def checkStatus(String bambooParam, DelegateExecution execution) {
		println("...................Checking bamboo status")
		def response = callBamboo("rest/api/latest/plan.json")
		println "Key ${response.plans.plan[0].key}"
		// The variable is set to COMPLETED whatever the plan list returned.
		return execution.setVariable(PARAM_BUILD_STATUS, "COMPLETED")
		
	}

	private JSONObject callBamboo(def method) {
		
		def connection = new HTTPBuilder(BAMBOO_URL)
		connection.auth.basic BAMBOO_USER, BAMBOO_PWD
		return connection.get(path: method)
		
	}
	
	// Queues a build of the fixed plan, executing all of its stages
	private JSONObject callBambooPost(def method) {
		
		def urlString = BAMBOO_URL + method
		def queryString = "FLOWDEMO-FLOWPLAN01"

		Client client = Client.create()
		// The plan key goes straight after the trailing slash of the queue path, followed by the
		// stage flags as query parameters.
		WebResource webResource = client.resource(urlString + queryString + "?stage&executeAllStages")
		
		ClientResponse response = webResource.header("Authorization", "Basic " + auth).post()
		return response
	}
}
