// Stand-in for Grails' @grails.validation.Validateable: marks a command object whose constraints
// the launcher checks when it binds request parameters to it.
package grails.validation

import java.lang.annotation.*

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface Validateable {
}
