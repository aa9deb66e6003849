/*
 * Routes a flow's external-tool steps to a connector chosen by the process variable toolId.
 * triggerTool sets TOOL_STATUS to In Progress and starts the job, checkStatus polls it,
 * updateFlowParameters hands values back, and cleanUp prunes this instance's activity history.
 * Jenkins work goes through the plugin manager's PluginService, which receives the Grails
 * application context before each call, while the other tools use injected services. Because
 * execute is empty, work only happens when these named methods are invoked.
 */
package au.com.cylalio.flow.integrations

import au.com.cylalio.flow.ConfigurationService

import grails.util.Holders

import groovy.sql.Sql

import org.activiti.engine.delegate.DelegateExecution
import org.activiti.engine.delegate.JavaDelegate

import plugin.PluginService

class ExternalToolService implements JavaDelegate {
	
	def jenkinsBuildStepService
	def jenkinsJobStatusStepService
	def jiraTriggerService
	def jiraCheckStatusService
	def bambooTriggerService
	def jenkinsFlowVariableService
	def smartcloudTriggerService
	def smartCloudCheckStatusService
	def dataSource
	
	void triggerTool(DelegateExecution execution) {
		execution.setVariable("TOOL_STATUS","In Progress")
		if ( execution.getVariable("toolId").equals("JENKINS")) {
			// The plugin is fetched and given the application context on every call, since this
			// class keeps no reference to it.
			PluginService ps = (PluginService) ConfigurationService.pluginManager.getPlugin(PluginService)
			ps.addGrailsAppContext(Holders.applicationContext)
			ps.triggerStep(execution)
		}else if ( execution.getVariable("toolId").equals("JIRA")) {
			jiraTriggerService.createIssue(execution)
		}else if ( execution.getVariable("toolId").equals("BAMBOO")) {
			bambooTriggerService.triggerPlan(execution)
		}else if (execution.getVariable("toolId").equals("SMARTCLOUD")) {
			smartcloudTriggerService.provisionInstance(execution)
		}else {
			throw new RuntimeException("Connector ${execution.getVariable("toolId")} not supported")
		}
	}
	
	void checkStatus(DelegateExecution execution) {
		// BAMBOO has no branch here, so checking a Bamboo step ends in the unsupported-connector
		// exception.
		if ( execution.getVariable("toolId").equals("JENKINS")) {
			PluginService ps = (PluginService) ConfigurationService.pluginManager.getPlugin(PluginService)
			ps.addGrailsAppContext(Holders.applicationContext)
			ps.checkStatus(execution)
		} else if ( execution.getVariable("toolId").equals("JIRA")) {
			jiraCheckStatusService.checkStatus(execution)
		}else if ( execution.getVariable("toolId").equals("SMARTCLOUD")) {
			smartCloudCheckStatusService.checkStatus(execution)
		}else {
			throw new RuntimeException("Connector ${execution.getVariable("toolId")} not supported")
		}
	}
	
	void cleanUp(DelegateExecution execution) {
		// A new Sql is opened on the injected dataSource for each call. The GString binds
		// processInstanceId as a query parameter rather than splicing it into the SQL text.
		def sql = new Sql(dataSource)
		// Remove the activity history of this process instance, keeping only the 'Trigger Tool' entries
		sql.execute("DELETE from ACT_HI_ACTINST WHERE proc_inst_id_ = ${execution.processInstanceId} and ACT_NAME_ != 'Trigger Tool'")
		sql.close()
	}
	
	void updateFlowParameters(DelegateExecution execution) {
		PluginService ps = (PluginService) ConfigurationService.pluginManager.getPlugin(PluginService)
        ps.addGrailsAppContext(Holders.applicationContext)
        ps.updateFlowParameters(execution)
	}
	/**
	 * Left empty, so running this delegate through the standard entry point has no effect.
	 */
	@Override
	void execute(DelegateExecution delegateExecution) {
	}

}
