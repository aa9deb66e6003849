// Stand-in for Grails' grails.converters.XML: `x as XML` writes an object's properties as XML
// elements; parse reads XML into a GPath result.
package grails.converters

import groovy.util.slurpersupport.GPathResult
import groovy.xml.MarkupBuilder

class XML {
    final Object target

    XML(Object target) { this.target = target }

    void render(Writer out) {
        String root = target.getClass().simpleName
        new MarkupBuilder(out)."${root[0].toLowerCase() + root.substring(1)}" { write(delegate, target) }
        out.flush()
    }

    String toString() {
        StringWriter out = new StringWriter()
        render(out)
        out.toString()
    }

    private static void write(builder, value) {
        if (value instanceof Map) {
            value.each { k, v -> builder.entry(key: k) { write(builder, v) } }
        } else if (value instanceof Collection) {
            value.each { v -> builder."${v == null ? 'null' : v.getClass().simpleName.uncapitalize()}" { write(builder, v) } }
        } else if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            builder.mkp.yield(value?.toString() ?: '')
        } else if (value instanceof Date) {
            builder.mkp.yield(((Date) value).format("yyyy-MM-dd'T'HH:mm:ss"))
        } else {
            value.properties.findAll { !(it.key in ['class', 'metaClass']) }.each { k, v -> builder."$k" { write(builder, v) } }
        }
    }

    static GPathResult parse(InputStream input, String encoding) {
        new XmlSlurper().parse(new InputStreamReader(input, encoding))
    }
}
