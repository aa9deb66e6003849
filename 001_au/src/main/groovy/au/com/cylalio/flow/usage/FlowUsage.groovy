/*
 * Holds an id, a name, an execution count and average, maximum and minimum duration values as bean
 * properties.
 */
package au.com.cylalio.flow.usage

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

public class FlowUsage {
	String id
	String name
	long averageDuration
	long maxDuration
	long minDuration
	int executed
	
	private static Log log = LogFactory.getLog('au.com.cylalio.flow.usage.FlowUsage')

}
