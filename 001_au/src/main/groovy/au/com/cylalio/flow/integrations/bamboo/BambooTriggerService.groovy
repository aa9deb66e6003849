/*
 * Starts a Bamboo plan from an Activiti process step by posting to the URL in the execution's
 * triggerUrl variable, using the username and password from the Bamboo plugin configuration and a
 * request body from triggerPlanData.
 */
package au.com.cylalio.flow.integrations.bamboo

import au.com.cylalio.flow.integrations.IntegrationUtils
import au.com.cylalio.flow.plugins.FlowPlugin

import org.activiti.engine.delegate.DelegateExecution

class BambooTriggerService {

    /**
     * Triggers a plan in Bamboo
     **/
    void triggerPlan(DelegateExecution execution) {
        def plugin = FlowPlugin.findByName(FlowPlugin.BAMBOO)
        String response = IntegrationUtils.invokePostMethod(plugin.getConfig().username, plugin.getConfig().password,execution.getVariable("triggerUrl"),triggerPlanData(execution))
        print response
        throw new RuntimeException()
    }

    def triggerPlanData(DelegateExecution execution){
        ''
    }
}
