/*
 * The period the current usage report covers: its name, when it was generated and the last process
 * instance it counted.
 */
package au.com.cylalio.flow.usage

import grails.persistence.Entity

@Entity
class UsageReportPeriod {

	static final String INITIAL_REPORT_NAME = 'initial'

	String name
	Long lastProcessInstance
	Date generated
}
