/*
 * Holds one flow task node with its position, type, instances and call-activity data, and derives
 * the image name used to show it.
 */
package au.com.cylalio.flow

import groovy.transform.EqualsAndHashCode

import org.activiti.engine.impl.bpmn.behavior.MailActivityBehavior
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Only id drives equality and hashing, so tasks with the same id are equal.
 */
@EqualsAndHashCode(includes = 'id')
class FlowTask {
    String id
    String name
    Coordinate coordinate
    TaskDetails type
    List<TaskInstance> taskInstances = []
    def jobDetails
    String subProcessId

    String callActivityType
    String callActivityBehavior

    private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowTask")

    String getImgName() {
        // Image name defaults to the task type, overridden for call activity types and mail tasks
        String imgName = type.name()
        if (callActivityType == 'JIRA') {
            imgName = 'jira'
        } else if (callActivityType == 'JENKINS') {
            imgName = 'jenkins'
        }

        // Checked last, so a mail behaviour yields 'email' even when the call activity type is
        // JIRA or JENKINS.
        if (callActivityBehavior == MailActivityBehavior.toString()) {
            imgName = 'email'
        }


        imgName
    }

    boolean isServiceTask() {
        TaskDetails.serviceTask == type
    }

    String toString() {
        id
    }
}
