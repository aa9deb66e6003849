/*
 * Grants a role to a user.
 */
package au.com.cylalio.security

import grails.persistence.Entity

@Entity
class UserPrincipalUserRole {

	UserPrincipal user
	UserRole role

	static UserPrincipalUserRole create(UserPrincipal user, UserRole role, boolean flush = false) {
		new UserPrincipalUserRole(user: user, role: role).save(flush: flush, insert: true)
	}

	static boolean remove(UserPrincipal user, UserRole role, boolean flush = false) {
		UserPrincipalUserRole instance = findByUserAndRole(user, role)
		if (!instance) {
			return false
		}
		instance.delete(flush: flush)
		true
	}
}
