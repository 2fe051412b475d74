/*
 * Keeps at most five ContactEntry items in a Vector, newest first. addRecent removes any entry
 * with the same name, drops the oldest when five remain, and inserts the new entry at the front.
 * findByName matches names ignoring case, while addRecent and indexOf use the case-sensitive
 * matches. setAll replaces the contents from an array.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class RecentItemList extends Component {
    private Vector items;

    static {
        MultiME.classLoaded("bo");
    }

    public RecentItemList(String name) {
        super(name);
        items = new Vector(5);
    }

    public void clear() {
        items.removeAllElements();
    }
    
    public int count() {
        return items.size();
    }
            
    public Vector getItems() {
        return items;
    }
    
    /**
     * Returns null rather than an empty array when the list is empty.
     */
    public ContactEntry[] toArray() {
        int nContacts = count();
        if (nContacts > 0) {
            ContactEntry recent[] = new ContactEntry[nContacts];
            items.copyInto(recent);
            return recent;
        }
        return null;        
    }

    public void setAll(Object values[]) {        
        items.removeAllElements();       
        int numNewItems = values.length;
        // Keeps only the first five values, and inserting each at index 0 reverses them: [a, b, c,
        // d, e, f] becomes e, d, c, b, a.
        if (numNewItems > 5) {
            numNewItems = 5;
        }
        for (int i = 0; i < numNewItems; i++) {
            items.insertElementAt(values[i], 0);
        }       
    }
    
    public ContactEntry findByName(String name) {        
        if (items != null) {
            for (int i = 0, length = count(); i < length; i++) {
                ContactEntry ce = (ContactEntry)items.elementAt(i); 
                if (ce.name.toLowerCase().equals(name.toLowerCase())) {
                    return ce;
                }               
            }
        }
        return null;
    }
    
    public void addRecent(Object item) {
        ContactEntry ce = (ContactEntry)item;       
        int nItemsLeft = items.size();
        if (nItemsLeft > 0) {
            int i = 0;
            while (i < nItemsLeft) {
                ContactEntry recentItem = (ContactEntry)items.elementAt(i);
                if (recentItem.matches(ce)) {
                    items.removeElement(recentItem);
                    nItemsLeft--;
                   
                    // at most one stored entry can match
                    break;
                }
                i++;
            }
        }
       
        // keep at most five entries
        if (nItemsLeft == 5) {           
            // With five entries and no match, the oldest at index 4 is removed before the new one
            // goes in front. If an entry matched, nItemsLeft is 4 and nothing more is removed.
            items.removeElementAt(nItemsLeft - 1);
        }
        items.insertElementAt(ce, 0);           
    }
    
    public int indexOf(ContactEntry ce) {
        if (items != null) {
            for (int i = 0, length = count(); i < length; i++) {
                ContactEntry entry = (ContactEntry)items.elementAt(i);
                if (entry.matches(ce)) return i;
            }
        }
        return -1;
    }

    /**
     * Counts the entries whose active flag is set, from 0 to at most five.
     */
    public int countActive() {
        int count = 0;
        if (items != null) {
            for (int i = 0, length = count(); i < length; i++) {
                ContactEntry ce = (ContactEntry)items.elementAt(i);
                if (ce.active) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }
    
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bo");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
