/*
 * Bundles a FlowStatus with an Activiti PvmTransition so both travel together as one value through
 * Groovy-generated properties.
 */
package au.com.cylalio.flow.activiti

import org.activiti.engine.impl.pvm.PvmTransition
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class FlowExecuteResult {

	FlowStatus flowStatus
	PvmTransition transition
	private static Log log = LogFactory.getLog('au.com.cylalio.flow.activiti.FlowExecuteResult')
}
