// Stand-in for Restlet's org.restlet.representation.ObjectRepresentation: holds an object and a
// media type; subclasses write the object's bytes themselves.
package org.restlet.representation

import org.restlet.data.MediaType

class ObjectRepresentation<T> extends Representation {
    private final T object

    ObjectRepresentation(T object, MediaType mediaType) {
        this.object = object
        this.mediaType = mediaType
    }

    T getObject() { object }

    void write(OutputStream os) throws IOException {}
}
