/*
 * A user who signs in to the flow UI, with the roles granted through UserPrincipalUserRole.
 */
package au.com.cylalio.security

import grails.persistence.Entity

@Entity
class UserPrincipal {

	String username
	String password
	boolean enabled
	boolean accountLocked

	static constraints = {
		username blank: false, unique: true
		password blank: false
	}

	Set<UserRole> getAuthorities() {
		UserPrincipalUserRole.findAllByUser(this).collect { it.role } as Set
	}
}
