/*
 * Tests the second program through its home screen: each listed row opens its screen, a choice is
 * picked from a full-screen list, settings are saved and read back, times follow the saved offset,
 * and the text editor cuts and pastes through the phrase bank. Each test starts from
 * Emulator.start(), which shows the home screen again, and drives screens by key presses on the
 * event thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class GameAppTest {
    private static final int FIRE = -5, LEFT_SOFT = -6, DOWN = -2;

    @Test
    public void homeOpensEveryScreen() throws Exception {
        ScreenHost home = Emulator.start();
        // A room in the current group and an account on a host that cannot be resolved are set
        // before the screens are opened.
        home.currentGroup.addElement(new ChatRoom("room@conference.localhost", "me"));
        AppContext.getInstance().account = new AccountSettings("nobody", "none");
        AppContext.getInstance().account.host = "host.invalid";
        // registration last: its failed connection brings the home screen back later
        int[] entries = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 9 };
        // screens[i] is the class expected for entries[i], so row 9 must yield a WaitScreen and
        // row 8 a plain TextBox.
        Class[] screens = { ConsoleScreen.class, SettingsForm.class, SettingsForm2.class,
                SkinListScreen.class, UserKeysScreen.class, RecordListScreen.class,
                DirectoryBrowser.class, EditTextBox.class, javax.microedition.lcdui.TextBox.class,
                AboutScreen.class, HelpScreen.class, WaitScreen.class };
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i], Emulator.open(entries[i]).getClass());
        }
        Emulator.start();
        // The left soft key on home opens the room list, and '2' there opens the main settings.
        assertEquals(RoomListForm.class, Emulator.press(LEFT_SOFT).getClass());
        assertEquals(SettingsForm.class, Emulator.press('2').getClass());
    }

    @Test
    public void choiceIsPickedFromFullScreenList() throws Exception {
        SettingsForm form = (SettingsForm) Emulator.open(1);
        int layout = -1;
        // Keeps the last ChoiceSetting's index; with none, layout stays -1 and elementAt throws.
        for (int i = 0; i < form.items.size(); i++) {
            if (form.items.elementAt(i) instanceof ChoiceSetting) {
                layout = i;
            }
        }
        ChoiceSetting choice = (ChoiceSetting) form.items.elementAt(layout);
        int before = choice.selectedIndex;
        form.setSelectedIndex(layout);
        assertTrue(Emulator.press(FIRE) instanceof ItemListForm);
        // One row down in the list, then fire picks it: a choice at index 0 ends at 1, and the
        // form is shown again.
        Emulator.press(DOWN);
        assertSame(form, Emulator.press(FIRE));
        assertEquals(before + 1, choice.selectedIndex);
    }

    @Test
    public void mainSettingsAreSavedAndReadBack() throws Exception {
        ScreenHost home = Emulator.start();
        SettingsForm form = (SettingsForm) Emulator.open(1);
        boolean name = Settings2.getInstance().name;
        // nextFocusIndex(-1) answers the first focusable item, which fire then toggles.
        form.setSelectedIndex(form.nextFocusIndex(-1));
        Emulator.press(FIRE);
        assertSame(home, Emulator.press(LEFT_SOFT));
        // Putting the old value back in memory before load() makes the assertion see the stored
        // value, not the one just changed.
        Settings2.getInstance().name = name;
        Settings2.load();
        assertEquals(!name, Settings2.getInstance().name);
    }

    /** Times are shown in the time zone saved in the settings. */
    @Test
    public void timesFollowTheSavedTimeZone() throws Exception {
        ScreenHost home = Emulator.start();
        SettingsForm form = (SettingsForm) Emulator.open(1);
        for (Object item : form.items) {
            if (item instanceof NumberField && ((NumberField) item).label.equals(Strings.offsetLabel)) {
                ((NumberField) item).setText("-3");
            }
        }
        assertSame(home, Emulator.press(LEFT_SOFT));
        ChatMessage message = new ChatMessage(2, "bob", null, "hi");
        // Timestamp 0 is 1 January 1970, 00:00 UTC; at offset -3 that is 21:00 on 31 December
        // 1969, hence "31.12.69 21:00".
        message.timestamp = 0;
        assertEquals("[31.12.69 21:00] bob: hi", message.toString());
    }

    @Test
    public void textEditorCutsAndPastes() throws Exception {
        ScreenHost home = Emulator.start();
        EditTextBox editor = (EditTextBox) Emulator.open(7);
        editor.setString("hello big world");
        // The home screen handles the editor's commands; cut opens a dialog naming the text to
        // cut.
        home.commandAction(editor.cutCommand, editor);
        TextActionDialog cut = (TextActionDialog) Emulator.current();
        cut.setString("big ");
        cut.commandAction(cut.okCommand, cut);
        assertEquals("hello world", editor.getString());
        // The cut text is kept in the phrase bank, where insertCommand takes it from.
        assertEquals("big ", PhraseBank.getInsertText());
        home.commandAction(editor.insertCommand, editor);
        assertTrue(editor.getString().indexOf("big") >= 0);
        // A BACK command sent for the editor returns to the home screen.
        home.commandAction(new Command("Back", Command.BACK, 1), editor);
        assertSame(home, Emulator.current());
        // Opening row 7 again shows the editor's text as it was left, and PhraseBank.isAvailable()
        // answers false at the end.
        assertEquals(editor.getString(), ((EditTextBox) Emulator.open(7)).getString());
        assertFalse(PhraseBank.isAvailable());
    }
}
