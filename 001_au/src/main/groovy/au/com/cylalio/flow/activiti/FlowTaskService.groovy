/*
 * Connects the Activiti engine to the flow model. It reads running tasks and process definitions
 * through the engine's task and repository services and turns them into FlowUserTask,
 * FlowTaskDefinition and FlowTask objects. Inbox tasks get their candidate users and groups from
 * the deployed task definitions. They then get an access flag worked out from the current Spring
 * Security authentication. Form property edits rewrite the BPMN XML of a deployed definition and
 * deploy it again, so each edit produces a new process definition.
 */
package au.com.cylalio.flow.activiti

import au.com.cylalio.flow.Coordinate
import au.com.cylalio.flow.Flow
import au.com.cylalio.flow.FlowTask
import au.com.cylalio.flow.FlowTaskDefinition
import au.com.cylalio.flow.FlowUserTask
import au.com.cylalio.flow.FlowUtil
import au.com.cylalio.flow.TaskDetails
import au.com.cylalio.security.FlowUserRoleService

import groovy.xml.XmlUtil

import org.activiti.engine.RepositoryService
import org.activiti.engine.TaskService
import org.activiti.engine.impl.task.TaskDefinition
import org.activiti.engine.repository.ProcessDefinition
import org.springframework.security.core.context.SecurityContextHolder

class FlowTaskService {

    private static final String ACTIVITY_FORM_PROPERTY_ELEMENT_NAME = 'activiti:formProperty'

    TaskService taskService
    RepositoryService repositoryService
    def authorisationTaskService
    def activitiService

    /**
     * Returns every engine task, oldest first. The process definition for each task comes from
     * authorisationTaskService, and its id fills both processDefinitionId and flowId.
     */
    List<FlowUserTask> findAllUserTasks() {
        def tasks = taskService.createTaskQuery().orderByTaskCreateTime().asc().list()
        def flowUserTasks = tasks.collect { task ->
            def processDef = authorisationTaskService.getFlowFromTask(task.id)
            new FlowUserTask(id: task.id, assignee: task.assignee, taskDefinitionId: task.taskDefinitionKey, processDefinitionId: processDef.id, name: task.name,
                    flowId: processDef.id, flowInstanceId: task.processInstanceId, resourceName: FlowUtil.getBpmnResourceShortName(processDef.resourceName))
        }
        // Needs an authenticated security context, because access is worked out for the current
        // user.
        populateUserTaskCandidatesAndAccess(flowUserTasks)
        flowUserTasks
    }

    List<FlowTaskDefinition> findAllUserTaskDefinitions(Flow flow) {
        // Safe navigation gives null when no process definition entity loads for the flow id.
        List flowTasks = activitiService.loadProcessDefinitionEntity(flow.id)?.taskDefinitions.collect { taskDef ->
            new FlowTaskDefinition(taskDefinitionId: taskDef.key, processDefinitionId: flow.id)
        }
        populateFormPropertiesOnTasks(flowTasks, flow.id)
        flowTasks
    }

    /**
     * Rewrites the form properties of one user task and redeploys the BPMN resource under its
     * original name. The returned definition is the newly deployed one, not the one passed in.
     */
    ProcessDefinition updateTaskDefinition(FlowTaskDefinition taskDefinition) {
        ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(taskDefinition.processDefinitionId).singleResult()
        InputStream stream = repositoryService.getResourceAsStream(processDefinition.deploymentId, processDefinition.resourceName)
        // The parser is neither validating nor namespace aware, so element names keep their
        // prefix, such as activiti:formProperty.
        def slurper = new XmlSlurper(false, false)
        // Refuse document type declarations so no external entities get resolved
        slurper.setFeature('http://apache.org/xml/features/disallow-doctype-decl', true)
        def xml = slurper.parse(stream)
        def userTask = xml.process.userTask.find { it.@id.text() == taskDefinition.taskDefinitionId }
        // Removes every existing form property anywhere under the task's extension elements before
        // the new ones are appended, so the result holds exactly the given list, in its order.
        userTask.extensionElements.'**'.each { node ->
            if (ACTIVITY_FORM_PROPERTY_ELEMENT_NAME == node.name().toString())
                node.replaceNode {}
        }
        taskDefinition.flowFormProperties.each { flowProp ->
            userTask.extensionElements[0].appendNode {
                'activiti:formProperty'(id: flowProp.id, name: flowProp.name)
            }
        }
        // The removals and appends on the slurped tree take effect when it is serialised here.
        def deployment = repositoryService.createDeployment().addString(processDefinition.resourceName, XmlUtil.serialize(xml)).deploy()
        //Get new process definition.
        repositoryService.createProcessDefinitionQuery().deploymentId(deployment.id).singleResult()
    }

