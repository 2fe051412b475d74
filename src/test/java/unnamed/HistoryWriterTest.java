/*
 * Turns history saving on in the emulated program, hands chat messages to contacts and then reads
 * back the files written under the folder that LocalFiles.root() maps "/root1/" to. The first test
 * picks the folder through the history settings form and the file browser. The second sets the
 * fields of Settings2.getInstance() directly and switches them off again in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HistoryWriterTest {
    private static final int LEFT_SOFT = -6;

    /**
     * History switched on and its folder chosen in the history settings; each message a contact
     * gets is then added to the contact's file in that folder.
     */
    @Test
    public void messagesAreAppendedToTheContactsFile() throws Exception {
        ScreenHost home = Emulator.start();
        File dir = new File(LocalFiles.root(), "history");
        // The folder must exist before the file browser is opened, so that choose can find its
        // "history/" row.
        dir.mkdir();
        SettingsForm2 form = (SettingsForm2) Emulator.open(2);
        ((TextSetting) form.items.elementAt(0)).value = true;
        ((TextSetting) form.items.elementAt(1)).value = false;
        Emulator.press(LEFT_SOFT);
        Emulator.press('1');
        // Fires on the "root1/" row and then on "history/", so the folder made above is the one
        // chosen.
        LocalFiles.choose("root1/", "history/");
        Emulator.press(LEFT_SOFT);
        assertEquals(form, Emulator.current());
        Emulator.press(LEFT_SOFT);
        Emulator.press('2');
        assertEquals(home, Emulator.current());
        // The chosen folder is kept as an emulator path; "/root1/" resolves to root(), so the file
        // lands in dir.
        assertEquals("/root1/history/", Settings2.getInstance().historyPath);

        Contact bob = new Contact("bob@localhost", "Bob", 0, null);
        bob.onEvent(new ChatMessage(2, "bob@localhost", null, "hello"));
        bob.onEvent(new ChatMessage(2, "bob@localhost", "news", "again"));
        // Switched off before reading so that later tests in this run do not write history.
        Settings2.getInstance().saveHistory = false;
        String text = new String(Files.readAllBytes(new File(dir, "bob@localhost.txt").toPath()), "UTF-8");
        // Each entry is a "[dd.dd.dd dd:dd] sender:" line, the subject line if there is one, the
        // body and a blank line, all ending in CRLF; the second entry's subject "news" comes
        // before its body "again".
        assertTrue(text, text.matches("(?s)\\[\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d\\] bob@localhost:\r\nhello\r\n\r\n"
                + "\\[.*\\] bob@localhost:\r\nnews\r\nagain\r\n\r\n"));
    }

    /** Encoded and with hidden names: UTF-8 text, one file per contact, not named after it. */
    @Test
    public void encodedHistoryWithHiddenNames() throws Exception {
        Emulator.start();
        File dir = new File(LocalFiles.root(), "hidden");
        dir.mkdir();
        Settings2 settings = Settings2.getInstance();
        settings.saveHistory = true;
        settings.historyPath = "/root1/hidden/";
        settings.encodeHistory = settings.encryptHistoryNames = true;
        try {
            Contact ann = new Contact("ann@localhost", "Ann", 0, null);
            ann.onEvent(new ChatMessage(2, "ann", null, "caf\u00e9"));
            ann.onEvent(new ChatMessage(2, "ann", null, "na\u00efve"));
            File[] files = dir.listFiles();
            // Both messages go to the same single file.
            assertEquals(1, files.length);
            assertTrue(files[0].getName().indexOf("ann") < 0);
            String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
            assertTrue(text, text.contains("caf\u00e9") && text.contains("na\u00efve"));
        } finally {
            // Runs even when an assertion fails, so these flags do not stay on for other tests.
            settings.encodeHistory = settings.encryptHistoryNames = settings.saveHistory = false;
        }
    }
}
