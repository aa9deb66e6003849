/*
 * A tool the flows connect to (Jira, Jenkins, Bamboo): the sub process its steps call, the view
 * that lists its links and the variable naming its target. Its settings are the
 * flow.<name>Plugin section of the configuration.
 */
package au.com.cylalio.flow.plugins

import grails.persistence.Entity
import grails.util.Holders

@Entity
class FlowPlugin {

	static final String JIRA = 'jira'
	static final String JENKINS = 'jenkins'
	static final String BAMBOO = 'bamboo'

	String name
	String displayName
	String subProcessName
	String linksView
	String targetName

	static constraints = {
		name unique: true
	}

	def getConfig() {
		Holders.config.flow."${name}Plugin"
	}
}
