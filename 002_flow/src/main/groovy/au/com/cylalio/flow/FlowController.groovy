package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.ProcessInstanceImage
import au.com.cylalio.flow.plugins.FlowPlugin

import org.activiti.editor.constants.ModelDataJsonConstants
import org.activiti.engine.HistoryService
import org.activiti.engine.ProcessEngines
import org.activiti.engine.RepositoryService
import org.activiti.engine.RuntimeService
import org.activiti.engine.repository.Model
import org.apache.commons.io.IOUtils
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode
import org.joda.time.Period
import org.springframework.web.multipart.commons.CommonsMultipartFile

import java.util.regex.Matcher

class FlowController {
    def static defaultAction = "list"

    RepositoryService repositoryService
    HistoryService historyService
    RuntimeService runtimeService
    
    def flowImageService
    def jenkinsCliService
    def importService
    def flowModelPopulationService
   
    def grailsApplication

    def show(){
        def flowPage = new FlowPage(version: params.version, resourcePath: params.resourcePath,
                pageSize:Integer.valueOf(grailsApplication.config.flow.build.history.pageSize),offset:0)
        flowModelPopulationService.populateFlowForPaging (flowPage)
        def flowInstance = flowPage.flow.flowInstances.find { it.id == params.flowInstanceId } ?: flowPage.flow.lastFlowInstance()
        def openUserTasksForLatestFlow = flowModelPopulationService.findOpenUserTasks ( flowPage.flow  )
        return [flow: flowPage.flow, flowInstance: flowInstance, resourcePath: params.resourcePath,
            currentTaskInstances: openUserTasksForLatestFlow, flowPage: flowPage, max: flowPage.pageSize]
    }
    
    def showTablePagination(){
        def flowPage = new FlowPage(version: params.version, resourcePath: params.resourcePath, 
                pageSize:Integer.valueOf(params.max ?: grailsApplication.config.flow.build.history.pageSize),offset:Integer.valueOf(params.offset))
        flowModelPopulationService.populateFlowForPaging  (flowPage)
        def flowInstance = flowPage.flow.flowInstances.find { it.id == params.flowInstanceId } ?: flowPage.flow.lastFlowInstance()
        def openUserTasksForLatestFlow = flowModelPopulationService.findOpenUserTasks ( flowPage.flow  )
        render template: "flowDetailsTableFilter",  model: [flow: flowPage.flow, flowInstance: flowInstance, 
            resourcePath: params.resourcePath, currentTaskInstances: openUserTasksForLatestFlow, flowPage: flowPage]
    }
    
    def showForPid() {
        def flow = flowModelPopulationService.populateFlowForInstanceId (params.id)
        def flowPage = new FlowPage(version: flow.version.toString(), resourcePath: flow.resourcePath,
                pageSize:Integer.valueOf(grailsApplication.config.flow.build.history.pageSize),offset:0)
        flowModelPopulationService.populateFlowForPaging (flowPage)
        def flowInstance = flow.flowInstances.find { it.id == params.id } ?: flow.lastFlowInstance()
        def openUserTasksForLatestFlow = flowModelPopulationService.findOpenUserTasks ( flow  )

        render view: "show", model: [flow: flow, flowInstance: flowInstance,
            currentTaskInstances: openUserTasksForLatestFlow, flowPage: flowPage]


    }

    def list(){
        def openUserTasks = flowModelPopulationService.findOpenUserTasks ( )
        return [flows:flowModelPopulationService.findFlows(), currentTaskInstances: openUserTasks]
    }

    def start(){
        def flow = flowModelPopulationService.populateAndStartFlow(params.version, params.resourcePath)
        def openUserTasksForLatestFlow = flowModelPopulationService.findOpenUserTasksForLatestInstanceByFlow ( flow )
        render template: "flow", model: [flow: flow, currentTaskInstances: openUserTasksForLatestFlow]
        render(r.layoutResources(disposition: "defer"))
    }

    def delete(){
        def processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionResourceName(params.resourcePath).list().sort{it.version}.reverse()
        def modelResults = repositoryService.createModelQuery().modelName(params.id).list()
        processDefinitions.each{repositoryService.deleteDeployment(it.getDeploymentId(), true)}
        if(modelResults) {
            modelResults.each{
                repositoryService.deleteModel(it.id)
            }
        }
        
        redirect action: "list"
    }

    def deleteFlowInstance(){
        //this will check runtime and if it exists then it was running so we must delete it from there too
        if(runtimeService.createProcessInstanceQuery().processInstanceId(params.flowInstanceId).singleResult()){
        runtimeService.deleteProcessInstance(params.flowInstanceId,null)
        historyService.deleteHistoricProcessInstance(params.flowInstanceId)
        } else {
        historyService.deleteHistoricProcessInstance(params.flowInstanceId)
        }
        redirect action: "show", params: [version: params.version, resourcePath: params.resourcePath]
    }

