package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the chat client is sent and told, one job after the other as a user does them: a message, a
 * call, a "call me" buzz and a voice message (sent to the client and the other party, who declines
 * it) missed while offline are listed by type at sign-in, a file sent from the home screen, a file
 * received (its description shown; saved, forwarded and declined) and the voice message (downloaded
 * and played), a call while online, and display pictures (the own one set from My account, the
 * contact's new one shown). The other party is a Peer with a phone number, a contact both ways.
 * Needs the Prosody of stubs/prosody/start.sh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationsTest {
    private static final String PASSWORD = "secret123";
    /** A second of silence in AMR (a frame with no data every 20 ms). */
    private static final byte[] VOICE = new byte[56];
    private static ChatController app;
    private static String user;
    private static String other;
    private static Peer peer;

    @BeforeClass
    public static void accounts() throws Exception {
        System.arraycopy("#!AMR\n".getBytes(), 0, VOICE, 0, 6);
        java.util.Arrays.fill(VOICE, 6, VOICE.length, (byte) 0xFC);
        Files.write(LocalFiles.root().toPath().resolve("note.txt"), new byte[] { 'h', 'i', (byte) 0xE9 });
        user = Client.newAccount(PASSWORD);
        other = Client.newAccount(PASSWORD);
        Peer self = new Peer(user, PASSWORD, "desk");
        peer = new Peer(other, PASSWORD, "peer");
        self.send("<presence type='subscribe' to='" + other + "@localhost'/>");
        peer.await("'subscribe'");
        peer.send("<presence type='subscribed' to='" + user + "@localhost'/><presence type='subscribe' to='" + user
                + "@localhost'/>");
        self.await("'subscribe'");
        self.send("<presence type='subscribed' to='" + other + "@localhost'/>");
        self.await(other + "@localhost/peer'"); // its presence: contacts both ways
        self.send("</stream:stream>");
        peer.send("<iq type='set' id='number' to='localhost'><query xmlns='urn:x-client:services' name='number'>"
                + "<item key='number'>5550199</item></query></iq>");
        peer.await("'number'");
        peer.send("<message type='chat' to='" + user + "@localhost'><body>Are you there?</body></message>");
        call(); // while the client is offline
        peer.send("<iq type='set' id='buzz' to='localhost'><query xmlns='urn:x-client:services' name='buzz'>"
                + item("jid", user + "@localhost") + item("text", "Call me") + item("kind", "call") + "</query></iq>");
        peer.await("'buzz'");
        upload("VM1.amr", VOICE, item("to", user + "@localhost " + other + "@localhost") + item("length", "1000"));
        peer.send(media("decline", item("delete", "VM1.amr")));
        peer.await("'decline'");
        app = Client.start();
        Client.signIn(user, PASSWORD);
    }

    /** The peer calls the client's account. */
    private static void call() throws Exception {
        peer.send("<iq type='get' id='call' to='localhost'><query xmlns='urn:x-client:services' name='call'>"
                + "<item key='jid'>" + user + "@localhost</item></query></iq>");
        peer.await("'call'");
    }

    /** The peer uploads a file as the client does, with the items to, description and length (voice, ms). */
    private static void upload(String name, byte[] data, String items) throws Exception {
        String folder = item("folder", name);
        peer.send(media("up", folder + item("name", name) + item("sequence", String.valueOf(data.length)) + items));
        peer.send(media("chunk", folder + item("seq", "0") + item("data", Base64.getEncoder().encodeToString(data))));
        peer.send(media("end", folder + item("seq", "1")));
        peer.await("'end'");
    }

    private static String item(String key, String value) {
        return "<item key='" + key + "'>" + value + "</item>";
    }

    private static String media(String id, String items) {
        return "<iq type='set' id='" + id + "' to='localhost'><query xmlns='urn:x-client:services' name='media'>" + items
                + "</query></iq>";
    }

    /** Waits for the dialog of that state. */
    private static StatusScreen dialog(int state) throws Exception {
        Client.waitFor(() -> app.getCurrentScreen() instanceof StatusScreen
                && Client.field(app.getCurrentScreen(), "screenState").equals(state));
        return (StatusScreen) app.getCurrentScreen();
    }

    /** Closes the summary of new notifications ("You have: ...") where it is open. */
    private static void closeSummary() throws Exception {
        Thread.sleep(300);
        if (app.getDialog() != null && app.getDialog().isOpen()) {
            Client.press(-7);
        }
    }

    /** Options > Notifications, then Open > the row-th type (voice, messages, chat requests, calls, files). */
    private static MessageScreen history(int row) throws Exception {
        Client.home();
        Client.menuEntry(13); // Notifications
        Client.await(MessageScreen.class);
        Client.menu(0);
        for (int i = 0; i < row; i++) {
            Client.press(-2);
        }
        Client.press(-5);
        return (MessageScreen) Client.await(MessageScreen.class);
    }

    private static String senders(MessageScreen screen) throws Exception {
        String names = "";
        for (Object entry : (Vector) Client.field(screen, "messages")) {
            BoshChat e = (BoshChat) entry;
            names += e.sid + " " + e.messageType + " " + e.ackCount + ";";
        }
        return names;
    }

    /** Missed while offline: a call is shown at sign-in, each entry is listed under its type (a buzz by its kind). */
    @Test
    public void a_missedEntriesAreListedByType() throws Exception {
        Thread.sleep(40000); // the missed list is asked a minute after the contacts have loaded
        StatusScreen missed = dialog(4);
        closeSummary();
        assertEquals(other + "@localhost", ((Contact2) Client.field(missed, "contact")).jid);
        assertNull(Client.field(app, "pollTimer")); // no ring for a call missed earlier
        Client.press(-7);
        Client.home();
        Client.menuEntry(13); // Notifications: all of them
        String all = senders((MessageScreen) Client.await(MessageScreen.class));
        assertEquals(5, all.split(";").length);
        assertEquals(other + "@localhost 1 4;" + other + "@localhost 1 4;", senders(history(1))); // messages, the buzz's too
        assertEquals(other + "@localhost 3 4;" + other + "@localhost 3 4;", senders(history(3))); // calls and buzzes
        assertEquals(other + "@localhost 7 4;", senders(history(0))); // voice messages
    }

    /** Send file from the home screen: the roots, a folder, the file, sent to the selected contact. */
    @Test
    public void b_fileIsSentFromHome() throws Exception {
        Client.home();
        Client.menuEntry(4); // Send file, to the contact selected
        Client.await(MediaSendForm.class);
        Client.press(-5); // root1/
        Client.await(MediaSendForm.class); // its listing, no wait dialog over it
        Client.press(-2);
        Client.press(-5); // note.txt
        MediaSendForm form = (MediaSendForm) Client.await(MediaSendForm.class);
        assertEquals(2, Client.field(form, "state"));
        Client.press(-6); // Send
        peer.await("type='file'");
        peer.await("<body/>"); // no description
    }

    /**
     * A file received while online shows its description; it is saved, forwarded and declined. The
     * voice message, which the other recipient declined, is downloaded and played.
     */
    @Test
    public void c_receivedFileAndVoiceMessage() throws Exception {
        upload("photo.jpg", new byte[] { 1, 2, 3 },
                item("to", user + "@localhost") + item("description", "Meeting notes"));
        Client.waitFor(() -> app.getDialog() != null); // told at once
        closeSummary();
        MediaSendForm form = receivedFile(0);
        assertEquals("Meeting notes", ((BoshChat) Client.field(form, "selected")).sid);
        Client.press(-5); // Save
        assertEquals(ChatController.getText(6063), dialog(3).messageText);
        receivedFile(1);
        Client.press(-5); // Forward: to the peer, the only contact
        Client.press(-5);
        Client.press(-6);
        assertEquals(ChatController.getText(12509), dialog(3).messageText);
        peer.await("<body>Meeting notes</body>");
        receivedFile(2);
        Client.press(-5); // Decline
        Client.press(-6); // Yes
        assertEquals(ChatController.getText(6058), dialog(3).messageText);

        history(0); // voice messages
        Client.press(-5);
        MediaSendForm voice = (MediaSendForm) Client.await(MediaSendForm.class);
        assertEquals(14, Client.field(voice, "state"));
        assertEquals("", ((BoshChat) Client.field(voice, "selected")).sid); // no description
        Client.press(-5); // Listen: downloaded, then played
        Client.waitFor(() -> Client.field(voice, "state").equals(42));
        assertArrayEquals(VOICE, (byte[]) Client.field(voice, "mediaData"));
        Client.waitFor(() -> app.getCurrentScreen() == voice); // played to its end, back on the form
        assertEquals(14, Client.field(voice, "state"));
    }

    /** Notifications, files: the received file's screen, its row-th link (Save, Forward, Decline) chosen. */
    private static MediaSendForm receivedFile(int row) throws Exception {
        history(4);
        Client.press(-5);
        MediaSendForm form = (MediaSendForm) Client.await(MediaSendForm.class);
        assertEquals(11, Client.field(form, "state"));
        for (int i = 0; i < row; i++) {
            Client.press(-2);
        }
        return form;
    }

    /** A call while online rings; Decline stops it, Accept answers with the caller's number to dial. */
    @Test
    public void d_callWhileOnlineRings() throws Exception {
        Client.home();
        call();
        dialog(4);
        Client.waitFor(() -> Client.field(app, "pollTimer") != null); // it rings once the dialog is shown
        Client.press(-7); // Decline
        Client.await(MainScreen.class);
        assertNull(Client.field(app, "pollTimer"));

        call();
        dialog(4);
        Client.waitFor(() -> Client.field(app, "pollTimer") != null);
        Client.press(-6); // Accept
        assertNull(Client.field(app, "pollTimer"));
        assertEquals(ChatController.getFormattedText(6042, "5550199"), dialog(36).messageText);
    }

    /**
     * My account, Display picture: the image chosen becomes the account's picture and the contact
     * is told; the contact's new picture is shown.
     */
    @Test
    public void e_displayPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.delete(LocalFiles.root().toPath().resolve("note.txt")); // the picture is the only file
        Files.write(LocalFiles.root().toPath().resolve("me.png"), png.toByteArray());
        Client.home();
        Client.menuEntry(15); // My account
        Client.await(ProfileScreen.class);
        Client.press(-1); // up from the first row: the last one, Display picture
        Client.press(-5);
        Client.await(MediaSendForm.class);
        Client.press(-5); // root1/
        Client.await(MediaSendForm.class);
        Client.press(-2);
        Client.press(-5); // me.png
        assertEquals(3, Client.field(Client.await(MediaSendForm.class), "state"));
        Client.press(-6); // Done
        peer.await("id='avatar'");
        upload("peer.png", png.toByteArray(), item("to", "avatar"));
        Client.waitFor(() -> ChatController.getBoshChat().getCachedAvatar(other + "@localhost") != null);
    }
}
