package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Group chats and room moderation against the Prosody of .ci/run, as a user does them, with two
 * contacts (Peers): a group chat with both picked from Groups, an invitation received, a
 * moderator made and taken back, a ban announced, an invitation to the room left, a room joined as its admin.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    private static final String PASSWORD = "secret123";
    private static String user;
    private static String b;
    private static String c;
    private static Peer peerB;
    private static Peer peerC;

    @BeforeClass
    public static void accounts() throws Exception {
        user = Client.newAccount(PASSWORD);
        b = Client.newAccount(PASSWORD);
        c = Client.newAccount(PASSWORD);
        peerB = new Peer(b, PASSWORD, "peer");
        peerC = new Peer(c, PASSWORD, "peer");
        Peer setup = new Peer(user, PASSWORD, "setup");
        for (Peer peer : new Peer[] { peerB, peerC }) {
            String jid = (peer == peerB ? b : c) + "@localhost";
            // asked and approved at once (pre-approval), so the contact's own request is granted
            setup.send("<presence type='subscribe' to='" + jid + "'/><presence type='subscribed' to='" + jid + "'/>");
            peer.await("'subscribe'");
            peer.send("<presence type='subscribed' to='" + user + "@localhost'/><presence type='subscribe' to='"
                    + user + "@localhost'/>");
            // online with the group chat feature, as the client announces it
            peer.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='peer' ext='groupchat'/></presence>");
        }
        setup.send("</stream:stream>");
    }

    /** Groups > All contacts > Group actions > Group chat, both picked: both invited, both replies shown. */
    @Test
    public void a_groupChatWithPickedContacts() throws Exception {
        Client.signIn(user, PASSWORD);
        Client.menuEntry(12); // Groups
        Client.await(RosterScreen2.class);
        Client.press(-5); // All contacts: its popup
        Client.press(-2); // Group actions
        Client.press(-5); // its first job open to these contacts: Group chat
        Client.press(-5);
        Client.await(AccountSettingsScreen2.class);
        Client.press(-5);
        Client.press(-2);
        Client.press(-5);
        Client.press(-6); // OK
        peerB.await("<invite");
        peerC.await("<invite");
        Client.waitFor(() -> Client.panel().getCurrentItem() instanceof ContactGroup);
        String room = ((ContactGroup) Client.panel().getCurrentItem()).displayName + "@conference.localhost";
        join(peerB, room, b);
        join(peerC, room, c);
        peerB.send("<message type='groupchat' to='" + room + "'><body>Hi from B</body></message>");
        peerC.send("<message type='groupchat' to='" + room + "'><body>Hi from C</body></message>");
        Client.waitFor(() -> Client.chat().contains("Hi from B") && Client.chat().contains("Hi from C"));
    }

    /** With a group chat shown, a contact's invitation opens the group chat naming the contact and joins its room. */
    @Test
    public void b_invitationIsJoined() throws Exception {
        String room = "party" + System.currentTimeMillis() + "@conference.localhost";
        create(peerB, room, b);
        peerB.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + user
                + "@localhost'/></x></message>");
        peerB.await(room + "/" + user + "'");
        Client.waitFor(() -> Client.chat().replace("\n\tOTHER\t", " ").contains(ChatController.getFormattedText(3014, b)));
        peerB.send("<message type='groupchat' to='" + room + "'><body>Welcome to the party</body></message>");
        Client.waitFor(() -> Client.chat().contains("Welcome to the party"));
    }

    /** In a room the client created: B made moderator, then the moderator role taken back. */
    @Test
    public void c_moderatorIsRevoked() throws Exception {
        String room = "talk" + System.currentTimeMillis();
        Client.home();
        Client.menuEntry(11); // Chat rooms
        Client.press(-2);
        Client.press(-2);
        Client.press(-5); // Create a public chat room
        Client.await(ChatRoomForm.class);
        Client.press(-5);
        Client.type(room);
        Client.press(-6); // Create
        Client.waitFor(() -> Client.panel().getCurrentItem() instanceof ContactEntry);
        join(peerB, room + "@conference.localhost", b);
        moderate(3); // Make moderator
        Client.press(-6);
        peerB.await("role='moderator'");
        List<String> moderators = moderate(2); // Revoke moderator
        assertTrue(moderators.toString(), moderators.contains(b));
        for (int i = 0; i < moderators.indexOf(b); i++) {
            Client.press(-2);
        }
        Client.press(-6);
        peerB.await("role='participant'");
    }

    /** B banned from the room: the room's chat says so. */
    @Test
    public void d_banIsAnnounced() throws Exception {
        Client.await(RosterScreen.class);
        moderate(1); // Ban
        Client.press(-6);
        Client.waitFor(() -> Client.chat().contains(b + " was banned")); // the line goes on after "banned"
    }

    /** The client leaves its room, C invites it back: the group chat opens naming C, and a chat still arrives. */
    @Test
    public void e_invitationToLeftRoomKeepsReceiving() throws Exception {
        String room = ((ContactEntry) Client.panel().getCurrentItem()).name + "@conference.localhost";
        join(peerC, room, c);
        Client.menuEntry(2); // Leave room
        peerC.await(room + "/" + user + "'"); // its leave
        Client.home();
        peerC.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + user
                + "@localhost'/></x></message>");
        peerC.await(room + "/" + user + "'"); // its join: the room has sent it C's presence
        // the owner is given C's own JID as the inviter; the line is wrapped
        Client.waitFor(() -> Client.panel().getCurrentItem() instanceof ContactGroup && Client.chat()
                .replace("\n\tGROUP\t", " ").contains(ChatController.getFormattedText(3007, c)));
        peerC.send("<message type='chat' to='" + user + "@localhost'><body>Still here</body></message>");
        Client.waitFor(() -> Client.chat().contains("Still here"));
    }

    /** B makes a room and gives the client's account admin; the client joins it from Join chat room and may kick C there. */
    @Test
    public void f_adminMayModerateJoinedRoom() throws Exception {
        String name = "admins" + System.currentTimeMillis();
        String room = name + "@conference.localhost";
        create(peerB, room, b);
        peerB.send("<iq type='set' id='admin' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                + "<item affiliation='admin' jid='" + user + "@localhost'/></query></iq>");
        peerB.await("'admin'");
        join(peerC, room, c);
        Client.home();
        Client.menuEntry(11); // Chat rooms
        Client.joinRoom(name);
        peerB.await(room + "/" + user + "'");
        peerB.send("<message type='groupchat' to='" + room + "'><body>Welcome, admin</body></message>");
        Client.waitFor(() -> Client.chat().contains("Welcome, admin")); // after the room's own presence
        assertTrue(moderate(0).contains(c)); // Kick: the participants
    }

    /** Options > Moderate > the given entry: answers the names it offers to choose from. */
    private static List<String> moderate(int entry) throws Exception {
        Client.menu(3); // Moderate
        for (int i = 0; i < entry; i++) {
            Client.press(-2);
        }
        Client.press(-5);
        Client.waitFor(() -> Client.start().getCurrentScreen().items[0] instanceof OptionList);
        return Arrays.asList((String[]) Client.field(Client.start().getCurrentScreen(), "choices"));
    }

    /** The peer makes the room (entered, the default configuration accepted). */
    private static void create(Peer peer, String room, String nick) throws Exception {
        join(peer, room, nick);
        peer.send("<iq type='set' id='instant' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
        peer.await("'instant'");
    }

    /** The peer enters the room; what the room sent it then is taken as seen. */
    private static void join(Peer peer, String room, String nick) throws Exception {
        peer.send("<presence to='" + room + "/" + nick + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>"
                + "<iq type='get' id='joined'><query xmlns='jabber:iq:roster'/></iq>");
        peer.await("'joined'");
    }
}
