/*
 * Keeps an XMPP stream open over one socket connection: the constructor sends the stream header,
 * registers this session with its owner and starts a thread that reads the input. The reader feeds
 * parse events back into this object, which builds each incoming stanza as a tree and passes the
 * finished top-level ones to a SessionEventDispatcher. Writing and reading share the closing flag,
 * which tells an expected end of the stream from a failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The socket transport (connection type 1): an XMPP stream over the connection UserProfile opens
 * on port 5222, with the same session events as BoshChat.
 */
public class XmppSession implements ConnectionListener, Runnable {

    private UserProfile connection;
    private ChatUtil owner;
    private SessionEventDispatcher listener;
    private OutputStream output;
    private XmlElement currentBlock;
    private boolean closing;

    public XmppSession(UserProfile connection, ChatUtil owner) throws IOException {
        this.connection = connection;
        this.owner = owner;
        listener = new SessionEventDispatcher();
        listener.addListener(owner);
        output = connection.openOutputStream();
        reconnect();
        // Set before the reader starts, because run reports the end of the stream only while the
        // owner's session is still this one.
        ChatUtil.setSession(owner, this);
        new Thread(this).start();
    }

    /** Opens the stream, or opens it again on the same connection (after authentication). */
    public void reconnect() {
        write("<stream:stream to=\"" + owner.getDomain() + "\" xmlns=\"jabber:client\" "
                + "xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
    }

    public void disconnect() {
        // Set before the closing tag goes out, so a write that fails during shutdown raises no
        // fatal error.
        closing = true;
        write("</stream:stream>");
        try {
            output.close();
        } catch (IOException e) {
        }
    }

    public void send(XmlElement element) {
        write(element.toString());
    }

    /**
     * Synchronized so that text sent from different threads does not interleave on the stream.
     */
    private synchronized void write(String xml) {
        try {
            byte[] bytes = xml.getBytes("UTF-8");
            output.write(bytes);
            output.flush();
            // Counts encoded bytes rather than characters, so a two-byte UTF-8 character such as é
            // adds 2.
            owner.addSentBytes(bytes.length);
        } catch (IOException e) {
            // Only the first failure is reported. Setting closing here also makes the reader treat
            // its later end as expected.
            if (!closing) {
                closing = true;
                listener.onFatalError(e);
            }
        }
    }

    public void run() {
        try {
            new BoshChat(this).readStream(new InputStreamReader(connection.openInputStream()));
            // The stream ended (closed by either side): a clean close.
            closing = true;
        } catch (IOException e) {
        }
        // A session the client has dropped (closeConnection) or replaced reports nothing.
        if (ChatUtil.getSession(owner) != this) {
            return;
        }
        if (closing) {
            listener.onError(null);
        } else {
            closing = true;
            listener.onFatalError(null);
        }
    }

    /**
     * The stream root makes no block, so currentBlock stays null and each stanza gets a null
     * parent. For <message><body>hi</body></message>, body is added to message, and only message
     * reaches the listener.
     */
    public void onStartElement(String name, Hashtable attributes) {
        if (name.equals("stream:stream")) {
            listener.onSessionCreated(attributes);
        } else if (name.equals("iq")) {
            currentBlock = new IqStanza(currentBlock, attributes);
        } else if (name.equals("message")) {
            currentBlock = new Message(currentBlock, attributes);
        } else if (name.equals("presence")) {
            currentBlock = new Presence(currentBlock, attributes);
        } else {
            currentBlock = new XmlElement(name, currentBlock, attributes);
        }
    }

    public void onText(String text) {
        if (currentBlock != null) {
            currentBlock.appendText(text);
        }
    }

    /** Children of the stream are the top-level elements. */
    public void onEndElement(String name) {
        if (currentBlock != null) {
            XmlElement parent = currentBlock.getParent();
            if (parent == null) {
                listener.onElement(currentBlock);
            } else {
                parent.addChild(currentBlock);
            }
            currentBlock = parent;
        }
    }
}
