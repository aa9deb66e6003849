// Stand-in for Grails' grails.util.Environment (Grails is not served): the run environment, taken
// from the system property grails.env (development when unset).
package grails.util

enum Environment {
    DEVELOPMENT, PRODUCTION, TEST

    static Environment getCurrentEnvironment() {
        String name = System.getProperty('grails.env', 'development').toUpperCase()
        name == 'PROD' ? PRODUCTION : name == 'DEV' ? DEVELOPMENT : valueOf(name)
    }

    String getName() { name().toLowerCase() }
}
