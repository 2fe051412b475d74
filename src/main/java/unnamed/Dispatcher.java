package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * A list of messages on a BaseScreen3: the subclass gives them through getCount and
 * getPluginAt; each is shown as one row (its first line), rebuilt when their number changes.
 * Its own commands: back (statusItem), and show/hide of the program (showItem, hideItem).
 */
public class Dispatcher extends BaseScreen3 {
    public boolean initialized;
    public Vector lineCache = new Vector();
    public Command3 statusItem = new Command3(Strings.BACK, Command3.BACK, 1);
    public Command3 showItem = new Command3(Strings.showLabel, Command3.SCREEN, 8);
    public Command3 hideItem = new Command3(Strings.hideLabel, Command3.SCREEN, 9);

    public int getCount() {
        return 0;
    }

    public ChatMessage getPluginAt(int index) {
        return null;
    }

    public void updateTitle() {
    }

    public ElementVector getItems() {
        return list;
    }

    public void onShow() {
        initialized = false;
    }

    /**
     * Rebuilds the rows from the messages; the selection stays, or goes to the last row.
     */
    public void initView() {
        lineCache = new Vector();
        for (int i = 0; i < getCount(); i++) {
            ChatMessage message = getPluginAt(i);
            String text = message != null ? message.toString() : "";
            int newline = text.indexOf('\n');
            lineCache.addElement(new TextItem(newline < 0 ? text : text.substring(0, newline)));
        }
        if (selectedIndex < 0 || selectedIndex >= lineCache.size()) {
            selectedIndex = lineCache.size() - 1;
        }
        initialized = true;
    }

    public void onRefresh() {
        initView();
        updateTitle();
    }

    public void refreshScreen() {
        updateTitle();
        repaint();
    }

    public Paintable getItem(int index) {
        return (Paintable) lineCache.elementAt(index);
    }

    public int getItemCount() {
        if (!initialized || lineCache == null || lineCache.size() != getCount()) {
            onRefresh();
        }
        return lineCache.size();
    }

    public void onCommand(Command3 command, Displayable displayable) {
        if (command == statusItem) {
            returnToPrevious();
        } else if (command == showItem) {
            SettingsStore.setHidden(false);
            show();
        } else if (command == hideItem) {
            SettingsStore.setHidden(true);
            display.setCurrent(null);
        }
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }
}
