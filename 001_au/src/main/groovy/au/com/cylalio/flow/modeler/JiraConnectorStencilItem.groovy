/*
 * Models a call activity stencil that calls 'External_Tool_Connector', passing it the Jira project
 * key, a 'JIRA' tool id and the issue properties as input parameter mappings.
 */
package au.com.cylalio.flow.modeler

public class JiraConnectorStencilItem extends CallActivityStencilItem {

	String iconName = '/activity/jira.png'
	String viewName = '/activity/jira.svg'

	String projectKey
	Map issueProperties = [:]

	@Override
	String getCalledElement() {
		return 'External_Tool_Connector'
	}

	@Override
	def getInputParameterList() {
		super.getInputParametersList() << [ioparameter_sourceexpression: projectKey, ioparameter_target: 'projectKey']
		super.getInputParametersList() << [ioparameter_sourceexpression: 'JIRA', ioparameter_target: 'toolId']
		issueProperties.each {
			super.getInputParametersList() << [ioparameter_sourceexpression: it.value, ioparameter_target: it.key]
		}

		return inputParametersList
	}
}
