// Stand-in for Grails' JSONArray: a JSON array as a list; toString gives its JSON text.
package org.codehaus.groovy.grails.web.json

import groovy.json.JsonOutput

class JSONArray extends ArrayList implements JSONElement {
    JSONArray() {}

    JSONArray(Collection values) { super(values) }

    String toString() { JsonOutput.toJson(this) }
}
