package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.AuthorisationTaskService
import au.com.cylalio.flow.activiti.FlowStatus
import au.com.cylalio.flow.activiti.validation.BpmnValidationService
import au.com.cylalio.flow.plugins.FlowPlugin
import au.com.cylalio.security.FlowUserRoleService

import org.activiti.engine.ActivitiException
import org.activiti.engine.HistoryService
import org.activiti.engine.ProcessEngine
import org.activiti.engine.RuntimeService
import org.activiti.engine.TaskService
import org.activiti.engine.form.TaskFormData
import org.activiti.engine.history.HistoricFormProperty
import org.activiti.engine.history.HistoricTaskInstance
import org.activiti.engine.history.HistoricVariableUpdate
import org.activiti.engine.runtime.Execution
import org.activiti.engine.task.Task
import org.springframework.security.core.context.SecurityContextHolder

class MenuController {

     BpmnValidationService bpmnValidationService
     AuthorisationTaskService authorisationTaskService
     ProcessEngine processEngine
     TaskService taskService
     RuntimeService runtimeService
     HistoryService historyService

     def show() {
        try {

            def status = params.status ?: FlowStatus.IN_PROGRESS

            if (params.taskId) {
                if (params.isServiceTask && Boolean.valueOf(params.isServiceTask)) {
                    renderServiceTask(params,status)
                } else {
                    renderUserTask(params,status)
                }
            } else {
                render(view: 'notStartedTask')
            }
        } catch (ActivitiException ae) {
            render(view: 'error', model: [taskInstanceName: params.taskInstanceName, error: "${ae.message}"])
        }
    }

    private void renderServiceTask(def params, def status) {
        render(view: 'serviceTask', model: [taskId: params.taskId, taskInstanceBuildNumber: params.taskInstanceBuildNumber,
                taskInstanceName: params.taskInstanceName, isServiceTask: params.isServiceTask, status: status, assignee: params.assignee,
                flowPlugin:FlowPlugin.findByName(FlowPlugin.JENKINS)])
    }

    private void renderUserTask(def params, def status) {

        Task task = taskService.createTaskQuery().taskId(params.taskId).singleResult()
        HistoricTaskInstance taskInstance = null
        boolean isTaskActive = false
        String serverError = ''
        String moreInfo =null
        List submittedDetails = []
        if (task) {
            Execution execution = runtimeService.createExecutionQuery().executionId(task.executionId).singleResult()
            isTaskActive = !execution.ended
        } else {
            taskInstance = historyService.createHistoricTaskInstanceQuery().taskId(params.taskId).singleResult()
            submittedDetails = historyService.createHistoricDetailQuery().taskId(taskInstance.id).list().collect { var ->
                FlowActivitiVariable flowVar = null
                if (var instanceof HistoricVariableUpdate) {
                    HistoricVariableUpdate update = (HistoricVariableUpdate) var
                    flowVar = new FlowActivitiVariable(name:update.variableName, type: 'Variable', value: update.value.toString())
                }else{
                    HistoricFormProperty property = (HistoricFormProperty) var
                    flowVar = new FlowActivitiVariable(name:property.propertyId,type:'Form', value: property.propertyValue)
                }
                flowVar
            }
        }
        def data, viewName = null
        if (isTaskActive) {
            data = processEngine.formService.getTaskFormData(params.taskId)
            viewName = data && data.formKey ? data.formKey : 'userForm'
        } else {
            viewName = 'completedTask'
        }

        if (isTaskActive) {
            String userName = SecurityContextHolder.context.authentication.name
            List userGroups = SecurityContextHolder.context.authentication.authorities
            List taskCandidateUsers = authorisationTaskService.getAssignedUserOfTask(params.taskId)
            List taskCandidateGroups = authorisationTaskService.getAssignedGroupOfTask(params.taskId)

            // a user not named on the task must belong to one of its candidate groups
            if (!taskCandidateUsers.contains(userName) && userGroups && (taskCandidateUsers || taskCandidateGroups)) {
                Boolean isGroupValid = false
                userGroups.each {
                    if (taskCandidateGroups.contains(it.getAuthority())) {
                        isGroupValid = true
                        return true
                    }
                }
                if (!isGroupValid) {

                    if (taskCandidateGroups && !taskCandidateGroups.isEmpty()) {
                        String requireGroups = ''
                        taskCandidateGroups.each {
                            if (it == FlowUserRoleService.FLOW_AUTHORITY_ROLE) {
                                requireGroups += '[' + message(code: "user.details.flowAuthority.label") + ']'
                            }
                            if (it == FlowUserRoleService.FLOW_USER_ROLE) {
                                requireGroups += '[' + message(code: "user.details.flowUser.label") + ']'
                            }
                        }
                        moreInfo = message(code: "UserForm.suggestGroup", args: [requireGroups])
                    }
                    serverError = 'UserForm.notPermission'
                    render(template: "invalidFormSubmit", model:[serverError:serverError,moreInfo:moreInfo])
                    return
                }
            }
        }

        def taskInstanceName = params.taskInstanceName ?: taskInstance?.name
        taskInstanceName = taskInstanceName ?: task.name
        render (view: viewName, model:[taskFormData: data, submittedDetails: submittedDetails, taskInstance: taskInstance, taskId: params.taskId, taskInstanceBuildNumber: params.taskInstanceBuildNumber,
                taskInstanceName: taskInstanceName, isServiceTask: params.isServiceTask, status: status, assignee: params.assignee])
    }

    def submitUserForm() {
        String serverError = ''
        try {
            taskService.claim(params.taskId, SecurityContextHolder.context.authentication.name)
        } catch (Exception e) {
            serverError = 'UserForm.invalidFormSubmit'
            render(template: "invalidFormSubmit", model:[serverError:serverError])
            return
        }
        Map taskData = [:]
        try{
            TaskFormData data = processEngine.formService.getTaskFormData(params.taskId)
            data.formProperties.each {
                if (params.containsKey(it.id)){
                    taskData.put(it.id, params.get(it.id).toString())
                }
            }
            processEngine.formService.submitTaskFormData(params.taskId, taskData)
            render(template: "validFormSubmit")
        } catch (Exception e) {
            flash.message = e.message
            taskService.claim(params.taskId, SecurityContextHolder.context.authentication.name)
            render (template: "invalidFormSubmit", model:[serverError:serverError, aksForSubmitLogFile: true])
        }
    }

   def authoriseTask() {
         def assignee = SecurityContextHolder.context.authentication.name
        authorisationTaskService.authoriseTask(params.id, assignee, params.comment)
        render(template: 'authoriseStep', model:[isServiceTask:false, assignee:assignee])
    }

    def rejectTask() {
        def assignee = SecurityContextHolder.context.authentication.name
        authorisationTaskService.deleteTask(params.id, assignee, params.comment)
        render(template: 'authoriseStep', model:[isServiceTask:false, assignee:assignee])
    }

}
