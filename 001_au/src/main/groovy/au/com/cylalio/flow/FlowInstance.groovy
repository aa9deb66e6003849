/*
 * Models one run of a flow, filled from an Activiti historic process instance plus a version
 * number, with its task instances attached afterwards. Its overall status is derived on each call
 * from the task statuses and the end date.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.FlowStatus

import org.activiti.engine.history.HistoricProcessInstance
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class FlowInstance {
    static final String START_EVENT = "startEvent"
    static final String END_EVENT = "endEvent"
    static final String USER_TASK = "userTask"
    static final String SERVICE_TASK = "serviceTask"

    static final String BUILD_NUMBER = "buildNumber"
    static final String JOB_NAME = "jobName"

    private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowInstance")

    String id
    Integer processDefinitionVersion
    Flow flow
    Date startDate
    Date endDate
    Long duration
    String startUserId
    Object parentId
    boolean suspended

    List<TaskInstance> taskInstances = []

    FlowInstance() {
    }

    /**
     * Copies only the historic record's fields; flow and taskInstances are left for the caller to
     * set, and suspended stays false.
     */
    FlowInstance(final HistoricProcessInstance historicProcessInstance, final Integer version) {

        id = historicProcessInstance.id
        startDate = historicProcessInstance.startTime
        endDate = historicProcessInstance.endTime
        duration = historicProcessInstance.durationInMillis
        startUserId = historicProcessInstance.startUserId
        processDefinitionVersion = version
        parentId = historicProcessInstance.superProcessInstanceId
    }

    Integer durationInSec(){
        // Long divided by int gives a decimal that is truncated on return, so 2500 ms gives 2;
        // null or 0 ms gives null, because 0 is false in Groovy.
        duration ? duration/1000 : null
    }

    FlowStatus getStatus(){
        FlowStatus status = FlowStatus.PENDING
        // Failure outranks unstable, which outranks pending: tasks [SUCCESS, UNSTABLE, PENDING]
        // give UNSTABLE.
        if (taskInstances){
            status = taskInstances.find {FlowStatus.FAILURE == it.status}?.status
            if (!status)
                status = taskInstances.find {FlowStatus.UNSTABLE == it.status}?.status
            if (!status)
                status = taskInstances.find {FlowStatus.PENDING == it.status}?.status
            // No task is in one of those three statuses, so the end date decides.
            if (!status){
                if (endDate == null){
                    status = FlowStatus.PENDING
                } else {
                    status = FlowStatus.SUCCESS
                }
            }
        } else {
            // Without tasks, only the end date decides.
            if (endDate == null)
                status = FlowStatus.PENDING
            else
                status = FlowStatus.SUCCESS
        }

        return status
    }

    @Override
    String toString() {
        id
    }
}
