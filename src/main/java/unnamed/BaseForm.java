/*
 * Holds numbered entries in a vector and shows them as the rows of a BaseScreen3 list. Fire
 * (through onPrimary) and digit keys both go through activateSelected, which does nothing in this
 * class, and Back returns to the previous screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * A numbered list of entries on a BaseScreen3: fire or a digit key (1..9, 0 for the tenth)
 * selects an entry through activateSelected.
 */
public class BaseForm extends BaseScreen3 {
    public Displayable previousDisplayable;
    private FormContext context;
    private Vector entries = new Vector();

    public BaseForm(String title, FormContext context) {
        this.context = context;
        list = new ElementVector(title, true);
    }

    public void addEntry(String key, int id, int value) {
        NumberedListItem item = new NumberedListItem(key, id, value, context);
        // position is the entry's zero-based index, taken before the entry is added.
        item.position = entries.size();
        entries.addElement(item);
    }

    public ListItem getCurrentItem() {
        return (ListItem) getSelectedRow();
    }

    public void activateSelected() {
    }

    public Paintable getItem(int index) {
        return (Paintable) entries.elementAt(index);
    }

    public int getItemCount() {
        return entries.size();
    }

    public String getOkLabel() {
        return Strings.selectLabel;
    }

    public void onPrimary() {
        activateSelected();
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }

    public void onKeyCode(int keyCode) {
        // Keys '1' to '9' give 0 to 8 and '0' gives 9, so '3' selects the third entry; non-digit
        // keys and digits past the last entry are ignored.
        int position = keyCode == '0' ? 9 : keyCode - '1';
        if (keyCode >= '0' && keyCode <= '9' && position < entries.size()) {
            selectedIndex = position;
            activateSelected();
        }
    }
}
