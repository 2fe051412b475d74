/*
 * A BaseItem built from Settings2 defaults that reports type code 36 and holds a label and a
 * value. toString shows the label, or the value when the label is null.
 */
package unnamed;

import multime.MultiME;

public final class NamedItem extends BaseItem {

    static {
        MultiME.classLoaded("dg");
    }

    private String label;
    public String value;
    
    public final int getTypeCode() {
        return 36;
    }

    public NamedItem(String label, String value) {
        super(Settings2.getDefaults());
        this.label = label;
        this.value = value;
    }

    public final String toString() {
        if (this.label != null) {
            return this.label;
        }

        return this.value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
