/*
 * Turns the Activiti engine's definition and history records into the application's Flow model. A
 * process definition is resolved, activitiService builds a skeleton Flow from it, and
 * FlowInstances are attached whose TaskInstances are built from historic task records matched to
 * the flow's tasks by activity id. A task's status comes from the end time of its activity record.
 * For a call activity it comes from a status variable on the called process, or else from that
 * process's children. Open user tasks are found by walking in-progress tasks and recursing into
 * sub-process flows, and stored model JSON is parsed for flow-level parameters and job entries.
 */
package au.com.cylalio.flow.activiti.wrapper

import au.com.cylalio.flow.Flow
import au.com.cylalio.flow.FlowInstance
import au.com.cylalio.flow.FlowPage
import au.com.cylalio.flow.FlowTask
import au.com.cylalio.flow.FlowType
import au.com.cylalio.flow.ServiceTaskInstance
import au.com.cylalio.flow.SubProcessTaskInstance
import au.com.cylalio.flow.TaskDetails
import au.com.cylalio.flow.TaskInstance
import au.com.cylalio.flow.UserTaskInstance
import au.com.cylalio.flow.activiti.FlowStatus

import groovy.json.JsonSlurper

import org.activiti.engine.history.HistoricActivityInstance
import org.activiti.engine.history.HistoricProcessInstance
import org.activiti.engine.impl.bpmn.behavior.CallActivityBehavior
import org.activiti.engine.impl.bpmn.behavior.MailActivityBehavior
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity
import org.activiti.engine.impl.pvm.process.ActivityImpl
import org.activiti.engine.repository.ProcessDefinition
import org.activiti.engine.runtime.ProcessInstance
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * Holds no state beyond the injected collaborators, so each call rebuilds its Flow objects from
 * fresh engine queries.
 */
class ActivitiWrapperService {
	
	def activitiService
	def repositoryService
	
	/**
	 * Builds the flow for one deployed version through the fast path, so at most the newest
	 * instance of that definition is attached.
	 */
	Flow populateFlowDataWithInstancesFromVersionAndResourcePath(String definitionVersion, String definitionResourcePath) {
		
		ProcessDefinition processDefinition = activitiService.getProcessDefinitionFromVersionAndResource(definitionVersion, definitionResourcePath)
		
		return populateFlowDataWithInstancesFromProcessDefinition(processDefinition)
	}

	/**
	 * Fills the FlowPage in place with the skeleton flow, one page of instances with their tasks
	 * and, if not already set, the total count.
	 */
	void populateFlowDataWithInstancesFromVersionAndResourcePathForPaging(FlowPage flowPage) {
		
		ProcessDefinition processDefinition = activitiService.getProcessDefinitionFromVersionAndResource(flowPage.version, flowPage.resourcePath)		
		
		flowPage.flow = activitiService.createSkeletonFlowFromProcessDefinition(processDefinition)

		// The page offset goes into the parameter named currentPage and is passed on unchanged to
		// the paging query.
		populateFlowForPagingFlowInstances(flowPage.flow, processDefinition, flowPage.offset, flowPage.pageSize)
		// Groovy truth makes both null and 0 trigger the count query, so a page whose stored count
		// is zero is counted again.
		if (!flowPage.count) flowPage.count = activitiService.countFlowInstancesForFlow(flowPage.flow)
	}

