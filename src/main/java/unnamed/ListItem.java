/*
 * Paints one form row as its toString text, inset by the form's padding. paint fills the row's
 * band with the selection or background colour, moves the origin to the row's top and clips to its
 * height, so paintItem draws in row coordinates; it then restores both and keeps the row's top for
 * getY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of a BaseForm: its text (toString) with the form's padding. paint sets the origin and
 * the clip to the row, then calls paintItem.
 */
public class ListItem implements Paintable {
    public FormContext form;
    /**
     * The top of the row at the last paint; 0 until the row is first painted.
     */
    private int y;

    public ListItem(FormContext form) {
        // Without a form, the shared defaults supply the padding.
        this.form = form != null ? form : Settings2.getDefaults();
    }

    public void paintItem(Graphics g, int width, boolean focused) {
        g.setFont(Flags.getFont(false, Flags.fontSize));
        g.drawString(toString(), form.padding, form.padding, Graphics.TOP | Graphics.LEFT);
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        // Padding on both sides: a 40-pixel text with padding 3 gives 46.
        return Flags.getFont(false, Flags.fontSize).stringWidth(toString()) + 2 * form.padding;
    }

    public int getHeight() {
        return Flags.getFont(false, Flags.fontSize).getHeight() + 2 * form.padding;
    }

    public void paint(Graphics g, int level, boolean showFocus) {
        y = level;
        int width = g.getClipWidth();
        int cx = g.getClipX(), cy = g.getClipY(), ch = g.getClipHeight();
        g.setColor(showFocus ? ThemeApplier.selection : ThemeApplier.background);
        g.fillRect(0, level, width, getHeight());
        g.setColor(showFocus ? ThemeApplier.selectedText : ThemeApplier.text);
        g.translate(0, level);
        g.clipRect(0, 0, width, getHeight());
        paintItem(g, width, showFocus);
        g.translate(0, -level);
        // Puts back the clip saved before painting, keeping the width it already had.
        g.setClip(cx, cy, width, ch);
    }

    public String getLabel() {
        return toString();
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
