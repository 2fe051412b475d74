package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A heading between the items of a list; it takes no focus.
 */
public class SectionHeader extends TextItem {
    private boolean bold;

    public SectionHeader(String label, boolean bold) {
        super(label);
        this.bold = bold;
    }

    public Font getFont() {
        return Flags.getFont(bold, Flags.fontSize);
    }

    public boolean isFocusable() {
        return false;
    }
}
