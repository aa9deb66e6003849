/*
 * Defines the Activiti "password" form type: submitted text is wrapped in a
 * PasswordSerialisationType, and the stored value is never shown back, because the form always
 * gets an empty string.
 */
package au.com.cylalio.flow.activiti.forms

import org.activiti.engine.form.AbstractFormType
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Markup password form type
 */
class PasswordFormType extends AbstractFormType {

	public static final String TYPE_NAME = "password"
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.activiti.forms.PasswordFormType")
	
	@Override
	def convertFormValueToModelValue(String password) {
		return new PasswordSerialisationType(password)
	}

	@Override
	String convertModelValueToFormValue(Object modelValue) {
		println modelValue.toString()
		// Returning blank keeps the stored password out of rendered forms.
		return ""
	}

	String getName() {
		return TYPE_NAME
	}
	
}
