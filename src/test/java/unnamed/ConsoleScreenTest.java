/*
 * Tests the console screen's View, logging toggle and Clear commands against three logged stanzas
 * that each test sets up anew. The console is opened from the home screen's first row once the
 * stanzas are logged, and each command is run from the left soft key's menu by its digit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConsoleScreenTest {
    private static final int LEFT_SOFT = -6;
    private Connection connection;
    private ConsoleScreen console;

    /** Three stanzas logged by the connection, then the console opened from the home screen. */
    @Before
    public void openConsole() throws Exception {
        Emulator.start();
        // Emptying the entries and switching logging on lets every test start from exactly the
        // three stanzas below, which the counts of 3 and 1 rely on.
        PluginManager.getInstance().entries.removeAllElements();
        PluginManager.getInstance().enabled = true;
        connection = new Connection(new AccountSettings("u", "p"));
        // Levels 1 and 10 both reach the console, which counts all three entries.
        connection.log("<iq id='a'/>", 1);
        connection.log("<iq id='b'/>", 10);
        connection.log("<iq id='c'/>", 10);
        console = (ConsoleScreen) Emulator.open(0);
    }

    @After
    public void close() {
        connection.disconnect();
    }

    /** Runs the console command with this label from its menu. */
    private void command(String label) {
        // A command's digit is its position plus one, so the first command is '1'; a label that
        // matches no command presses nothing.
        for (int i = 0; i < console.commands.size(); i++) {
            if (((Command3) console.commands.elementAt(i)).key.equals(label)) {
                Emulator.press(LEFT_SOFT);
                Emulator.press('1' + i);
                return;
            }
        }
    }

    @Test
    public void viewShowsTheSelectedEntryInFull() {
        console.setSelectedIndex(1);
        command(Strings.viewLabel);
        Form details = (Form) Emulator.current();
        String text = ((StringItem) details.get(0)).getText();
        assertTrue(text, text.endsWith("<iq id='b'/>"));
    }

    @Test
    public void toggleStopsAndRestartsLogging() {
        command(Strings.toggleLabel);
        assertFalse(PluginManager.getInstance().enabled);
        connection.log("<iq id='d'/>", 10);
        // Still 3: with logging off, stanza d is not added.
        assertEquals(3, console.getCount());
        command(Strings.toggleLabel);
        connection.log("<iq id='e'/>", 10);
        assertEquals(4, console.getCount());
    }

    @Test
    public void clearRemovesUpToTheSelection() {
        console.setSelectedIndex(1);
        // With index 1 selected, Clear drops entries 0 and 1 (a and b) and leaves only c.
        command(Strings.clearLabel);
        assertEquals(1, console.getCount());
        assertTrue(console.getPluginAt(0).getText().endsWith("'c'/>"));
        assertSame(console, Emulator.current());
    }
}
