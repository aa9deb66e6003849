/*
 * Builds modeler stencil items for Bamboo from the stencil entries stored in the Bamboo plugin's
 * configuration. getStencilItems turns every configured stencil into its own item named by its
 * planKey. createBambooTemplate builds one generic 'Bamboo Task' item bound to the first
 * configured stencil's plan key, with a description looked up through the injected messageSource.
 */
package au.com.cylalio.flow.integrations.bamboo

import au.com.cylalio.flow.modeler.BambooConnectorStencilItem
import au.com.cylalio.flow.modeler.StencilType
import au.com.cylalio.flow.plugins.FlowPlugin

class BambooStencilService {

    /**
     * Resolves the description.bamboo message in English for the template item.
     */
    def messageSource

    List<BambooConnectorStencilItem> getStencilItems() {
        def bambooConnectorStencilItems = []

        // Each configured stencil becomes one item, and all of its entries are copied into a
        // separate map so the item carries the whole stencil configuration and not just its name
        // and description.
        FlowPlugin.findByName(FlowPlugin.BAMBOO).getConfig().stencils.each {
            def stencilProperties = [:]
            it.each {
                stencilProperties.put(it.key, it.value)
            }

            def connectorStencil = new BambooConnectorStencilItem(
                    name: it.planKey,
                    description: it.stencilDescription,
                    stencilType: StencilType.bambooSubProcess,
                    groups: ["Flow Plug in"],
                    bambooProperties: stencilProperties)

            bambooConnectorStencilItems << connectorStencil
        }

        return bambooConnectorStencilItems
    }



    BambooConnectorStencilItem createBambooTemplate(boolean isFullMode) {
        def stencilProperties = [:]
        def bambooConnectorStencilItems

        // first() on an empty list throws, so the template needs at least one configured Bamboo
        // stencil.
        def firstBamboo= FlowPlugin.findByName(FlowPlugin.BAMBOO).getConfig().stencils.first()

        // The two modes differ only in groups: full mode puts the item in the 'Flow Plug in'
        // group, while the other mode sets no groups.
        if(isFullMode) {
            bambooConnectorStencilItems = new BambooConnectorStencilItem(
                    name: 'Bamboo Task',
                    planKey: firstBamboo.planKey,
                    displayName: 'Bamboo Task',
                    description: messageSource.resolveCodeWithoutArguments("description.bamboo", Locale.ENGLISH).toString(),
                    stencilType: StencilType.bambooSubProcess,
                    groups: ["Flow Plug in"],
                    bambooProperties: stencilProperties)
        }  else {
            bambooConnectorStencilItems = new BambooConnectorStencilItem(
                    name: 'Bamboo Task',
                    planKey: firstBamboo.planKey,
                    displayName: 'Bamboo Task',
                    description: messageSource.resolveCodeWithoutArguments("description.bamboo", Locale.ENGLISH).toString(),
                    stencilType: StencilType.bambooSubProcess,
                    bambooProperties: stencilProperties)
        }

        bambooConnectorStencilItems

    }


}
