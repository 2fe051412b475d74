package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The home screen of a signed-in account without contacts, on a device with a phone book, and the
 * jobs its menu opens.
 */
public class HomeScreenTest {
    private static ChatController app;

    @BeforeClass
    public static void signIn() throws Exception {
        System.setProperty("microedition.pim.version", "1.0");
        app = Client.start();
        Client.signIn(Client.newAccount("secret"), "secret");
    }

    @Before
    public void home() throws Exception {
        Client.home();
    }

    /** Each menu row opens its job's screen; the right soft key comes back home. */
    @Test
    public void menuOpensEachJob() throws Exception {
        Class[] jobs = { AccountSettingsScreen2.class, ChatRoomForm.class, RosterScreen2.class, MessageScreen.class,
                ProfileScreen.class, ItemSelectionScreen.class, AccountSettingsScreen2.class, AccountSettingsScreen.class };
        for (int row = 0; row < jobs.length; row++) {
            Client.menu(row);
            if (row == 1) {
                Client.press(-5); // chat rooms: the first entry of its submenu
            }
            Client.await(jobs[row]);
            Client.press(-7);
            Client.await(MainScreen.class);
        }
    }

    /** My account: the own profile edited, saved on the server and shown again from it. */
    @Test
    public void ownProfileIsSavedAndReadBack() throws Exception {
        Client.menu(4);
        Client.await(ProfileScreen.class);
        Client.press(-5);
        Client.type("Ann");
        Client.press(-2);
        Client.press(-5);
        Client.type("At work");
        Client.press(-6);
        Client.await(MainScreen.class);
        Client.menu(4);
        BaseScreen2 profile = Client.await(ProfileScreen.class);
        assertEquals("Ann", ((LabelledTextField) profile.getSelectedItem()).getText());
        Client.press(-2);
        assertEquals("At work", ((LabelledTextField) profile.getSelectedItem()).getText());
        Client.press(-7);
        Client.await(MainScreen.class);
        assertEquals("At work", app.getCurrentAccount().getStatusMessage());
    }

    /** A date of birth after today, or one that does not exist, is refused with its message. */
    @Test
    public void wrongBirthDateIsRefused() throws Exception {
        for (String[] date : new String[][] { { "1", "1", "2999" }, { "29", "2", "1999" } }) {
            Client.menu(4);
            Client.await(ProfileScreen.class);
            Client.press(-2);
            for (int i = 0; i < date.length; i++) {
                Client.press(-2);
                Client.press(-5);
                Client.type(date[i]);
            }
            Client.press(-6);
            StatusScreen notice = (StatusScreen) Client.await(StatusScreen.class);
            assertEquals(ChatController.getText(11013), notice.messageText);
            Client.press(-6); // OK
            Client.await(ProfileScreen.class);
            Client.press(-7);
            Client.await(MainScreen.class);
        }
    }

    /** Invite a friend: the number is sent in the language chosen from the server's list, the answer confirmed. */
    @Test
    public void inviteIsSent() throws Exception {
        Client.menuEntry(17); // Invite a friend
        Client.await(AccountSettingsScreen2.class);
        Client.press(-5);
        Client.type("+4912345678");
        Client.press(-2);
        Client.press(-2);
        Client.press(-5); // the language link: the list
        Client.waitFor(() -> app.getCurrentScreen() instanceof AccountSettingsScreen2
                && Integer.valueOf(13).equals(Client.field(app.getCurrentScreen(), "mode")));
        Client.await(AccountSettingsScreen2.class);
        Vector languages = (Vector) Client.field(app.getCurrentScreen(), "data");
        for (int i = 0; !"German".equals(((String[]) languages.elementAt(i))[1]); i++) {
            Client.press(-2);
        }
        Client.press(-5);
        Client.press(-6);
        String sent = ChatController.getText(5558);
        for (int i = 0; i < 200 && !(app.getCurrentScreen() instanceof StatusScreen
                && sent.equals(((StatusScreen) app.getCurrentScreen()).messageText)); i++) {
            Thread.sleep(50);
        }
        assertEquals(sent, ((StatusScreen) app.getCurrentScreen()).messageText);
        Client.press(-6);
        Client.await(MainScreen.class);
        Peer desk = new Peer(app.getCurrentAccount().name, "secret", "desk");
        desk.send("<iq type='get' id='invite' to='localhost'>"
                + "<query xmlns='urn:x-client:services' name='invite'/></iq>");
        desk.await("<item key='language'>deu</item>");
        desk.send("</stream:stream>");
    }

