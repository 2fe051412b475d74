/*
 * Lists the records of archive storeId as text rows and opens RecordEditor on them, with index -1
 * for a new record or the selected index for an existing one. reload builds the rows again from a
 * new ChatStore and then calls reloadItems, and getItem and getItemCount give these rows to
 * BaseScreen3.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;

/**
 * The entries of message archive storeId, one row each; fire edits the selected entry
 * (RecordEditor), the menu also makes a new one.
 */
public final class RecordListScreen extends BaseScreen3 {
    private int storeId;
    private Vector rows = new Vector();
    private Command3 newCommand = new Command3(Strings.newLabel, Command3.SCREEN, 1);
    private Command3 editCommand = new Command3(Strings.editLabel, Command3.ACTION, 2);

    public RecordListScreen(FakeDisplay display, Displayable previous, int storeId) {
        this.storeId = storeId;
        list = new ElementVector(Strings.archiveEntry, true);
        addCommand(newCommand);
        addCommand(editCommand);
        // The rows are filled before setDisplay, so the list has its entries when the screen is
        // set on the display.
        reload();
        setDisplay(display);
        this.previous = previous;
    }

    /**
     * Reads the archive again.
     */
    public void reload() {
        ChatStore store = new ChatStore(storeId);
        rows = new Vector();
        for (int i = 0; i < store.count(); i++) {
            String text = store.getRecord(i).getText();
            // A record with null text becomes an empty row, so row i still matches record i and
            // the row count equals store.count().
            rows.addElement(new TextItem(text != null ? text : ""));
        }
        reloadItems();
    }

    public Paintable getItem(int index) {
        return (Paintable) rows.elementAt(index);
    }

    public int getItemCount() {
        return rows.size();
    }

    public void onCommand(Command3 command, Displayable displayable) {
        if (command == newCommand) {
            new RecordEditor(display, this, -1, storeId, this);
        } else if (command == editCommand && getSelectedRow() != null) {
            new RecordEditor(display, this, selectedIndex, storeId, this);
        }
    }

    public void onPrimary() {
        // Fire edits when a row is selected and otherwise, for example in an empty archive, makes
        // a new record.
        onCommand(getSelectedRow() != null ? editCommand : newCommand, this);
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }
}
