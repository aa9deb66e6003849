/*
 * Answers an HTTP GET with JSON combo box rows built from the names of the stencil items held by a
 * shared static service.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

/**
 * ExistingSmartCloudRestResourceService provides data for the combo box.
 * 
 *
 */
class ExistingSmartCloudRestResourceService extends ServerResource {
    // static member so the stencil service can be set from outside the restlet instance
    static smartCloudStencilService
    
    @Get
    String getAllExistingSmartCloudTasks(def currentModelId) {
        List listComboboxJsonData = []
        JsonBuilder builder = new JsonBuilder()
        def json = ""
        // The static service must be assigned before the first request, because every call reads
        // it here.
        List smartcloudConnectorStencilItems = smartCloudStencilService.getStencilItems()
        
        // A blank row comes first, so items named A and B give three rows: blank, A, B.
        listComboboxJsonData.add(new ComboboxJsonData(value: "", displayValue: ""))
        
        smartcloudConnectorStencilItems.each{listComboboxJsonData.add(new ComboboxJsonData(value: it.name, displayValue: it.name))}

        if (!listComboboxJsonData.isEmpty()) {
            json = builder(rows: listComboboxJsonData)
        }
        // The builder's own text is returned: one object holding the rows array.
        return builder.toString()
    }
}
