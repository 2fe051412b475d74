package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat client's session against the Prosody of .ci/run, one job after the other as a user
 * does them: a wrong password, signing in, a contact added and seen online, a chat both ways, a
 * room joined, the session lost and opened again, a group's job reached from Groups, and at the
 * sign-in of another account its phone number known and a contact's picture loaded. The other
 * party is a Peer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatSessionTest {
    private static final String PASSWORD = "secret123";
    /** A picture (PNG, 16x16). */
    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAF0lEQVR4nGP4z8BAEiJN9aiGUQ1DSgMAkPn/Afnh+ngAAAAASUVORK5CYII=";
    private static String user;
    private static String other;
    private static String pal;
    private static String third;
    private static Peer peer;

    @BeforeClass
    public static void accounts() throws Exception {
        user = Client.newAccount(PASSWORD);
        other = Client.newAccount(PASSWORD);
        peer = new Peer(other, PASSWORD, "peer");
        // third, whom the client signs in as last, has a phone number and pal (with a picture) as a contact
        pal = Client.newAccount(PASSWORD);
        third = Client.newAccount(PASSWORD);
        Peer palPeer = new Peer(pal, PASSWORD, "peer");
        palPeer.send("<iq type='set' id='photo'><vCard xmlns='vcard-temp'><PHOTO><BINVAL>" + PHOTO + "</BINVAL></PHOTO></vCard></iq>");
        palPeer.await("'photo'");
        palPeer.send("</stream:stream>");
        Peer desk = new Peer(third, PASSWORD, "desk");
        desk.send("<iq type='set' id='pal'><query xmlns='jabber:iq:roster'><item jid='" + pal + "@localhost'/></query></iq>");
        desk.await("'pal'");
        desk.send("<iq type='set' id='number' to='localhost'><query xmlns='urn:x-client:services' name='number'>"
                + "<item key='number'>5550100</item></query></iq>");
        desk.await("'number'");
        desk.send("</stream:stream>");
    }

    @Test
    public void a_wrongPasswordIsRefused() throws Exception {
        Client.start();
        Client.await(AccountFormScreen.class);
        Client.start().showLoginForm(3);
        Client.await(AccountFormScreen.class);
        Client.fillSignIn(user, "wrong" + PASSWORD);
        Client.press(-6);
        Client.waitFor(() -> shows(ChatController.getText(2002)));
    }

    @Test
    public void b_addedContactIsSeenOnline() throws Exception {
        Client.signIn(user, PASSWORD);
        Client.menu(0); // Add contact
        Client.await(AccountSettingsScreen2.class);
        Client.press(-5); // of this service
        Thread.sleep(300);
        Client.press(-5);
        Client.type(other + "@localhost");
        Client.press(-6);
        peer.await("'subscribe'");
        peer.send("<presence type='subscribed' to='" + user + "@localhost'/>");
        Client.waitFor(() -> contact() != null && contact().availability == 2);
    }

    @Test
    public void c_chatGoesBothWays() throws Exception {
        Client.await(MainScreen.class);
        Client.menu(0); // Start chat, with the contact
        Client.await(RosterScreen.class);
        Client.press(-5);
        Client.type("Hello from the phone");
        peer.await("<body>Hello from the phone</body>");
        peer.send("<message type='chat' to='" + user + "@localhost'><body>Hello back</body></message>");
        Client.waitFor(() -> Client.chat().contains("Hello back"));
    }

    @Test
    public void d_roomIsJoined() throws Exception {
        String room = "room" + System.currentTimeMillis();
        peer.send("<presence to='" + room + "@conference.localhost/peer'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        peer.send("<iq type='set' id='instant' to='" + room + "@conference.localhost'><query xmlns="
                + "'http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query></iq>");
        peer.await("'instant'");
        Client.press(-7);
        Client.await(MainScreen.class);
        Client.menu(8); // Chat rooms
        Client.joinRoom(room);
        Client.waitFor(() -> Client.start().getCurrentScreen() instanceof RosterScreen);
        assertEquals(room, ((ContactEntry) Client.panel().getCurrentItem()).name);
        peer.send("<message type='groupchat' to='" + room + "@conference.localhost'><body>Welcome</body></message>");
        Client.waitFor(() -> Client.chat().contains("Welcome"));
    }

    @Test
    public void e_lostSessionIsOpenedAgain() throws Exception {
        // The account signs in elsewhere with the client's resource: the server ends the client's
        // session, the client signs in again and in turn ends the other one.
        Peer elsewhere = new Peer(user, PASSWORD, ChatUtil.resource);
        elsewhere.await("<conflict");
        Client.waitFor(() -> Client.start().getConnection().isConnected());
    }

    @Test
    public void f_groupJobIsReachedFromGroups() throws Exception {
        Client.start().goBack();
        Client.await(MainScreen.class);
        Client.menu(9); // Groups
        Client.await(RosterScreen2.class);
        Client.press(-5); // All contacts: its popup
        Client.press(-2); // Group actions
        Client.press(-5); // its submenu beside the popup
        Client.press(-5); // its first job open to a plain contact: send a file to chosen members
        Client.await(AccountSettingsScreen2.class);
    }

    /** The phone number the server holds for the account is known at sign-in, so calls are offered. */
    @Test
    public void g_registeredNumberIsKnownAtSignIn() throws Exception {
        Client.start().logout();
        Client.signIn(third, PASSWORD);
        assertTrue(Client.start().getAccount().registered);
    }

    /** Display pictures are on (as by default): the picture of a contact of the roster is loaded. */
    @Test
    public void h_avatarOfRosterContactIsLoaded() throws Exception {
        Client.waitFor(() -> ChatController.getBoshChat().getCachedAvatar(pal + "@localhost") != null);
    }

    private static Contact2 contact() throws Exception {
        return Client.start().findContact(other + "@localhost");
    }

    /** Whether the screen shown now has a label with this text. */
    private static boolean shows(String text) throws Exception {
        for (ArchiveLoadTask item : Client.start().getCurrentScreen().items) {
            if (item instanceof TextLabel && text.equals(Client.field(item, "text"))) {
                return true;
            }
        }
        return false;
    }
}
