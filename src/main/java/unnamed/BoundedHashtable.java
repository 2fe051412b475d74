/*
 * A Hashtable that caps entries added through putBounded at maxSize by evicting the key at the
 * front of a parallel insertion-order Vector, which keys() reports instead of the table's own
 * order. Only putBounded records order, and remove keeps the table and the Vector in step.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BoundedHashtable extends Hashtable {

    public int maxSize = 25;

    public Vector insertionOrder = new Vector();

    public Enumeration keys() {
        return insertionOrder.elements();
    }

    public Object remove(Object k) {
        Object r = super.remove(k);
        insertionOrder.removeElement(k);
        return r;
    }

    public void putBounded(Object k, Object v) {
        // An existing key is left as is, so its value is not replaced.
        if (!this.containsKey(k)) {
            if (this.size() >= maxSize) {
                try {
                    String oldest = (String) insertionOrder.elementAt(0);
                    if (oldest != null) {
                        remove(oldest);
                    }
                } catch (Exception e) {
                }
            }
            this.put(k, v);
            insertionOrder.addElement(k);
        }
    }

    public BoundedHashtable() {
        super();
    }

    public BoundedHashtable(final int initialCapacity) {
        super(initialCapacity);
    }
}