    def startFromFlowDetail (){
        def flow = flowModelPopulationService.populateAndStartFlow(params.version, params.resourcePath)
        def openUserTasksForLatestFlow = flowModelPopulationService.findOpenUserTasksForLatestInstanceByFlow ( flow )
        
      redirect action: "show", params: [id: flow.id, resourcePath: params.resourcePath]
    }
    
    def flowImage () {
        def byteSteam = repositoryService.getResourceAsStream ( params.deploymentId, params.diagramResourceName )
        def bytes = IOUtils.toByteArray (byteSteam)
        response.contentType = 'image/png'
        response.contentLength = bytes.length
        response.outputStream.write(bytes)
    }
    
    def flowInstanceImage () {
        if ( params.id  ){
            ProcessInstanceImage image = flowImageService.getProcessInstanceImageForInstance ( params.id )
            def bytes = IOUtils.toByteArray (image.imageStream)
            response.contentType = 'image/png'
            response.contentLength = bytes.length
            response.outputStream.write(bytes)
        }
    }
    
    def updateFlowInstanceImage () {
        def flow = flowModelPopulationService.populateFlowDataFromVersionAndResourcePathForProcessInstanceId ( params.version, params.resourcePath, params.id )
        def flowInstance = flow.flowInstances.find { it.id ==  params.id }
        def currentTaskInstances = flowModelPopulationService.findOpenUserTasks ( flow )
        
        render template: "flowInstanceImage", model: [flowInstance: flowInstance, flow: flow, currentTaskInstances: currentTaskInstances]
    }
    def create() {
        log.info "Creating new model ${params.flowNameName}"
        ObjectMapper objectMapper = new ObjectMapper()
        ObjectNode editorNode = objectMapper.createObjectNode()
        editorNode.put("id", "canvas")
        editorNode.put("resourceId", "canvas")
        ObjectNode stencilSetNode = objectMapper.createObjectNode()
        stencilSetNode.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#")
        editorNode.put("stencilset", stencilSetNode)

        Model modelData = repositoryService.newModel()
        ObjectNode modelObjectNode = objectMapper.createObjectNode()
        modelObjectNode.put(ModelDataJsonConstants.MODEL_NAME, params.flowNameName)
        modelObjectNode.put(ModelDataJsonConstants.MODEL_REVISION, 1)
        modelData.setMetaInfo(modelObjectNode.toString())
        modelData.setName(params.flowNameName)

        ClassLoader classLoader = FlowController.class.getClassLoader()

        byte[] template = IOUtils.toByteArray(classLoader.getResourceAsStream("model_template.json"))

        repositoryService.saveModel(modelData)
        repositoryService.addModelEditorSource(modelData.getId(), template)

        redirect uri: "/service/editor?id=${modelData.getId()}/normal"
    }
    def upload (){
       		String uploadPath = params.flowUploadPath
                try {
                    log.info "Uploading new model ${uploadPath}"
                    ObjectMapper objectMapper = new ObjectMapper()
                    ObjectNode editorNode = objectMapper.createObjectNode()
                    editorNode.put("id", "canvas")
                    editorNode.put("resourceId", "canvas")
                    ObjectNode stencilSetNode = objectMapper.createObjectNode()
                    stencilSetNode.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#")
                    editorNode.put("stencilset", stencilSetNode)

                    Model modelData = repositoryService.newModel()
                    ObjectNode modelObjectNode = objectMapper.createObjectNode()
                    modelObjectNode.put(ModelDataJsonConstants.MODEL_NAME, uploadPath)
                    modelObjectNode.put(ModelDataJsonConstants.MODEL_REVISION, 1)
                    modelData.setMetaInfo(modelObjectNode.toString())
                    modelData.setName(uploadPath)

                    repositoryService.saveModel(modelData)

                    byte[] uploadFileBytes = new File (uploadPath).readBytes()
                     repositoryService.addModelEditorSource(modelData.getId(), uploadFileBytes)
                    
                     redirect(uri: "/service/editor?id=${modelData.getId()}")
                } catch(Exception e) {
                    e.printStackTrace()
                    log.error "Unable to upload FLOW -  ${uploadPath}"
                    render "Unable to upload FLOW -  ${uploadPath}"
                }
   }
    def edit(){
        ObjectMapper objectMapper = new ObjectMapper()
        def modelResult = repositoryService.createModelQuery().modelName(params.id).list()
        if(modelResult) {
            modelResult  = modelResult.first()
            ObjectNode modelJson = ( ObjectNode ) objectMapper.readTree( modelResult.getMetaInfo() )
            if (modelJson.get("editorType") != null) {
                if (modelJson.get("editorType").textValue == "normal") {
                    redirect uri: "/service/editor?id=${modelResult.id}/normal"
                } else {
                    redirect uri: "/service/editor?id=${modelResult.id}/advanced"
                }
            } else {
                redirect uri: "/service/editor?id=${modelResult.id}/advanced"
            }
        } else {
            render "Unable to find Editable FLOW -  ${params.id}"
        }
    }

