/*
 * A labelled single-line text input for form screens. The constructor measures the fonts into the
 * field and total heights. canHandle opens a text box through manager on the fire action or a
 * digit key, and the box returns the entry through onText, which hands it to updateDisplayText to
 * trim it, mask password input, shorten overlong text with "..." and repaint. paint draws the
 * label, the field box and displayText, while requested blocks a second text box until onText
 * arrives. A read-only field with a listener passes editing to AccountSettingsScreen.startEditing
 * instead.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class LabelledTextField extends ArchiveLoadTask implements unnamed.TextCallback {
    
    private String label;
    private String text = "";
    private String displayText = "";
    
    private Font font, labelFont;
    
    private int labelBaseline, textBaseline;
    
    private int inputMode, maxLength;
    
    private int totalHeight, fieldHeight;
    
    private boolean requested = false;
    private boolean readOnly = false;
    
    private AccountSettingsScreen listener;
    
    static {
        // registers the class with the MultiME runtime
        MultiME.classLoaded("bi");
    }
    
    public int getPriority() {
        // Sum of totalHeight and the inherited height and state values.
        return totalHeight + height + state;
    }

    public String getText() {
        return text;
    }
    
    public boolean isReady() {
        return enabled;
    }
    
    public void setListener(AccountSettingsScreen listener) {
        this.listener = listener;
    }
    
    public void setReadOnly(boolean val) {
        readOnly = val;
    }
    
    public void onText(String text) {
        // Clearing requested lets the next key press open a text box again; a null result leaves
        // the current text unchanged.
        requested = false;
        
        if (text != null)
            updateDisplayText(text.trim());
    }

    public boolean canHandle(int key, int action) {
        boolean numericAction = false;
                
        // Key codes 49 to 57 are the MIDP digit keys 1 to 9; they start editing only when no
        // listener is set.
        if (listener == null && 49 <= key && key <= 57) {
            numericAction = true;
        }
        
        // Action 8 is the MIDP FIRE game action; key 53, the 5 key, is excluded from it.
        if ((action == 8 && key != 53) || numericAction) {
            if (isActive())
                if (!readOnly && !requested) {
                    requested = true;
                    manager.openTextBox(null, this, label, text, maxLength, inputMode, false, null, null, false);
                }
            if (readOnly && listener != null)
                listener.startEditing();
        }

        // Always reports the key as unhandled, even after opening a text box.
        return false;
    }

    public void paint(Graphics gri) {
        
        int yy = level;
        
        // labels
        gri.setFont(font);
        
        if (label != null && label.length() > 0) {
            gri.setColor(0x000000);
            gri.setFont(labelFont);
            // The label is drawn at the top, and yy then moves down by the label font height so
            // the field sits below it; with no label the field starts at the top.
            gri.drawString(label, type + originX, yy + height + labelBaseline, Graphics.LEFT | Graphics.BASELINE);

            yy += labelFont.getHeight();
        }
            
        // field
        if (!active)
            gri.setColor(0xffffff);
        else
            gri.setColor(0x6699CC);
        // The field spans limit minus type, originX and originY, less one pixel so the outline
        // fits.
        gri.fillRect(type + originX, yy + height, limit - type - originX - originY - 1, fieldHeight);

        gri.setColor(0x000000);
        gri.drawRect(type + originX, yy + height, limit - type - originX - originY - 1, fieldHeight);
        
        // text
        if (!active)
            gri.setColor(0x000000);
        else
            gri.setColor(0xffffff);
        
        gri.setFont(font);
        gri.drawString(displayText, type + originX + 4, yy + height + textBaseline, Graphics.LEFT | Graphics.BASELINE);
    }
    
    public LabelledTextField(int type, int width, int height, int state, int originX, int originY, BaseScreen2 model, Font font, int initialCapsMode, int maxSize, String label, Font labelFont) {
        super(type, width, height, state, originX, originY, model);
        
        this.listener = null;
        
        if (font == null)
            this.font = BaseScreen2.defaultFont;
        else
            this.font = font;
        
        if (labelFont == null)
            this.labelFont = BaseScreen2.defaultFont;
        else
            this.labelFont = labelFont;
        
        this.inputMode = initialCapsMode;
        
        this.maxLength = maxSize;
        
        // A colon is appended to non-empty labels; otherwise label stays null and paint skips it.
        if (label != null && label.length() > 0)
            this.label = label + ":";
        
        // Adds 4 pixels of padding to the font height; for example, a 16-pixel font with a
        // 14-pixel label font gives fieldHeight 20 and totalHeight 35.
        this.fieldHeight = this.font.getHeight() + 4;
        
        if (label != null && label.length() > 0) {
            this.totalHeight = this.labelFont.getHeight() + this.fieldHeight + 1;
        } else {
            this.totalHeight = this.fieldHeight + 1;
        }
        
        this.labelBaseline = BaseScreen2.getBaselineForFont(this.font);
        // The text baseline is 3 pixels below the baseline of this.font, which places it inside
        // the field's padding; labelBaseline is also taken from this.font.
        this.textBaseline = this.labelBaseline + 3;
        
        this.enabled = true;
    }
      
    public void updateDisplayText(String str) {
        
        if (str != null)
            this.text = str.trim();
        else
            this.text = "";
        
        String stars;
        
        // password input is shown masked
        if (inputMode == 65536) {
            // Each character becomes one '*', so the mask keeps the text's length.
            char[] mask = text.toCharArray();
            for (int i = 0; i < mask.length; i++) {
                mask[i] = '*';
            }
            stars = String.valueOf(mask);
        } else {
            stars = text;
        }
        
        String[] lines =
                BaseScreen2.wrapTextLines(stars, font, limit - type - originX - originY - 1, limit - type - originX - originY - 1, false);
        // When the text wraps to two or more lines at the field width, the first line loses its
        // last three characters to make room for "..."; for example, "abcdefgh" becomes
        // "abcde...". Math.max keeps a line shorter than three characters from giving a negative
        // index.
        if (lines.length >= 2) {
            // oversized text, using three dots
           
            String aux = lines[0];

            displayText = aux.substring(0, Math.max(0, aux.length() - 3)) + "...";
        } else {
            displayText = stars;
        }
        
        refreshScreen();
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bi");
    }
    
    public static void staticSuperCleaningRoutine() {}
    
} // class