	void populateFlowForPagingFlowInstances(Flow flow, ProcessDefinition processDefinition, int currentPage, int pageSize) {
		
		flow.flowInstances = activitiService.findFlowInstancesByFlowForPaging(flow, currentPage, pageSize)		
		
		// An empty or null page skips the history lookup entirely.
		if (flow.flowInstances) {
			// The instances are indexed by id so that a single batch history query can be matched
			// back to them, instead of one query per instance.
			Set instanceIds = new HashSet()
			def instanceMap = [:]
			flow.flowInstances.each { 
				instanceIds << it.id
				instanceMap.put(it.id, it)
			}

			activitiService.findHistoricProcessInstanceFromIds(instanceIds).each { historicProcessInstance ->
				FlowInstance instance = instanceMap.get(historicProcessInstance.id)
				instance.taskInstances = populateTaskInstances(flow, historicProcessInstance, processDefinition, instance)
			}
		}
	}
	/**
	 * Returns a flow holding at most the one instance with the given id, with its tasks. If
	 * history has no such instance, the flow comes back with no instances.
	 */
	Flow populateFlowDataFromVersionAndResourcePathForProcessInstanceId(String definitionVersion, String definitionResourcePath, String processInstanceId) {
		
		ProcessDefinition processDefinition = activitiService.getProcessDefinitionFromVersionAndResource(definitionVersion, definitionResourcePath)
		
		Flow flow = activitiService.createSkeletonFlowFromProcessDefinition(processDefinition)
		
		FlowInstance flowInstance = activitiService.findHistoryForProcessInstanceId(processInstanceId, flow)
		if (flowInstance) {
			HistoricProcessInstance historicProcessInstance = activitiService.findHistoricProcessInstanceFromId(flowInstance.id)
			flowInstance.taskInstances = populateTaskInstances(flow, historicProcessInstance, processDefinition, flowInstance)
			flow.flowInstances << flowInstance
		}
		return flow
	}
	
	/**
	 * Reads from the latest deployed definition for the key, as getVersionFromKey does.
	 */
	String getResourceNameFromKey(String key) {
		return activitiService.getLatestProcessDefinitionByKey(key).resourceName	
	}
	
	String getVersionFromKey(String key) {
		return activitiService.getLatestProcessDefinitionByKey(key).version		
	}
	
	/**
	 * This is the common builder behind most lookups here. Because it uses the fast path,
	 * flow.flowInstances ends up with zero or one entry, and the open-task methods below read that
	 * entry with get(0).
	 */
	Flow populateFlowDataWithInstancesFromProcessDefinition(ProcessDefinition processDefinition) {
		
		Flow flow = activitiService.createSkeletonFlowFromProcessDefinition(processDefinition)
		populateFlowInstanceData_Fast(processDefinition, flow)
		return flow
	}

	/**
	 * Attaches every historic instance for the definition key. Each instance's own definition is
	 * resolved, so its tasks are matched against the version it ran under. This costs one
	 * definition lookup per instance.
	 */
	void populateFlowInstanceData(ProcessDefinition processDefinition, Flow flow) {		
		
		// Retrieve historic process instance data from the BPMN engine
		List<HistoricProcessInstance> processInstances = activitiService.getProcessInstancesForDefinitionKey(processDefinition.key)		
		
		processInstances.each{historicProcessInstance ->	
			
			historicProcessInstance.processDefinitionId
			ProcessDefinition historicProcessDefinition = activitiService.findProcessDefinitionForInstanceId(historicProcessInstance.id)
		
			// Get the process version from the process definition
			Integer processVersion = historicProcessDefinition.version
			FlowInstance flowInstance = new FlowInstance(historicProcessInstance, processVersion)			
			flowInstance.taskInstances = populateTaskInstances(flow, historicProcessInstance, historicProcessDefinition, flowInstance)			
			flow.flowInstances.add(flowInstance)
		}
	}
	
	/**
	 * Only the most recent historic instance is attached. When there is none, flowInstances is
	 * left unchanged.
	 */
	void populateFlowInstanceData_Fast(ProcessDefinition processDefinition, Flow flow) {
		
		// Retrieve most recent historic process instance data from the BPMN engine
		HistoricProcessInstance historicProcessInstance = activitiService.getProcessInstanceForDefinition(processDefinition)
		
		if (historicProcessInstance) {
			ProcessDefinition historicProcessDefinition = activitiService.findProcessDefinitionForInstanceId(historicProcessInstance.id)
		
			// Get the process version from the process definition
			Integer processVersion = historicProcessDefinition.version
			FlowInstance flowInstance = new FlowInstance(historicProcessInstance, processVersion)
			flowInstance.taskInstances = populateTaskInstances(flow, historicProcessInstance, historicProcessDefinition, flowInstance)
			flow.flowInstances.add(flowInstance)
		}
	}
	
