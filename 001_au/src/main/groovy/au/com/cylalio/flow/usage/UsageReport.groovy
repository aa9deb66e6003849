/*
 * Gathers a definition total, a from and to date range, a list of FlowUsage entries and a location
 * string into one report object.
 */
package au.com.cylalio.flow.usage

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

public class UsageReport {
	int totalDefinitions
	Date from
	Date to
	List<FlowUsage> usedInPeriod
	String location
		
	private static Log log = LogFactory.getLog('grails.app.services.au.com.cylalio.flow.usage.UsageReport')
}