    def auditHistory(){
        List auditHistory = []
        def flowInstanceId = params.flowInstanceId

        def processInstances = findChildProcessIdsFromParent (flowInstanceId)

        processInstances.each {
            historyService
            .createHistoricActivityInstanceQuery()
            .processInstanceId(it)
            .orderByHistoricActivityInstanceId().desc()
            .list().each { if(isDisplayedType(it.activityType)){
                Map historyRecord = [:]
                historyRecord.put("duration", new Period(it.durationInMillis))
                if(it.durationInMillis < 0){
                    historyRecord.put("inProgress", true)
                }
                it.properties.each{key, val-> historyRecord.put(key, val)}
                auditHistory.add(historyRecord)
           }
          }
        }
        auditHistory.sort{a,b -> (b.inProgress<=>a.inProgress)?:(b.endTime<=>a.endTime)}
        render  template: "auditHistory",  model: [processInstanceId:flowInstanceId, auditHistory: auditHistory]
    }

    private boolean isDisplayedType(def activityType){
       Boolean include = true
       ["startEvent", "exclusiveGateway"].each{if(it.equals(activityType)){ include = false }}
       return include
    }

    def findChildProcessIdsFromParent(parentId){
       List processInstances = []
       historyService.createHistoricProcessInstanceQuery().superProcessInstanceId(parentId).list().each {processInstances.add(it.id)}
       processInstances.each{processInstances = processInstances + findChildProcessIdsFromParent(it)}
       processInstances.add(parentId)
       return processInstances.unique()
    }


    def callActivityHoverMenu(){
        String  calledProcessInstanceId = historyService.createHistoricActivityInstanceQuery()
                                                .processInstanceId(params.flowInstanceId)
                                                .activityType("callActivity")
                                                .activityId(params.taskId)
                                                .singleResult().calledProcessInstanceId

          String calledProcessDefinitionId = historyService.createHistoricProcessInstanceQuery()
                                                                .processInstanceId(calledProcessInstanceId)
                                                                .singleResult().processDefinitionId

          def calledProcessDefinition = repositoryService.createProcessDefinitionQuery().processDefinitionId(calledProcessDefinitionId).singleResult()
          Map processVariables = [:]
          historyService.createHistoricVariableInstanceQuery().processInstanceId(calledProcessInstanceId).list().each{processVariables.put(it.variableName, it.value)}
          def flowPlugin = FlowPlugin.findByDisplayName(params.callActivityType)
          if(flowPlugin){
                render  template: flowPlugin.linksView,  model: [flowPlugin: flowPlugin, variables: processVariables, subProcessId: calledProcessInstanceId, subProcessDefinitionId: calledProcessDefinitionId, resourcePath: calledProcessDefinition.resourceName, version: calledProcessDefinition.version]
          } else if (params.flowType.equals("callActivity")) {
                render  template: "callActivityHoverMenu", model: [subProcessId: calledProcessInstanceId, subProcessDefinitionId: calledProcessDefinitionId, resourcePath: calledProcessDefinition.resourceName, version: calledProcessDefinition.version]
          } else {
             log.error "no hover menu found for ${params.flowType}"
          }
    }

    def hoverMenu(){
        String taskType = (String)params.flowType
        if(taskType.equals(TaskDetails.userTask.toString())){
            def process = historyService.createHistoricProcessInstanceQuery().processInstanceId(params.flowInstanceId).singleResult()
            render  template: "taskInstanceMenu",  model: [taskId:params.taskInstanceId, processInstanceId:process.processInstanceId, processDefId: process.processDefinitionId,version:params.version, resourcePath:params.resourcePath]
        } else {
            log.warn ("No Hover menu implemented for println $taskType")
        }
    }
    
