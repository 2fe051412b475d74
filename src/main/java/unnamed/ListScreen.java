package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;

/**
 * A form of items (check boxes, choices, fields, actions) on a BaseScreen3. Its default command
 * confirms: the subclass's save(), then back to the previous screen; Back leaves without saving.
 */
public class ListScreen extends BaseScreen3 {
    public Vector items = new Vector();
    public FakeDisplay host;
    public Command3 defaultCommand;

    public ListScreen(FakeDisplay display, Displayable previous, String title) {
        host = display;
        this.previous = previous;
        list = new ElementVector(title, true);
        defaultCommand = new Command3(Strings.okLabel, Command3.OK, 1);
        addCommand(defaultCommand);
    }

    /**
     * A form opens on an item that takes the focus.
     */
    public void onShow() {
        if (getSelectedRow() == null || !getSelectedRow().isFocusable()) {
            selectedIndex = nextFocusIndex(selectedIndex);
        }
    }

    public Paintable getItem(int index) {
        return (Paintable) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Lays the items out again (painting places them one under the other).
     */
    public void layoutItems() {
        repaint();
    }

    public void onCommand(Command3 command, Displayable displayable) {
        if (command == defaultCommand) {
            confirm();
        }
    }

    public void confirm() {
        save();
        returnToPrevious();
    }

    public void save() {
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }
}
