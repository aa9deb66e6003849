/*
 * Validates a process definition by id and renders the result when enabled; otherwise redirects to
 * the flow show page for that id.
 */
package au.com.cylalio.flow

class ValidationController {

    def bpmnValidationService

    /**
     * Defaults to false, so index redirects unless this is set true.
     */
    boolean enabled = false

    def index() {
        if (enabled) {
            def processDefId = params.id
            Flow flow = bpmnValidationService.validateProcessDefinition(processDefId)

            [flow: flow]
        } else {
            redirect(controller:"flow", action:"show", params: [id: params.id])
        }
    }
}
