/*
 * Holds a password string in a serialisable wrapper whose printed form is always a mask.
 */
package au.com.cylalio.flow.activiti.forms

/**
 * Class that is used as the variable type to hold passwords in the execution/task.
 */
class PasswordSerialisationType implements Serializable {

    private static final long serialVersionUID = 1L
    private Object value

    PasswordSerialisationType(String val) {
        value = val
    }

    /**
     * The mask is the same whatever value is held, including null.
     */
    String toString() {
        "******"
    }
}
