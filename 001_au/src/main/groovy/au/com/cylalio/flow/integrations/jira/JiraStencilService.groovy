/*
 * Builds the Jira connector items shown in the process modeler from the Jira plugin's configured
 * stencils. getJiraStencilItems turns each configured stencil map into one item named by its
 * projectKey and copies all of its entries as issue properties. createJiraTemplate returns a
 * single generic "JIRA Task" item with a localized English description, tied to the first
 * configured stencil's project key. Full mode differs only in adding the item to the "Flow Plug
 * in" group.
 */
package au.com.cylalio.flow.integrations.jira

import au.com.cylalio.flow.modeler.JiraConnectorStencilItem
import au.com.cylalio.flow.modeler.StencilType
import au.com.cylalio.flow.plugins.FlowPlugin

class JiraStencilService {

	def messageSource

	List<JiraConnectorStencilItem> getJiraStencilItems() {

		List stencils = []

		FlowPlugin.findByName(FlowPlugin.JIRA).config.stencils.each {
			Map properties = [:]
			// copy every entry of the configured stencil into the issue properties
			it.each {
				properties.put (it.key, it.value)
			}

			// Here it is the stencil again, so projectKey and stencilDescription also remain
			// inside issueProperties.
			stencils << new JiraConnectorStencilItem(
					name:  it.projectKey,
					description: it.stencilDescription,
					stencilType: StencilType.jiraSubProcess,
					issueProperties: properties
					)
		}

		return stencils
	}

	JiraConnectorStencilItem createJiraTemplate(boolean isFullMode) {

		// Both branches share this empty map, so the template starts with no issue properties.
		Map properties = [:]
		// Groovy's first() throws when no stencils are configured.
		def firstJira = FlowPlugin.findByName(FlowPlugin.JIRA).config.stencils.first()

		if(isFullMode) {
			return new JiraConnectorStencilItem(name: "JIRA Task",
					projectKey: firstJira.projectKey,
					displayName: "JIRA Task",
					description: messageSource.resolveCodeWithoutArguments('description.JIRA', Locale.ENGLISH).toString(),
					stencilType: StencilType.jiraSubProcess,
					groups: ["Flow Plug in"],
					popular: false,
					issueProperties: properties
					)
		}else {
			return new JiraConnectorStencilItem(name: "JIRA Task",
					projectKey: firstJira.projectKey,
					displayName: "JIRA Task",
					description: messageSource.resolveCodeWithoutArguments('description.JIRA', Locale.ENGLISH).toString(),
					stencilType: StencilType.jiraSubProcess,
					popular: false,
					issueProperties: properties
					)
		}
	}
}
