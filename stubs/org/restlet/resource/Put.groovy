// Stand-in for Restlet's @Put annotation: marks the method the launcher calls for PUT.
package org.restlet.resource

import java.lang.annotation.*

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Put {
    String value() default ''
}