	/**
	 * Task instances keep the order in which activitiService returns the history. Records whose
	 * activity id matches no flow task, or whose type is not handled, are dropped.
	 */
	List<TaskInstance> populateTaskInstances(Flow flow, HistoricProcessInstance historicProcessInstance, ProcessDefinition processDefinition, FlowInstance flowInstance) {
		
			List<TaskInstance> taskInstances = []
			def historicTaskInstances = activitiService.getTaskInstancesFromProcessInstance(historicProcessInstance.id)
		
			historicTaskInstances.each{historicTaskInstance ->			
				TaskInstance taskInstance = createAndPopulateTaskInstanceData(flow, historicTaskInstance, processDefinition, historicProcessInstance, flowInstance)
							
				if(taskInstance) taskInstances.add(taskInstance)			
			}
			
			// This updates the shared Flow's tasks, not the returned list, and it runs once per
			// call, so a paged load repeats it for every instance.
			addMailActivitiBehaviorToAllflowTaskForFlow(flow, processDefinition)
		
		return taskInstances
	}

	
	/**
	 * Returns null when the activity id matches no FlowTask or the task type is not one of the
	 * four cases. Otherwise it picks the subclass by type and then fills in the fields every type
	 * shares.
	 */
	TaskInstance createAndPopulateTaskInstanceData(Flow flow, def historicTaskInstance, ProcessDefinition processDefinition, HistoricProcessInstance historicProcessInstance, FlowInstance flowInstance) {
		
		TaskInstance taskInstance = null
		
		FlowTask flowTask = flow.flowTasks?.find {it.id == historicTaskInstance.activityId }
		
		if (flowTask) {		
			
			switch(flowTask.type) {
				
				case TaskDetails.scriptTask:
					taskInstance = new TaskInstance(flowTask: flowTask, flowInstance: flowInstance)
					break
				case TaskDetails.serviceTask:
					taskInstance = new ServiceTaskInstance(flowTask: flowTask, flowInstance: flowInstance)
					break
				case TaskDetails.userTask:
					taskInstance = new UserTaskInstance(flowTask: flowTask, flowInstance: flowInstance)
					taskInstance.assignee = historicTaskInstance.assignee
					break
				case TaskDetails.callActivity:
					taskInstance = new SubProcessTaskInstance(flowTask: flowTask, flowInstance: flowInstance)
					// The called process key is read from the engine's parsed definition. The id
					// of the definition found for that key is written to both the instance and the
					// shared FlowTask, so the FlowTask keeps the value written last. When no
					// definition is found, both ids become null.
					ProcessDefinitionEntity processDefinitionEntity = activitiService.loadProcessDefinitionEntity(processDefinition)
					ActivityImpl activity = processDefinitionEntity.getActivities().find{it.id == taskInstance.flowTask.id}
					if (activity && activity.activityBehavior instanceof CallActivityBehavior) {
							String subProcessKey = ((CallActivityBehavior) activity.activityBehavior).processDefinitonKey
							ProcessDefinition definition = activitiService.findProcessDefinitionForDefinitionKey(subProcessKey)
							taskInstance.subProcessDefinitionId = definition?.id
							taskInstance.flowTask.subProcessId = definition?.id
						}
					break
				default:
					break
			}					
		}
			
		// Every created TaskInstance gets its id, duration, end date and derived status from the
		// historic record.
		if(taskInstance) {
			taskInstance.taskDefinitionId = historicTaskInstance.activityId
			taskInstance.id = historicTaskInstance.taskId
			taskInstance.period = new Period(historicTaskInstance.durationInMillis)
			taskInstance.completionDate = new DateTime(historicTaskInstance.endTime)
			taskInstance.status = deriveFlowStatus(historicProcessInstance, historicTaskInstance)
		}
		
		return taskInstance
	}
	
	/**
	 * The comparison is on strings, so TaskDetails.callActivity.name() must equal the engine's
	 * activityType, "callActivity", for the branch to be taken.
	 */
	FlowStatus deriveFlowStatus(HistoricProcessInstance historicProcessInstance, def historicTaskInstance) {
		FlowStatus status = null
		if (historicTaskInstance.activityType == TaskDetails.callActivity.name()) {
			status = deriveCallActivityStatus(historicTaskInstance)
		} else {
			status = deriveActivityStatus(historicProcessInstance, historicTaskInstance)
		}
		return status
	}
	
