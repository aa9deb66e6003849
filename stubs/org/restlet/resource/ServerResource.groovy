// Stand-in for Restlet's org.restlet.resource.ServerResource (Restlet is not served): a resource
// gets the request (attributes from the URI template) and may set a status; the launcher calls
// its @Get/@Put methods.
package org.restlet.resource

import org.restlet.Request
import org.restlet.data.Status

class ServerResource {
    Request request = new Request()
    Status status = Status.SUCCESS_OK
    String statusDescription

    Request getRequest() { request }

    void setStatus(Status status, String description) {
        this.status = status
        this.statusDescription = description
    }
}
