package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Needs the Prosody of stubs/prosody/start.sh. */
public class AutoSignInTest {
    @Test
    public void rememberedAccountSignsInByItself() throws Exception {
        String user = Client.newAccount("secret1");
        Client.keepStores();
        Client.start();
        Client.await(AccountFormScreen.class);
        Client.press(-7); // from registration back to sign-in
        AccountFormScreen form = (AccountFormScreen) Client.await(AccountFormScreen.class);
        Client.fillSignIn(user, "secret1");
        while (form.getSelectedItem() != form.items[form.items.length - 1]) {
            Client.press(-2);
        }
        Client.press(-5); // "remember"
        Client.press(-6);
        Client.await(MainScreen.class);
        Client.restart(AutoSignInTest.class, "signedIn");
    }

    /** After the restart, with no input: signed in, and the setup a first sign-in leads to shows. */
    public static void signedIn() throws Exception {
        Client.await(AccountSettingsScreen.class);
        assertTrue(Client.start().getConnection().isConnected());
    }
}
