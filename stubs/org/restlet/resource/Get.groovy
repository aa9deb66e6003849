// Stand-in for Restlet's @Get annotation: marks the method the launcher calls for GET.
package org.restlet.resource

import java.lang.annotation.*

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Get {
    String value() default ''
}
