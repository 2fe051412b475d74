/*
 * Adds an entry through the record list and its editor, then edits it. A new ChatStore then reads
 * the records to show that both changes were stored and not only shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class RecordEditorTest {
    private static final int FIRE = -5, LEFT_SOFT = -6;

    /**
     * Sets the text and fires the editor's okCommand directly, as a user confirming would.
     */
    private static void ok(RecordEditor editor, String text) throws Exception {
        editor.setString(text);
        editor.commandAction((Command) Client.field(editor, "okCommand"), editor);
    }

    /** A new entry, then fire edits it; the archive read again holds it. */
    @Test
    public void entriesAreAddedEditedAndKept() throws Exception {
        RecordListScreen list = (RecordListScreen) Emulator.open(5);
        // The new entry lands at index before, the end of the list, which the later checks rely
        // on.
        int before = list.getItemCount();
        Emulator.press(LEFT_SOFT);
        ok((RecordEditor) Emulator.press('1'), "first note");
        assertSame(list, Emulator.current());
        assertEquals(before + 1, list.getItemCount());

        RecordEditor editor = (RecordEditor) Emulator.press(FIRE);
        assertEquals("first note", editor.getString());
        ok(editor, "second note");
        assertEquals("second note", list.getItem(before).getLabel());

        // Reading through a new ChatStore checks storage rather than the list; the edited entry
        // keeps type 1.
        ChatStore restarted = new ChatStore(1);
        assertEquals(before + 1, restarted.count());
        ChatMessage entry = restarted.getRecord(before);
        assertEquals("second note", entry.getText());
        assertEquals(1, entry.type);
    }
}