	/**
	 * Looks up the activity record by process instance id and activity id. Its end time alone
	 * decides the status.
	 */
	FlowStatus deriveActivityStatus(HistoricProcessInstance processInstance, def historicTaskInstance) {
		HistoricActivityInstance activityInstance = activitiService.findHistoricActivityInstanceFromId(processInstance.id, historicTaskInstance.activityId)
		return deriveActivityStatusFromActivity(activityInstance)
	}

	/**
	 * Yields only IN_PROGRESS or SUCCESS. For example, an activity with no end time yields
	 * IN_PROGRESS.
	 */
	FlowStatus deriveActivityStatusFromActivity(HistoricActivityInstance activityInstance) {

		//Localizamos el estado por el endTime
		FlowStatus status = null
		status = activityInstance.endTime == null ? FlowStatus.IN_PROGRESS : FlowStatus.SUCCESS		
		return status
	}
	
	/**
	 * A status variable stored on the called process takes precedence. Only when it is absent are
	 * the called process's own activities inspected.
	 */
	FlowStatus deriveCallActivityStatus(def historicTaskInstance) {
		FlowStatus status = activitiService.getActivityStatusFromVariableForProcessInstanceId(historicTaskInstance.calledProcessInstanceId)
		if (status == null) {
			status = getStatusBasedOnChildren(historicTaskInstance)
		}
		return status
	}

	/**
	 * Looks one level deep. A nested call activity contributes only its stored variable, which may
	 * be null, and is not descended into. Script, service and user tasks contribute their end-time
	 * status. The first status found in the order FAILURE, UNSTABLE, IN_PROGRESS, SUCCESS,
	 * EXTERNAL_ERROR wins. For example, [SUCCESS, null, IN_PROGRESS] gives IN_PROGRESS.
	 */
	FlowStatus getStatusBasedOnChildren(def historicTaskInstance) {
		def childStatuses = []
		activitiService.findActivitiesForProcessInstanceId(historicTaskInstance.calledProcessInstanceId).each {activityInstance ->
			if(activityInstance.activityType == TaskDetails.callActivity.name()) {
				FlowStatus status = activitiService.getActivityStatusFromVariableForProcessInstanceId(activityInstance.calledProcessInstanceId)
				childStatuses.add(status)						
			} else if (activityInstance.activityType == TaskDetails.scriptTask.name() 
								|| activityInstance.activityType == TaskDetails.serviceTask.name() 
								|| activityInstance.activityType == TaskDetails.userTask.name()) {
				FlowStatus status = deriveActivityStatusFromActivity(activityInstance)
				childStatuses.add(status)
			} else {
				log.debug("Ignoring status of " + activityInstance.activityType)
			}					
		}
		if (childStatuses.contains(FlowStatus.FAILURE)) {
			return FlowStatus.FAILURE
		} else if (childStatuses.contains(FlowStatus.UNSTABLE)) {
			return FlowStatus.UNSTABLE
		} else if (childStatuses.contains(FlowStatus.IN_PROGRESS)) {
			return FlowStatus.IN_PROGRESS
		} else if (childStatuses.contains(FlowStatus.SUCCESS)) {
			return FlowStatus.SUCCESS
		} else if (childStatuses.contains(FlowStatus.EXTERNAL_ERROR)) {
			return FlowStatus.EXTERNAL_ERROR
		} else if (childStatuses == []) {
			return null                   //For non-service and non-subprocess call activities
		} else {
			return null
		}
	}
	
	/**
	 * Performs the same mail check as the flow-wide method below, but for a single task of any
	 * type. The marker stored is Groovy's Class.toString(), which is "class " followed by the
	 * fully qualified class name.
	 */
	void addMailActivityBehaviour(TaskInstance taskInstance, ProcessDefinition processDefinition) {
		ProcessDefinitionEntity entity = activitiService.loadProcessDefinitionEntity(processDefinition)
		ActivityImpl activity = entity.getActivities().find{it.id == taskInstance.flowTask.id}
		if (activity && activity.activityBehavior instanceof MailActivityBehavior) {
				taskInstance.flowTask.callActivityBehavior = MailActivityBehavior.toString()
		}
	}
	
