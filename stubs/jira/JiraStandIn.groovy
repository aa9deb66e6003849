// Stand-in for a Jira server's REST API (a tracker is not rebuilt), for JiraTriggerService and
// JiraCheckStatusService: POST /rest/api/2/issue creates an issue (key PROJECT-n, status Open) from
// its fields, GET /rest/api/2/issue/{key} answers its key, fields and status, and
// POST /rest/api/2/issue/{key}/transitions with {"transition":{"name":"Closed"}} moves it to that
// status. Issues are kept in memory. Start (README): java -cp ... jira.JiraStandIn 8083
package jira

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class JiraStandIn {

    static final String ISSUE = '/rest/api/2/issue'

    final Map<String, Map> issues = [:]
    HttpServer server

    JiraStandIn start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext(ISSUE) { HttpExchange exchange ->
            List<String> path = (exchange.requestURI.path - ISSUE).tokenize('/')
            def body = exchange.requestMethod == 'POST' ? new JsonSlurper().parse(exchange.requestBody) : null
            Map issue = path ? issues[path[0]] : null
            if (!path && body) {
                String project = body.fields.project.key
                String key = project + '-' + (issues.keySet().count { it.startsWith(project + '-') } + 1)
                issue = issues[key] = [id: issues.size() + 1 as String, key: key, fields: body.fields + [status: [name: 'Open']]]
            } else if (issue && path[1] == 'transitions') {
                issue.fields.status = [name: body.transition.name]
            }
            byte[] answer = JsonOutput.toJson(issue ?: [errorMessages: ['Issue does not exist']]).getBytes('UTF-8')
            exchange.responseHeaders.add('Content-Type', 'application/json')
            exchange.sendResponseHeaders(issue ? (body && !path ? 201 : 200) : 404, answer.length)
            exchange.responseBody.withStream { it << answer }
        }
        server.start()
        this
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 8083
        new JiraStandIn().start(port)
        println "Jira stand-in on http://localhost:${port}${ISSUE}"
    }
}
