/*
 * A list row whose height is fixed at construction and which can show a shortcut digit at its
 * right edge. The first ten positions get a digit when the showNumbers setting is on.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class NumberedListItem
    extends ListItem
{
    public int number;
    private String label;
    public int position;
    private int value;
    private Font numberFont;

    public final int getItemHeight()
    {
        return value;
    }

    public final String toString()
    {
        return label;
    }

    public final void paintItem(Graphics g, int width, boolean focused)
    {
        // Position 0 shows "1", position 8 shows "9" and position 9 shows "0"; positions of 10 and
        // above show nothing.
        if(position < 10)
        {
            Settings2 settings = Settings2.getInstance();
            if(settings.showNumbers)
            {
                int clipWidth = g.getClipWidth();
                g.setFont(numberFont);
                String digit = Integer.toString(position >= 9? 0: position + 1);
                // Anchor 24 is Graphics.TOP | RIGHT, so the digit's right edge sits at the clip
                // width.
                g.drawString(digit, clipWidth, 0, 24);
            }
        }
        super.paintItem(g, width, focused);
    }

    public NumberedListItem(String label, int number, int value, FormContext context)
    {
        super(context);
        this.number = number;
        this.label = label;
        this.value = value;
        numberFont = Flags.getFont(false, Flags.fontSize);
    }

    static 
    {
        MultiME.classLoaded("jf");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("jf");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
