/*
 * Contract for a framework-loaded plugin that receives an application context and acts on Activiti
 * process executions.
 */
package plugin;

import net.xeoh.plugins.base.Plugin;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Interface for all plugin to implement
 *
 *
 */

public interface PluginService extends Plugin {
    /**
     * The context is typed as Object, so implementations must cast it themselves.
     */
    void addGrailsAppContext(Object appContext);
    void triggerStep(DelegateExecution execution);
    void checkStatus(DelegateExecution execution);
    void updateFlowParameters(DelegateExecution execution);
}
