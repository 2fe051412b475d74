package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Custom key-value-based list dialog.
 */
public final class RoomListForm extends BaseForm implements PublicKeys {
    // === Members ================================================================================
    /**
     * Listener to be notified when the user selects an item from the list.
     */
    private ActionHandler handler = null;
    
    /**
     * Entries of the list.
     */
    private Vector entries = null;
    
    // === Methods ================================================================================
    /**
     * Constructor.
     *
     * @param title title of the list
     * @param context context passed on to the base form
     * @param entries entries of the list
     * @param handler listener to be notified when the user selects an item from the list
     * @param nextScreen screen handed to the listener together with the selected entry
     * @param display display to attach this screen to
     */
    public RoomListForm(FakeDisplay display, Displayable nextScreen, ActionHandler handler, 
        String title, FormContext context, Vector entries)
    {
        super(title, context);
        
        /*
         * Initialize members.
         */
        this.handler = handler;
        this.entries = entries;
        
        /*
         * Add entries.
         */
        previousDisplayable = nextScreen;
        // Every element of entries must be a Command3, or the cast throws ClassCastException. Its
        // list position becomes the item id.
        for (int i = 0; i < this.entries.size(); i++) {
            Command3 entry = (Command3) this.entries.elementAt(i);
            addEntry(entry.key, i, entry.value);
        }
        /*
         * Set display.
         */
        setDisplay(display);
    }
    
    /**
     * Hands the selected entry to the listener.
     */
    public final void activateSelected() {
        returnToPrevious();
        
        NumberedListItem item = (NumberedListItem) getCurrentItem();
        // With no current item the listener is not called at all.
        if (item == null) { return; }
        
        // The listener may still receive null when no entry key equals the selected item's text.
        handler.onCommand(findSelectedEntry(), previousDisplayable);
    }
    
    /**
     * Find the name of the selected item from the vector.
     *@return Command3 object representing the selected item.
     */
    private Command3 findSelectedEntry() {
        Enumeration e = entries.elements();
        Command3 entry = null;
        
        while (e.hasMoreElements())
        {
            entry = (Command3)e.nextElement();
            // Entries are matched by key against the displayed item text. With duplicate keys the
            // first entry wins.
            if (entry.key.equals(getCurrentItem().toString()))
                return entry;
        }
        return null;
    }
    
    /**
     * Static initializor.
     */
    static {
        MultiME.classLoaded("cq");
    }

    /**
     * Repeats the static initializer's registration so it can run again outside class loading.
     * Keep the two identical.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
    }

    // Key events are routed through MultiME before they reach the form.
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        // Runs the base form's handling directly, bypassing the routing that keyPressed applies.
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
