// Part of the Grails web-layer stand-in (Grails is not served): what a controller sees of the
// request it serves: params, request (with getFile for multipart uploads), response, session (with
// session['name']), flash, and what render/redirect decided.
package grails.web

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpSession

class RequestContext {
    static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>()

    String controllerName
    String actionName
    Map params
    RequestFacade request
    HttpServletResponse response
    SessionFacade session
    Map flash
    boolean committed
}

class RequestFacade {
    @Delegate
    HttpServletRequest request
    Map files = [:]

    def getFile(String name) { files[name] }
}

class SessionFacade {
    @Delegate
    HttpSession session

    def getAt(String name) { session.getAttribute(name) }

    void putAt(String name, value) { session.setAttribute(name, value) }
}
