/*
 * Describes one task definition within a process definition, with its name, description, form
 * properties, and candidate groups and users.
 */
package au.com.cylalio.flow

import groovy.transform.EqualsAndHashCode

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Equality pairs the task and process definition ids.
 */
@EqualsAndHashCode(includes = 'taskDefinitionId, processDefinitionId')
class FlowTaskDefinition {
    String taskDefinitionId
    String processDefinitionId
    String name
    String description
    List<FlowFormProperty> flowFormProperties = []
    List<String> candidateGroups = []
    List<String> candidateUsers = []

    private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowTaskDefinition")
}
