// Part of the GORM stand-in (GORM is not served): Hibernate's current session is one session per
// thread, opened on first use and closed by Gorm.closeSession at the end of a request.
package grails.orm

import org.hibernate.Session
import org.hibernate.context.spi.CurrentSessionContext
import org.hibernate.engine.spi.SessionFactoryImplementor

class ThreadSessionContext implements CurrentSessionContext {
    static final ThreadLocal<Session> SESSION = new ThreadLocal<>()
    private final SessionFactoryImplementor factory

    ThreadSessionContext(SessionFactoryImplementor factory) { this.factory = factory }

    Session currentSession() {
        Session session = SESSION.get()
        if (session == null || !session.isOpen()) {
            session = factory.openSession()
            SESSION.set(session)
        }
        session
    }
}
