// Stand-in for Grails' grails.util.Holders: where the launcher leaves the application's config,
// the grailsApplication and the context holding every service by name.
package grails.util

class Holders {
    static ConfigObject config = new ConfigObject()
    static Object grailsApplication
    static Map<String, Object> applicationContext = [:]
}
