/*
 * Deletes a user's import files when their HTTP session ends: on destruction it reads the
 * session's importDir attribute and, if set, passes that path to an ImportService to delete the
 * unzipped folder. Session creation does nothing.
 */
package au.com.cylalio.security

import au.com.cylalio.flow.usage.ImportService

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

import javax.servlet.http.HttpSession
import javax.servlet.http.HttpSessionEvent
import javax.servlet.http.HttpSessionListener

/**
 * User session listener
 */
class FlowHttpSessionListener implements HttpSessionListener {

    def importService = new ImportService()

    private static Log log = LogFactory.getLog("grails.app.services.au.com.cylalio.security.FlowHttpSessionListener")

    @Override
    void sessionCreated(HttpSessionEvent httpSessionEvent) {
    }

    @Override
    void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        log.debug "session was expired"
        HttpSession session = httpSessionEvent.getSession()
        String dir = session.getAttribute("importDir")
        println(dir)
        // Groovy truth skips deletion for both a missing (null) attribute and an empty string.
        if (dir){
            importService.deleteUnzipFolder(dir)
        }
    }
}
