/*
 * Holds one contact by name, with status and presence text that both start as "none", plus
 * selected, active and pinned flags. matches compares names with case-sensitive equals.
 * createSession attaches a new ChatUtil, which getSession returns, and getSession gives null until
 * it is called.
 */
package unnamed;

import multime.MultiME;

public class ContactEntry {
    public String presenceText;
    public String status; 
    private boolean selected;
    public boolean active;
    public String name;
    public boolean pinned;    
    private ChatUtil session;

    static {
        MultiME.classLoaded("bp");
    }

    public ContactEntry(String name) {
        status = "none";
        presenceText = "none";
        this.name = name;
    }

    public ChatUtil getSession() {
        return session;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void createSession() {        
        session = new ChatUtil(this);
    }

    public void setSelected(boolean val) {
        selected = val;
    }

    public boolean matches(ContactEntry ce) {
        if (name.equals(ce.name)) 
            return true;        
        return false;
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bp");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
