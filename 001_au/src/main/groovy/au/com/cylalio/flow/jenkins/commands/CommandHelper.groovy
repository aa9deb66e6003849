/*
 * Builds the script text for CLI commands from templates on the classpath. The command class is
 * mapped to a resource name, and that template is read line by line. Each PARAM_<key> placeholder
 * is then replaced with a Groovy literal for that parameter's value. Maps and lists become quoted
 * Groovy collection literals, and other values are inserted as escaped text. buildScript runs the
 * loading step and the substitution step in that order.
 */
package au.com.cylalio.flow.jenkins.commands

import groovy.util.logging.Commons
import java.util.regex.Matcher

@Commons
public class CommandHelper {
    public static String buildScript(Class<CliCommand> commandClass, Map<String, Object> parameters) {
        String script = loadScriptForClass(commandClass)
        return substituteVariables(script, parameters)
    }

    public static String substituteVariables(String script, Map<String, Object> parameters) {

        String subScript = script

        // Each entry's key, prefixed with PARAM_, is read as a regex pattern, and every match of
        // it in the script is replaced.
        for (def param : parameters){
            if(param.value instanceof Map ){

                Map keyPairs = (Map)param.value
                def keyValues = new StringBuffer()
                keyValues << '['
                keyPairs.each{ k,v ->
                    if(keyValues.length() > 1 ){  keyValues << ',' }
                    keyValues << "'" + escapeGroovyString(k) + "':'" + escapeGroovyString(v) + "'"
                }
                // an empty map becomes "[:]"
                if(keyValues.length() == 1 ){  keyValues << ':' }
                keyValues << ']'
                println "TRYING....  $param.key ${keyValues.toString()}"
                // quoteReplacement stops backslashes and dollar signs in the literal from being
                // read as group references by replaceAll.
                subScript = subScript.replaceAll("PARAM_" + param.key, Matcher.quoteReplacement( keyValues.toString() ) )
            }else if(param.value instanceof List ){
                 // Groovy's list toString builds the literal with comma-space separators, so [a,
                 // b] becomes ['a', 'b'].
                 subScript = subScript.replaceAll("PARAM_" + param.key, Matcher.quoteReplacement( "" +  param.value.collect{ "'" + escapeGroovyString(it) + "'" } ) )
            }else{
                String reformatValue = param.value
                if (reformatValue != null) {
                    reformatValue = escapeGroovyString(reformatValue)
                }
                subScript =
                subScript.replaceAll("PARAM_" + param.key,  "" + Matcher.quoteReplacement( reformatValue ) )

                subScript =
                    Matcher.quoteReplacement( subScript )

            }
        }

        return subScript
    }

    private static String escapeGroovyString(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a\b'c becomes a\\b\'c.
        return String.valueOf(value).replace('\\', '\\\\').replace("'", "\\'")
    }

    public static String loadScriptForClass(Class<CliCommand> commandClass) {
        String scriptName = scriptNameForClass(commandClass)
        InputStream stream = this.classLoader.getResourceAsStream("jenkins/commands/"+scriptName)

        StringBuilder script = new StringBuilder()

        // When no resource is found, the builder stays empty and an empty script is returned.
        if (stream){
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream))
            // Every line, the last one included, ends with CRLF.
            final String newline = "\r\n"
            String next = null
            while ((next = reader.readLine())!=null) {
                script.append(next)
                script.append(newline)
            }

            reader.close()
        }

        return script.toString()
    }

    // Simple class name without a trailing "Command", first letter lower-cased, plus ".command"
    public static String scriptNameForClass(Class<CliCommand> commandClass) {
        String packageName = commandClass.package.getName()
        // Removes the package prefix and its dot, so a nested class keeps its outer name and the $
        // separator.
        String className = commandClass.name.substring(packageName.length() + 1)
        int endIndex = className.length()
        if (className.endsWith("Command")) {
            // indexOf finds the first occurrence. For FooBarCommand, endIndex is 6, giving
            // fooBar.command.
            endIndex = className.indexOf("Command")
        }
        char[] name = className.toCharArray()
        StringBuilder builder = new StringBuilder()

        for (int i = 0; i < endIndex; i++) {
            if (i == 0 ) {
                builder.append(Character.toLowerCase(name[i]))
            } else {
                builder.append(name[i])
            }
        }

        builder.append(".command")
        return builder.toString()
    }
}
