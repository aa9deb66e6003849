// Stand-in for Restlet's org.restlet.data.MediaType: the media types the resources answer with.
package org.restlet.data

enum MediaType {
    IMAGE_PNG('image/png'), IMAGE_SVG('image/svg+xml'), APPLICATION_JSON('application/json')

    final String name

    MediaType(String name) { this.name = name }

    String toString() { name }
}
