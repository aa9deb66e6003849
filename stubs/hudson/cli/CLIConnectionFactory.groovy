// Stand-in for the Jenkins CLI's hudson.cli.CLIConnectionFactory (the Jenkins CLI is not served):
// keeps the server URL and credentials and hands out a CLI bound to them.
package hudson.cli

class CLIConnectionFactory {
    URL jenkins
    String authorization

    CLIConnectionFactory url(URL url) {
        jenkins = url
        this
    }

    CLIConnectionFactory basicAuth(String username, String password) {
        authorization = 'Basic ' + "${username}:${password}".bytes.encodeBase64()
        this
    }

    CLI connect() {
        new CLI(jenkins, authorization)
    }
}
