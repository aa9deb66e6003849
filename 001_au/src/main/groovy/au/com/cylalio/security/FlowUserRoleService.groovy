/*
 * Seeds the application's security data. addDefaultUserAndRoles first makes sure the three role
 * records exist, then creates or updates the flowadmin account so it holds the admin and manager
 * roles. Roles must be created before users, because addUserToRoles looks each role up by its
 * authority string. Static getters expose the role names to other code.
 */
package au.com.cylalio.security

import org.activiti.engine.IdentityService

class FlowUserRoleService {
    
    private static final String FLOW_USER_ROLE = "FLOW_USER_ROLE"
    private static final String FLOW_ADMIN_ROLE = "FLOW_ADMIN_ROLE"
    /**
     * The constant FLOW_AUTHORITY_ROLE holds the authority string FLOW_MANAGER_ROLE, so that is
     * the value stored and matched.
     */
    private static final String FLOW_AUTHORITY_ROLE ="FLOW_MANAGER_ROLE"
	
	def springSecurityService
	IdentityService identityService
	
    def addDefaultUserAndRoles() {
        initialiseRoles()
        initialiseUsers()
		null
    }
    void initialiseUsers() {
        addUserToRoles("flowadmin", "flowadmin",FLOW_ADMIN_ROLE,FLOW_AUTHORITY_ROLE)
    }

    void initialiseRoles() {
        // Each role is saved only when no row with that authority exists, so repeated startup
        // calls add no duplicates; failOnError makes a failed save throw.
        if (!UserRole.findByAuthority(FLOW_USER_ROLE)) {
            new UserRole(authority: FLOW_USER_ROLE).save(failOnError: true)
        }

        if (!UserRole.findByAuthority(FLOW_ADMIN_ROLE)) {
            new UserRole(authority: FLOW_ADMIN_ROLE).save(failOnError: true)
        }
		
		if (!UserRole.findByAuthority(FLOW_AUTHORITY_ROLE)) {
			new UserRole(authority: FLOW_AUTHORITY_ROLE).save(failOnError: true)
		}
    }
	
	boolean isUserExisted(String username) {
		if(UserPrincipal.findByUsername(username)){
			return true
		}
		else{
			return false
		}
	}
    void addUserToRoles(String username, String password, String... roles) {

        // An existing user keeps its stored password and enabled flag; the password argument is
        // used only when a new account is created.
        UserPrincipal user = UserPrincipal.findByUsername(username) ?:
        new UserPrincipal(username: username, enabled: true, password: password).save(failOnError: true)

        // Remove the user's existing roles before assigning the given ones
        user.getAuthorities().each {
            UserPrincipalUserRole.remove(user, it, true)
        }

		for (role in roles) {
			UserRole flowUserRole = UserRole.findByAuthority(role)
			if (!user.authorities.contains(flowUserRole)) {
				UserPrincipalUserRole.create user, flowUserRole,true
			}
		}
    }

    static final String getFLOW_AUTHORITY_ROLE() {
        return FLOW_AUTHORITY_ROLE
    }

    static final String getFLOW_ADMIN_ROLE() {
        return FLOW_ADMIN_ROLE
    }

    static final String getFLOW_USER_ROLE() {
        return FLOW_USER_ROLE
    }
}
