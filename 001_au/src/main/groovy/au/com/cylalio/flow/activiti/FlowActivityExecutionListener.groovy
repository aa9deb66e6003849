/*
 * Execution listener whose notify does nothing, plus a helper that maps execution event names to
 * flow statuses.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.delegate.DelegateExecution
import org.activiti.engine.delegate.ExecutionListener
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class FlowActivityExecutionListener implements ExecutionListener {

    static final String START_EVENT_NAME = 'start'
    static final String EXECEPTION_EVENT_NAME = 'exception'
    static final String END_EVENT_NAME = 'end'
    static final Log log = LogFactory.getLog(this)

    /**
     * With an empty body, registering this listener leaves the execution unchanged.
     */
    void notify(DelegateExecution delegateExecution) {
    }

    /**
     * Later checks win, so 'start' gives IN_PROGRESS and 'end' gives SUCCESS. Any other name,
     * including null, stays FAILURE.
     */
    FlowStatus statusFromEventName(def eventName) {
        FlowStatus status = FlowStatus.FAILURE
        status = START_EVENT_NAME.equals(eventName) ? FlowStatus.IN_PROGRESS : status
        status = EXECEPTION_EVENT_NAME.equals(eventName) ? FlowStatus.FAILURE : status
        status = END_EVENT_NAME.equals(eventName) ? FlowStatus.SUCCESS : status
        return status
    }
}
