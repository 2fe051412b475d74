package unnamed;

import multime.MultiME;

/**
 * TypedName is a tuple containing an integer type, a name,
 * and a priority.
 */
public class TypedName {
	public int type;
	public String name;
	public int priority;

	static {
		MultiME.classLoaded("ax");
	}

	/**
	 * Two TypedNames are equal when type and name match; priority is ignored. The other object's
	 * name must not be null.
	 */
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof  TypedName) {
			TypedName tn = (TypedName)o;
			if (tn.name.equals(name) && tn.type==type)
				equal = true;
		}
		return equal;
	}
	public TypedName(ChatUtil c,int type,String name) {
	   this.type = type;
	   this.name = name;
   }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ax");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
