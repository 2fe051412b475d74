package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of one line of text; the base of the items listed on a BaseScreen3. Like every
 * Paintable it paints at the absolute height y given to paint, as wide as the clip.
 */
public class TextItem implements Paintable {
    public String label;
    private int y;

    public TextItem(String label) {
        this.label = label;
    }

    public Font getFont() {
        return Flags.getFont(false, Flags.fontSize);
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return getFont().stringWidth(getLabel()) + 4;
    }

    public int getHeight() {
        return getFont().getHeight() + 2;
    }

    public void paint(Graphics g, int level, boolean showFocus) {
        y = level;
        if (showFocus) {
            g.setColor(ThemeApplier.selection);
            g.fillRect(0, level, g.getClipWidth(), getHeight());
            g.setColor(ThemeApplier.selectedText);
        } else {
            g.setColor(ThemeApplier.text);
        }
        g.setFont(getFont());
        g.drawString(getLabel(), 2, level + 1, Graphics.TOP | Graphics.LEFT);
    }

    public String getLabel() {
        return label != null ? label : "";
    }

    public void activate() {
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isKeyAccepted(int keyCode) {
        return false;
    }
}
