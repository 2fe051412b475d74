/*
 * A text item that word-wraps its text once, in the constructor, to a width derived from the
 * model's screen width. It records the wrapped height as the line count times the font height.
 * paint draws each line in the chosen colour, one font height apart, then sets the colour back to
 * 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextLabel extends ArchiveLoadTask {

    static {
        MultiME.classLoaded("dk");
    }

    private int contentHeight;
    private String[] lines;
    private Font font;
    private int lineHeight;
    private String text;
    private int color = 0;

    public int getPriority() {
        // The sum of the wrapped text height, the item height and the state value.
        return this.contentHeight + this.height + this.state;
    }
    
    public void setColor(int color) {
        this.color = color;
    }

    public boolean canHandle(int key, int action) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public TextLabel(int type, int width, int height, int state, int originX, int originY, BaseScreen2 parent, String text, Font font) {
        super(type, width, height, state, originX, originY, parent);
        this.text = text;
        // Without a font, the device default font is used for both measuring and drawing.
        if (font == null) {
            this.font = Font.getDefaultFont();
        } else {
            this.font = font;
        }
        this.lineHeight = this.font.getHeight();
        // limit is the screen width minus 6. The wrap width subtracts originX and originY from it,
        // so a 176-pixel screen with originX 4 and originY 2 wraps at 164.
        this.limit = model.getScreenWidth() - 5 - 1;
        this.lines = BaseScreen2.wrapTextLines(this.text, this.font,
                (this.limit - this.originX) - this.originY, (this.limit - this.originX) - this.originY, true);
        this.contentHeight = this.lines.length * this.lineHeight;
    }

    public void paint(Graphics g) {
        // Empty or null text draws nothing.
        if (this.text == null || this.text.length() <= 0) {
            return;
        }
        int alignOffset = 0;
        // The first line starts at level plus height, and each later line starts one font height
        // lower.
        int verticalOffset = this.level + this.height;
        int drawX = this.originX;
        g.setFont(this.font);
        g.setColor(this.color);

        // width is passed as the drawString anchor, and all four values include HCENTER. x then
        // starts at 0 and is shifted by half the scrollbar gap rounded up to even: 7 gives 4.
        if (this.width == 17 || this.width == 65 || this.width == 33 || this.width == 3) {
            int gap = BaseScreen2.getScrollbarGap();
            if (gap % 2 != 0) {
                gap++;
            }
            alignOffset = gap / 2;
            drawX = 0;
        }
        for (int i = 0; i < this.lines.length; i++) {
            // The x position adds type to drawX and subtracts the centering offset computed above.
            g.drawString(this.lines[i], drawX + this.type - alignOffset, verticalOffset, this.width);
            verticalOffset += this.lineHeight;
        }
        // Sets the colour back to 0 so later drawing does not inherit this label's colour.
        g.setColor(0);
    }

    public static void staticClinitSuperClone() {

        MultiME.classLoaded("dk");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
