/*
 * A role a user can hold, such as FLOW_ADMIN_ROLE.
 */
package au.com.cylalio.security

import grails.persistence.Entity

@Entity
class UserRole {

	String authority

	static constraints = {
		authority blank: false, unique: true
	}
}