    List<FlowTask> findFlowTasks(ProcessDefinition processDefinition) {
        def processDefinitionEntity = activitiService.loadProcessDefinitionEntity(processDefinition)
        def activities = processDefinitionEntity.getActivities()
        List tasks = []
        //Smallest x and y over all activities, passed on to each coordinate
        Integer minX = activities.collect {it.x}.sort{it}[0]
        Integer minY = activities.collect {it.y}.sort{it}[0]
        activities.each {activity ->
            activity.properties.get("type")
            if (TaskDetails.valueOf(activity.properties.get("type"))) {
                String callActivityType = null
                // For call activities the tool comes from the data input association that targets
                // toolId, and its source expression becomes callActivityType. Otherwise
                // callActivityType stays null.
                if (TaskDetails.callActivity.name().equals(activity.properties.get("type"))) {
                    activity.activityBehavior.dataInputAssociations.each {if (it.target == 'toolId') {callActivityType = it.sourceExpression}}
                }
                tasks << new FlowTask(id: activity.id, name: activity.properties.get("name"), coordinate: new Coordinate(x: activity.getX(), y: activity.getY(), width: activity.getWidth(), height: activity.getHeight(), minX: minX, minY: minY), type: TaskDetails.valueOf(activity.properties.get("type")), callActivityType: callActivityType)
            }
        }
        tasks
    }

    /**
     * Definitions are cached in a map keyed by FlowTaskDefinition, so tasks with a matching key
     * reuse the candidate lookup instead of loading the process definition again.
     */
    void populateUserTaskCandidatesAndAccess(List<FlowUserTask> inboxTasks) {
        Map taskDefinitions = [:]
        List userRoles = SecurityContextHolder.context.authentication.authorities.collect { it.authority }
        String userName = SecurityContextHolder.context.authentication.name
        boolean isUserAdmin = userRoles.contains(FlowUserRoleService.FLOW_ADMIN_ROLE)
        for (task in inboxTasks) {
            def taskDef = new FlowTaskDefinition(taskDefinitionId: task.taskDefinitionId, processDefinitionId: task.processDefinitionId)
            FlowTaskDefinition definition = taskDefinitions.get(taskDef)
            if (!definition) {
                definition = taskDef
                populateCandidateUsersAndGroups(definition)
                taskDefinitions.put(definition, definition)
            }
            task.candidateGroups = definition.candidateGroups
            task.candidateUsers = definition.candidateUsers
            // Admins always get access. Otherwise the user must be a candidate by name or hold a
            // role among the candidate groups, where a non-empty intersection counts as true. For
            // example, roles ROLE_A and ROLE_B with candidate group ROLE_B grant access.
            task.currentUserIsAuthorised = isUserAdmin || task.candidateUsers.contains(userName) || task.candidateGroups.intersect(userRoles)
        }
    }

    private void populateCandidateUsersAndGroups(FlowTaskDefinition taskDefinition) {
        def activitiDefinition = findTaskDefinition(taskDefinition)
        // When no engine definition is found, the candidate lists are left as they were.
        if (activitiDefinition) {
            taskDefinition.candidateGroups = activitiDefinition.candidateGroupIdExpressions.collect {it.expressionText}
            taskDefinition.candidateUsers = activitiDefinition.candidateUserIdExpressions.collect {it.expressionText}
        }
    }

    /**
     * Looks the task up by its definition key in the process definition entity, giving null when
     * the entity is missing.
     */
    private TaskDefinition findTaskDefinition(FlowTaskDefinition taskDefinition) {
        activitiService.loadProcessDefinitionEntity(taskDefinition.processDefinitionId)?.taskDefinitions.get(taskDefinition.taskDefinitionId)
    }
}
