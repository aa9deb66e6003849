/*
 * Models one call-activity entry of a process modeler's stencil set and renders it as a JSON node
 * description. The constructor fills every setting, mostly from defaults, and asJson then reads
 * those fields to build the node. The node carries the element's id, title, view and icon, plus
 * five properties: name, display name, called element, input mappings and output mappings. The
 * called element and the input mappings come from getCalledElement and getInputParameterList, so a
 * subclass that overrides either one changes what is emitted.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Equality and hashing cover the instance properties; the static ID_PREFIX and log take no part.
 */
@EqualsAndHashCode
@ToString
class CallActivityStencilItem {
    String name
    String description
    boolean popular
    String displayName
    boolean readOnlyDescription
    StencilType stencilType
    List<String> groups
    /**
     * asJson puts this before the name to form the node id, so changing it changes every emitted
     * id.
     */
    static String ID_PREFIX = "FlowProcess_"    // + name
    String iconName
    String viewName
    List<String> rolesList
    List<String> propertyPackagesList
    def outputParametersList
    /**
     * Column definitions for the two Complex editors: target name and source expression, both
     * required and 200 wide; asJson reuses them for inputs and outputs.
     */
    def parameterFields
    def inputParametersList
    String descriptionPrefix
    private static Log log = LogFactory.getLog("au.com.cylalio.flow.modeler.CallActivityStencilItem")

    /**
     * Defaults are positional, so setting a late argument such as descriptionPrefix means passing
     * all earlier ones. The default expressions sit in single-quoted strings, so Groovy leaves
     * each ${...} untouched for the process engine to evaluate. By default the inputs pass the
     * calling activity's id as triggeredBy, a PT5S polling period, flowUniqueId (falling back to
     * the process instance id when unset) and flowParameters. The outputs copy FlowVar and
     * flowParameters back from the child.
     */
    CallActivityStencilItem(
            String name = null,
            String description = null,
            boolean popular = true,
            String displayName = null,
            boolean readOnlyDescription = false,
            StencilType stencilType = StencilType.JenkinsTask,
            List<String> groups = null,
            String iconName = "/activity/subprocess.png",
            String viewName = "/activity/flow.svg",
            List<String> rolesList = ["sequence_start", "Activity", "sequence_end", "all", "CallActivityMorph"],
            List<String> propertyPackagesList = ["elementbase", "baseattributes", "asynchronousbase", "executionlistenersbase", "loopcharacteristics", "activity", "environmentbase", "callactivitybase"],

            // output parameters
            def outputParametersList = [
                [
                    ioparameter_sourceexpression: '${execution.getVariable(' + "'FlowVar'" + ')}',
                    ioparameter_target          : 'FlowVar'
                ],
                [
                    ioparameter_sourceexpression: '${execution.getVariable(' + "'flowParameters'" + ')}',
                    ioparameter_target          : 'flowParameters'
                ]
            ],
            def parameterFields = [
                [
                    id      : "ioparameter_target",
                    name    : "Property Name",
                    type    : "String",
                    value   : "",
                    width   : 200,
                    optional: false],
                [
                    id      : "ioparameter_sourceexpression",
                    name    : "Value",
                    type    : "String",
                    value   : "",
                    width   : 200,
                    optional: false]
            ],

            // input parameters
            def inputParametersList = [
                [
                    ioparameter_sourceexpression: '${execution.getActivity().getId()}',
                    ioparameter_target          :'triggeredBy',
                ],
                [
                    ioparameter_sourceexpression:'PT5S',
                    ioparameter_target:        'pollingPeriod',
                ],
                [
                    ioparameter_sourceexpression:
                            '${null == execution.getVariable(' + "'flowUniqueId'" + ') ? execution.processInstanceId : (execution.getVariable(' + "'flowUniqueId'" + '))}',
                    ioparameter_target:        'flowUniqueId'
                ],
                [
                    ioparameter_sourceexpression: '${execution.getVariable(' + "'flowParameters'" + ')}',
                    ioparameter_target          : 'flowParameters'
                ]
            ],

            String descriptionPrefix = ''
    ) {
        this.name = name
        this.description = description
        this.popular = popular
        this.displayName = displayName
        this.readOnlyDescription = readOnlyDescription
        this.stencilType = stencilType
        this.groups = groups
        this.iconName = iconName
        this.viewName = viewName
        this.rolesList = rolesList
        this.propertyPackagesList = propertyPackagesList
        this.outputParametersList = outputParametersList
        this.parameterFields = parameterFields
        this.inputParametersList = inputParametersList
        this.descriptionPrefix = descriptionPrefix
    }

    /**
     * Needs a non-null name, because the id is built by calling replaceAll on it.
     */
    String asJson() {
        def builder = new JsonBuilder()
        // Inside this closure a bare name followed by a value becomes a JSON key, while the value
        // itself resolves to this object's field. For example, groups groups emits the groups list
        // under the key groups.
        builder {
            type 'node'
            // Only spaces are replaced, so a name of "My Flow" yields the id FlowProcess_My_Flow.
            id "${ID_PREFIX}${name.replaceAll(/ /, '_')}"
            title displayName
            description description
            view viewName
            icon iconName
            groups groups
            roles rolesList
            // Each closure in this list is rendered as its own JSON object, in the order shown.
            properties ([
                    {
                        id 'name'
                        category 'others'
                        title 'name'
                        description name
                        optional false
                        refToView 'text_name'
                        value name
                        type 'String'
                        readonly true
                    },
                    {
                        id 'displayNameOnly'
                        title  'Name'
                        category 'others'
                        description description
                        optional false
                        value displayName
                        refToView 'text_name'
                        type 'String'
                        // The display name is the one property whose read-only state is
                        // configurable.
                        readonly readOnlyDescription
                        popular true
                    },
                    {
                        id 'callactivitycalledelement'
                        type 'String'
                        title 'Called element'
                        // The called element is the raw name, with spaces kept, unlike the
                        // sanitised id.
                        value this.getCalledElement()
                        description 'Process reference.'
                        popular false
                    },
                    {
                        id 'callactivityinparameters'
                        type 'Complex'
                        title 'Parameters'
                        description 'Definition of the input parameters'
                        // Only the input editor follows the item's popular flag; the output editor
                        // is always non-popular.
                        popular popular
                        // The value nests as an object holding an items array rather than as a
                        // bare list.
                        value {
                            items this.getInputParameterList()
                        }
                        complexItems parameterFields
                    },
                    {
                        id 'callactivityoutparameters'
                        type 'Complex'
                        title 'Outputs'
                        description 'Definition of the output parameters'
                        popular false
                        value {
                            items outputParametersList
                        }
                        complexItems parameterFields
                    }
            ])
            propertyPackages propertyPackagesList
        }

        // Returns indented JSON text rather than the builder.
        builder.toPrettyString()
    }

    /**
     * Returns the unmodified name, so the child process must be registered under that exact key.
     */
    String getCalledElement() {
        // This defines the called element - the process to run
        name
    }

    /**
     * Returns the stored list itself, so callers that mutate it change later asJson output.
     */
    def getInputParameterList() {
        inputParametersList
    }
}
