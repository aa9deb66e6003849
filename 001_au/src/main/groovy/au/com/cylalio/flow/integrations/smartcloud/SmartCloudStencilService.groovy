/*
 * Supplies the process modeler's stencil entries for the IBM BPM provisioning sub-process, as a
 * one-item list and as a single template.
 */
package au.com.cylalio.flow.integrations.smartcloud

import au.com.cylalio.flow.modeler.SmartcloudConnectorStencilItem
import au.com.cylalio.flow.modeler.StencilType

class SmartCloudStencilService {
/**
 * Must be set before createSmartCloudTemplate is called, since both of its branches resolve the
 * description through it.
 */
def messageSource

List<SmartcloudConnectorStencilItem> getStencilItems(){
	List stencils = []
	stencils<<new SmartcloudConnectorStencilItem(name : "Provision BPM Environment",
		description: "Provision IBM BPM Smartcloud environment",
		groups:["Flow Plug in"],
		stencilType: StencilType.smartCloudSubProcess)

			return stencils
}

/**
 * Full mode adds the "Flow Plug in" group; otherwise the item has no groups. Both forms share the
 * English 'description.smartCloud' message.
 */
SmartcloudConnectorStencilItem createSmartCloudTemplate(boolean isFullMode){
	if (isFullMode)
		return new SmartcloudConnectorStencilItem(
			name:"Provision IBM BPM Smartcloud environment",
			displayName:"Provision IBM BPM Smartcloud environment",
			description: messageSource.resolveCodeWithoutArguments('description.smartCloud', Locale.ENGLISH).toString(),
			groups:["Flow Plug in"],
			stencilType: StencilType.smartCloudSubProcess)

	 return new SmartcloudConnectorStencilItem(
		 name:"Provision IBM BPM Smartcloud environment",
		 displayName:"Provision IBM BPM Smartcloud environment",
		 description: messageSource.resolveCodeWithoutArguments('description.smartCloud', Locale.ENGLISH).toString(),
		 stencilType: StencilType.smartCloudSubProcess)
}
}
