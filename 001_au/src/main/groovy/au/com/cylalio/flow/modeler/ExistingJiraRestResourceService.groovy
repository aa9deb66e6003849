/*
 * Serves a Restlet GET that reads the Jira stencil items from the shared static service and
 * returns them as JSON combobox rows, a blank row first and then one row per item name.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class ExistingJiraRestResourceService extends ServerResource{

	static def jiraStencilService
	
	/**
	 * Get the names of the Jira stencil items as combobox rows, led by an empty entry
	 * @param currentModelId not used
	 * @return the rows as a JSON string
	 */
	@Get
	public String getAllExistingFlows(def currentModelId) {
		List listComboboxJsonData = []
		JsonBuilder builder = new JsonBuilder()
		def json = ""
		
		List jiraConnectorStencilItem = jiraStencilService.getJiraStencilItems()

		// The blank row always comes before the items, so the list is never empty and the rows are
		// always built below.
		listComboboxJsonData.add(new ComboboxJsonData(value:"",displayValue:""))
			
		jiraConnectorStencilItem.each {
			listComboboxJsonData.add(new ComboboxJsonData(value:it.name,displayValue:it.name))
		}
			
		if (!listComboboxJsonData.isEmpty()) {
			json = builder(rows: listComboboxJsonData)
		}
		
		return builder.toString()

	}

}
