package au.com.cylalio.flow

import grails.validation.Validateable
import org.apache.commons.collections.FactoryUtils
import org.apache.commons.collections.ListUtils

/**
 * This class handles lists of configuration stores for direct binding from http params to controller action argument
 */
@Validateable
class ListConfigurationStore {

    /**
     * The list of configuration stores. Use lazyList to handle automatic instantiation of list
     * elements when binding from http params.
     */
    List<ConfigurationStore> configs = ListUtils.lazyList([], FactoryUtils.instantiateFactory(ConfigurationStore.class))
}
