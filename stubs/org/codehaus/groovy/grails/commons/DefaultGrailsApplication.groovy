// Stand-in for Grails' DefaultGrailsApplication: answers with the config the launcher loaded.
package org.codehaus.groovy.grails.commons

import grails.util.Holders

class DefaultGrailsApplication {
    ConfigObject getConfig() { Holders.config }
}
