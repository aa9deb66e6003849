/*
 * Deploys BPMN 2.0 process definitions into the Activiti repository: a bundled connector resource,
 * a configured list of startup flows from the modeler repository, or single models on demand. Each
 * file goes through prepareFileForImport, which renames the process id after the file's short name
 * and rewrites callActivity elements before wrapping the text as a stream for a DeploymentBuilder.
 * repositoryService must be injected before any deploy method is called.
 */
package au.com.cylalio.flow.activiti

import au.com.cylalio.flow.FlowUtil
import au.com.cylalio.flow.plugins.FlowPlugin
import groovy.xml.XmlUtil
import org.activiti.engine.ActivitiException
import org.apache.commons.logging.LogFactory

class BpmnDeployService {
	
	static log = LogFactory.getLog(this)
	final String deploymentName = "Flow Verification Deployment"
		
	def grailsApplication
	def workspaceConfigService
	
	org.activiti.engine.RepositoryService repositoryService
	org.activiti.engine.RuntimeService runtimeService
	
	/**
	 * Deploy the resource models for the system to function.
	 * Only the external connector is deployed here.
	 */
	public def deployAndVerify(){
		deployExternalConnector()
		return null
	}	
	
	public void deployExternalConnector() {
		String connectorFileName = "External Tool Connector.bpmn20.xml"
		// The connector is found through the class loader, so it must be on the classpath as a
		// file resource for toURI().path to give a usable filesystem path.
		String fullConnectorFileName = BpmnDeployService.classLoader.getResource(connectorFileName).toURI().path
		File connectorFile = new File(fullConnectorFileName)
		org.activiti.engine.repository.DeploymentBuilder builder = repositoryService.createDeployment()
		// The deployment stores the connector under a "subprocess/" resource name, not the bare
		// file name.
		builder.addInputStream("subprocess/${connectorFileName}", prepareFileForImport(connectorFile))
		builder.name("External Connector deploy")
		builder.deploy()
	}
	
	/**
	 * For each of the configuration specified flows that should be deployed at the application start up
	 * build a list of the InputStream's from the modeler repository and deploy them.
	 *
	 * config.flow.flowsToLoadAtStartup = ['flow/aprocess','flow/aDifferentProcess']
	 */
	public void addUserDefinedStartupFlows() {
		// read a list from config and deploy those specific bpmn20 files.
		org.activiti.engine.repository.DeploymentBuilder builder = repositoryService.createDeployment()
		
		// Each entry is a path relative to the modeler repository and also serves as the resource
		// name in the deployment.
		List flowList = grailsApplication.config.flow.flowsToLoadAtStartup
		File modelerRepo = workspaceConfigService.modelerRepository()
		
		if (flowList){
			flowList.each {
				String filePath = modelerRepo.path + '/' + it
				log.info ("Deploying process at startup - " + filePath)
				builder.addInputStream(it, prepareFileForImport(new File(filePath)))
			}
		}
		
		// A null or empty list still reaches deploy, with no resources added.
		builder.name("Add user defined flows to load at startup")
		builder.deploy()
	}
	
	public boolean noFlowsInstalled() {
		// True only when the repository holds no process definitions at all.
		return (repositoryService.createProcessDefinitionQuery().list().size() == 0)
	}
	
	public def deployModel(java.io.File file) {
		return deployModel(file.getName(), prepareFileForImport(file))
	}

	public def deployModel(String name, InputStream inputStream) {
		def id = ''
		try {
			// On an ActivitiException the empty id is returned, so callers can test for ''; other
			// exceptions still propagate.
			id = repositoryService.createDeployment().addInputStream(name, inputStream).deploy().id
			log.info "Deployed new process definition for: ${name}, new Id: ${id}"
		} catch (ActivitiException ae) {
			log.error "Unable to deploy process definition for file: ${name}", ae
		}
		
		return id		
	}
	
	/**
	 * Prepare file for import into the Activiti BPMN2 catalog. Need to set the process id to something
	 * sensible.
	 * 
	 * @param file file to read process and set id for
	 * 
	 * @return ByteArrayInputStream
	 */
	private InputStream prepareFileForImport(java.io.File file) {
		String content = ''
		// A zero-length file skips parsing and yields an empty stream.
		if (file.length()>0) {
			// need to parse the process to get at the ID		
			def bpmnFile = new XmlSlurper().parse(file) 
			// Only the first process element's id is read and renamed.
			String id = bpmnFile.process[0].@id
			//Change the process id to something not-guid like.
			content = renameProcessId(file,id)
			content = addCallActivityDetails(content)
		}
		
		return new ByteArrayInputStream(content.bytes)
	}
	
	/**
	 * The catalogService needs to know how this callActivity actually works
	 * 
	 * @param content -  bpmn20 XML String
	 * @return bpmn20 XML String with additional information about the connector
	 **/
	private String addCallActivityDetails(String content) {
		def bpmnContent = new XmlSlurper(false, false).parseText(content)
		def names = findAllPluginNames()
		bpmnContent.process[0].callActivity.each{ ca ->
			
			// if calledElement has no value, put something 
			// by the way, this change has no effect on parseText result but will on subsequent change on 'content' using serialize function
			if(ca.@calledElement?.text()?.length()==0) {
				// An empty calledElement falls back to the activity's name attribute.
				ca.@calledElement = ca.@name.text()
			}
			
			// Picks the first activiti:in child whose target matches a plugin target name; for
			// example, a target listed by a plugin with sourceExpression "deployApp" renames the
			// activity to "deployApp".
			def nameParameter = ca.extensionElements.children().find{
				'activiti:in'.equalsIgnoreCase(it.name()) && names.contains(it.@target.text())
			}
			
			if (nameParameter && nameParameter.@sourceExpression.text()){
				ca.@name = nameParameter.@sourceExpression.text()
			}
			
		}
		
		// Serializing writes the attribute changes made on the parsed tree back into the returned
		// text.
		def worker = XmlUtil.serialize(bpmnContent)
		return worker
	}
	
	/**
	 * Need to know the name of all plugins used by connectors in case the default name field
	 * has to be used. The user can overwrite the default 'activiti:in' name field.
	 * 
	 * @return List<String> of plugin names known by this service.
	 */
	public def findAllPluginNames() {
		return FlowPlugin.list().collect{it.targetName}
	}
	
	/**
	 * replace occurrence of process id in xml file, if any occurrence at all
	 */
	private String renameProcessId(java.io.File file, String id) {		
		// replaceAll treats the id as a regular expression and replaces every occurrence in the
		// file, not just the process attribute; spaces in the short name become underscores.
		return file.getText('UTF-8').replaceAll(id,FlowUtil.getBpmnResourceShortName(file.absolutePath).replaceAll(' ', '_'))		
	}
}
