/*
 * Keeps a named group of chat contacts for the contact list. Every member is held in contacts, and
 * a sorted, optionally filtered copy is held in visibleContacts. addContact, refreshContact and
 * setDisplayOptions all go through insertSorted, which binary-searches visibleContacts and places
 * each contact by availability, service type and lowercase display name under the current display
 * options. removeContact drops a member from both vectors. compareGroups orders groups for
 * display, and the has/count queries scan members through Contact2 and BaseScreen2 helpers.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ContactGroup extends Component {
    
    /**
     * Every member, in the order added; it is the source for rebuilding visibleContacts and the
     * lock object for sorted inserts.
     */
    private Vector/*<Contact2>*/ contacts = new Vector();
    /**
     * Members currently shown, kept sorted by insertSorted; when filterOffline is set it holds
     * only the subset that passes the filter.
     */
    private Vector/*<Contact2>*/ visibleContacts = new Vector();
    private boolean expanded;
    public int position;
    
    private boolean filterOffline = false;
    private boolean sortByName = false;
    
    public String label;
    
    /**
     * Built from the current account's lowercase name plus a per-instance counter, so an account
     * named "Bob" gives "bob1" for the first group; being a byte, the counter wraps from 127 to
     * -128.
     */
    public String displayName = ChatController.getInstance().getCurrentAccount().name.toLowerCase() + instanceCounter++;
    private static byte instanceCounter;
    
    static {
        // registers the class with the MultiME runtime
        MultiME.classLoaded("bg");
        instanceCounter = 1;
    }
    
    public void setDisplayName(String newDisplayName) {
        displayName = newDisplayName;
    }
    
    public int getContactCount() {
        if (contacts != null) return contacts.size();
        
        return 0;
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    public Vector/*<Contact2>*/ getContacts() {
        return contacts;
    }
    
    public Vector/*<Contact2>*/ getVisibleContacts() {
        return visibleContacts;
    }
    
    public void removeContact(Object c) {
        contacts.removeElement(c);
        visibleContacts.removeElement(c);
    }
    
    /**
     * The contact is always appended to contacts, but it enters visibleContacts only if
     * insertSorted accepts it.
     */
    public void addContact(Object c) {
        contacts.addElement(c);
        
        Contact2 contact = (Contact2)c;
        
        insertSorted(contact);
    }
    
    /**
     * Re-sorts a member after its fields change by removing and reinserting it; non-members are
     * ignored, and with filterOffline on, a member whose availability is no longer 2 stays out of
     * visibleContacts.
     */
    public void refreshContact(Contact2 c) {
        if (contacts.indexOf(c) != -1) {
            visibleContacts.removeElement(c);
            insertSorted(c);
        }
    }
    
    public boolean isDefaultGroup() {
        // Compared against the text ChatController returns for id 10004; a group with a null name
        // is never the default.
        return (name != null && name.equals(ChatController.getText(10004)));
    }
    
    public boolean hasOnlineContacts() {
        
        if (getContactCount() > 0) {
            // True when BaseScreen2.filterItems, given ChatUtil.statusOnline and statusAway,
            // returns at least one member.
            Vector c = BaseScreen2.filterItems(contacts, true, new String[] { ChatUtil.statusOnline, ChatUtil.statusAway }, true);
            if (c.size() > 0) return true;
        }
        
        return false;
    }
    
    public boolean hasFilteredContacts() {
         if (getContactCount() > 0) {
            // Same test as hasOnlineContacts, but with ChatUtil.groupChatFeature as the filter
            // value.
            Vector c = BaseScreen2.filterItems(contacts, true, new String[] { ChatUtil.groupChatFeature }, true);
            if (c.size() > 0) return true;
        }
        
        return false;
    }
    
    public int compareGroups(ContactGroup toCompare) {
        
        // Default groups sort first, then collapsed groups before expanded ones; only groups equal
        // on both rules fall through to a case-insensitive compare of service display names. If
        // both groups are default, -1 is still returned.
        if (isDefaultGroup() || (!toCompare.isDefaultGroup() && !expanded && toCompare.expanded)) {
            return -1;
        } else if (toCompare.isDefaultGroup() || (expanded && !toCompare.expanded)){
            return 1;
        }
        
        return Contact2.serviceDisplayName(name).toLowerCase().compareTo(Contact2.serviceDisplayName(toCompare.name).toLowerCase());
    }
    
    public boolean hasVisibleContacts() {
        int size = visibleContacts.size();
        Contact2 visibleContact;
        
        for (int i = 0; i < size; i++) {
            visibleContact = (Contact2)visibleContacts.elementAt(i);
            if (visibleContact.isChattable()) return true;
        }
        
        return false;
    }
    
    public boolean hasUnreadMessages() {
        
        if (getContactCount() > 0) {
            for (int i = 0; i < getContactCount(); i++) {
             // True as soon as any member reports isInRoster.
             if (((Contact2)contacts.elementAt(i)).isInRoster()) return true;   
            }
            
        }
        
        return false;
    }
    
    public int countPendingContacts() {
        int c = 0;
        Contact2 contact;
        
        if (contacts != null) {
            int size = contacts.size();
            
            for (int i = 0; i < size; i++) {
                contact = (Contact2)contacts.elementAt(i);
                
                // Counts members whose availability is exactly 2; a null contacts vector yields 0.
                if (contact.availability == 2) c++;
            }
            
            return c;
        }
        
        return 0;
    }
   
    private void insertSorted(Contact2 c) {
        
        // Locking on contacts keeps concurrent inserts and setDisplayOptions rebuilds from
        // interleaving.
        synchronized (contacts) {
            
            // With filterOffline on, only contacts of availability 2 are ever inserted.
            if (filterOffline && c.availability != 2) return;
            
            int mid;
            
            int low = 0;
            int high = visibleContacts.size() - 1;
            Contact2 n;
            int compareAt;

            if (visibleContacts.size() == 0) {
                visibleContacts.addElement(c);
                return;
            }
            
            // binary search for the insert position
            while (low <= high) {
                mid = (low + high) / 2;
                n = (Contact2)visibleContacts.elementAt(mid);
                
                if (c.availability == n.availability) {
                    
                    // With equal availability, display names decide, unless sortByName is set and
                    // the service types differ; then "nimbuzz" sorts first and other services sort
                    // by lowercase service type.
                    if (!sortByName || c.serviceType.compareTo(n.serviceType) == 0) {
                       compareAt = c.getDisplayName().toLowerCase().compareTo(n.getDisplayName().toLowerCase()); 
                    } else if (c.serviceType.compareTo("nimbuzz") == 0) {
                       compareAt = -1;
                    } else if (n.serviceType.compareTo("nimbuzz") == 0) {
                       compareAt = 1;      
                    } else {
                       compareAt = c.serviceType.toLowerCase().compareTo(n.serviceType.toLowerCase());
                    }
                } else {
                    // With different availability, availability 2 sorts ahead; between two other
                    // availabilities the display names decide.
                    if (c.availability == 2) {
                        compareAt = -1;
                    } else if (n.availability == 2) {
                        compareAt = 1;
                    } else {
                        compareAt = c.getDisplayName().toLowerCase().compareTo(n.getDisplayName().toLowerCase());
                    } 
                }
                
                // Ties move left, so low ends at the first slot whose entry c does not sort after,
                // and a new contact lands before equal entries. Example: inserting C(2,"c") into
                // [A(2,"a"), B(1,"b")]: mid 0 gives "c" after "a", so low=1; mid 1 gives
                // availability 2 first, so high=0; C goes in at index 1.
                if (compareAt <= 0) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            
            visibleContacts.insertElementAt(c, low);
        }
    }
    
    /**
     * Stores the options and rebuilds visibleContacts from scratch in contacts order; with no
     * members nothing is cleared or rebuilt.
     */
    public void setDisplayOptions(boolean filterOffline, boolean sortByName) {
        this.filterOffline = filterOffline;
        this.sortByName = sortByName;
             
        synchronized (contacts) {
            if (contacts.size() > 0) {
                visibleContacts.removeAllElements();
                
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    insertSorted((Contact2)contacts.elementAt(i));
                }
            }
        }
    }
    
    /**
     * Copies the chattable visible contacts into an array in their sorted order; returns an empty
     * array when none qualify.
     */
    public Contact2[] getAvailableContacts() {
        int size = visibleContacts.size();
        Vector v = new Vector();
        Contact2 contact;
        
        for (int i = 0; i < size; i++) {
            contact = (Contact2)visibleContacts.elementAt(i);
            if (contact.isChattable()) v.addElement(contact);
        }
        
        Contact2[] c = new Contact2[v.size()];
        v.copyInto(c);
        
        return c;
    } 
    
    /**
     * A group starts collapsed unless the two-argument constructor says otherwise.
     */
    public ContactGroup(String title) {
        super(title);        
        expanded = false;
    }
    
    public ContactGroup(String title, boolean expanded) {
        super(title);
        
        this.expanded = expanded;
    }
    
    /**
     * Repeats the static initializer: registers "bg" again with MultiME and resets the counter to
     * 1.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bg");
        instanceCounter = 1;
    }
    
    /**
     * Sets the counter to 0, so the next group's displayName would end in 0.
     */
    public static void staticSuperCleaningRoutine() {
        instanceCounter = 0;
    }
} // class