	/**
	 * Loads the definition entity once and checks only flow tasks typed serviceTask. For a single
	 * enum value, Groovy's in acts as an equality test.
	 */
	void addMailActivitiBehaviorToAllflowTaskForFlow(Flow flow, ProcessDefinition processDefinition) {
		ProcessDefinitionEntity entity = activitiService.loadProcessDefinitionEntity(processDefinition)
		flow.getFlowTasks().each { flowTaskItem ->
			if (flowTaskItem.type in TaskDetails.serviceTask) {
				ActivityImpl activity = entity.getActivities().find{it.id == flowTaskItem.id}
				if (activity && activity.activityBehavior instanceof MailActivityBehavior) {
						flowTaskItem.setCallActivityBehavior(MailActivityBehavior.toString())
				}
			}
		}
	}
	
	// Loads the active flow definitions of type FLOW
	List<Flow> populateListOfFlowsWithInstances() {
		return populateListOfFlowsWithInstances(FlowType.FLOW)
	}
	// Loads the active flow definitions of the given type, or all of them for FlowType.ANY
	List<Flow> populateListOfFlowsWithInstances(FlowType type) {
		
		// Each active definition is built in full before its type can be compared, so definitions
		// that the filter drops are still fully built.
		List<Flow> flows = []	
		activitiService.getActiveProcessDefinitionList().each { processDefinition ->
			def flow = populateFlowDataWithInstancesFromProcessDefinition(processDefinition)
			if (FlowType.ANY.equals(type) || type.equals(flow.type))
				flows.add(flow)
			
		}
		return flows
	}
	// Invoca el activiti service en la parte de instancia de proceso
	void startFlowWithParameters(String id, Map parameters) {
		activitiService.startProcessInstanceByIdWithParameters(id, parameters)
	}

	void startFlow(String id) {
		activitiService.startProcessInstanceById(id)
	}
	
	/**
	 * Resolves the definition the instance ran under. The returned flow carries that definition's
	 * newest instance, which is not necessarily the instance with this id.
	 */
	Flow populateFlowDataWithInstancesFromInstanceId(String instanceId) {
		
		ProcessDefinition processDefinition = activitiService.findProcessDefinitionForInstanceId(instanceId)
		
		return populateFlowDataWithInstancesFromProcessDefinition(processDefinition)
	}
	
	//propaga la consulta de si un proceso esta corriendo con activitiservice
	boolean isProcessRunning(String instanceId) {
		ProcessInstance processInstance = activitiService.findProcessInstanceFromId(instanceId)
		boolean isRunning = false
		// An instance missing from the runtime store returns null and so counts as not running;
		// Activiti removes runtime rows when an instance ends.
		isRunning = (processInstance && !processInstance.ended)
		return isRunning
	}

	/**
	 * When isRunning is true, the runtime store is tried first. History is the fallback, so a
	 * stale true still resolves, and a RuntimeException is thrown when neither store knows the id.
	 */
	ProcessDefinitionEntity findDefinitionForInstanceIdAndRunningState(String instanceId, boolean isRunning) {
		String definitionId = null
		
		if (isRunning) {
			ProcessInstance pi = activitiService.findProcessInstanceFromId(instanceId)
			if (pi) definitionId = pi.processDefinitionId
		}
		if (definitionId == null) {
			HistoricProcessInstance hpi = activitiService.findHistoricProcessInstanceFromId(instanceId)
			if (hpi) definitionId = hpi.processDefinitionId
		}
		if (definitionId == null) {
			throw new RuntimeException('Definition ID is null')
		}
		ProcessDefinitionEntity entity = activitiService.loadProcessDefinitionEntity(definitionId)
		return entity
	}
	
	Map collectStatuses(ProcessDefinitionEntity processDefinition, String instanceId, boolean isRunning) {
		
		def childrenMap = [:]
		
		return childrenMap
	}
	
