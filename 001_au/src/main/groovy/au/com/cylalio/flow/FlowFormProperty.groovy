/*
 * Holds one form property; equality and hash codes use only id, ignoring the other fields.
 */
package au.com.cylalio.flow

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode(includes = "id")
class FlowFormProperty {
	String id
	String name
	String value
	String type
	String expression
}
