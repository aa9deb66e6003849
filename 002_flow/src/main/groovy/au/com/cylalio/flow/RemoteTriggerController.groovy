/*
 * Hands the request's extension parameter to the population service and renders whatever it
 * returns.
 */
package au.com.cylalio.flow

/**
 * A controller that can be used to invoke a flow event remotely.
 */
class RemoteTriggerController {
    def flowModelPopulationService

    /**
     * Starts the event keyed by the {@code extension} parameter and renders the result.
     */
    def index() {
        // A missing extension parameter is passed through as null.
        render flowModelPopulationService.remoteStartByKey(params.extension)
    }
}
