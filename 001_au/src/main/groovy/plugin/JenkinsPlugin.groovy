/*
 * The Jenkins plug-in that ConfigurationService loads from plugins/jars (the build puts it there):
 * ExternalToolService hands it the application context and each Jenkins step, and it runs the step
 * through the Jenkins services of that context.
 */
package plugin

import org.activiti.engine.delegate.DelegateExecution

class JenkinsPlugin implements PluginService {

    def appContext

    void addGrailsAppContext(Object appContext) {
        this.appContext = appContext
    }

    void triggerStep(DelegateExecution execution) {
        appContext.jenkinsBuildStepService.buildJenkinsJob(execution.getVariable('jobName'), execution)
    }

    void checkStatus(DelegateExecution execution) {
        appContext.jenkinsJobStatusStepService.checkStatus(execution)
    }

    void updateFlowParameters(DelegateExecution execution) {
        appContext.jenkinsFlowVariableService.updateFlowParameters(execution)
    }
}
