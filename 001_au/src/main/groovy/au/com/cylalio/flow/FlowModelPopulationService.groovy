/*
 * Forwards queries for open user tasks, execution history and populated Flow models to
 * activitiWrapperService. Starting a flow, directly or by key, resolves the definition version and
 * resource path, creates a Jenkins job for each job in the flow's model, starts the flow by id,
 * and then populates it again so callers receive the started state. Jobs are created through
 * jenkinsCliService, and template-based jobs use files from the Jenkins template directory that
 * workspaceConfigService reports.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.ProcessDefinitionExecutionHistory

class FlowModelPopulationService {
    def activitiWrapperService
    def jenkinsCliService
    def workspaceConfigService

    Map<String, List<TaskInstance>> findOpenUserTasks(Flow flow) {
        activitiWrapperService.findOpenUserTasksForFlow(flow)
    }

    Map<String, List<TaskInstance>> findOpenUserTasks() {
        activitiWrapperService.findOpenUserTasksForAllFlows()
    }

    Map<String, List<TaskInstance>> findOpenUserTasksForLatestInstanceByFlow(Flow flow) {
        activitiWrapperService.findOpenUserTasksForLatestInstanceByFlow(flow)
    }

    /**
     * Reaches through the wrapper to its activitiService to get the history.
     */
    List<ProcessDefinitionExecutionHistory> findHistoryForProcessKey(Object key) {
        activitiWrapperService.activitiService.findHistoryForProcessKey(key)
    }

    Flow populateFlow(String definitionVersion, String definitionResourcePath) {
        return activitiWrapperService.populateFlowDataWithInstancesFromVersionAndResourcePath(definitionVersion, definitionResourcePath)
    }

    void populateFlowForPaging(FlowPage flowPage) {
        activitiWrapperService.populateFlowDataWithInstancesFromVersionAndResourcePathForPaging(flowPage)
    }


    Flow populateFlowDataFromVersionAndResourcePathForProcessInstanceId(String definitionVersion, String definitionResourcePath, String processInstanceId) {
        return activitiWrapperService.populateFlowDataFromVersionAndResourcePathForProcessInstanceId(definitionVersion, definitionResourcePath, processInstanceId)
    }
    Flow populateFlowForInstanceId(String instanceId) {
        return activitiWrapperService.populateFlowDataWithInstancesFromInstanceId(instanceId)
    }

    List<Flow> findFlows() {
        List flows = activitiWrapperService.populateListOfFlowsWithInstances()
        return flows
    }

    Flow populateAndStartFlow(String definitionVersion, String definitionResourcePath) {
        Flow flow = null

        // This first population supplies the resource name used to look up jobs and the id used to
        // start the flow.
        flow = populateFlow(definitionVersion, definitionResourcePath)
        activitiWrapperService.getJenkinsJobsFromModel(flow.resourceName).each { def jenkinsJob ->
            println "JOB name : " + jenkinsJob.jobName
            // A job with a template is created from that template's XML file; otherwise only its
            // job name is passed to createJob.
            if (jenkinsJob.template) {
                println "I am a template"
                jenkinsCliService.createJobFromXmlFile(jenkinsJob.name, getTemplatePath(jenkinsJob.template))
            } else {
                jenkinsCliService.createJob(jenkinsJob.jobName)
            }
        }
        // The flow starts only after the loop over every job has finished, so if a creation call
        // throws, the flow is not started.
        activitiWrapperService.startFlow(flow.id)
        // reload so the returned flow reflects the started instance
        flow = populateFlow(definitionVersion,definitionResourcePath)

        return flow
    }

    String getTemplatePath(String template) {
        // The template is appended to the directory's absolute path with no separator added, so
        // /ws/tpl plus /build.xml gives /ws/tpl/build.xml.
        return workspaceConfigService.jenkinsTemplateDirectory().absolutePath + template
    }

    /**
     * Groovy converts the boolean to the String "true" on return; if the start fails, the
     * exception propagates instead of returning "false".
     */
    String remoteStartByKey(String key) {
        boolean success = false
        populateAndStartFlowByKey(key)
        success = true
        return success
    }

    Flow populateAndStartFlowByKey(String key) {
        // The version and resource name come from the key and feed the same populate-and-start
        // path as a direct start.
        String version = activitiWrapperService.getVersionFromKey(key)
        String resource = activitiWrapperService.getResourceNameFromKey(key)


        Flow flow = null
        flow = populateAndStartFlow(version, resource)

        return flow
    }
}
