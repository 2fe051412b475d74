package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An empty gap of the given height between items.
 */
public final class SpacerItem extends TextItem {
    private int height;

    public SpacerItem(int height) {
        super(null);
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void paint(Graphics g, int level, boolean showFocus) {
    }

    public boolean isFocusable() {
        return false;
    }
}
