// Stand-in for a Jenkins server's CLI endpoint (a build server is not rebuilt): answers the hudson.cli
// stand-in's POST {jenkins}/cli?arg=groovy&arg== by running the posted script against the
// jenkins.model.Jenkins stand-in, with the script's output as the answer and its exit code in
// X-Exit-Code. Start (README): java -cp ... jenkins.JenkinsStandIn 8082 [plug-in short names]
package jenkins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jenkins.model.Jenkins

class JenkinsStandIn {

    HttpServer server

    JenkinsStandIn start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { HttpExchange exchange ->
            List<String> args = (exchange.requestURI.rawQuery ?: '').tokenize('&').collect { URLDecoder.decode(it - 'arg=', 'UTF-8') }
            String script = exchange.requestBody.getText('UTF-8')
            StringWriter out = new StringWriter()
            int exitCode = 0
            try {
                if (!exchange.requestURI.path.endsWith('/cli') || args != ['groovy', '=']) {
                    throw new IllegalArgumentException('Unsupported command ' + args)
                }
                new GroovyShell(JenkinsStandIn.classLoader, new Binding(out: new PrintWriter(out, true))).evaluate(script)
            } catch (Throwable e) {
                exitCode = 1
                out = new StringWriter()
                out << e.toString()
            }
            byte[] answer = out.toString().getBytes('UTF-8')
            exchange.responseHeaders.add('X-Exit-Code', exitCode as String)
            exchange.sendResponseHeaders(200, answer.length)
            exchange.responseBody.withStream { it << answer }
        }
        server.start()
        this
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 8082
        args.drop(1).each { Jenkins.instance.pluginManager.plugins << new Jenkins.Plugin(shortName: it) }
        new JenkinsStandIn().start(port)
        println "Jenkins stand-in on http://localhost:${port}/jenkins/"
    }
}
