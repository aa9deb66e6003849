/*
 * Answers the modeler's request for its stencil set: the BPMN template for the editor type with the
 * connector, sub-flow and plug-in stencils that ModelerService adds.
 */
package au.com.cylalio.flow.modeler

import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class StencilsetRestResource extends ServerResource {

    def modelerService

    @Get
    String getStencilset() {
        modelerService.addStencilsToModelerJson(request.attributes.modelId, request.attributes.editorType).toString()
    }
}
