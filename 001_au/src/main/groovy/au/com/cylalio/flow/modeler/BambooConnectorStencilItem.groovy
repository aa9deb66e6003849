/*
 * Models a call activity stencil that calls 'External_Tool_Connector', passing it the Bamboo plan
 * key, a 'BAMBOO' tool id and any extra properties as input parameter mappings.
 */
package au.com.cylalio.flow.modeler

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

public class BambooConnectorStencilItem extends CallActivityStencilItem {

	//for UI
	String iconName = '/activity/bamboo.png'
	String viewName = '/activity/bamboo.svg'
	
	//For bamboo specific fields
	String planKey
	Map bambooProperties = [:]

	//logging
	private static Log log = LogFactory.getLog('au.com.cylalio.flow.modeler.BambooConnectorStencilItem')
	
	@Override
	String getCalledElement() {
		return 'External_Tool_Connector'
	}
	
	@Override
	def getInputParameterList() {
		// Each mapping sends a source expression into a named target variable.
		super.getInputParametersList() << [ioparameter_sourceexpression: planKey, ioparameter_target: 'PLAN_KEY']
		super.getInputParametersList() << [ioparameter_sourceexpression: 'BAMBOO', ioparameter_target: 'toolId']
		// Each entry becomes one mapping (key as target, value as source), added in the insertion
		// order of the default LinkedHashMap.
		bambooProperties.each {
			super.getInputParametersList() << [ioparameter_sourceexpression: it.value, ioparameter_target: it.key]
		}

		return inputParametersList
	}
}
