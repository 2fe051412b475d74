/*
 * Drives the skin screen (screen 3) row by row and checks the colours ThemeApplier then holds and
 * the skin file written. select fires on a labelled row. LocalFiles.choose steps through the file
 * picker one folder or file at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SkinListScreenTest {
    private static final int FIRE = -5, LEFT_SOFT = -6;

    /** Fires on the skin screen's row with this label. */
    private static void select(SkinListScreen screen, String label) {
        // If several rows match, the last is selected. If none matches, Fire acts on whichever row
        // was already selected.
        for (int i = 0; i < screen.items.size(); i++) {
            if (label.equals(((TextItem) screen.items.elementAt(i)).label)) {
                screen.setSelectedIndex(i);
            }
        }
        Emulator.press(FIRE);
    }

    /**
     * A bundled skin applied, saved to a folder, reset, reloaded, and a skin file loaded.
     */
    @Test
    public void skinsAreAppliedSavedResetAndLoaded() throws Exception {
        Emulator.start();
        Settings2.getInstance().themeEnabled = true;
        File dir = new File(LocalFiles.root(), "skins");
        dir.mkdir();
        SkinListScreen screen = (SkinListScreen) Emulator.open(3);
        // Sets every choice setting to its second entry. That is the skin Apply must turn into
        // background 0x202020.
        for (int i = 0; i < screen.items.size(); i++) {
            if (screen.items.elementAt(i) instanceof ChoiceSetting) {
                ((ChoiceSetting) screen.items.elementAt(i)).setSelectedIndex(1);
            }
        }
        select(screen, Strings.apply);
        assertEquals(0x202020, ThemeApplier.background);

        select(screen, Strings.saveSkin);
        LocalFiles.choose("root1/", "skins/");
        Emulator.press(LEFT_SOFT);
        File saved = new File(dir, "skin.txt");
        assertEquals(SkinManager.serialize(), new String(Files.readAllBytes(saved.toPath())));

        // Default colours give background 0xFFFFFF. Reload then restores 0x202020 from the applied
        // skin.
        select(screen, Strings.defaultColours);
        assertEquals(0xFFFFFF, ThemeApplier.background);
        select(screen, Strings.reloadSkin);
        assertEquals(0x202020, ThemeApplier.background);

        // Each line is key=hex, ended by CRLF. Loading it must yield background 0x123456 and text
        // 0xABCDEF.
        Files.write(saved.toPath(), "background=123456\r\ntext=ABCDEF\r\n".getBytes());
        select(screen, Strings.loadSkin);
        LocalFiles.choose("root1/", "skins/", "skin.txt");
        assertEquals(0x123456, ThemeApplier.background);
        assertEquals(0xABCDEF, ThemeApplier.text);
        // After loading a file, the picker must hand back to the skin screen.
        assertEquals(screen, Emulator.current());
        SkinManager.reset();
        SkinManager.refresh();
    }
}
