/*
 * Configures a call-activity stencil item that invokes the "External_Tool_Connector" process and
 * fills in its input and output parameter mappings. Both getters append their maps to lists
 * inherited from the superclass and hand those lists back, so the superclass holds the state. Each
 * map pairs a source expression with a target variable name.
 */
package au.com.cylalio.flow.modeler

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/*
 * SmartCloud connector, run through the external tool connector process.
 */
class SmartcloudConnectorStencilItem extends CallActivityStencilItem {
	
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.modeler.SmartcloudConnectorStencilItem")
	
	/**
	 * Role names for the item, held as a plain instance list that each instance can change on its
	 * own.
	 */
	List<String> rolesList = ["sequence_start", "Activity", "sequence_end", "all", "JenkinsMorph"]

	
	/**
	 * The fixed process key names the process this call activity starts.
	 */
	String getCalledElement() {
		return "External_Tool_Connector"
	}
	
	/**
	 * Appends fixed literal values for account, instance, image, location, admin, database,
	 * environment and tool settings, each mapped to a named target variable.
	 */
	Object getInputParameterList() {
		super.getInputParametersList() << [ioparameter_sourceexpression: "ibm.user@mail.example", ioparameter_target: "ibmUserId"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "XXXXXXX", ioparameter_target: "ibmPassword"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "flow_impact_2013", ioparameter_target: "instanceName"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "20041972", ioparameter_target: "imageId"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "SLV64.4/8192/60*500*500", ioparameter_target: "instanceType"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "82", ioparameter_target: "location"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "user", ioparameter_target: "bpm_admin_username"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "PASSWORD_PLACEHOLDER", ioparameter_target: "bpm_admin_password"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "PASSWORD_PLACEHOLDER", ioparameter_target: "db2_password"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "ProcessServer", ioparameter_target: "environment_name"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "Test", ioparameter_target: "environment_type"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "flow", ioparameter_target: "public_key_name"]
		super.getInputParametersList() << [ioparameter_sourceexpression: "SMARTCLOUD", ioparameter_target: "toolId"]
		// Returns the superclass's list through property access, so it holds everything that was
		// already there plus the maps appended above.
		return inputParametersList
	}
	
	Object getOutputParametersList() {
		// The single-quoted pieces stop Groovy from interpolating, so the concatenation produces
		// the literal text ${execution.getVariable('instanceId')}, which is left for the process
		// engine to evaluate.
		super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'instanceId'" + ')}', ioparameter_target: 'instanceId']	
		super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'ibmUserId'" + ')}', ioparameter_target: 'ibmUserId']	
		super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'ibmPassword'" + ')}', ioparameter_target: 'ibmPassword']	
		super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'bpm_admin_username'" + ')}', ioparameter_target: 'bpm_admin_username']	
		super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'bpm_admin_password'" + ')}', ioparameter_target: 'bpm_admin_password']	
		// The `<<` operator returns the list itself, so this line appends the last mapping and
		// also returns the full output list.
		return super.getOutputParametersList() << [ioparameter_sourceexpression: '${execution.getVariable(' + "'db2_password'" + ')}', ioparameter_target: 'db2_password']	
	}
}
