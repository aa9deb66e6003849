/*
 * Contract for a command: the script it runs and how its result is parsed.
 */
package au.com.cylalio.flow.jenkins.commands

public interface CliCommand<T> {
    public String getScript()
    public T parseResult(CliResult result)
}
