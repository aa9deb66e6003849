// Stand-in for Restlet's org.restlet.representation.Representation: what a resource answers.
package org.restlet.representation

import org.restlet.data.MediaType

abstract class Representation {
    MediaType mediaType

    abstract void write(OutputStream os) throws IOException
}
