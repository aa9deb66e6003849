// Stand-in for Grails' grails.converters.JSON: `x as JSON` wraps x and writes it as JSON text;
// parse reads JSON text into JSONObject/JSONArray values.
package grails.converters

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.codehaus.groovy.grails.web.json.JSONArray
import org.codehaus.groovy.grails.web.json.JSONElement
import org.codehaus.groovy.grails.web.json.JSONObject

class JSON {
    static final Map<Class, Closure> MARSHALLERS = [:]

    final Object target

    JSON(Object target) { this.target = target }

    /** Instances of the class are written as what the closure makes of them. */
    static void registerObjectMarshaller(Class type, Closure marshaller) { MARSHALLERS[type] = marshaller }

    String toString() { JsonOutput.toJson(MARSHALLERS[target?.getClass()]?.call(target) ?: target) }

    void render(Writer out) {
        out << toString()
        out.flush()
    }

    static JSONElement parse(String text) { wrap(new JsonSlurper().parseText(text)) }

    static JSONElement parse(InputStream input, String encoding) { parse(input.getText(encoding)) }

    static JSONElement parse(String text, String encoding) { parse(text) }

    private static wrap(value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject()
            value.each { k, v -> object[k] = wrap(v) }
            return object
        }
        value instanceof List ? new JSONArray(value.collect { wrap(it) }) : value
    }
}
