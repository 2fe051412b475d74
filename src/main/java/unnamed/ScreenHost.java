package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * The home screen of the second program: the list of its screens. Fire (or the entry's number
 * in the menu, or a key binding) opens one. It is also the program's controller: it holds the
 * contacts of the current group, the contact list and the connection, and sends stanzas.
 */
public class ScreenHost extends BaseScreen3 implements DirectoryListener, CommandListener {
    public Vector currentGroup = new Vector();
    public ScreenHost canvas = this;
    public Connection connection;
    public ContactList contacts = new ContactList();
    private GameApp app;
    private Vector rows = new Vector();
    private EditTextBox editor;
    private String note;
    private Command editorBack = new Command(Strings.BACK, Command.BACK, 1);
    private TextBox inviteBox;
    private Command inviteOk = new Command(Strings.okLabel, Command.OK, 1);

    public ScreenHost(GameApp app, FakeDisplay display) {
        this.app = app;
        list = new ElementVector(Strings.homeTitle, true);
        String[] labels = { Strings.consoleEntry, Strings.settingsEntry, Strings.historyEntry,
                Strings.skinsEntry, Strings.keysEntry, Strings.archiveEntry, Strings.filesEntry,
                Strings.editorEntry, Strings.inviteEntry, Strings.registerEntry, Strings.aboutEntry,
                Strings.helpEntry, Strings.contactsEntry, Strings.exitEntry };
        for (int i = 0; i < labels.length; i++) {
            addCommand(new Command3(labels[i], Command3.SCREEN, i));
            rows.addElement(new TextItem(labels[i]));
        }
        setDisplay(display);
    }

    /**
     * Opens entry number index of the list.
     */
    public void open(int index) {
        switch (index) {
        case 0:
            new ConsoleScreen(display, this);
            break;
        case 1:
            new SettingsForm(display, this);
            break;
        case 2:
            new SettingsForm2(display, this);
            break;
        case 3:
            new SkinListScreen(display, this);
            break;
        case 4:
            new UserKeysScreen(display);
            break;
        case 5:
            new RecordListScreen(display, this, 1);
            break;
        case 6:
            new DirectoryBrowser(null, display, this, this, false);
            break;
        case 7:
            editor = new EditTextBox(display, this, note, Strings.editorEntry, 0);
            editor.addCommand(editorBack);
            editor.setCommandListener(this);
            display.setCurrent(editor);
            break;
        case 8:
            boolean joined = false;
            for (int i = 0; i < currentGroup.size(); i++) {
                joined |= ((Contact) currentGroup.elementAt(i)).kind == 4;
            }
            if (joined) {
                // the JID of the contact to invite; the form then offers the rooms
                inviteBox = new TextBox(Strings.inviteEntry, null, 100, TextField.EMAILADDR);
                inviteBox.addCommand(inviteOk);
                inviteBox.addCommand(editorBack);
                inviteBox.setCommandListener(this);
                display.setCurrent(inviteBox);
            } else {
                Alerts.show(3, null, Strings.noRoom);
            }
            break;
        case 9:
            new RegistrationController(AppContext.getInstance().account, display, this);
            break;
        case 10:
            new AboutScreen(this, Strings.aboutEntry, Strings.aboutText, display, this);
            break;
        case 11:
            new HelpScreen(this, Strings.helpEntry, Strings.helpText, display, this);
            break;
        case 12:
            contacts.setDisplay(display);
            break;
        case 13:
            app.destroyApp(true);
            app.notifyDestroyed();
            break;
        }
    }

    /**
     * A file chosen in the file browser is shown by its kind: image, sound or video, else text.
     */
    public void pathChosen(String path) {
        String name = path.toLowerCase();
        int type = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif") ? 2
                : name.endsWith(".wav") || name.endsWith(".mid") || name.endsWith(".mp3")
                        || name.endsWith(".amr") || name.endsWith(".3gp") ? 1 : 3;
        new ContentViewer(display, path, type);
    }

    /**
     * The text editor's own commands act on the text; Back keeps the text for the next time.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == inviteBox) {
            display.setCurrent(this);
            if (command == inviteOk) {
                new MucInviteForm(display, this, new Contact(inviteBox.getString(), null, 5, null));
            }
            return;
        }
        if (MultiME.previewCommandAction(this, command, displayable) || editor.handleCommand(command)) {
            return;
        }
        note = editor.getString();
        editor.returnToPrevious();
    }

    /**
     * Event -100: the client's identity changed, so the presence is sent again.
     */
    public void dispatch(int event, Object arg) {
        if (event == -100 && connection != null) {
            connection.send(new Request("presence"));
        }
        repaint();
    }

    /**
     * Shows the home screen again with the settings just saved; times are shown in their time zone.
     */
    public void refreshAll() {
        TimeUtil.setTimezoneHours(Settings2.getInstance().offset);
        setFullScreenMode(fullScreen);
        repaint();
    }

    public void send(Stanza stanza) {
        if (connection != null) {
            connection.send(stanza);
        }
    }

    public Paintable getItem(int index) {
        return (Paintable) rows.elementAt(index);
    }

    public int getItemCount() {
        return rows.size();
    }

    public void onCommand(Command3 command, Displayable displayable) {
        open(commands.indexOf(command));
    }

    public String getOkLabel() {
        return Strings.openLabel;
    }

    public void onPrimary() {
        open(selectedIndex);
    }

    public String getBackLabel() {
        return Strings.exitEntry;
    }

    public void onBack() {
        open(13);
    }

    /**
     * Runs the key bindings: a key bound to an entry opens it.
     */
    public void onKeyCode(int keyCode) {
        Vector keys = AccountManager.getInstance().keys;
        for (int i = 0; i < keys.size(); i++) {
            KeyEntry key = (KeyEntry) keys.elementAt(i);
            if (key.keyCode == keyCode) {
                open(key.action);
                return;
            }
        }
    }
}
