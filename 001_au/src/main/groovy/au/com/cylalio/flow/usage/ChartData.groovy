/*
 * Carries a column list, a data list and a group label as plain Groovy bean properties.
 */
package au.com.cylalio.flow.usage

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

public class ChartData {
	
	List columns
	List data
	String group

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.usage.ChartData')
	
}
