/*
 * Picks a large font under Settings, Display and fonts, then restarts the client, and largeFont
 * checks that the chosen index was kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Needs the Prosody of stubs/prosody/start.sh. */
public class OptionsScreenTest {
    @Test
    public void fontSizeKeptAfterRestart() throws Exception {
        String user = Client.newAccount("secret1");
        Client.keepStores();
        Client.signIn(user, "secret1");
        Client.menu(6); // Settings
        Client.await(AccountSettingsScreen.class);
        Client.press(-2);
        Client.press(-2);
        Client.press(-5); // Display and fonts
        OptionsScreen page = (OptionsScreen) Client.await(OptionsScreen.class);
        // Steps down until the fourth item is selected, the index 3 that largeFont expects back.
        while (page.getSelectedItem() != page.items[3]) { // Font size: large
            Client.press(-2);
        }
        Client.press(-5);
        Client.press(-6);
        Client.await(AccountSettingsScreen.class);
        // Names the method to run after the restart by its class and name.
        Client.restart(OptionsScreenTest.class, "largeFont");
    }

    public static void largeFont() throws Exception {
        // The account is not signed in again, yet the stored font index is already in effect.
        Client.await(AccountFormScreen.class); // not remembered: the sign-in form
        assertEquals(3, BaseScreen2.getDefaultFontIndex());
    }
}
