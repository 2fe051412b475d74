package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The phone book import, on a handset phone book of three contacts (the vCard file of
 * pim.contacts). Needs the Prosody of stubs/prosody/start.sh.
 */
public class PhoneBookTest {
    @Test
    public void pickedContactsAreImportedAndKept() throws Exception {
        File book = File.createTempFile("contacts", ".vcf");
        Files.write(book.toPath(), ("BEGIN:VCARD\nVERSION:3.0\nN:Berg;Anna;;;\nTEL;TYPE=CELL:+49170111\nEND:VCARD\n"
                + "BEGIN:VCARD\nVERSION:3.0\nN:Lund;Per;;;\nTEL;TYPE=HOME:+4630222\nEND:VCARD\n"
                + "BEGIN:VCARD\nVERSION:3.0\nN:Moe;Kari;;;\nTEL;TYPE=WORK:+4722333\nTEL;TYPE=CELL:+4790444\nEND:VCARD\n")
                .getBytes("UTF-8"));
        System.setProperty("pim.contacts", book.getPath());
        Client.keepStores();
        Client.signIn(Client.newAccount("secret"), "secret");
        Client.menu(5); // Phone book, empty
        Client.await(ItemSelectionScreen.class);
        Client.menu(0); // Import
        BaseScreen2 list = Client.await(ItemSelectionScreen.class);
        assertArrayEquals(new String[] { "Anna Berg +49170111", "Per Lund +4630222", "Kari Moe +4722333" }, names(list));
        Client.press(-5);
        Client.press(-2);
        Client.press(-2);
        Client.press(-5);
        Client.press(-6);
        Client.waitFor(() -> ChatController.getText(12007).equals(((StatusScreen) Client.start().getCurrentScreen()).messageText));
        Client.press(-6);
        Client.await(MainScreen.class);
        Client.restart(PhoneBookTest.class, "imported");
    }

    /** After the restart, signed in again: the phone book lists the two imported contacts. */
    public static void imported() throws Exception {
        Client.signIn(Client.start().getCurrentAccount().name, "secret");
        Client.menu(5);
        assertArrayEquals(new String[] { "Anna Berg +49170111", "Kari Moe +4722333" }, names(Client.await(ItemSelectionScreen.class)));
    }

    /** The entries a phone book screen lists: name and first number. */
    private static String[] names(BaseScreen2 screen) throws Exception {
        UserProfile[] profiles = (UserProfile[]) Client.field(screen, "profiles");
        String[] names = new String[profiles.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles[i].getDisplayName() + " " + profiles[i].getAttributeNames()[0];
        }
        return names;
    }
}
