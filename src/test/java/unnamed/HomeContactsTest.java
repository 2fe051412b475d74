package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The home screen of an account with the contacts alice, bob and a third with a saved profile; none
 * of them is seen online.
 */
public class HomeContactsTest {
    private static ChatController app;
    private static MainScreen home;
    private static String third;

    @BeforeClass
    public static void signIn() throws Exception {
        app = Client.start();
        third = Client.newAccount("secret");
        Client.signIn(third, "secret");
        Client.menu(4);
        Client.await(ProfileScreen.class);
        Client.press(-5);
        Client.type("Bea");
        Client.press(-6);
        Client.await(MainScreen.class);
        app.logout();
        home = Client.signIn(Client.newAccount("secret"), "secret");
        for (String jid : new String[] { "alice@localhost", "bob@localhost", third + "@localhost" }) {
            app.getConnection().send(jid, null, 0, null);
            app.getConnection().send(5, jid, null, 0);
        }
        for (int i = 0; i < 200 && ChatController.currentGroup.getContactCount() < 3; i++) {
            Thread.sleep(50);
        }
    }

    @Before
    public void home() throws Exception {
        Client.home();
    }

    private static String selected() {
        return home.getSelectedContacts()[0].jid;
    }

    /** Groups, New group: the name typed, then the member list. */
    private static void newGroup(String name) throws Exception {
        Client.menu(9);
        Client.await(RosterScreen2.class);
        Client.menu(0);
        Client.type(name);
        Client.await(RosterScreen2.class);
    }

    /** DOWN selects the next contact, FIRE opens its chat; back home the chats bar names it. */
    @Test
    public void contactListOpensChats() throws Exception {
        while (!selected().equals("alice@localhost")) {
            Client.press(-1);
        }
        Client.press(-2);
        assertEquals("bob@localhost", selected());
        Client.press(-5);
        Client.await(RosterScreen.class);
        Client.press(-7);
        Client.await(MainScreen.class);
        assertEquals(ChatController.getText(1033), home.rightText);
        Client.press(-7);
        Client.await(RosterScreen.class);
    }

    /** A contact's profile, as the server has it, from the menu's View profile. */
    @Test
    public void contactProfileIsShown() throws Exception {
        while (!selected().startsWith(third)) {
            Client.press(-2);
        }
        Client.menu(1);
        BaseScreen2 profile = Client.await(ProfileScreen.class);
        assertEquals(ChatController.getFormattedText(545, third), profile.connectionText);
    }

    /** A chat's Templates: back from the template list, or fire on it while empty, shows the chat again. */
    @Test
    public void templatesGoBackToChat() throws Exception {
        Client.press(-5);
        Client.await(RosterScreen.class);
        Client.menu(1); // Templates
        Client.await(RecipientForm.class);
        Client.press(-7);
        Client.await(RosterScreen.class);
        Client.menu(1);
        Client.await(RecipientForm.class);
        Client.press(-5);
        Client.await(RosterScreen.class);
    }

    /**
     * A chat's conversations: once all are closed a message opens its own, a closed chat leaves
     * the list, and dropping the rooms' entries keeps the chat after them selected.
     */
    @Test
    public void chatConversationsAreClosedAndOpened() throws Exception {
        Client.press(-5);
        RosterScreen chat = (RosterScreen) Client.await(RosterScreen.class);
        MessagePanel panel = Client.panel();
        Contact2 contact = (Contact2) panel.getCurrentItem();
        while (panel.getConversations().size() > 0) {
            panel.removeCurrent();
        }
        app.appendContactMessage(contact, "Back again", null, -1);
        assertEquals(contact, panel.getCurrentItem());
        chat.removeItem(contact);
        assertEquals(0, chat.getItems().size());
        panel.addConversation(new ContactEntry("lounge"));
        app.appendContactMessage(contact, "Hi", null, -1);
        chat.markItem(contact);
        chat.refreshContacts();
        assertEquals(0, Client.field(panel, "selected"));
    }

    /** Chat rooms, Create a public chat room: a name typed on two lines is shortened. */
    @Test
    public void roomNameOnTwoLinesIsShortened() throws Exception {
        app.showChatRoomForm(2);
        BaseScreen2 form = Client.await(ChatRoomForm.class);
        Client.press(-5);
        Client.type("ab\ncd");
        assertEquals("...", Client.field(Client.field(form, "nameInput"), "displayText"));
    }

