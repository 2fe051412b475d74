/*
 * A screen that lists the user's key entries, held in AccountManager's keys vector and shared with
 * it by reference. New and edit open a KeyEditScreen. Delete removes the selected entry, saves and
 * refreshes the list. Save writes every entry to the key store and goes back. Key events pass
 * through MultiME's global handlers, and the __ methods forward to the superclass handling.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Screen for managing the user's key bindings
 */
public final class UserKeysScreen
    extends BaseScreen3
    implements ActionHandler, PublicKeys
{
    /** Vector of keys displayed in screen */
    public Vector keys;
    public Command3 saveCommand = new Command3(Strings.saveKeysLabel, Command3.SCREEN, 1);
    public Command3 newKeyCommand = new Command3(Strings.newKeyLabel, Command3.BACK, 3);
    /** Command for editing the selected key **/
    public Command3 editCommand = new Command3(Strings.editLabel, Command3.ACTION, 3);
    /** Command for deleting the selected key **/
    public Command3 deleteCommand = new Command3(Strings.deleteLabel, Command3.ACTION, 4);
    /** Command for exiting the screen */
    public Command3 exitCommand = new Command3(Strings.exitLabel, Command3.EXIT, 99);

    static {
        MultiME.classLoaded("du");
        new String("PLUGIN_USER_KEYS");
    }

    /**
     * The constructor loads settings first, then builds the menu and items, and calls setDisplay last,
     * once the commands exist.
     */
    public UserKeysScreen(FakeDisplay display) {
        Settings2.load();
        list = new ElementVector(Strings.keysTitle);
        // This holds the same vector object as AccountManager, so a removal at the delete command
        // shows up here too.
        keys = AccountManager.getInstance().keys;
        rebuildItems();
        setDisplay(display);
    }

    /**
     * Rebuilds the item choices.
     */
    public final void rebuildItems() {
        // Clearing first stops repeated calls from adding the same command twice. Edit and delete
        // are offered only while there are entries to select.
        commands.removeAllElements();
        addCommand(newKeyCommand);
        if (this.keys.isEmpty()) {
            removeCommand(editCommand);
            removeCommand(deleteCommand);
        }
        else {
            addCommand(editCommand);
            addCommand(deleteCommand);
        }
        addCommand(saveCommand);
        addCommand(exitCommand);
    }

    public final Paintable getItem(int index) {
        return (Paintable)this.keys.elementAt(index);
    }

    public final int getItemCount() {
        return this.keys.size();
    }

    /**
     * The tests are separate ifs, but only one command can match, because each command is its own
     * object.
     */
    public final void onCommand(Command3 c, Displayable d) {
        if (c == this.exitCommand) {
            returnToPrevious();
        }
        if (c == this.saveCommand) {
            saveKeys();
            returnToPrevious();
        }
        if (c == this.editCommand) {
            // The screen is passed twice here, while editKey passes previous as the second
            // argument instead.
            new KeyEditScreen(
                    super.display,
                    this,
                    this,
                    (KeyEntry)getSelectedRow()
            );
            return;
        }
        if (c == this.newKeyCommand) {
            new KeyEditScreen(
                    super.display,
                    this,
                    this,
                    null
            );
            return;
        }
        if (c == this.deleteCommand) {
            AccountManager acc = AccountManager.getInstance();
            // The order is remove, save, reload, then rebuild commands, which drops edit and
            // delete once the list becomes empty, and finally show.
            acc.keys.removeElement(getSelectedRow());
            saveKeys();
            reloadItems();
            rebuildItems();
            show();
            return;
        }        
    }

    /**
     * Launches editor for the selected key.
     */
    public final void editKey() {
        new KeyEditScreen(
                super.display,
                this.previous,
                this,
                (KeyEntry)this.getSelectedRow()
        );
    }

    /**
     * Writes all keys into the keystore
     */
    public final void saveKeys() {
        // Entries are written into one stream in list order, then stored under keys_db. An empty
        // list still writes a store, with no entries in it.
        DataOutputStream dos = KeyStore.openOutputStream();
        for (int i = 0; i < this.keys.size(); i++)
            ((KeyEntry)this.keys.elementAt(i)).write(dos);
        KeyStore.writeStore(dos, "keys_db", 0, true);
    }

    /**
     * Rebuilds the items and shows them in a list form.
     */
    public final void showCommandMenu() {
        // Commands are rebuilt first so the list form receives the current set.
        rebuildItems();
        new RoomListForm(
                super.display,
                this.previous,
                this,
                Strings.keysTitle,
                null,
                this.commands
        );
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("du");
        new String("PLUGIN_USER_KEYS");
    }

    /**
     * Key events go to MultiME.globalKeyPressed rather than straight to the superclass.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        super.__keyPressed(k);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
        super.__keyRepeated(k);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
        super.__keyReleased(k);
    }

    public static void staticSuperCleaningRoutine() {}
}
