/*
 * Persisted Grails domain record that pairs an environment and a property name with a value.
 */
package au.com.cylalio.flow.environment

import grails.persistence.Entity

@Entity
class EnvironmentProperty {

    String environment
    String property
    String value
    
    /**
     * The empty block keeps Grails' default constraints, so all three fields must be non-null.
     */
    static constraints = {
    }
    
}
