/*
 * Bridges the Activiti engine and the application's own flow model: it queries the repository,
 * history and runtime services and a Hibernate session, and turns the results into Flow,
 * FlowInstance and FlowTask objects. Definition lookups usually sort candidates by version and
 * take the highest. A Flow is built by createSkeletonFlowFromProcessDefinition, which loads the
 * deployed definition entity and walks its activities into FlowTasks. Run history is paged through
 * HQL on ProcessDefinitionExecutionHistory and each row is mapped to a FlowInstance. The only
 * shared state is the injected services, so the Hibernate methods need a current session bound to
 * the sessionFactory.
 */
package au.com.cylalio.flow.activiti

import au.com.cylalio.flow.Coordinate
import au.com.cylalio.flow.Flow
import au.com.cylalio.flow.FlowInstance
import au.com.cylalio.flow.FlowTask
import au.com.cylalio.flow.FlowType
import au.com.cylalio.flow.FlowUtil
import au.com.cylalio.flow.TaskDetails

import org.activiti.bpmn.model.BpmnModel
import org.activiti.engine.HistoryService
import org.activiti.engine.RepositoryService
import org.activiti.engine.RuntimeService
import org.activiti.engine.history.HistoricActivityInstance
import org.activiti.engine.history.HistoricProcessInstance
import org.activiti.engine.impl.RepositoryServiceImpl
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity
import org.activiti.engine.repository.ProcessDefinition
import org.activiti.engine.runtime.ProcessInstance

/**
 * Activiti service that provide Flow and activiti related operations.
 *
 */
class ActivitiService {

	/**
	 * Also cast to RepositoryServiceImpl in loadProcessDefinitionEntity, so it must be that
	 * implementation.
	 */
	RepositoryService repositoryService

	HistoryService historyService

	RuntimeService runtimeService

    /**
     * Untyped and never set here, so it must be supplied from outside; its currentSession backs
     * every HQL query in this class.
     */
    def sessionFactory
    /**
     * Read only for the flow.build.history.pageSize setting used by the short
     * findHistoryForProcessKey overloads.
     */
    def grailsApplication

