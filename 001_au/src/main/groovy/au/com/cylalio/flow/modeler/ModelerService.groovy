/*
 * Builds the stencil-set JSON that the process modeler loads. addStencilsToModelerJson picks a
 * template and a stencil list by editor type: 'normal' gets the normal template and stencils built
 * in short mode, and any other value gets the advanced template, regrouped by id, and stencils
 * built in full mode. Each stencil's JSON is appended to the template's stencils array. Then JSON
 * stencil files under the plugins/resources subfolders are appended too, with property values
 * filled from each folder's config.groovy.
 */
package au.com.cylalio.flow.modeler

import grails.converters.JSON
import groovy.io.FileType
import groovy.json.JsonBuilder

import org.activiti.engine.RepositoryService
import org.activiti.engine.repository.Model
import org.codehaus.groovy.grails.web.json.JSONArray
import org.codehaus.groovy.grails.web.json.JSONElement

class ModelerService {
	
	def jiraStencilService
	def workspaceConfigService
	RepositoryService repositoryService
	def bambooStencilService
	def jenkinsStencilService
	def smartCloudStencilService
	def messageSource
	
	JSONElement addStencilsToModelerJson(def curentModelId,def editorType) {
		def pluginDefinition = null
			def stencils = null
		if(editorType =='normal'){	
			pluginDefinition = loadNormalJsonTemplate()
			stencils =findPopularStensils(curentModelId)
			
		}else{
			pluginDefinition = loadAdvancedJsonTemplate()
			stencils =findAllStensils(curentModelId)
			
		}
		
		// Each stencil's asJson text is parsed back into a JSON element so it can join the
		// template's stencils array, which the template must already contain.
		stencils.each {
			def json = JSON.parse(it.asJson())
			pluginDefinition."stencils".add(json)
			log.info "Loaded ${it.name}"
		}
		
		
		// The path is relative to the process working directory; if it is not a directory, no
		// plugin stencils are added.
		File d = new File( 'plugins/resources')
		if( d.isDirectory() ){
		d.eachFile { f ->
			 if(f.isDirectory()){
			    return f.eachFile(FileType.FILES) { file ->
			     String path = file.getName()
			     // The extension is the text after the last dot, so "deploy.json" gives "json"; a
			     // name without a dot yields the whole name and is skipped.
			     String fileExension = path.substring( path.lastIndexOf('.') + 1)
				   if(fileExension=='json'){
					   def json = JSON.parse(file.getText())
						
						// apply the values from the plugin's config.groovy to the matching stencil properties
						def config = new ConfigSlurper().parse(new File(f.getAbsolutePath()+'/config.groovy').toURI().toURL())
						// The folder's config.groovy is parsed again for every .json file in that
						// folder, and each key under stencils is matched against the property ids
						// of the parsed stencil.
						config.stencils.each{
							it.each{ item->
							  json.properties.each{prop->
								  if(prop.id==item.key){
									  // For a Choice property the configured value becomes both a
									  // new item (title and value equal) and the selected value,
									  // so setting env to 'prod' adds {title: 'prod', value:
									  // 'prod'}; other property types are left unchanged.
									  if(prop.type=='Choice'){
									  def builder = new JsonBuilder()
									  builder{
										  title(item.value)
										  value(item.value)
									  }
										  prop.value=item.value
										  prop.items.add( JSON.parse(builder.toPrettyString() ))
									  
									  }else if(prop.type=='string'){
										  prop.value=item.value
									  }
									  
								  }
							  }
							}
							
						}
						
						pluginDefinition."stencils".add(json)
				   }
			    }
			  } 
			}
		}
		
		return pluginDefinition
	}
	
	/**
	 * Passing true builds each stencil in full mode, which for the sub-flow stencil adds the "Flow
	 * Plug in" group.
	 */
	private List<CallActivityStencilItem> findAllStensils(def curentModelId) {
		def stencils = []
		stencils.addAll(bambooStencilService.createBambooTemplate(true))
		stencils.addAll(smartCloudStencilService.createSmartCloudTemplate(true))
		stencils.add(jiraStencilService.createJiraTemplate(true))
		stencils.add(createFlowProcessStencil(true))		
		return stencils
	}
	