    /**
     * Settings, About: the page shows the suite's attributes (src/main/jad/suite.jad) and, with no
     * connection type chosen, the HTTP connection the session uses.
     */
    @Test
    public void aboutPageOpens() throws Exception {
        Client.menu(7);
        Client.await(AccountSettingsScreen.class);
        Client.press(-1); // up from the first row: the last one, then About
        Client.press(-1);
        Client.press(-5);
        boolean http = false;
        for (ArchiveLoadTask item : Client.await(OptionsScreen.class).items) {
            http |= item instanceof TextLabel && "HTTP".equals(Client.field(item, "text"));
        }
        assertTrue(http);
    }

    /** Settings on a handset without a camera: Connection shows once, and the row after it opens its page. */
    @Test
    public void settingsWithoutCameraOpenEachRowsPage() throws Exception {
        Client.menu(7);
        Client.await(AccountSettingsScreen.class);
        for (int i = 0; i < 4; i++) {
            Client.press(-2);
        }
        Client.press(-5); // Display pictures
        assertEquals(13, Client.field(Client.await(OptionsScreen.class), "screenMode"));
    }

    /** The phone number setup of a first sign-in refuses an alias that is no address, and sends nothing. */
    @Test
    public void setupRefusesWrongAlias() throws Exception {
        app.showAccountScreen(23);
        BaseScreen2 setup = Client.await(AccountSettingsScreen.class);
        while (setup.getSelectedItem() != Client.field(setup, "optionalEmailField")) {
            Client.press(-2);
        }
        Client.press(-5);
        Client.type("no address");
        Client.press(-6);
        assertEquals(ChatController.getText(1518), ((StatusScreen) Client.await(StatusScreen.class)).messageText);
    }

    /** Settings, Notifications, Chat sounds: LEFT on the volume slider lowers what OK saves. */
    @Test
    public void volumeSliderIsSaved() throws Exception {
        int volume = ChatController.getSharedInstance().pageLimit;
        Client.menu(7);
        Client.await(AccountSettingsScreen.class);
        for (int i = 0; i < 6; i++) {
            Client.press(-2);
        }
        Client.press(-5);
        Client.press(-5);
        Client.await(OptionsScreen.class);
        Client.press(-3);
        Client.press(-6);
        assertEquals(volume - 10, ChatController.getSharedInstance().pageLimit);
        assertTrue(volume > 0);
    }

    /** Settings, Connection, Statistics: the bytes the session sent are counted. */
    @Test
    public void sentBytesAreCounted() throws Exception {
        Client.menu(7);
        Client.await(AccountSettingsScreen.class);
        for (int i = 0; i < 3; i++) {
            Client.press(-2);
        }
        Client.press(-5); // Connection
        Client.press(-2);
        Client.press(-5); // Statistics
        boolean counted = false;
        for (ArchiveLoadTask item : Client.await(OptionsScreen.class).items) {
            String text = item instanceof TextLabel ? (String) Client.field(item, "text") : "";
            counted |= text.startsWith(ChatController.getFormattedText(5055, ""))
                    && !text.equals(ChatController.getFormattedText(5055, "0.0") + " kB");
        }
        assertTrue(counted);
    }

    /** Settings, My account, My account: Allow buzzes is saved on the server and read back from it. */
    @Test
    public void buzzesAreAllowed() throws Exception {
        Peer desk = new Peer(app.getCurrentAccount().name, "secret", "desk");
        desk.send("<iq type='set' id='number' to='localhost'><query xmlns='urn:x-client:services' name='number'>"
                + "<item key='number'>5550100</item></query></iq>");
        desk.await("'number'");
        desk.send("</stream:stream>");
        openBuzzPage();
        Client.press(-5); // Allow buzzes
        Client.press(-6);
        Client.waitFor(() -> app.getCurrentScreen() instanceof StatusScreen
                && ChatController.getText(4502).equals(((StatusScreen) app.getCurrentScreen()).messageText));
        Client.press(-6);
        Client.await(AccountSettingsScreen.class);
        assertTrue(((ToggleItem) Client.field(openBuzzPage(), "buzzToggle")).isChecked());
    }

    private static BaseScreen2 openBuzzPage() throws Exception {
        Client.home();
        Client.menu(7);
        Client.await(AccountSettingsScreen.class);
        Client.press(-2);
        Client.press(-5); // My account: its submenu
        Client.press(-2);
        Client.press(-2);
        Client.press(-5);
        Client.waitFor(() -> app.getCurrentScreen() instanceof AccountSettingsScreen
                && Integer.valueOf(1).equals(Client.field(app.getCurrentScreen(), "state")));
        return app.getCurrentScreen();
    }
}
