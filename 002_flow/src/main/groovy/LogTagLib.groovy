/**
 * Provides one view tag that evaluates its body and sends the result to the logger.
 */
class LogTagLib {

	// Writes the tag body to the log at info level
	Closure logMsg = { attrs, body -> log.info body() }

}
