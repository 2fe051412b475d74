/*
 * Checks the user key bindings screen (screen 4) against what is stored. command opens the left
 * soft menu and picks a command by its digit. edit fills the key editor and confirms it. restart
 * clears AccountManager's singleton so the bindings are read anew, showing that each change was
 * kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class UserKeysScreenTest {
    private static final int LEFT_SOFT = -6;

    private static void command(UserKeysScreen screen, Command3 command) {
        Emulator.press(LEFT_SOFT);
        // Menu digits start at '1': the command at index 0 is '1', and the one at index 2 is '3'.
        Emulator.press('1' + screen.commands.indexOf(command));
    }

    /** The bindings as the program reads them at its next start. */
    private static Vector restart() throws Exception {
        // Setting the static field to null makes the next getInstance build a new instance, as at
        // a start.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AccountManager.getInstance().keys;
    }

    private static void edit(char key, int entry) {
        KeyEditScreen editor = (KeyEditScreen) Emulator.current();
        ((TextInputItem) editor.items.elementAt(0)).setText(String.valueOf(key));
        ((ChoiceSetting) editor.items.elementAt(1)).setSelectedIndex(entry);
        Emulator.press(LEFT_SOFT);
    }

    /** A binding made, changed and deleted; each state is what the next start reads. */
    @Test
    public void bindingsAreMadeEditedDeletedAndKept() throws Exception {
        UserKeysScreen screen = (UserKeysScreen) Emulator.open(4);
        // A new binding is appended, so it lands at index before.
        int before = screen.keys.size();

        command(screen, screen.newKeyCommand);
        edit('7', 1);
        assertEquals(screen, Emulator.current());
        KeyEntry saved = (KeyEntry) restart().elementAt(before);
        assertEquals('7', saved.keyCode);
        assertEquals(1, saved.action);

        screen.setSelectedIndex(before);
        command(screen, screen.editCommand);
        edit('8', 2);
        assertEquals(before + 1, restart().size());
        // The label is the key, ": " and the entry's name. Entry 2 shows Strings.historyEntry.
        assertEquals("8: " + Strings.historyEntry, ((KeyEntry) restart().elementAt(before)).getLabel());

        // On a restarted emulator, pressing '8' must open SettingsForm2.
        Emulator.start();
        assertTrue(Emulator.press('8') instanceof SettingsForm2);

        screen = (UserKeysScreen) Emulator.open(4);
        screen.setSelectedIndex(before);
        command(screen, screen.deleteCommand);
        // Deleting brings both the screen's list and the stored list back to their first size.
        assertEquals(before, screen.keys.size());
        assertEquals(before, restart().size());
    }
}
