// Stand-in for Grails' @grails.persistence.Entity: marks a domain class, which the launcher maps to
// a table of the database.
package grails.persistence

import java.lang.annotation.*

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface Entity {
}
