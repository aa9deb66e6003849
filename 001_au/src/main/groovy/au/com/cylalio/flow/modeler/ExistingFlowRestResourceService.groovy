/*
 * Serves a GET request with JSON combobox options naming the latest version of each deployed
 * process definition, led by a blank entry. The current model is looked up by the request's
 * currentModelId attribute. Its name, with spaces made underscores, is left out of the list, as is
 * one fixed key. All instances read the one static repositoryService.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import org.activiti.engine.repository.Model
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

/**
 * The class that responsibles for service that provide available flows.
 * <p>
 * Flows that provided by this resource will be used on editor "Flow Name" 
 * fields that can be filled while editing modeller. 
 *
 */
class ExistingFlowRestResourceService extends ServerResource {
    
    /**
     * Static, so shared by every resource instance; it must be assigned before the first request.
     */
    static def repositoryService

    /**
     * Method that getting all existing available flows for the editor. 
     * @return The available flows in JSON format, always starting with a blank entry.  
     * The JSON formatted as {rows: [{value: '', displayValue: ''}, ...]} 
     */
    @Get
    public String getAllExistingFlows() {
        // initiate list to store the flows.
        List listComboboxJsonData = []
        
        def builder = new JsonBuilder()
        
        // initiate the json that store available flows
        def json = ''
                
        def currentModelId = (String) getRequest().getAttributes().get('currentModelId')
        Model model = repositoryService.getModel(currentModelId)

        // add the first empty element for the flows. This will be the "blank"
        // option in the editor's flows combo
        listComboboxJsonData.add(new ComboboxJsonData(value: '', displayValue: ''))
 
        repositoryService.createProcessDefinitionQuery().latestVersion().list().each {
            // Example: a model named "My Flow" gives "My_Flow", so a definition keyed My_Flow is
            // skipped.
            if (it.key != "External_Tool_Connector" //TODO: the External_Tool_Connector is hardcoded here. find a better way to filter it out
                && it.key != model.name.replaceAll(' ', '_')) { // we don't list the current model
                    listComboboxJsonData.add(new ComboboxJsonData(value: it.key, displayValue: it.key))
            }
        }
        
        if (!listComboboxJsonData.isEmpty()) {
            // The call stores the rows inside the builder, which toString below renders as JSON.
            json = builder.call rows: listComboboxJsonData
        }
         
        return builder.toString()
    }
}
