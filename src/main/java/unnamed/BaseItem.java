package unnamed;

/**
 * An element of a list that tells its kind by a type code.
 */
public abstract class BaseItem {
    public FormContext form;

    public BaseItem(FormContext form) {
        this.form = form;
    }

    public abstract int getTypeCode();
}
