// Stand-in for Restlet's org.restlet.Request (Restlet is not served): the values the router took
// from the URI template, by name.
package org.restlet

class Request {
    Map<String, Object> attributes = [:]
}
