/*
 * Returns, for a Restlet GET, the names of the stencil items held by a shared service as JSON
 * combobox rows, with a blank row first.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class ExistingBambooRestResourceService extends ServerResource {

    /**
     * Static, so every resource instance shares it; it must be assigned before the first request.
     */
    def static bambooStencilService

    @Get
    def String getAllExistingBambooTasks(def currentModelId) {

        List listComboboxJsonData = []
        JsonBuilder builder = new JsonBuilder()
        def json = ""
        List bambooConnectorStencilItems = bambooStencilService.getStencilItems()

        //Add empty option in the first row to be able to clear the combobox
        listComboboxJsonData.add(new ComboboxJsonData(value: "", displayValue: ""))

        //Add every Bamboo stencil item in the list to search
        bambooConnectorStencilItems.each {
            // Each item's name is both the stored value and the label.
            listComboboxJsonData.add(new ComboboxJsonData(value: it.name, displayValue: it.name))
        }

        if (!listComboboxJsonData.isEmpty()) {
            json = builder.call([rows: listComboboxJsonData])
        }

        // The text is the builder's content set by the call above, shaped as {"rows":[...]}.
        return builder.toString()
    }
}