	/**
	 * Uses the last model returned for the name. The model's top-level shapes are scanned for
	 * call-activity input parameters, and one jobParams map is shared per shape, so the list can
	 * hold the same map more than once.
	 */
	private List<Map> getJenkinsJobsFromModel(String flowName) {
		
		def modelResult = activitiService.getModelFromName(flowName)
		
		List<Map> jobsList = []
		if (modelResult) {
			modelResult = modelResult.last()
			byte[] modelSource = activitiService.getModelSourceFromId(modelResult.id)
			
			// The bytes go through a Jackson tree and back to text so that JsonSlurper can offer
			// map and list navigation over the model.
			ObjectNode modelNode = new ObjectMapper().readTree(modelSource)
			String modelString = modelNode.toString()
			
			def slurper = new JsonSlurper()
			def result = slurper.parseText(modelString)
			
			result.childShapes.each{
				
				Map jobParams = [:]
				
				if(it.properties.callactivityinparameters) {
					it.properties.callactivityinparameters.items.each{ params ->
						if (isJenkinsTemplate(params.ioparameter_sourceexpression)){
							if(params.ioparameter_target.equals("jobName")){							
								jobParams.put("jobName", it.properties.displaynameonly)							
								jobsList.add(jobParams)
					}}
							else if (params.ioparameter_target.equals("jobName")){
								jobParams.put("jobName", params.ioparameter_sourceexpression)
								jobsList.add(jobParams)
							}
							if(it.ioparameter_target.equals("TEMPLATE_XML_FILE")){
								jobParams.put("template", it.ioparameter_sourceexpression)
								jobsList.add(jobParams)
							} 
					}	
				}
			}	
		}
		return jobsList
	}
	
	boolean isJenkinsTemplate(String name) {
		// This is a case-sensitive substring test.
		return name.contains("TEMPLATE")		
	}	
	
	
	/**
	 * Collects name and value pairs from properties.flowlevelparameter.items of the last matching
	 * model. A repeated name keeps its last value, and a missing model gives an empty map.
	 */
	Map getFlowParametersFromFlowName(String flowName) {
		def modelResult = activitiService.getModelFromName(flowName)
		
		Map parameterList = [:]
		if (modelResult) {
			modelResult = modelResult.last()
			byte[] modelSource = activitiService.getModelSourceFromId(modelResult.id)
			
			ObjectNode modelNode = new ObjectMapper().readTree(modelSource)
			String modelString = modelNode.toString()
			
			def slurper = new JsonSlurper()
			def result = slurper.parseText(modelString)
			
			if(result.properties.flowlevelparameter) {
				result.properties.flowlevelparameter.items.each{ params ->
					parameterList.put(params.flowparameter_name, params.flowparameter_value)
				}				
			}
		}
		return parameterList
	}
	
	// Obtiene el listado de las tareas de usuario abiertas, que es aquella que permite llenar formularios internos
	Map<String, List<TaskInstance>> findOpenUserTasksForAllFlows() {
		// Results are keyed by flow id. Only flows whose first instance, the only one the fast
		// path attaches, has not ended get an entry, even when that entry's list is empty.
		Map<String, List<TaskInstance>> flowTaskMap = new HashMap()
		def allFlow = populateListOfFlowsWithInstances(FlowType.ANY)
		
		allFlow.each { item ->
			if(!item.flowInstances.isEmpty() && item.flowInstances.get(0).endDate == null) {
				List<TaskInstance> currentTaskInstances = new ArrayList<TaskInstance>()
				findOpenUserTasksForFlowInstance(item.flowInstances.get(0), item, currentTaskInstances)
				flowTaskMap.put(item.id, currentTaskInstances)}
		}
		
		return flowTaskMap
	}
	/**
	 * Results are keyed by instance id and cover every unfinished instance in the flow.
	 */
	Map<String, List<TaskInstance>> findOpenUserTasksForFlow(Flow flow) {
		Map<String, List<TaskInstance>> flowTaskMap = new HashMap()
		if(!flow.flowInstances.isEmpty()) {			
			flow.flowInstances.each { 
				if(it.endDate == null) {
					List<TaskInstance> currentTaskInstances = new ArrayList<TaskInstance>()
					findOpenUserTasksForFlowInstance(it, flow, currentTaskInstances)
					flowTaskMap.put(it.id, currentTaskInstances) 
				}
			}			
		}
		return flowTaskMap	
	}
	