    def uploadZipFile(){
        String errorMessage = ""
        String message = ""
        List configs  = new ArrayList()
        File file = new File("uploadImportFile/${(new Date()).format('yyyyMMdd-hh.mm.ss')}_temp.zip")
        File importFolder = new File("uploadImportFile")
        importFolder.mkdir()
        CommonsMultipartFile importFile = (CommonsMultipartFile)request.getFile("importFile")
        importFile.transferTo(file)
        File folder = importService.unZipFile(file, importFolder.getAbsolutePath())
        String deleteDir = session['importDir']
        if(deleteDir){
            importService.deleteUnzipFolder(deleteDir)
        }
        session['importDir'] =  Matcher.quoteReplacement(folder.getAbsolutePath())
        try{
        	List missingPlugins = importService.getMissingPluggin (folder)
            println missingPlugins
            if (missingPlugins == null){
                	errorMessage = "Jenkins_not_started"
                    String path = Matcher.quoteReplacement(folder.getAbsolutePath())
                	render  template: "importDetail",  model: [errorMessage: errorMessage,configs:configs, path:path, message: message]   
                    return
            } else if (!missingPlugins.isEmpty()){
                    errorMessage  = "plugin_missing"
                    List plugins = []
                    String flatPluginList = ""
                    missingPlugins.each {
                        flatPluginList = flatPluginList + "<li>" + it + "</li>"                           
                    } 
                    plugins << flatPluginList
                     println plugins
                    String path = Matcher.quoteReplacement(folder.getAbsolutePath())
                    render  template: "importDetail",  model: [errorMessage: errorMessage,configs:configs, path:path, message: message, plugins: plugins]
                    return
            } else {
             	List jenkinsConfigFiles = importService.getJenkinJobConfigFiles(folder.getAbsolutePath())
                List modelConfigFiles = importService.getImportingProcesses(folder.getAbsolutePath())
                jenkinsConfigFiles.each {
                        def config = importService.getConfigurationTokens( it, ConfigurationStore.JENKIN_JOB)
                    	if(config){
                        	configs << config
                    	}
                }
                modelConfigFiles.each {
                        def config = importService.getConfigurationTokens(it, ConfigurationStore.FLOW_MODEL)
                    	if(config){
                        	configs << config
                    	}
                }
            }
        } catch (Exception e) {
            e.printStackTrace()
            importService.deleteUnzipFolder(file.getAbsolutePath())
            errorMessage = "error"
        } finally{
               if(!errorMessage.isEmpty()){
               		importService.deleteUnzipFolder(file.getAbsolutePath())
               }
        }
        String path = Matcher.quoteReplacement(folder.getAbsolutePath())
        if(configs.isEmpty()){
            redirect action: "importPackage",  params: [path:path]
        } else {
         	render  template: "importDetail",  model: [errorMessage: errorMessage,configs:configs, path:path, message: message]   
        }
    }
    
    def importPackage(ListConfigurationStore listStore){
        String path = params.path
        String errorMessage = ""
        String message = ""
        try{
            try{
                List listConfig = new ArrayList()
                 if(listStore){
                        listConfig = listStore.getConfigs()
                        importService.replaceTokensWithValues(listConfig)
                    }
                List jenkinsFile = importService.getJenkinJobConfigFiles(path)
                if(jenkinsFile ){
                        importService.importJenkinJobs(jenkinsFile)
                    }
                List modelFiles = importService.getImportingProcesses(path) 
                if(modelFiles ){
                        importService.importModel(modelFiles)
                    }
                    message = "success"
                } catch (Exception e) {
                	errorMessage = "error"
                }
            } finally {
                importService.deleteUnzipFolder(path)
            }
        	List configs  = []
            render  template: "importDetail",  model: [errorMessage: errorMessage,configs:configs, message: message]
    }
    
     def  deleteUnZipedFoler(){
                        String path =  params.path
           				importService.deleteUnzipFolder(path)
                        redirect (uri: "/flow/list")
                    }
    
    def suspend(){
                 def executionId = runtimeService.createExecutionQuery().processInstanceId(params.flowInstanceId).singleResult().id
                 println executionId
               	 def execution = runtimeService.createExecutionQuery().processInstanceId(params.flowInstanceId).singleResult()
            	 runtimeService.signal(execution.getId())
            	redirect (uri: "/flow/list")
    }
     /**
          * Re-activates the given process instance
          *
          */
    def reactivate (){
        runtimeService.activateProcessInstanceById(params.flowInstanceId)
    	redirect (uri: "/flow/list")
    }
    
    def retry(){
                def executionId = runtimeService.createExecutionQuery().processInstanceId(params.flowInstanceId).singleResult().id
                runtimeService.signal(executionId)
             	redirect (uri: "/flow/list")
    }
  
    def saveToFile(){
      InputStream inputStream = new BufferedInputStream(ProcessEngines.getDefaultProcessEngine().getRepositoryService().getProcessModel(params.id))
    	StringBuffer buffer = new StringBuffer()
    	inputStream.readLines().each {buffer << it }
      println buffer.toString()
        render buffer.toString()
    }
}
