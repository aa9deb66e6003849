/*
 * A usage-specific exception that adds nothing to FlowException; its three constructors pass a
 * message, a cause, or both straight to it.
 */
package au.com.cylalio.flow.usage

import au.com.cylalio.flow.FlowException

class UsageException extends FlowException {

    public UsageException(String s) {
        super(s)
    }

    public UsageException(String s, Throwable throwable) {
        super(s, throwable)
    }

    public UsageException(Throwable throwable) {
        super(throwable)
    }
}
