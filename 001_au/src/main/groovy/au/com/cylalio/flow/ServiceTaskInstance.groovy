/*
 * Extends TaskInstance with the job name and build number of a service task.
 */
package au.com.cylalio.flow

/**
 * Service task instance
 *
 */
class ServiceTaskInstance extends TaskInstance {

    //the service task attributes
    String jobName
    String buildNumber
}
