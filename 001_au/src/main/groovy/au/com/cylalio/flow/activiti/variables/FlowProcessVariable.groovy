/*
 * Holds a flow's build and issue lists, its process variables and two failure flags as one object,
 * with equality, hash code and toString generated from these properties.
 */
package au.com.cylalio.flow.activiti.variables

import grails.converters.JSON

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Wraps the builds, issues and process variables of a flow.
 */
@EqualsAndHashCode
@ToString
class FlowProcessVariable {
    public final static String KEY_NAME = 'FlowProcessVariable'
    List<BuildVariable> builds = []
    List<IssueVariable> issues = []
    Map processVariables = [:]
    boolean hasBuildFailed
    boolean hasRestoredErrors

    private static Log log = LogFactory.getLog('au.com.cylalio.flow.activiti.variables.FlowProcessVariable')

    // Renders instances as a plain map when converted to JSON
    static {
        // Registered once when the class loads, so JSON output carries exactly these five keys.
        JSON.registerObjectMarshaller(FlowProcessVariable) {
            return [
                builds: it.builds,
                issues: it.issues,
                processVariables: it.processVariables,
                hasBuildFailed : it.hasBuildFailed,
                hasRestoredErrors: it.hasRestoredErrors
            ]
        }
    }

    /**
     * Every parameter has a default, so a call such as new FlowProcessVariable(builds) leaves
     * issues empty and both flags false; lists and the map are stored as passed, not copied.
     */
    FlowProcessVariable(List<BuildVariable>builds = [], List<IssueVariable>issues = [], Map processVariables = [:], boolean hasBuildFailed = false, boolean hasRestoredErrors = false) {
        this.hasRestoredErrors = hasRestoredErrors
        this.hasBuildFailed = hasBuildFailed
        this.issues = issues
        this.builds = builds
        this.processVariables = processVariables
    }
}
