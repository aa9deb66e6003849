// Stand-in for the Jenkins CLI's hudson.cli.CLI: runs a CLI command by posting its arguments and
// standard input to the server's /cli path over HTTP; the answer's body is the command's standard
// output, or its standard error when the server reports a failure (exit code in X-Exit-Code).
package hudson.cli

class CLI implements Closeable {
    private final URL jenkins
    private final String authorization

    CLI(URL jenkins, String authorization) {
        this.jenkins = jenkins
        this.authorization = authorization
    }

    int execute(List<String> args, InputStream stdin, OutputStream stdout, OutputStream stderr) {
        HttpURLConnection connection = (HttpURLConnection) new URL(jenkins, 'cli?' +
                args.collect { 'arg=' + URLEncoder.encode(it, 'UTF-8') }.join('&')).openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        if (authorization) {
            connection.setRequestProperty('Authorization', authorization)
        }
        connection.outputStream.withStream { it << stdin }
        int code = connection.responseCode
        InputStream body = code < 400 ? connection.inputStream : connection.errorStream
        int exitCode = code < 400 ? (connection.getHeaderField('X-Exit-Code') ?: '0') as int : 1
        (exitCode == 0 ? stdout : stderr) << (body?.bytes ?: new byte[0])
        exitCode
    }

    void close() {}
}
