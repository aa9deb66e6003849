// Part of the Grails web-layer stand-in (Grails is not served): what a controller sees of the
// request it serves: params, request (with getFile for multipart uploads), response, session (with
// session['name']), flash, and what render/redirect decided.
package grails.web

import javax.servlet.http.HttpServletRequest
import javax.servlet.ServletOutputStream
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpServletResponseWrapper
import javax.servlet.http.HttpSession

class RequestContext {
    static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>()

    String controllerName
    String actionName
    Map params
    RequestFacade request
    ResponseFacade response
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

/** Grails' params: a map whose list(name) gives a parameter's values as a list. */
class ParamsMap extends LinkedHashMap {
    List list(String name) { get(name) == null ? [] : get(name) instanceof List ? get(name) : [get(name)] }
}

/** The response, noting when an action writes to it itself. */
class ResponseFacade extends HttpServletResponseWrapper {
    boolean written

    ResponseFacade(HttpServletResponse response) { super(response) }

    ServletOutputStream getOutputStream() {
        written = true
        super.getOutputStream()
    }
}
