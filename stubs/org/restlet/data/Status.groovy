// Stand-in for Restlet's org.restlet.data.Status: the HTTP codes the resources set.
package org.restlet.data

enum Status {
    SUCCESS_OK(200), SERVER_ERROR_INTERNAL(500)

    final int code

    Status(int code) { this.code = code }
}
