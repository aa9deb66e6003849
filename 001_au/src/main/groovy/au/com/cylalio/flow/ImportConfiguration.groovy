/*
 * Holds one import setting as a name/value pair, both defaulting to empty strings, and derives a
 * readable label from the name using ImportService's token length.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.usage.ImportService

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ImportConfiguration {

	String name = ''
	String value = ''
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.ImportConfiguration")

	/**
	 * Produce a display name for the View - replace underscores with spaces and strip off the leading and trailing token
	 */
	String getDisplayname() {
		String formatName = name.replaceAll('_', ' ')
		// name.length() matches formatName's length because each underscore becomes one space, so
		// the end index lines up; name needs at least twice TOKEN_LENGTH characters or substring
		// throws.
		return formatName.substring(ImportService.TOKEN_LENGTH, name.length() - ImportService.TOKEN_LENGTH)
	}


}
