/*
 * An append-only growable array of objects. add grows the backing array by growthPercent of its
 * length, with at least one new slot, whenever it is full. toArray copies the first size items
 * into the caller's array, which must hold at least size slots or arraycopy throws. toString
 * prints each item on its own line.
 */
package unnamed;

import multime.MultiME;

public class ObjectArrayList {
    private Object[] items;
    private int growthPercent;
    private int size;

    static {
        MultiME.classLoaded("bn");
    }

    public void add(Object item) {
       if (size >= items.length) {
          int itemsLen = items.length;
          // With the defaults of 10 slots and 75%, the eleventh add grows the array to 10 +
          // 750/100 = 17.
          int newCapacity = itemsLen + ((itemsLen*growthPercent)/100);

          // Integer division can give no growth, as with length 1 at 75% (1 + 0) or length 0. The
          // extra slot still makes room for the new item.
          if(newCapacity==itemsLen) newCapacity++;

          Object[] newItems = new Object[newCapacity];

          System.arraycopy(items, 0, newItems, 0, size);
          items = newItems;
       }
       items[size]=item;
       size++;
    }

    public Object[] toArray(Object[] arrayToFill) {
       System.arraycopy(items, 0, arrayToFill, 0, size);
       return arrayToFill;
    }

    public ObjectArrayList(int initialCapacity, int growthPercent) {
       items = new Object[initialCapacity];
       this.growthPercent = growthPercent;
    }

    public ObjectArrayList() {
       this(10, 75);
    }

    public int size() {
       return size;
    }

    public String toString() {
       StringBuffer sb = new StringBuffer(size*23);
       sb.append(super.toString()).append("{\n");
       for(int i=0;i<size;i++) {
          sb.append(items[i]);
          sb.append('\n');
       }
       sb.append('}');
       return sb.toString();
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bn");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
