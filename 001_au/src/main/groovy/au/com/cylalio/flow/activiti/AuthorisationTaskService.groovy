/*
 * Wraps the Activiti engine services for an approval step. A user claims a task, the boolean
 * 'Authorised' and a 'comment' are written onto it, and then the task is completed so the process
 * can move on. Claim, complete and suspend catch and log their exceptions rather than throwing
 * them. Other methods list tasks by candidate user or group, read a task's identity links, and
 * resolve a task to its process definition or historic process instance. The four engine services
 * are properties that must be set before any call.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.ActivitiException
import org.activiti.engine.HistoryService
import org.activiti.engine.RepositoryService
import org.activiti.engine.RuntimeService
import org.activiti.engine.TaskService
import org.activiti.engine.task.IdentityLink
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class AuthorisationTaskService {

    TaskService taskService
    RepositoryService repositoryService
    HistoryService historyService
    RuntimeService runtimeService

    /**
     * The logger name is fixed to the Grails service category, so its output follows that logging
     * configuration.
     */
    private static Log log = LogFactory.getLog("grails.app.services.au.com.cylalio.flow.activiti.AuthorisationTaskService")

    /**
     * Returns claimTask's result: true when the claim went through, false when the engine threw,
     * for example when another user already holds the task.
     */
    def assignTask(def taskId, def userId) {
        claimTask(taskId, userId)
    }

    /**
     * Private gate shared by the assign, authorise and delete methods. Catching every exception
     * turns a failed claim into a false return that callers can branch on.
     */
    private boolean claimTask(def taskId, def userId) {
        try {
            taskService.claim(taskId, userId)
            log.info "Task " + taskId + " assigned to " + userId + "."
            return true
        }
        catch (Exception e) {
            log.error "Error: ${e.message}", e
            return false
        }
    }

    /**
     * Failures are only logged, and nothing is returned that callers could test.
     */
    def completeTask(def taskId) {
        try {
            taskService.complete(taskId)
            log.info "Task " + taskId + " completed."
        }
        catch (Exception e) {
            log.error "Error: ${e.message}", e
        }
    }

    /**
     * Returns null if the claim fails. The variables are set before completion so the process can
     * read them when the task completes.
     */
    def authoriseTask(def taskId, def userId, String comment) {
        if (!claimTask(taskId, userId)) {
            return null
        }
        taskService.setVariable(taskId, 'Authorised', Boolean.TRUE)
        taskService.setVariable(taskId, 'comment', comment)
        completeTask(taskId)
    }

    /**
     * Follows the same steps as authoriseTask but writes Authorised false. The task is completed
     * as a rejection, not removed through the engine's delete call.
     */
    def deleteTask(def taskId, def userId, String comment) {
        if (!claimTask(taskId, userId)) {
            return null
        }
        taskService.setVariable(taskId, 'Authorised', Boolean.FALSE)
        taskService.setVariable(taskId, 'comment', comment)
        completeTask(taskId)
    }

    def suspendFlow(def taskId) {
        // This lookup runs outside the try, so its failures reach the caller instead of being
        // logged.
        def flowInstance = getFlowInstanceFromTask(taskId)

        try {
            runtimeService.suspendProcessInstanceById(flowInstance.id)
            log.info "Process " + flowInstance.id + " suspended."
        }
        catch (Exception e) {
            log.error "Error: ${e.message}", e
        }
    }

    //--------------------------------------------------------------------------
    // Task related info methods
    //--------------------------------------------------------------------------

    /**
     * Query API that retrieves available tasks for the user.
     *
     * @param userId
     * @return tasks that can be performed by user
     */
    def getCandidateUserTasks(def userId) {
        return taskService.createTaskQuery().taskCandidateUser(userId).list()
    }

    /**
     * @param groupId
     * @return all tasks that can be performed by users in the given group
     */
    def getCandidateGroupTasks(def groupId) {
        return taskService.createTaskQuery().taskCandidateGroup(groupId).list()
    }

    /**
     * @param taskId
     * @return all assigned users to the given task
     */
    def getAssignedUserOfTask(def taskId) {
        List users = new ArrayList()
        getIdentityLinksForTaskId(taskId).each {
            // Groovy truth skips links whose user id is null or empty, such as group links.
            if(it.getUserId()) {
                users.add(it.getUserId())
            }
        }
        return users
    }

    /**
     * @param taskId
     * @return all assigned groups to the given task
     */
    def getAssignedGroupOfTask(def taskId) {
        List groups = new ArrayList()
        getIdentityLinksForTaskId(taskId).each {
            // Links without a group id, such as user links, are skipped the same way.
            if(it.getGroupId()) {
                groups.add(it.getGroupId())
            }
        }
        return groups
    }

    /**
     * @param taskId
     * @return identity links of the given task
     */
    List<IdentityLink> getIdentityLinksForTaskId(def taskId) {
        // The empty default means callers get an empty list on an ActivitiException. Other
        // exception types still propagate.
        List<IdentityLink> identityLinks = []
        try {
            identityLinks = taskService.getIdentityLinksForTask(taskId)
        } catch (ActivitiException ae) {
            log.error("No identity links are configured for Task Id: ${taskId}", ae)
        }

        return identityLinks
    }

    //--------------------------------------------------------------------------
    // Flow related methods
    //--------------------------------------------------------------------------

    /**
     * @param taskId
     * @return workflow (ProcessDefinition)
     */
    def getFlowFromTask(def taskId) {

        // The task query gives the definition id, and the repository query then fetches the
        // definition.
        def processDefinitionId = taskService.createTaskQuery().taskId(taskId).singleResult().processDefinitionId
        return repositoryService.createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult()
    }

    /**
     * @param taskId
     * @return a specific historic process instance
     */
    def getFlowInstanceFromTask(def taskId) {

        def processInstanceId = taskService.createTaskQuery().taskId(taskId).singleResult().processInstanceId
        // The history query is used here, so the result is a historic record rather than a runtime
        // instance.
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult()
    }
}
