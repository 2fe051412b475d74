/*
 * A toggleable form entry that draws a checkbox, a radio button or an image pair beside
 * word-wrapped text. The ten-argument constructor sizes everything from the font, sets limit to
 * screen width minus 6 and wraps the text. The image constructor runs it first, then rewraps using
 * the image width and recomputes the line height. canHandle flips or sets checked on the fire
 * action, and paint lays out the marker and each wrapped line from the geometry the constructors
 * computed. For a hidden item, isReady returns false and getPriority returns 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Form item that draws a checkbox, a radio button or an off/on image pair, with wrapped text
 * beside it; toggleStyle picks which.
 */
public class ToggleItem extends ArchiveLoadTask {
    
    private static final int FORM = 1;      // checkbox
    private static final int RADIO = 2;     // radio button
    private static final int ICON = 3;      // images for off/on
    
    /**
     * textOffset is the font baseline; lineHeight is the height the first wrapped line advances
     * by.
     */
    private int textOffset, lineHeight;
    private int toggleStyle;
    /**
     * contentHeight is the wrapped line count times lineHeight; itemHeight is the font height,
     * used to centre the markers and to advance the later lines.
     */
    private int contentHeight, itemHeight;
    /**
     * Side of the checkbox or radio circle: an even number near three quarters of the font height.
     */
    private int boxSize;
    
    private boolean checked = false;
    private boolean disabled = false;
    private boolean focused = false;
    private boolean visible = true;
    
    private String text;
    private String[] lines;
    
    private Font font;
    
    private Image image, selectedImage, normalImage;
    
    static {
        // registers the class with the MultiME runtime
        MultiME.classLoaded("bf");
    }
    
    public void setChecked(boolean val) {
        checked = val;
        // Only this setter repaints; the other setters take effect at the next paint.
        refreshScreen();
    }
    
    public void setDisabled(boolean disabledState) {
        disabled = disabledState;
    }
    
    public void setVisible(boolean val) {
        visible = val;
    }
        
    public void setFocused(boolean foc) {
        focused = foc;
    }
    
    public boolean isChecked() {
        return checked;
    }
    
    public String getText() {
        return text;
    }
    
    public boolean isReady() {
        return visible;
    }
    
    public int getPriority() {
        // Hidden items report 0.
        return (visible ? height + contentHeight + state : 0);
    }
    
    public boolean canHandle(int key, int action) {
        
        if (!disabled) {
            
            // Action 8 is MIDP FIRE, with the 5 key excluded.
            if (action == 8 && key != 53) {
                
                switch (toggleStyle) {
                    
                    case ToggleItem.FORM:
                    case ToggleItem.ICON:
                        // Checkbox and icon styles flip on every press.
                        checked = !checked;
                        return true;
                    
                    case ToggleItem.RADIO:
                        // A radio only turns itself on; pressing a checked radio returns false and
                        // leaves it checked, and within this class only setChecked can clear it.
                        if (!checked) {
                            checked = true;
                            return true;
                        }
                        break;
                }
            }
        }
        
        return false;
    }
         
    /**
     * The wrap width is limit minus originX, originY, a 4-pixel gap and the marker width, which is
     * the image width for the icon style with an image and boxSize otherwise.
     */
    private void wrapText(String str) {
        if (toggleStyle == ToggleItem.ICON && image != null)
            lines = BaseScreen2.wrapTextLines(str, font, limit - originX - originY - 4 - image.getWidth(), limit - originX - originY - 4 - image.getWidth(), true);
        else
            lines = BaseScreen2.wrapTextLines(str, font, limit - originX - originY - 4 - boxSize, limit - originX - originY - 4 - boxSize, true);
    }
        
