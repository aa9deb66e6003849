/*
 * Builds the task-list model by asking the injected task service for all user tasks.
 */
package au.com.cylalio.flow

import org.activiti.engine.RepositoryService

class TaskController {

    def static defaultAction = 'list'

    def flowTaskService
    RepositoryService repositoryService

    def list(){
        def inboxTasks = inboxTasks()

        // The returned map is the view model, with the tasks under the key inboxTasks.
        [inboxTasks: inboxTasks]
    }

    def inboxTasks(){
        return flowTaskService.findAllUserTasks()
    }
}
