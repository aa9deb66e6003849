/*
 * Activiti calls notify with the running execution, and the listener forwards it unchanged to a
 * service instance it creates for itself.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.delegate.DelegateExecution
import org.activiti.engine.delegate.ExecutionListener

/**
 * Execution listener that hands the execution to the environment properties
 * service so that its parameters are updated.
 */
class StartEventListenerService implements ExecutionListener {
    /**
     * Each listener object builds its own service when constructed.
     */
    def environmentPropertiesService = new EnvironmentPropertiesService()
	
	void notify(DelegateExecution execution) {
        environmentPropertiesService.updateParameters(execution)
    }
}
