package unnamed;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The other party in the chat client's tests: a plain XMPP client on a socket to the server of
 * stubs/prosody/start.sh, signed in with the given resource. It keeps all it receives.
 */
final class Peer {
    private final Socket socket;
    private final StringBuffer received = new StringBuffer();
    private int seen;

    Peer(String user, String password, String resource) throws Exception {
        socket = new Socket(System.getProperty("server.host", "localhost"), 5222);
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0;) {
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
            }
            received.append("</closed>");
        });
        reader.setDaemon(true);
        reader.start();
        String open = "<stream:stream to='localhost' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(open);
        await("</stream:features>");
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder()
                .encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        await("<success");
        send(open);
        await("</stream:features>");
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource
                + "</resource></bind></iq>");
        await("</jid>");
        send("<presence/>");
    }

    void send(String xml) throws Exception {
        socket.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits up to 30 seconds for text in what came after the last text waited for. */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            int at = received.indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + text + " in " + received.substring(seen));
    }
}
