/*
 * A screen that lists the entries held by the PluginManager singleton. Its title item shows the
 * entry count and whether the manager is enabled. It builds a command list, shows the selected
 * entry's text in a DetailsDialog, flips the manager's enabled flag, and deletes every entry from
 * the first up to the selected one. Both the clear command and the 0 key lead to the same
 * clearHistory path. Raw key events go to MultiME's global handlers, and the double-underscore
 * methods reach the superclass handlers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class ConsoleScreen extends Dispatcher implements PublicKeys {

    static {
        MultiME.classLoaded("de");
        new String("PLUGIN_CONSOLE");
    }

    private SettingsStore settings;

    public PluginManager pluginManager;
    private Command3 clearCommand;
    private Command3 toggleCommand;
    private Command3 viewCommand;
    
    /**
     * Commands are created before rebuildCommands runs, and rebuildCommands, onShow and initView
     * all run before list, display and previous are assigned, so those inherited calls see the
     * fields before they are set.
     */
    public ConsoleScreen(FakeDisplay fakeDisplay, Displayable displayable) {
        GameApp.init();
        viewCommand = new Command3(Strings.viewLabel, Command3.ACTION, 5);
        toggleCommand = new Command3(Strings.toggleLabel, Command3.ACTION, 6);
        clearCommand = new Command3(Strings.clearLabel, Command3.ACTION, 10);
        settings = SettingsStore.getInstance();
        initialized = false;
        pluginManager = PluginManager.getInstance();
        rebuildCommands();
        onShow();
        initView();
        list = new ElementVector(Strings.consoleTitle);
        setDisplay(fakeDisplay);
        previous = displayable;
    }

    /**
     * Rebuilds the command set from scratch. Status and view come first and toggle and clear
     * always come last. Show is added only when showVisibilityItems is set, and hide is added only
     * when that flag is set and SettingsStore.isHidden() is false.
     */
    public final void rebuildCommands() {
        commands.removeAllElements();
        addCommand(statusItem);
        addCommand(viewCommand);
        if (Settings2.getInstance().showVisibilityItems) {
            addCommand(showItem);
            if (!SettingsStore.isHidden()) {
                addCommand(hideItem);
            }
        }
        addCommand(toggleCommand);
        addCommand(clearCommand);
    }

    public final void updateTitle() {
        // Produces text such as " (3)" or " (3) - Disabled".
        StringBuffer stringbuffer = new StringBuffer(" (").append(getCount()).append(")");

        if (!pluginManager.enabled) {
            stringbuffer.append(" - Disabled");
        }
        // getItems() must already hold an element at index 1, or setElementAt throws.
        getItems().setElementAt(stringbuffer.toString(), 1);
    }

    public final int getCount() {
        return pluginManager.count();
    }

    /**
     * If getEntry throws, for example on an out-of-range index, the placeholder entry is returned
     * instead. A null from getEntry is passed through as null.
     */
    public final ChatMessage getPluginAt(int i) {
        ChatMessage logEntry = new ChatMessage(1, "local", null, null);
        try {
            logEntry = pluginManager.getEntry(i);
        } catch (Exception exception) {
        }
        return logEntry;
    }

    public final void showDetails() {
        ChatMessage logEntry = getPluginAt(selectedIndex);
        String text = "";
        // A failing toString, such as on a null entry, leaves the text empty, so the dialog still
        // opens.
        try {
            text = logEntry.toString();
        } catch (Exception exception) {
        }
        new DetailsDialog(display, this, text);
    }

    public final void onCommand(Command3 chosenCommand, Displayable displayable) {
        // The superclass handles every command first. The null check below only gates clear, so
        // view and toggle act even when getEntry returned null.
        super.onCommand(chosenCommand, displayable);
        ChatMessage logEntry = getPluginAt(selectedIndex);
        if (chosenCommand == viewCommand) {
            showDetails();
        }
        if (chosenCommand == toggleCommand) {
            pluginManager.enabled = !pluginManager.enabled;
            refreshScreen();
        }
        if (logEntry == null) {
            return;
        }

        if (chosenCommand == clearCommand) {
            clearHistory();
        }
    }

    /**
     * When the selection is the last entry, the whole vector is emptied. Otherwise entries 0
     * through selectedIndex are removed from the front, so selectedIndex 2 removes the first
     * three. If an exception occurs, the remaining removals are skipped, but initView and
     * refreshScreen still run.
     */
    private void clearHistory() {
        try {
            if (selectedIndex + 1 == pluginManager.count()) {
                pluginManager.entries.removeAllElements();
                lineCache = null;
            } else {
                for (int i = 0; i < selectedIndex + 1; i++) {
                    pluginManager.entries.removeElementAt(0);
                }
            }
            // Both branches end with lineCache holding a new empty Vector.
            lineCache = new Vector();
        } catch (Exception ex) {
        }
        initView();
        refreshScreen();
    }

    public final void onRefresh() {
        super.onRefresh();
    }

    public final void clearEntries() {
        clearHistory();
    }

    public final void onKeyCode(int keyCode) {

        // KEY_NUM0 triggers the same deletion as the clear command.
        if (keyCode == KEY_NUM0) {
            clearHistory();
        }
    }
    
    /**
     * Repeats the static initializer's work so it can be run again on request.
     */
    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("de");
        new String("PLUGIN_CONSOLE");
    }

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

    public static void staticSuperCleaningRoutine() {
    }
}
