package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starting the chat client with nothing stored: what startLogin picks, and the keys reach it and
 * the intro.
 */
public class ClientStartTest {
    @Test
    public void startsOnRegistrationThenSignInWithTheIntro() throws Exception {
        ChatController app = Client.start();
        // No stored account: the intro asks for a registration, whose form needs the user.
        BaseScreen2 form = Client.await(AccountFormScreen.class);
        assertEquals("Create a new account", form.connectionText);

        Client.press(-7);
        form = Client.await(AccountFormScreen.class);
        assertEquals("Sign in", form.connectionText);

        Client.fillSignIn("nobody" + System.nanoTime(), "secret123");
        Client.press(-6);
        assertTrue(ChatController.overlay instanceof IntroCanvas);
        assertEquals(1, ((IntroCanvas) ChatController.overlay).getState());

        Client.press(-7); // the intro's Cancel: the program ends
        Client.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.nimbuzz.Nimbuzz));
    }
}
