/*
 * Answers a Restlet GET with a JSON object whose rows array holds a blank combobox entry and then
 * one entry per name from the shared jenkinsCliService, which must be assigned before any request
 * arrives.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class ExistingJenkinJobListRestResourceService extends ServerResource  {
    /**
     * Static, so every resource instance shares one service.
     */
    static def jenkinsCliService

    @Get
    String getExistingJenkinJobs() {
        List listComboboxJsonData = []
        JsonBuilder builder = new JsonBuilder()
        def json = ""

        def names = jenkinsCliService.findAllStencilItems()

        // blank first entry for the combobox
        listComboboxJsonData.add(new ComboboxJsonData(value: '', displayValue: ''))
        names.each {listComboboxJsonData.add(new ComboboxJsonData(value: it, displayValue: it))}

        // The blank entry keeps the list non-empty, so this branch always runs.
        if (!listComboboxJsonData.isEmpty()) {
            json = builder.call(rows: listComboboxJsonData)

        }
        // The builder's text holds the rows object set by call above.
        return (builder.toString())
    }
}
