package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A Vector that grows when a slot past its end is set; font is the font it is drawn with.
 */
public class ObjectVector extends Vector {
    public FormContext form;
    public Font font;

    public ObjectVector(FormContext form) {
        this.form = form;
    }

    public void setElementAt(Object obj, int index) {
        if (index >= size()) {
            setSize(index + 1);
        }
        super.setElementAt(obj, index);
    }
}