	/**
	 * Results are keyed by flow id and consider only the first instance.
	 */
	Map<String, List<TaskInstance>> findOpenUserTasksForLatestInstanceByFlow(Flow flow) {
		Map<String, List<TaskInstance>> flowTaskMap = new HashMap()
		if(!flow.flowInstances.isEmpty() && flow.flowInstances.get(0).endDate == null) {
			List<TaskInstance> currentTaskInstances = new ArrayList<TaskInstance>()
			findOpenUserTasksForFlowInstance(flow.flowInstances.get(0), flow, currentTaskInstances)			
			flowTaskMap.put(flow.id, currentTaskInstances)
		}
		return flowTaskMap
	}	
	// revisa si son tareas en espera
	void findOpenUserTasksForFlowInstance(FlowInstance flowInstance, Flow flow, List<TaskInstance> currentTaskInstances) {
		
		// The first instance's version is treated as the latest. An older instance is swapped for
		// the copy rebuilt from its own version's definition, so its task ids line up with that
		// version's tasks. The swap happens only if the rebuilt flow's single instance has the
		// same id; otherwise the original is kept.
		int latestVersion = 1
		if(!flow.flowInstances.isEmpty()) {
			latestVersion = flow.flowInstances.get(0).processDefinitionVersion
		}
		if(flowInstance.processDefinitionVersion < latestVersion) {
			ProcessDefinition processDefinition = activitiService.getProcessDefinitionFromVersionAndResource(flowInstance.processDefinitionVersion.toString(), flow.resourcePath)
			Flow oldFlow = populateFlowDataWithInstancesFromProcessDefinition(processDefinition)
			oldFlow.flowInstances.each {flowInstanceCandidate ->
				if(flowInstanceCandidate.id == flowInstance.id){
					flowInstance = flowInstanceCandidate
				}
			}
	    }
		
		// run the function recursively for the child flow
		if(flowInstance.endDate == null) {	
			// Sets the back-reference so that collected tasks can reach their owning flow.
			flowInstance.flow = flow
			flowInstance.getTaskInstances().each { taskIns ->
				if(taskIns.status == FlowStatus.IN_PROGRESS) {
					if (taskIns instanceof UserTaskInstance) {
						// Tasks are deduplicated by id, because the same list is shared through
						// the whole recursion.
						if (currentTaskInstances.find {it.id == taskIns.id} == null) {
							currentTaskInstances << taskIns
						}
					}else if (taskIns instanceof SubProcessTaskInstance) {
						// this task never human intractable, so run function recursively for the child
						String subProcessDefinitionId = ((SubProcessTaskInstance)taskIns).subProcessDefinitionId
						def childProcessId = ''
						// Activiti definition ids have the form key:version:id, so the second
						// segment is the version; for example, "build:3:1207" gives 3.
						Integer processVersion = ((SubProcessTaskInstance)taskIns).subProcessDefinitionId.split(':')[1].toInteger()
						// Only the first sub-process instance found under the parent is taken as
						// the child.
						def processes = activitiService.findAllSubProcessInstanceForSuperProcessInstanceId(flowInstance.id)
						if (processes) {
							childProcessId = processes[0].processInstanceId
						}
						
						List<ProcessDefinition> processDefinitionCandidates = activitiService.findAllProcessDefinitionForDefinitionId(subProcessDefinitionId)
						ProcessDefinition processDefinition = null
						if (processVersion != null) {
							processDefinition = processDefinitionCandidates.find {it.version == processVersion}
						} else {
							processDefinition = processDefinitionCandidates.first()
						}
						Flow subFlow = populateFlowDataWithInstancesFromProcessDefinition(processDefinition)					
						// Get the child's flowInstance, or else the latest one
						FlowInstance subFlowIns = subFlow.flowInstances.find {it.id == childProcessId} ?: subFlow.lastFlowInstance()
						if (subFlowIns) {
							//recursive continue
							findOpenUserTasksForFlowInstance(subFlowIns, subFlow, currentTaskInstances)
						}
					}
				}
			}
		}
	}
	/**
	 * Passes the call to activitiService and returns whatever it returns.
	 */
	def suspendingProcessDefinitionByInstanceId(String instanceId){
		return activitiService.suspendingProcessDefinitionByInstanceId(instanceId)		
	}
	def suspendingProcessInstance(String instanceId){
		return activitiService.suspendingProcessInstance(instanceId)
	}
}
