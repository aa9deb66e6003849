/*
 * Carries a Flow with its version, resource path and paging numbers.
 */
package au.com.cylalio.flow

class FlowPage {
	Flow flow
	def version
	def resourcePath
	int count
	int offset
	int pageSize
}