    public void paint(Graphics gri) {
        
        if (visible) {
                
            int yy = level;

            if (active) {
                // selection background
                gri.setColor(0x6699CC);

                // The full-width selection bar is drawn only for unfocused active items; focused
                // items get a highlight behind each text line instead.
                if (!focused)
                    gri.fillRect(type + originX - 1, yy + height, limit - type - originX - originY + 2, contentHeight - 2);
            }

            int i;

            switch (toggleStyle) {

                case ToggleItem.FORM:

                    i = type + originX;

                    // The box is centred vertically in the font height: with itemHeight 16 and
                    // boxSize 12 it starts 2 pixels down.
                    gri.setColor(0x000000);

                    // draw box
                    gri.drawRect(i, yy + height + (itemHeight - boxSize) / 2, boxSize, boxSize);
                    gri.setColor(0xFFFFFF);
                    gri.fillRect(i + 1, yy + height + (itemHeight - boxSize) / 2 + 1, boxSize - 1, boxSize - 1);

                    // draw check
                    if (checked) {
                        // The check is an X of two diagonals running from 3 pixels inside the
                        // corners, each thickened by two extra lines offset by one pixel.
                        int a = i + 3, b = yy + height + (itemHeight - boxSize) / 2 + 3;
                        gri.setColor(0xFF6600);
                        gri.drawLine(a, b, i + boxSize - 3, yy + height + (itemHeight - boxSize) / 2 + boxSize - 3);
                        gri.drawLine(a + 1, b, i + boxSize - 3, yy + height + (itemHeight - boxSize) / 2 + boxSize - 4);
                        gri.drawLine(a, b + 1, i + boxSize - 4, yy + height + (itemHeight - boxSize) / 2 + boxSize - 3);

                        gri.drawLine(a, yy + height + (itemHeight - boxSize) / 2 + boxSize - 3, i + boxSize - 3, b);
                        gri.drawLine(a, yy + height + (itemHeight - boxSize) / 2 + boxSize - 4, i + boxSize - 4, b);

                        gri.drawLine(a + 1, yy + height + (itemHeight - boxSize) / 2 + boxSize - 3, i + boxSize - 3, b + 1);
                    }

                    break;
                    
                case ToggleItem.RADIO:

                    i = type + originX;

                    // draw radio button
                    gri.setColor(0xffffff);
                    gri.fillRoundRect(i, yy + height + (itemHeight - boxSize) / 2, boxSize, boxSize, boxSize, boxSize);

                    gri.setColor(0x000000);
                    gri.drawRoundRect(i, yy + height + (itemHeight - boxSize) / 2, boxSize, boxSize, boxSize, boxSize);

                    if (checked) {
                        gri.setColor(0xFF6600);
                        // The inner dot is inset by boxSize/4 and sized boxSize minus twice that
                        // inset plus one; for example, boxSize 12 gives an inset of 3 and a
                        // 7-pixel dot.
                        gri.fillRoundRect(i + boxSize / 4, yy + height + (itemHeight - boxSize) / 2 + boxSize / 4, boxSize - (boxSize / 4 * 2 - 1), boxSize - (boxSize / 4 * 2 - 1), boxSize - (boxSize / 4 * 2 - 1), boxSize - (boxSize / 4 * 2 - 1));
                    }

                    break;
                    
                case ToggleItem.ICON:

                    // The off image is always drawn, and when checked the selected image is drawn
                    // over it.
                    Image imgOff = image, imgOn;
                    
                    if (checked) {
                        imgOn = selectedImage;
                    } else {
                        imgOn = null;
                    }
                    
                    // draw off
                    if (imgOff != null)
                        if (lines.length > 1) {
                            // With multi-line text the image is top-aligned and centred on the
                            // first line; with a single line it is centred in contentHeight.
                            gri.drawImage(imgOff, type + originX, yy + height + (itemHeight - image.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gri.drawImage(imgOff, type + originX, yy + height + contentHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                        }
                    
                    // draw on
                    if (imgOn != null)
                        if (lines.length > 1) {
                            gri.drawImage(imgOn, type + originX, yy + height + (itemHeight - image.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gri.drawImage(imgOn, type + originX, yy + height + contentHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                        }
                    
                    break;
            }

            boolean center = false;
            int xAdjust = 0;
            
            // focused items with id 65 center their text
            if (focused && width == 65)
                center = true;
            
            if (lines != null && lines.length > 0) {

                // text color
                if (!active)
                    if (focused)
                        gri.setColor(0x336699);     // focused but not selected
                    else
                        gri.setColor(0x000000);
                else
                    gri.setColor(0xffffff);
                
                int xOffset = 0;
                
                if (toggleStyle == ToggleItem.ICON) {
                    // The icon style without an image starts its text at the left edge.
                    if (image != null)
                        xOffset = image.getWidth() + 4;
                } else
                    xOffset = boxSize + 4;
                
                // text
                gri.setFont(font);

                for (i = 0; i < lines.length; i++) {

                    // Centring measures against limit alone, not against the space left after the
                    // marker.
                    if (center)
                        xAdjust = (limit - font.stringWidth(lines[i])) / 2;

                    if (focused) {
                        if (active) {
                            gri.setColor(0x6699CC);
                            // The highlight hugs each line's text width, starting one pixel left
                            // of the text and reaching itemHeight plus 3 in height.
                            gri.fillRect(type + originX + xOffset - 1 + xAdjust, yy + height - 1, font.stringWidth(lines[i]) + 1, itemHeight + 3);

                            gri.setColor(0xFFFFFF);
                        } else {
                            gri.setColor(0x336699);
                        }
                    }

                    // The first line advances yy by lineHeight; later lines advance by itemHeight.
                    if (i == 0) {
                        gri.drawString(lines[i], type + originX + xOffset + xAdjust, yy + height + textOffset + (lineHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.BASELINE);
                        yy += lineHeight;
                    } else {
                        gri.drawString(lines[i], type + originX + xOffset + xAdjust, yy + height + textOffset + (lineHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.BASELINE);
                        yy += itemHeight;
                    }
                }
            }
        }
    }
    
    public ToggleItem(int type, int width, int height, int state, int originX, int originY, BaseScreen2 model, Font font, Image image, Image selectedImage, Image normalImage, String text) {
        // Runs the text constructor as ICON while image is still null, so that first wrap uses
        // boxSize; wrapText runs again once image is set.
        this(type, width, height, state, originX, originY, model, font, ToggleItem.ICON, text);
        this.image = image;
        this.selectedImage = selectedImage;
        this.normalImage = normalImage;
        
        // Missing selected or normal images fall back to image.
        if (this.image != null && this.selectedImage == null)
            this.selectedImage = this.image;
        if (this.image != null && this.normalImage == null)
            this.normalImage = this.image;
        
        wrapText(text);
        
        // height
        if (this.image != null) {
            // Line height is the taller of the image and the font, plus 4; for example, a 20-pixel
            // image with a 16-pixel font gives 24, and three lines give contentHeight 72.
            this.lineHeight = this.image.getHeight() + 4;
            if (this.lineHeight < this.font.getHeight() + 4)
                this.lineHeight = this.font.getHeight() + 4;
        } else {
            // Without an image this equals the value the text constructor already set.
            this.lineHeight = this.itemHeight + 4;
        }
        
        this.contentHeight = this.lines.length * this.lineHeight;
        
        this.text = text;
    }
    
    public ToggleItem(int type, int width, int height, int state, int originX, int originY, BaseScreen2 model, Font font, int mode, String text) {
            
        super(type, width, height, state, originX, originY, model);

        // font
        if (font == null)
            this.font = BaseScreen2.getFontBySize(BaseScreen2.getDefaultFontIndex());
        else
            this.font = font;

        this.textOffset = BaseScreen2.getBaselineForFont(this.font);

        // height
        this.itemHeight = this.font.getHeight();
        
        // size
        this.lineHeight = this.itemHeight + 4;
        
        // Three quarters of the font height, rounded down to even: 16 gives 12, and 15 gives 11,
        // then 10.
        this.boxSize = this.itemHeight * 3 / 4;
        if (this.boxSize % 2 != 0)
            this.boxSize--;
        
        // constraints
        this.toggleStyle = mode;
        // The limit set by the base constructor is replaced by screen width minus 6. This must
        // happen before wrapText, which reads limit.
        this.limit = this.model.getScreenWidth() - 5 - 1;
        
        // text
        wrapText(text);
        
        // Needs lines, which the wrapText call just above fills in.
        this.contentHeight = this.lines.length * this.lineHeight;
        
        this.text = text;
    }
    
    /**
     * Registers "bf" again with MultiME, repeating the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bf");
    }
    
    public static void staticSuperCleaningRoutine() {}
}
