// Stand-in for Jenkins' jenkins.model.Jenkins (a build server is not rebuilt), as the scripts that the
// Jenkins stand-in runs see it: jobs created from XML, builds numbered per job that end at once with
// the result and variables a test sets on the job, SCM polls that report the change a test sets, and
// the short names of the installed plug-ins.
package jenkins.model

class Jenkins {

    static final Jenkins instance = new Jenkins()

    final Map<String, Job> jobs = [:]
    final Map pluginManager = [plugins: []]

    Job getItem(String name) { jobs[name] }

    List<Job> getItems() { jobs.values() as List }

    Job createProjectFromXML(String name, InputStream xml) {
        jobs[name] = new Job(name: name, config: xml.getText('UTF-8'))
    }

    static class Job {
        String name
        String config
        String nextResult = 'SUCCESS'
        Map nextVariables = [:]
        long estimatedDuration
        /** Set by a test: the next SCM poll reports a change, once. */
        boolean scmChange
        /** Newest first, as Jenkins lists them. */
        final List<Build> builds = []

        Build scheduleBuild2(int quietPeriod, Object cause, Map parameters) {
            Build build = new Build(number: builds.size() + 1, result: nextResult, buildVariables: parameters + nextVariables)
            builds.add(0, build)
            build
        }

        boolean poll() {
            boolean change = scmChange
            scmChange = false
            change
        }
    }

    static class Build {
        int number
        boolean building
        String result
        Map buildVariables
    }

    static class Plugin {
        String shortName
    }
}
