/*
 * Carries a message, a wrapped cause, or both, passing each straight to the matching
 * RuntimeException constructor.
 */
package au.com.cylalio.flow

/**
 * Unchecked exception for errors raised by the flow services.
 */
class FlowException extends RuntimeException {

    FlowException(String e) {
        super(e)
    }

    FlowException(String e, Throwable exception) {
        super(e, exception)
    }

    FlowException(Throwable exception) {
        super(exception)
    }
}
