/*
 * Builds a form with a key text field and a choice of home-screen entries, prefilled from the
 * entry being edited. Save writes the result into that entry, or into a new one in the owner's
 * list, before the owner stores and relists the bindings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;

/**
 * Edits one key binding, or makes a new one when entry is null: the key (a character typed) and
 * the home-screen entry it opens. OK stores the bindings through the owner.
 */
public final class KeyEditScreen extends ListScreen {
    private UserKeysScreen owner;
    private KeyEntry entry;
    private TextInputItem keyItem;
    private ChoiceSetting actionItem;

    public KeyEditScreen(FakeDisplay display, Displayable previous, UserKeysScreen owner, KeyEntry entry) {
        super(display, previous, Strings.keysTitle);
        this.owner = owner;
        this.entry = entry;
        keyItem = new TextInputItem(display, Strings.keyLabel,
                entry != null ? String.valueOf((char) entry.keyCode) : null, null, 0);
        items.addElement(keyItem);
        actionItem = new ChoiceSetting(display, Strings.entryLabel);
        // The choices follow the canvas commands in order, so the selected index is the entry
        // index kept in action.
        Vector entries = AppContext.getInstance().canvas.commands;
        for (int i = 0; i < entries.size(); i++) {
            actionItem.append(((Command3) entries.elementAt(i)).key);
        }
        actionItem.setSelectedIndex(entry != null ? entry.action : 0);
        items.addElement(actionItem);
        setDisplay(display);
        this.previous = previous;
    }

    public void save() {
        String key = keyItem.getText();
        // With no key typed, nothing changes.
        if (key == null || key.length() == 0) {
            return;
        }
        String name = (String) actionItem.options.elementAt(actionItem.selectedIndex);
        if (entry == null) {
            // Only the first character is kept: typing "ab" binds 'a'.
            owner.keys.addElement(new KeyEntry(key.charAt(0), actionItem.selectedIndex, name));
        } else {
            entry.keyCode = key.charAt(0);
            entry.action = actionItem.selectedIndex;
            entry.name = name;
        }
        // The bindings are stored first, then the rows are rebuilt, so the list shows the edit.
        owner.saveKeys();
        owner.rebuildItems();
    }
}
