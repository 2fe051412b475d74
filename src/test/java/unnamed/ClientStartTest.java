package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starting the chat client with nothing stored, on a server host where nothing listens (then only a
 * port that closes at once): what startLogin picks, the keys reach it and the intro, and a sign-in
 * that fails ends there.
 */
public class ClientStartTest {
    @Test
    public void startsOnRegistrationThenSignInFailsAtTheIntro() throws Exception {
        System.setProperty("server.host", "127.0.0.2");
        Client.start();
        // No stored account: the intro asks for a registration, whose CAPTCHA can't be had.
        Client.waitFor(() -> ChatController.overlay.getState() == 8);
        Client.press(-7); // Back
        BaseScreen2 form = Client.await(AccountFormScreen.class);
        assertEquals("Sign in", form.connectionText);

        Client.fillSignIn("nobody", "secret123");
        Client.press(-6);
        Client.waitFor(() -> ChatController.overlay.getState() == 9999); // Connection failed
        IntroCanvas failed = ChatController.overlay;
        // Retry over the socket, to a port that closes each connection at once.
        java.net.ServerSocket closing = new java.net.ServerSocket(5222, 50, java.net.InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            try {
                while (true) {
                    closing.accept().close();
                }
            } catch (java.io.IOException e) {
            }
        }).start();
        Client.start().getConnection().setLoginMode(1);
        Client.press(-6); // Retry
        Client.waitFor(() -> ChatController.overlay != failed && ChatController.overlay.getState() == 9999);

        Client.press(-7); // Exit: the program ends
        Client.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.nimbuzz.Nimbuzz));
    }
}
