// Settings for a run on this machine (-Dflow.settings=local-settings.groovy): every server the
// configuration names is pointed at localhost.
flow {
    serverUrl = "http://localhost:8080/flowui"
    mailServerHost = "localhost"
    mailServerPort = "2525"
    mailServerUseSSL = false
    jenkinsCliUrl = "http://localhost:8082/jenkins/"
    jiraUrl = "http://localhost:8083/"
    jiraPlugin {
        baseUrl = "http://localhost:8083"
        issueCreateUrl = "http://localhost:8083/rest/api/2/issue"
        issueDetailUrl = "http://localhost:8083/rest/api/2/issue"
    }
    bambooPlugin {
        baseUrl = "http://localhost:8083"
    }
    upload {
        baseUrl = "http://localhost:8080/flowui"
        loginUrl = "http://localhost:8080/flowui/login"
        authUrl = "http://localhost:8080/flowui/j_spring_security_check"
        usageUrl = "http://localhost:8080/flowui/upload/usage"
    }
}
