package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * How list elements are laid out: the padding around their text, and their icons.
 */
public class FormContext {
    public int padding = 2;

    /**
     * Draws icon number icon as a square marker, padding wide, at x, y.
     */
    public void drawIcon(Graphics g, int icon, int x, int y) {
        g.fillRect(x, y + padding, padding, padding);
    }
}
