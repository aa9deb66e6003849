/*
 * Finds the message start events across the deployed process definitions, asks Jenkins whether the
 * job matching each event's name has SCM changes, and starts a process by message for each event
 * whose job reports a change. startChangedFlows drives this by calling getStartEvents, then
 * checkFlowsForSCMChanges for each name, then startProcessByMessage. A failure to start one
 * process is logged and the remaining events are still handled.
 */
package au.com.cylalio.flow.activiti

/**
 * Polls the SCM for any flows triggered by changes through JenkinsCliService
 */
class ScmPollFlowService {

    def repositoryService
    def jenkinsCliService
    def activitiService
    ProcessStartMessagesService processStartMessagesService

    /**
     * Retrieves names/messages on start events.
     * @return list containing the names/messages on start events.
     */
    def getStartEvents(){
        // Lists every process definition without filtering, so each definition's start events are
        // collected.
        def flows = repositoryService.createProcessDefinitionQuery().list()
            List startEvents = []

            flows.each() {
                    it ->
                    def processDefinitionId = it.id
                    def processDefinitionEntity = activitiService.loadProcessDefinitionEntity(processDefinitionId)
                    return processDefinitionEntity.getActivities().each { activity ->
                            def nodeType = activity.getProperty("type")
                            // Only activities typed messageStartEvent add their name, so a name
                            // shared by several definitions is added once per definition.
                            if(nodeType.equals("messageStartEvent")){
                                def name = activity.getProperty("name")
                                return startEvents.add(name)
                            }
                    }
            }
            startEvents
    }

    /**
     * Polls the Jenkins job named on a start event to see if scm changes have occurred.
     * @param jobName name of job from start event
     * @return the scm change result reported for the job.
     */
    def checkFlowsForSCMChanges(def jobName) {
        // Jenkins is polled before the name is checked, so an empty name is still sent to the
        // poll.
        def scmPollResult = jenkinsCliService.pollScmByJobName(jobName)
        def scmSupported = scmPollResult.scmSupported
        def scmResult = scmPollResult.scmChange
        log.info("Job Name: ${jobName}")
        log.info("Job is SCM job: ${scmSupported}")
        log.info("Changed: ${scmResult}")
        if (jobName.isEmpty()) {
            log.info("No name exists on start event. Unable to match with Jenkins jobs.")
        } else if (scmSupported == false) {
            log.info("Could not match the name entered on the start event with any Jenkins jobs.")
        }
        // The checks above only choose a log message; the change result is returned either way.
        return scmResult
    }

    /**
     * Starts flows that have SCM changes
     * @return List containing the instances of the started processes.
     */
    def startChangedFlows(){
       def startEvents = getStartEvents()
       def startedInstances = []

        startEvents.each {
            def startMessage = it
            def scmResult = checkFlowsForSCMChanges(startMessage)
            if (scmResult){
                    try{
                        // The message name is the event name with "Message" appended, so an event
                        // named build starts the process registered for buildMessage.
                        def instance = processStartMessagesService.startProcessByMessage(startMessage + "Message")
                        startedInstances.add(instance)
                        log.info('Started process instance: ' + instance.id)
                    }catch(Exception e){
                        // The error is logged rather than rethrown, so the loop moves on to the
                        // next start event.
                        log.error("Error: ${e.message}", e)
                    }
            }else if(!scmResult){
                log.info("No process instance started.")
            }
        }

        // Holds only the instances that started successfully; the list is empty when no job
        // reported a change.
        startedInstances
    }

}
