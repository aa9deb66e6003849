/*
 * Fills an Activiti execution's variables from the editor model of its flow and from stored
 * environment properties. updateParameters takes the flow name from the process definition id,
 * loads that model's parameters through getModelFromName and getFlowParametersFromFlowName, and
 * sets them as variables. It then merges all variables with any existing flowParameters map and
 * the environment's properties, saves the result as flowParameters, and copies each entry not
 * named by excludedVars onto the execution.
 */
package au.com.cylalio.flow.activiti

import au.com.cylalio.flow.environment.EnvironmentProperty
import groovy.json.JsonSlurper
import org.activiti.engine.ProcessEngines
import org.activiti.engine.RepositoryService
import org.activiti.engine.delegate.VariableScope
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode

class EnvironmentPropertiesService {

    RepositoryService repositoryService = ProcessEngines.getDefaultProcessEngine().repositoryService

    void updateParameters(VariableScope execution) {
            // Only the text before the first colon is used as the flow name, e.g. "My_Flow:3:42"
            // gives "My_Flow".
            def params = getFlowParametersFromFlowName(execution.getProcessDefinitionId().split(':').first())
            params.each { execution.setVariable(it.key, it.value) }

            //put all parameters(FlowParameters) into a Map
            Map flowVars = execution.getVariables()
            if (execution.getVariable("flowParameters")){
                // Entries in the stored flowParameters map overwrite variables with the same key.
                flowVars << execution.getVariable("flowParameters")
            }
            flowVars.remove("flowParameters")//remove variable flowParameters
            //get environmentId for reading environment properties variables
            if(flowVars.environmentId) {
                // Environment properties are merged last, so they override flow parameters of the
                // same name.
                EnvironmentProperty.findAllByEnvironment(flowVars.environmentId).each{
                    flowVars.put(it.property,it.value)
                }
            }
            //update variable FlowParameters
            execution.setVariable("flowParameters", flowVars)
            // Excluded keys stay inside the flowParameters map but are not set again as separate
            // variables.
            flowVars.each { if (!excludedVars(it)) {execution.setVariable(it.key, it.value)} }
    }

     boolean excludedVars(def entry){
        List vars = ["TOOL_STATUS", "FlowActivityStatus", "triggeredBy", "flowUniqueId", "jobName", "toolId"]
        return vars.contains(entry.key)
    }

    Map getFlowParametersFromFlowName(String flowName) {
        def modelResult = getModelFromName(flowName)
        Map parameterList =[:]
        if (modelResult) {
            // When several models share the name, the last one in the query result is used.
            modelResult = modelResult.last()
            byte[] modelSource = repositoryService.getModelEditorSource(modelResult.id)
            ObjectNode modelNode = new ObjectMapper().readTree(modelSource)
            String modelString = modelNode.toString()
            def slurper = new JsonSlurper()
            def result = slurper.parseText(modelString)
            println(modelNode)
            if (result.properties.flowlevelparameter) {
                result.properties.flowlevelparameter.items.each {
                    parameterList.put(it.flowparameter_name, it.flowparameter_value)
                }
            }
            if (result.properties.environmentproperties) {
                parameterList.put("environmentId", result.properties.environmentproperties)
            }
        }
        return parameterList
    }

    def getModelFromName(String name) {
        // Underscores become spaces first ("My_Flow" to "My Flow"); the exact name is tried only
        // if that finds nothing.
        def model = repositoryService.createModelQuery().modelName(name.replaceAll("_", " ")).list()
        if (model.size().equals(0)) {
            model = repositoryService.createModelQuery().modelName(name).list()
        }
        return model
    }
}
