/*
 * Wrapper over an injected runtime service that starts process instances by message name or by
 * definition id. It logs each successful start, and it logs any exception instead of rethrowing
 * it.
 */
package au.com.cylalio.flow.activiti

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * This class provides logic to start multiple processes that use start message events at the same time.
 * This approach uses messages for process triggering.
 */
class ProcessStartMessagesService {
	
    /**
     * If this is left unset, each start call throws a NullPointerException, which the catch block
     * logs.
     */
    def runtimeService
	
	private static Log log = LogFactory.getLog('grails.app.services.au.com.cylalio.flow.activiti.ProcessStartMessagesService')
	
	/**
	 * Starts process by message event
	 * @param messageName 
	 */
    def startProcessByMessage(def messageName) {
        try {            
            def instance = runtimeService.startProcessInstanceByMessage(messageName)
			log.info 'Process ' + messageName + ' started'
            instance
        } catch (Exception e) {
            log.error "Error: ${e.message}", e
        }
    }
	
	/**
	 * Starts process by id
	 * @param id
	 */
	def startProcessById(def id) {
		try {			
			runtimeService.startProcessInstanceById(id)
			log.info 'Process ' + id + ' started'
		} catch (Exception e) {
			log.error "Error: ${e.message}", e
		}
	}
	
	/**
	 * Starts multiple processes by message events at the same time
	 * @param messages
	 */
	def startProcessesByMessages(List messages) {
		// Messages start in list order. Each failure is caught inside startProcessByMessage, so
		// one failing message does not stop the rest.
		messages.each {
			startProcessByMessage(it)
		}
	}
}
