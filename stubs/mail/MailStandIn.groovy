// Stand-in for the mail server that flow.mailServerHost/mailServerPort name (a mail server is not
// rebuilt): an SMTP server from subethasmtp that keeps each message it receives (sender, recipient,
// raw text) and prints its recipient. Start (README): java -cp ... mail.MailStandIn 2525
package mail

import org.subethamail.smtp.server.SMTPServer

class MailStandIn {

    final List<Map> messages = [].asSynchronized()
    SMTPServer server

    MailStandIn start(int port) {
        server = SMTPServer.port(port).messageHandler { context, String from, String to, byte[] data ->
            messages << [from: from, to: to, text: new String(data, 'UTF-8')]
            println "Mail for ${to}"
        }.build()
        server.start()
        this
    }

    void stop() {
        server.stop()
    }

    static void main(String[] args) {
        new MailStandIn().start(args ? args[0] as int : 2525)
    }
}
