/*
 * Adds an assignee to the task instance fields inherited from TaskInstance.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Represents a user task instance.
 */
public class UserTaskInstance extends TaskInstance {

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.UserTaskInstance')

	String assignee
}
