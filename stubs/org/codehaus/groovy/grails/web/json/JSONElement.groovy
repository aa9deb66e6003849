// Stand-in for Grails' org.codehaus.groovy.grails.web.json.JSONElement: a parsed JSON value.
package org.codehaus.groovy.grails.web.json

interface JSONElement {
}
