/*
 * Turns a list of job names into a CLI script, then reads the script's XML output back into Job
 * objects. The constructor renders the script once from the names. parseResult takes the CliResult
 * of running it. On success it parses stdout with XmlSlurper and builds one Job per job element,
 * with its upstream and downstream project names and its flow input and output variables. On
 * failure it copies stderr into the error message instead.
 */
package au.com.cylalio.flow.jenkins.commands

import au.com.cylalio.flow.jenkins.Job
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ValidateJobsCommand implements CliCommand<ValidateJobsResult> {
    static final Log log = LogFactory.getLog(ValidateJobsCommand.class)
    String script

    ValidateJobsCommand(List<String> jobNames) {
        // The names reach the script through CommandHelper under the JOB_NAMES key.
        this.script = CommandHelper.buildScript(ValidateJobsCommand.class, [JOB_NAMES: jobNames])
        log.debug(script)
    }

    @Override
    ValidateJobsResult parseResult(CliResult cliResult) {
        def result = new ValidateJobsResult()
        result.success = cliResult.success
        if (result.success) {
            def parser = new XmlSlurper()
            def groovyDataNode = parser.parseText(cliResult.getStdOut())
            // jobs is only assigned on success, so a failed result never gets this list.
            result.jobs = []
            groovyDataNode.job.each() { d ->
                def job = new Job(name: d.name, exists: true, scmConfigured: d.scm.configured.toBoolean(), scmLocation: d.scm.location, scmType: d.scm.type, environmentVariablesEnabled: d.envInjectOn.toBoolean(), sharedObjectsEnabled: d.sharedObjectsOn.toBoolean(), hasDownStreamProjects: d.hasDownStream.toBoolean(), hasUpStreamProjects: d.hasUpStream.toBoolean())
                // An empty GPath result is falsy, so a job without project children keeps its
                // default upstream list.
                if (d.upstream?.project) {
                    job.upstreamProjects = d.upstream.project.collect { it.text() }
                }
                if (d.downstream?.project) {
                    job.downstreamProjects = d.downstream.project.collect { it.text() }
                }
                if (d.flowVariables?.flowVariableIn) {
                    d.flowVariables.flowVariableIn.each() { n ->
                        job.flowInputVariables.put(n.name.text(), n.value.text())
                    }
                }
                if (d.flowVariables?.flowVariableOut) {
                    d.flowVariables.flowVariableOut.each() { n ->
                        job.flowOutputVariables.put(n.name.text(), n.value.text())
                    }
                }
                result.jobs << job
            }
        } else {
            // On failure the XML is not parsed at all, and stderr becomes the error message.
            result.errorMessage = cliResult.getStdErr()
        }

        return result
    }
}
