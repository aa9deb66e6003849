/*
 * Pairs a stored value with the text shown for it, using two untyped properties that get
 * Groovy-generated getters and setters and no other logic.
 */
package au.com.cylalio.flow.modeler

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * This class is used in the Json output for comboboxes. The combobox value and displayValue attributes 
 * need to be mapped to combobox's value and text field attributes.
 *
 */
public class ComboboxJsonData {

	private static Log log = LogFactory.getLog("grails.app.services.au.com.cylalio.flow.modeler.ComboboxJsonData")
	
	/**
	 * Declared with def, so any type can be held here and in displayValue.
	 */
	def value
	def displayValue
}