    /** Groups: a group's Manage group submenu deletes it once the question is answered Yes. */
    @Test
    public void groupIsDeleted() throws Exception {
        newGroup("Crew");
        Client.press(-5); // the first contact joins
        Client.press(-6);
        Client.await(RosterScreen2.class);
        Client.press(-2); // Crew, the first group after All contacts
        Client.press(-5);
        Client.press(-2);
        Client.press(-2); // Manage group
        Client.press(-5);
        Client.press(-2);
        Client.press(-2); // Delete group
        Client.press(-5);
        Client.await(StatusScreen.class);
        Client.press(-6);
        Client.await(RosterScreen2.class);
        assertNull(ChatController.findGroup("Crew"));
    }

    /** Groups: a group whose name holds "{0}" gets its menu, headed "Open Crew {0}". */
    @Test(timeout = 60000)
    public void groupNamedWithBracesOpensItsMenu() throws Exception {
        newGroup("Crew {0}");
        Client.press(-5); // the first contact joins
        Client.press(-6);
        RosterScreen2 groups = (RosterScreen2) Client.await(RosterScreen2.class);
        while (!((ContactGroup) ((Vector) Client.field(groups, "rosterItems")).elementAt(groups.selectedIndex)).name
                .equals("Crew {0}")) {
            Client.press(-2);
        }
        Client.press(-5); // its menu
        Command2 menu = (Command2) groups.popupStack.peek();
        assertEquals("Open Crew {0}", ((Command2[]) Client.field(menu, "items"))[0].getLabel());
        Client.press(-7);
    }

    /** Groups, New group: typing "b" on the member list selects bob, whom FIRE then checks. */
    @Test
    public void typeAheadFindsContact() throws Exception {
        newGroup("Team");
        Client.press('2');
        Client.press('2');
        Thread.sleep(1000);
        Client.press(-5);
        Client.press(-6);
        for (int i = 0; i < 100 && ChatController.findGroup("Team").getContactCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("bob@localhost", ((Contact2) ChatController.findGroup("Team").getContacts().elementAt(0)).jid);
    }

    /**
     * Link contacts: the contact is suggested to those it is linked with, whom its Unlink contacts
     * lists until they are unlinked.
     */
    @Test
    public void contactsAreLinkedAndUnlinked() throws Exception {
        Peer peer = new Peer(third, "secret", "peer");
        while (!selected().equals("alice@localhost")) {
            Client.press(-2);
        }
        Client.menu(5); // Link contacts: bob and the third are listed
        Client.await(AccountSettingsScreen2.class);
        Client.press(-5);
        Client.press(-2);
        Client.press(-5);
        Client.press(-6);
        peer.await("http://jabber.org/protocol/rosterx");
        peer.await("alice@localhost");
        peer.send("</stream:stream>");
        Client.await(MainScreen.class);
        Client.menu(6); // Unlink contacts
        assertEquals(2, ((Contact2[]) Client.field(Client.await(AccountSettingsScreen2.class), "accounts")).length);
        Client.press(-6);
        Client.await(MainScreen.class);
        Client.menu(6);
        assertEquals(0, ((Contact2[]) Client.field(Client.await(AccountSettingsScreen2.class), "accounts")).length);
    }

    /**
     * Settings, General: Hide offline contacts empties the list; the home menu's entry of the same
     * name shows them again.
     */
    @Test
    public void offlineContactsAreHidden() throws Exception {
        Client.menu(13); // Settings
        Client.await(AccountSettingsScreen.class);
        for (int i = 0; i < 7; i++) {
            Client.press(-2);
        }
        Client.press(-5); // General
        Client.await(OptionsScreen.class);
        Client.press(-5); // Hide offline contacts
        Client.press(-6);
        Client.await(MainScreen.class);
        assertNull(home.getSelectedContacts());
        Client.menu(7); // Hide offline contacts, the entry that switches it
        Client.waitFor(() -> home.getSelectedContacts() != null);
    }

    /** A chat message that arrives plays the chat alert: the phone vibrates as Chat sounds sets. */
    @Test
    public void incomingMessageAlerts() throws Exception {
        Vector<Integer> vibrations = new Vector<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) java.lang.reflect.Proxy.newProxyInstance(device.getClass().getClassLoader(),
                new Class[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        Peer peer = new Peer(third, "secret", "peer");
        peer.send("<message type='chat' to='" + app.getOwnBareJid() + "'><body>Hi</body></message>");
        Client.waitFor(() -> vibrations.contains(ChatController.getSharedInstance().vibrateDuration));
        assertTrue(ChatController.getSharedInstance().vibrateDuration > 0);
        peer.send("</stream:stream>");
    }
}
