/*
 * Pairs an imageSupported flag with an InputStream of image data, both exposed as Groovy-generated
 * properties.
 */
package au.com.cylalio.flow.activiti

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ProcessInstanceImage {

	boolean imageSupported
	InputStream imageStream
	private static Log log = LogFactory.getLog("au.com.cylalio.flow.activiti.ProcessInstanceImage")
}