	private String loadFormFile(File file) {
		return null
	}
	
	private List<CallActivityStencilItem> findPopularStensils(def curentModelId) {
		def stencils = []
		stencils.addAll(bambooStencilService.createBambooTemplate(false))
		stencils.addAll(smartCloudStencilService.createSmartCloudTemplate(false))
		stencils.add(jiraStencilService.createJiraTemplate(false))
		stencils.add(createFlowProcessStencil(false))		
		return stencils
	}	
	
	private void addFlowStencils(def stencils, def curentModelId) {
		Model model = repositoryService.getModel(curentModelId)
		repositoryService.createProcessDefinitionQuery().latestVersion().list().each { 
			println "process :"+it.getKey()
			// The connector process and the current model's own name are left out, so a model is
			// not offered as a sub flow of itself; the model id must resolve, since model.name is
			// read.
			if(it.key!="External_Tool_Connector" && it.key!=model.name){
			stencils << new CallActivityStencilItem(
				name: it.key,
				description: it.key,
				groups: ["Flow Plug in"],
				stencilType: StencilType.Flow)
			}
			}
	}
	
	
	/**
	 * Special stencil which represents a call to a sub flow.
	 * @return Stencil Item
	 */	
	private CallActivityStencilItem createFlowProcessStencil(boolean isFullMode) {
		CallActivityStencilItem stencil = null
		// The two branches differ only in whether the stencil is placed in the "Flow Plug in"
		// group.
		if(isFullMode){
		stencil = new CallActivityStencilItem(
			name: "subFlow",
			description: messageSource.resolveCodeWithoutArguments("description.subFlow", Locale.ENGLISH).toString(),
			displayName: "Sub Process",
			groups: ["Flow Plug in"],
			stencilType: StencilType.Flow)
		}
		else{
			stencil = new CallActivityStencilItem(
			name: "subFlow",
			description: messageSource.resolveCodeWithoutArguments("description.subFlow", Locale.ENGLISH).toString(),
			displayName: "Sub Process",					
			stencilType: StencilType.Flow)
		}
		return stencil
	}
	

	/**
	 * Get Modeler json for Advanced Stencils
	 */
	private JSONElement loadAdvancedJsonTemplate() {
		InputStream template = ModelerService.getClassLoader().getResourceAsStream("stencilset_template_advanced.json")
		return cusomiseDefaultStencils(JSON.parse(template, "UTF-8"))
	}
	
	/**
	 * Get Modeler json for Normal Stencils 
	 */
	private JSONElement loadNormalJsonTemplate() {
		// Unlike the advanced template, this one is returned without regrouping its stencils.
		InputStream template = ModelerService.getClassLoader().getResourceAsStream("stencilset_template_normal.json")
		return JSON.parse(template, "UTF-8")
	}
	
	
	/**
	 * Assigns each default stencil to a palette group according to its id.
	 * @param json
	 */
	private JSONElement cusomiseDefaultStencils(JSONElement json){
		
		// Ids are checked against Common, then Experimental, then Flow Plug in; any other id, such
		// as "ScriptTask", falls to Advanced, and each match replaces the stencil's existing
		// groups.
		def common = ["StartNoneEvent", "StartTimerEvent","UserTask","MailTask",
			"ExclusiveGateway","ParallelGateway","EndNoneEvent"]
		
		def experimental = ["BusinessRule", "EventSubProcess",
			"ReceiveTask","ManualTask","SubProcess","EventSubProcess","Association","TextAnnotation",
		"CatchSignalEvent","ThrowSignalEvent","InclusiveGateway","EventGateway","CallActivity","ServiceTask"]
		
		def flowPlugin = ["FlowProcess_TEMPLATE"]
		
		json."stencils".each{
			if(common.contains(it.id)){
				it.groups =  new JSONArray(["Common"])
			}else if(experimental.contains(it.id)){
				it.groups =  new JSONArray(["Experimental"])
			}else if(flowPlugin.contains(it.id)){
				it.groups =  new JSONArray(["Flow Plug in"])
			}else{
				it.groups =  new JSONArray(["Advanced"])
			}
		}
		
		return json
	}


}
