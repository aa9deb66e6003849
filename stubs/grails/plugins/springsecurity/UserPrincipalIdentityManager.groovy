// Stand-in for the Grails integration of Activiti with Spring Security's user classes: the
// engine's user queries (by id, by group) are answered from UserPrincipal and its roles, so task
// notifications find the users who sign in. Users are read only; paging is not applied.
package grails.plugins.springsecurity

import au.com.cylalio.security.UserPrincipal
import grails.orm.Gorm
import org.activiti.engine.identity.User
import org.activiti.engine.impl.Page
import org.activiti.engine.impl.UserQueryImpl
import org.activiti.engine.impl.interceptor.Session
import org.activiti.engine.impl.interceptor.SessionFactory
import org.activiti.engine.impl.persistence.entity.UserEntity
import org.activiti.engine.impl.persistence.entity.UserEntityManager
import org.activiti.engine.impl.persistence.entity.UserIdentityManager

class UserPrincipalIdentityManager extends UserEntityManager implements SessionFactory {

    Class<?> getSessionType() { UserIdentityManager }

    Session openSession() { this }

    List<User> findUserByQueryCriteria(UserQueryImpl query, Page page) {
        Gorm.withTransaction {
            UserPrincipal.list().findAll { (!query.id || it.username == query.id) && (!query.groupId || query.groupId in it.authorities*.authority) }
                    .collect { new UserEntity(it.username) }
        }
    }

    long findUserCountByQueryCriteria(UserQueryImpl query) {
        findUserByQueryCriteria(query, null).size()
    }
}
