/*
 * Activiti calls notify with the task, and the listener forwards it unchanged to a service
 * instance it creates for itself.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.delegate.DelegateTask
import org.activiti.engine.delegate.TaskListener

/**
 * Task listener that hands the completed user task to the environment properties
 * service so that its parameters are updated.
 */
class UserTaskCompletedListenerService implements TaskListener {

    /**
     * Typed with def, so the updateParameters overload is chosen at runtime from the DelegateTask
     * argument.
     */
    def environmentPropertiesService = new EnvironmentPropertiesService()

    void notify(DelegateTask delegateTask) {
        environmentPropertiesService.updateParameters(delegateTask)
    }
}
