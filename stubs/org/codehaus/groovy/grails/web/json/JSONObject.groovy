// Stand-in for Grails' JSONObject: a JSON object as a map; toString gives its JSON text.
package org.codehaus.groovy.grails.web.json

import groovy.json.JsonOutput

class JSONObject extends LinkedHashMap implements JSONElement {
    String toString() { JsonOutput.toJson(this) }
}
