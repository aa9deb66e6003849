/*
 * Extends TaskInstance with only the definition id of a sub-process.
 */
package au.com.cylalio.flow

class SubProcessTaskInstance extends TaskInstance {

    String subProcessDefinitionId
}