	/**
	 * Get the given Flow latest process definition.
	 */
	ProcessDefinition getLatestProcessDefinitionByKey(String key){
        // Sorting by version and reversing puts the highest first: versions 1, 3, 2 become [3, 2,
        // 1], so version 3 is returned; an unknown key gives an empty list, and first() then
        // throws.
        List processDefinitionCandidates = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).list().sort{it.version}.reverse()
        return processDefinitionCandidates.first()
	}

    /**
     * Get the historic process instance for the last flow instance of the given flow.
     */
    ProcessInstance getProcessInstancesByDefinitionKeyAndFlow(String processDefinitionKey, Flow flow){

        // Looks up the flow's last instance id rather than the key, and singleResult gives null
        // when history holds no such instance.
        return historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(flow.lastFlowInstance().id)
                .singleResult()
    }

    /**
     * Get the last process instance for a process definition key
     */
    List<ProcessInstance> getProcessInstancesForDefinitionKey(String processDefinitionKey){
        // Newest start time first and a page of size one, so the list holds at most the latest
        // instance.
        return historyService.createHistoricProcessInstanceQuery()
                .processDefinitionKey(processDefinitionKey)
                .orderByProcessInstanceStartTime()
                .desc()
                .listPage(0, 1)
    }

    List<ProcessDefinitionExecutionHistory> findHistoryForProcessKey(String processKey, int offset, int pageSize) {
        def session = sessionFactory.currentSession
        // Newest runs first; offset and pageSize map to Hibernate's first result and max results,
        // so callers page by row count.
        org.hibernate.Query query = session.createQuery("select pdh from ProcessDefinitionExecutionHistory pdh where pdh.processDefinitionKey = :processKey order by startTime desc")
        query.setParameter('processKey', processKey)
        query.setFirstResult(offset)
        query.setMaxResults(pageSize)
        List<ProcessDefinitionExecutionHistory> result = query.list()
        return result
    }
	
    /**
     * Get historic instance(s) for the given Flow.
     */
    List<FlowInstance> findFlowInstancesByFlowForPaging(Flow flow, int offset, int pageSize){
        // The flow's resource name becomes the process key with spaces turned to underscores, so
        // "Build App" is queried as "Build_App".
        List<ProcessDefinitionExecutionHistory> histories = findHistoryForProcessKey(flow.resourceName.replaceAll(' ', '_'), offset, pageSize)
        return histories.collect {histroy ->
        	return createFlowInstanceFromProcessDefinitionExecutionHistory(histroy, flow)
        }
    }

    /***
     * Use hibernate directly to look this information up.
     */
    int countFlowInstancesForFlow(Flow flow) {
        def session = sessionFactory.currentSession
        org.hibernate.Query query = session.createQuery("select count(*) from ProcessDefinitionExecutionHistory pdh where pdh.processDefinitionKey = :processKey")
        // The resource name is bound here as it is, with no space replacement.
        query.setParameter('processKey', flow.resourceName)
        // Hibernate returns the count as a number object, which Groovy coerces to the declared int
        // return type.
        return query.uniqueResult()
        
    }
    
    
    FlowInstance createFlowInstanceFromProcessDefinitionExecutionHistory(ProcessDefinitionExecutionHistory history, Flow flow) {
        // The history row supplies the id, timings, version and parent id; the start user is
        // always set to an empty string.
        return new FlowInstance('id': history.id, startUserId: "", startDate: history.startTime,
                endDate: history.endTime, duration: history.duration,
                flow: flow, processDefinitionVersion: history.resourceVersion,
                parentId: history.parentProcessId
            )
        
    }
    
    /**
     * Build a FlowInstance from the execution history of the given process instance ID
     * (a unique id for each time the process runs), or null if there is none.
     */
    FlowInstance findHistoryForProcessInstanceId(final String processInstanceId, Flow flow) {
        FlowInstance flowInstance = null
        def session = sessionFactory.currentSession
        org.hibernate.Query query = session.createQuery("select pdh from ProcessDefinitionExecutionHistory pdh where pdh.id = :procId")
        query.setParameter('procId', processInstanceId)
        // Ids are matched exactly, so one row is enough; an empty result leaves flowInstance null.
        query.setMaxResults(1)
        List<ProcessDefinitionExecutionHistory> results = query.list()
        if (results) {
            flowInstance = createFlowInstanceFromProcessDefinitionExecutionHistory(results[0], flow)
        }
        return flowInstance
    }
    
    
	HistoricProcessInstance getProcessInstanceForDefinition(ProcessDefinition processDefinition){
		
		def results = historyService.createHistoricProcessInstanceQuery().processDefinitionId(processDefinition.id)
				.orderByProcessInstanceStartTime()
				.desc()
				.listPage(0, 1)
		
		// Groovy indexing returns null on an empty list, so a definition with no runs yields null
		// rather than an exception.
		return results[0]
	}
	/**
	 * Get List of historic activity instances for a process instance id.
	 */
	def getTaskInstancesFromProcessInstance(def processInstanceId) {

		// Newest activities first, across every activity type the engine recorded, not only user
		// tasks.
		return historyService.createHistoricActivityInstanceQuery()
				.processInstanceId(processInstanceId)
				.orderByHistoricActivityInstanceStartTime()
				.desc()
				.list()

	}
    
	/**
	 * This gets the activiti task Id from a history flow instance id and a flow task definition key.
	 */
	String getTaskIdFromProcessIdAndFlowTaskId(String processInstanceId, String flowTaskId) {
		def result = historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).taskDefinitionKey(flowTaskId)
				.orderByTaskId().desc().listPage(0, 1)[0]

		// Null-safe so a process or task key with no history gives null instead of failing.
		return result?.id
	}

    /**
     * Load and instance of ProcessDefinitionEntity and ActivityImpl model classes that stores information of a nodes properties/json content.
     */
    ProcessDefinitionEntity loadProcessDefinitionEntity(ProcessDefinition processDefinition) {
        return loadProcessDefinitionEntity(processDefinition.id)
    }

    ProcessDefinitionEntity loadProcessDefinitionEntity(String processDefinitionId) {
        // getDeployedProcessDefinition returns the parsed entity with its activities, which the
        // plain ProcessDefinition interface does not expose.
        return ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(processDefinitionId)
    }
    
    /**
     * Creates a Flow Domain based on the info from activiti's ProcessDefinition entity
     */
    Flow createSkeletonFlowFromProcessDefinition(ProcessDefinition processDefinition) {
		// Building the skeleton also loads the deployed entity through
		// getFlowTasksFromProcessDefiniton, so it needs the definition to be deployed.
		Flow flow = new Flow(id: processDefinition.id, name: processDefinition.name,
				resourcePath: processDefinition.resourceName, resourceName: FlowUtil.getBpmnResourceShortName(processDefinition.resourceName),
				diagramResourceName: processDefinition.diagramResourceName,
				deploymentId: processDefinition.deploymentId, version: processDefinition.version,
				flowTasks: getFlowTasksFromProcessDefiniton(processDefinition), type: getFlowTypeFromProcessDefinition(processDefinition)
                )
        return flow
    }

	/**
	 * Get the FlowTask information for the given process def.
	 */
    List<FlowTask> getFlowTasksFromProcessDefiniton(ProcessDefinition processDefinition) {
		// The entity carries activities with coordinates and properties, which the caller's
		// ProcessDefinition does not.
		def processDefinitionEntity = loadProcessDefinitionEntity(processDefinition)
		
		def activities = processDefinitionEntity.getActivities()

		def tasks = []
		// We need to know the minimum x and y coords as activiti uses absolute positioning and we need this info for the JS to calculate position.
		Integer minX = activities.collect {activity ->
			return activity.x
		}.sort{it}[0]
		// Each minimum is taken by sorting ascending and reading the first element: x values 120,
		// 40, 300 give minX 40; with no activities both stay null.
		Integer minY = activities.collect {activity ->
			return activity.y
		}.sort{it}[0]

		activities.each { activity ->
			def activityType = activity.properties.get ('type')
			
			// Enum valueOf throws for a type with no matching TaskDetails constant, and for a null
			// type, so every activity's type must be a TaskDetails name to get past this line.
			if (TaskDetails.valueOf(activity.properties.get ('type'))) {

			String callActivityType = null
			// Need to get the call activity type from the "target" parameter.
			if (TaskDetails.callActivity.name().equals(activity.properties.get ('type'))) {
				// A return inside each only ends that iteration, so if two associations target
				// toolId, the later one's sourceExpression is kept.
				activity.activityBehavior.dataInputAssociations.each {association ->
					if (association.target == 'toolId') {
						callActivityType = association.sourceExpression
						return association.sourceExpression
					}
				}
			}
			
			// Each task gets the flow-wide minX and minY so positions can be made relative to the
			// diagram's top-left corner.
			tasks << new FlowTask (id: activity.id, name: activity.properties.get ('name'),
					coordinate: new Coordinate(x: activity.getX(), y: activity.getY(), width: activity.getWidth(), height: activity.getHeight(), minX: minX, minY: minY),
					type: TaskDetails.valueOf(activity.properties.get ('type')) , callActivityType: callActivityType)
			}
		}
		return tasks
	}
	/**
	 * Determine from resource name if the process def is for subflow or flow.
	 */
	FlowType getFlowTypeFromProcessDefinition(processDefinition) {
		// Null-safe, so a definition or resource name that is null counts as a plain FLOW.
		return processDefinition?.resourceName?.contains("subprocess/") ? FlowType.SUB_FLOW : FlowType.FLOW
	}

	/**
	 * Get process definition from it's resource path, in the given version or, if no version is given, the latest one.
	 */
	ProcessDefinition getProcessDefinitionFromVersionAndResource(String version, String resourcePath){
		// Matches on the resource path, not the key, and orders candidates highest version first.
		List processDefinitionCandidates = repositoryService.createProcessDefinitionQuery().processDefinitionResourceName(resourcePath).list().sort{it.version}.reverse()
		ProcessDefinition processDefinition = null
		if (version != null){

			// The version string is parsed as an integer, so a non-numeric value throws and a
			// version with no match returns null.
			processDefinition = processDefinitionCandidates.find { it.version == Integer.valueOf(version) }
		} else {
			// With no version the highest one is taken; an empty candidate list makes first()
			// throw.
			processDefinition = processDefinitionCandidates.first()
		}
		return processDefinition

	}

	/**
	 * Get the latest version of all process definitions.
	 */
	List getActiveProcessDefinitionList() {
		// latestVersion gives one definition per key, the highest version of each.
		return repositoryService.createProcessDefinitionQuery().latestVersion().list()
	}


	/**
	 * Start a Flow Instance for the given Flow ID.
	 */
	void startProcessInstanceByIdWithParameters(String id, parameters) {
		runtimeService.startProcessInstanceById(id, parameters)
	}

	/**
	 * Find the process definitiion for a given flow instance id.
	 */
	ProcessDefinition findProcessDefinitionForInstanceId(final String instanceId) {
		// Uses history, so finished instances resolve too; an unknown id leaves processInstance
		// null and the next line throws.
		def processInstance = historyService.createHistoricProcessInstanceQuery().
				processInstanceId(instanceId).singleResult()
		return repositoryService.createProcessDefinitionQuery().processDefinitionId(processInstance.processDefinitionId).singleResult()

	}

	/**
	 * Find the process definition for a given definition key.
	 */
	ProcessDefinition findProcessDefinitionForDefinitionKey(final String definitionKey){

		// latestVersion narrows each key to one definition, so singleResult returns it or null.
		return repositoryService.createProcessDefinitionQuery().processDefinitionKey(definitionKey).latestVersion().singleResult()
	}
	
	List<ProcessDefinition> findAllProcessDefinitionForDefinitionId(String processDefinitionId) {
        // Filtering by definition id and then sorting highest version first.
        def processDefinitionCandidates = repositoryService.createProcessDefinitionQuery().processDefinitionId(processDefinitionId).list().sort{it.version}.reverse()
        return processDefinitionCandidates
    }
	
	List<ProcessInstance> findAllSubProcessInstanceForSuperProcessInstanceId(String superFlowInstanceId) {
		// Runtime queries only see instances that are still running, so finished sub-processes are
		// not listed.
		return runtimeService.createProcessInstanceQuery().superProcessInstanceId(superFlowInstanceId).orderByProcessInstanceId().desc().list()
	}
	
	
	ProcessInstance findProcessInstanceFromId(final String instanceId) {
		return runtimeService.createProcessInstanceQuery().processInstanceId(instanceId).singleResult()
	}
	
	FlowStatus getActivityStatusFromVariableForProcessInstanceId(String pid) {
		// singleResult expects at most one status variable per process instance and gives null
		// when it was never set.
		def queryResult = historyService.createHistoricVariableInstanceQuery().variableName(FlowStatus.FLOW_ACTIVITY_STATUS.toString()).processInstanceId(pid).singleResult()
		if (queryResult) {
			if (queryResult.textValue == FlowStatus.SUCCESS.name()) {
			   return FlowStatus.SUCCESS	
			} else if (queryResult.textValue == FlowStatus.FAILURE.name()) {
				return FlowStatus.FAILURE
			} else if (queryResult.textValue == FlowStatus.IN_PROGRESS.name()) {
				return FlowStatus.IN_PROGRESS
			} else if (queryResult.textValue == FlowStatus.UNSTABLE.name()) {
				return FlowStatus.UNSTABLE
			} else if (queryResult.textValue == FlowStatus.EXTERNAL_ERROR.name()) {
				return FlowStatus.EXTERNAL_ERROR
			} else {
				// Any text that is not one of the five known status names is rejected rather than
				// mapped to a default.
				throw new RuntimeException("Unable to recognise status -  ${queryResult.textValue}")
			}
			
		} else {
			return null
		}
		
	}

    HistoricProcessInstance findHistoricProcessInstanceFromId(final String instanceId) {
        // Works for running and finished instances alike, and returns null when the id is unknown.
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(instanceId).singleResult()
    }

    List<HistoricProcessInstance> findHistoricProcessInstanceFromIds(Set<String> instanceIds) {
        // Fetches every instance in the set with one query instead of one query per id.
        return historyService.createHistoricProcessInstanceQuery().processInstanceIds(instanceIds).list()
    }
	
	HistoricActivityInstance findHistoricActivityInstanceFromId(String processInstanceId, String activityId) {
		// Latest start first, so a repeated activity yields its most recent run; no match makes
		// first() throw.
		return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId)
				.activityId(activityId).orderByHistoricActivityInstanceStartTime().desc().list().first()
	}
	
	List<HistoricActivityInstance> findActivitiesForProcessInstanceId(String processInstanceId) {
		return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).list()
	}
	
	def getModelFromName(String name) {
		//Search with underscores replaced by spaces first; if nothing is found, search with the name as given.
		def model = repositoryService.createModelQuery().modelName(name.replaceAll('_',' ')).list()
		if (model.size().equals(0)) {
			model = repositoryService.createModelQuery().modelName(name).list()
		}
		return model
	}
	
	byte[] getModelSourceFromId(String id) {
		return repositoryService.getModelEditorSource(id)
	}
	
	String getProcessDefinitionIdFromInstanceId(String id) {
		// Implicit return; an unknown instance id makes singleResult null and the property access
		// throws.
		historyService.createHistoricProcessInstanceQuery().processInstanceId(id).singleResult().processDefinitionId
	}
	
	String oldTaskId(String processInstanceId, String flowTaskId) {
		// The query has no explicit order, so the pick relies on the engine's default order,
		// reversed; no tasks gives null.
		def result = historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).taskDefinitionKey(flowTaskId).list().reverse()[0]

		return result?.id
	}
	
	BpmnModel findBpmnModelForInstanceIdAndRunningState(String instanceId,boolean isRunning) {
		String pid = null
		// The definition id comes from history, so both running and finished instances resolve.
		pid = getProcessDefinitionIdFromInstanceId ( instanceId )

		return repositoryService.getBpmnModel(pid)
	}
	
	def suspendingProcessDefinitionByInstanceId(String instanceId) {
		ProcessDefinition processDefinition = null
		processDefinition = findProcessDefinitionForInstanceId(instanceId)
		
		// true also suspends the definition's process instances, and a null date makes the
		// suspension take effect at once.
		repositoryService.suspendProcessDefinitionById(processDefinition.id,true, null)
	}
	
	def suspendingProcessInstance(String instanceId) {
		runtimeService.suspendProcessInstanceById(instanceId)
	}
	
	void startProcessInstanceById(String id) {
		// Starts without variables, unlike startProcessInstanceByIdWithParameters.
		runtimeService.startProcessInstanceById(id)
	}

     /**
     * Calls the overloaded method but retrieves the pagesize from the application config
     */

    List<ProcessDefinitionExecutionHistory> findHistoryForProcessKey(String processKey, int offset) {
        // The configured page size is cast to int before delegating to the paged query.
        return findHistoryForProcessKey(processKey, offset, (int) grailsApplication.config.flow.build.history.pageSize)
    }

    /***
     * Calls the overloaded method with offset 1 and retrieves the pagesize from the application config
     */

    List<ProcessDefinitionExecutionHistory> findHistoryForProcessKey(String processKey) {
        // Always starts at offset 1, with the same configured page size.
        return findHistoryForProcessKey(processKey, 1, (int) grailsApplication.config.flow.build.history.pageSize)
    }
}
