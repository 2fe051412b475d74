package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a session against the Prosody of stubs/prosody/start.sh: the server ends it (the
 * account's password changed elsewhere, by a Peer), then, signed in again from the form over the
 * socket with its contact still loaded, the user signs out, and signs in again across an outage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionEndTest {
    private static String user;
    private static Peer desk;

    @BeforeClass
    public static void account() throws Exception {
        user = Client.newAccount("secret123");
        desk = new Peer(user, "secret123", "desk");
        desk.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='"
                + Client.newAccount("secret") + "@localhost'/></query></iq>");
        desk.await("id='r1'");
    }

    /** The client tells the user and tries to sign in again, which the new password refuses. */
    @Test
    public void a_sessionEndedByTheServerIsNoticed() throws Exception {
        Client.signIn(user, "secret123");
        desk.send("<iq type='set' id='pw'><query xmlns='jabber:iq:register'>"
                + "<username>" + user + "</username><password>secret456</password></query></iq>");
        Client.waitFor(() -> Client.start().getDialog() != null && Client.start().getDialog().isConnectionNotice());
        assertEquals(ChatController.getText(14501), Client.field(Client.start().getDialog(), "text"));
    }

    /**
     * Over the socket (as Connect by > Socket sets it) a refused sign-in leaves the next one free;
     * then the home screen's Options menu offers signing out, and its confirmation ends the session.
     */
    @Test
    public void b_signOutFromTheHomeScreen() throws Exception {
        Client.press(-7); // the notice's OK
        Client.start().getConnection().setLoginMode(1);
        Client.start().showLoginForm(3);
        Client.await(AccountFormScreen.class);
        Client.fillSignIn(user, "secret123");
        Client.press(-6);
        BaseScreen2 refused = Client.await(AccountFormScreen.class);
        Thread.sleep(1000);
        assertSame(refused, Client.start().getCurrentScreen()); // not tried again
        Client.signIn(user, "secret456");
        Client.menuEntry(31); // Sign out
        Client.await(StatusScreen.class);
        Client.press(-6); // Sign out
        Client.await(AccountFormScreen.class);
        Client.waitFor(() -> !Client.start().getConnection().isConnected());
        assertEquals("", ChatUtil.loadAccount().jid); // the stored password
    }

    /** Signing in while the server is down fails at the intro; once it is back, Retry signs in. */
    @Test
    public void c_retryAfterAnOutageSignsIn() throws Exception {
        new ProcessBuilder("sh", "-c", "p=$(cat ${SERVER_DATA:-/tmp/chat-server}/prosody.pid); kill $p; "
                + "while kill -0 $p 2>/dev/null; do sleep 0.2; done").start().waitFor();
        Client.fillSignIn(user, "secret456");
        Client.press(-6);
        Client.waitFor(() -> ChatController.overlay.getState() == 9999); // Connection failed
        new ProcessBuilder("stubs/prosody/start.sh").inheritIO().start().waitFor();
        Client.press(-6); // Retry
        Client.await(MainScreen.class);
    }
}
