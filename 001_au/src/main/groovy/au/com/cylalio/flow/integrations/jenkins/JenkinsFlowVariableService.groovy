/*
 * Fetches the Jenkins build variables for the process's job over the CLI and merges them into the
 * flowParameters process variable, then merges the parent execution's values on top and writes the
 * result back.
 */
package au.com.cylalio.flow.integrations.jenkins

import au.com.cylalio.flow.jenkins.commands.QueryFlowBuildVarsCommand
import au.com.cylalio.flow.jenkins.commands.QueryFlowBuildVarsResult
import au.com.cylalio.flow.jenkins.service.cli.JenkinsCliService

import org.activiti.engine.delegate.DelegateExecution

class JenkinsFlowVariableService {
    JenkinsCliService jenkinsCliService
    def runtimeService
    def historyService

    void updateFlowParameters(DelegateExecution execution) {
        QueryFlowBuildVarsCommand grabVariablesCommand =
            new QueryFlowBuildVarsCommand([execution.getVariable('jobName')], execution.processInstanceId)

        QueryFlowBuildVarsResult variableResult = jenkinsCliService.invokeAndParseCliCommand(grabVariablesCommand)

        Map flowParameters = execution.getVariable('flowParameters')

        Map parentFlowParameters = runtimeService.getVariable(execution.superExecutionId,'flowParameters')

        // Builds are applied in result order, so when two builds set the same key the later one's
        // value wins.
        variableResult.builds.each {
            it.buildVariables.each {
                flowParameters.put(it.key, it.value)
            }
        }

        flowParameters.put('FlowActivityStatus',execution.getVariable('FlowActivityStatus'))

        println flowParameters
        // Map << is putAll, so this changes the parent's map in place and adds all the parent
        // execution's variables to it.
        parentFlowParameters << runtimeService.getVariables(execution.superExecutionId)
        // Parent entries overwrite same-named keys, so if both maps hold 'x', the parent's value
        // is stored.
        execution.setVariable('flowParameters',flowParameters << parentFlowParameters)
    }
}
