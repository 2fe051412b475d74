/*
 * Tests how a file chosen in the file browser is shown by its kind: text in a TextBox, an image in
 * a Form, and sound played behind an Alert until Back. Empty text gives an empty box, while a
 * missing or empty image leaves the home screen shown. Files are written into LocalFiles.root(),
 * which the browser reaches as /root1/.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;

public class ContentViewerTest {

    /** One second of AMR-NB: "#!AMR\n" and 50 frames of 12.2 kbit/s (header and 31 bytes). */
    private static byte[] amr() {
        // 6 header bytes plus 50 frames of 32 bytes give 1606 bytes.
        byte[] data = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
        // Writes the frame header at 6, 38, 70 and so on up to 1574, one per frame; all other
        // bytes stay zero.
        for (int i = 6; i < data.length; i += 32) {
            data[i] = 0x3C;
        }
        return data;
    }

    /** The file browser's choice is shown by its kind: text, image, or media played until Back. */
    @Test
    public void filesAreShownByKind() throws Exception {
        ScreenHost home = Emulator.start();
        File dir = LocalFiles.root();
        Files.write(new File(dir, "note.txt").toPath(), "caf\u00e9".getBytes("UTF-8"));
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==");
        Files.write(new File(dir, "dot.png").toPath(), png);

        // The text is UTF-8, so the encoding setting is on while it is read and off again
        // afterwards, leaving the default for what follows.
        Settings2.getInstance().useEncoding = true;
        home.pathChosen("/root1/note.txt");
        Settings2.getInstance().useEncoding = false;
        assertEquals("caf\u00e9", ((TextBox) Emulator.current()).getString());

        // Each start() brings the home screen back before the next file is chosen.
        Emulator.start();
        home.pathChosen("/root1/dot.png");
        Form form = (Form) Emulator.current();
        assertEquals(1, ((ImageItem) form.get(0)).getImage().getWidth());

        Emulator.start();
        Files.write(new File(dir, "tone.amr").toPath(), amr());
        home.pathChosen("/root1/tone.amr");
        Alert alert = (Alert) Emulator.current();
        // The player is reached through the alert's listener, the ContentViewer that plays the
        // file.
        Player player = (Player) Client.field(Client.field(alert, "listener"), "player");
        assertEquals(Player.STARTED, player.getState());
        ContentViewer viewer = (ContentViewer) Client.field(alert, "listener");
        // Back on the alert must leave the player CLOSED.
        viewer.commandAction((Command) Client.field(viewer, "backCommand"), alert);
        assertEquals(Player.CLOSED, player.getState());
    }

    /** An empty text file shows an empty box; a file that cannot be read or shown, an error. */
    @Test
    public void emptyAndUnreadableFiles() throws Exception {
        ScreenHost home = Emulator.start();
        File dir = LocalFiles.root();
        Files.write(new File(dir, "empty.txt").toPath(), new byte[0]);
        home.pathChosen("/root1/empty.txt");
        assertEquals("", ((TextBox) Emulator.current()).getString());

        Files.write(new File(dir, "empty.png").toPath(), new byte[0]);
        for (String name : new String[] { "/root1/missing.png", "/root1/empty.png" }) {
            Emulator.start();
            home.pathChosen(name);
            // Neither file brings up a new screen: the home screen stays shown.
            assertEquals(home, Emulator.current());
        }
    }
}
