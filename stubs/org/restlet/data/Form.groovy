// Stand-in for Restlet's org.restlet.data.Form: the decoded form fields of a request.
package org.restlet.data

class Form {
    private final Map<String, List<String>> values = [:]

    String getFirstValue(String name) { values[name]?.getAt(0) }

    void set(String name, String value) { values[name] = [value] }

    void add(String name, String value) { values.get(name, []) << value }
}
