/*
 * Defines a controller with one closure action that does no work.
 */
package au.com.cylalio.flow

/**
 * This controller is used when the user does not have sufficient
 * privileges to browse to the current url.
 */
class AccessController {

    /**
     * The empty closure adds no model data or response output itself.
     */
    def accessDenied = {

    }
}
