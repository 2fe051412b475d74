/*
 * Draws and edits a horizontal gauge whose value stays clamped to 0..max. Key handling moves it
 * one step at a time, and paint sizes the bar from the screen width, the label and an optional
 * value readout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A gauge from 0 to max (the inherited field): a slider that LEFT and RIGHT move (volume and
 * vibration settings), or, read-only, a progress bar. The label sits beside the bar, or above it
 * when multi-line.
 */
public class InputBox extends ArchiveLoadTask {
    private final Font font;
    private final String label;
    private final int barHeight;
    private final boolean showValue;
    private boolean multiLine;
    private boolean readOnly;
    private int value;

    public InputBox(int x, int anchor, int top, int bottom, int left, int right, BaseScreen2 model, Font font,
                    String label, int barHeight) {
        // Short form: a scale of 0 to 10 with no number shown.
        this(x, anchor, top, bottom, left, right, model, font, label, barHeight, 10, false);
    }

    public InputBox(int x, int anchor, int top, int bottom, int left, int right, BaseScreen2 model, Font font,
                    String label, int barHeight, int max, boolean showValue) {
        super(x, anchor, top, bottom, left, right, model);
        this.font = font;
        this.label = label;
        this.barHeight = barHeight;
        this.max = max;
        this.showValue = showValue;
    }

    /**
     * Out-of-range values are clamped before the repaint: with max 10, 12 stores 10 and -1 stores
     * 0.
     */
    public void setValue(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }
        this.value = value;
        refreshScreen();
    }

    public int getValue() {
        return value;
    }

    public int getInputValue() {
        return value;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReady() {
        return !readOnly;
    }

    /**
     * LEFT lowers and RIGHT raises the value by one, except from the 4 and 6 number keys.
     */
    public boolean canHandle(int key, int action) {
        // A read-only bar declines every key, so the event stays free for other handling.
        if (readOnly) {
            return false;
        }
        if (action == 2 && key != 52) {
            setValue(value - 1);
            return true;
        }
        if (action == 5 && key != 54) {
            setValue(value + 1);
            return true;
        }
        return false;
    }

    public int getPriority() {
        // The height taken is the bar plus the inherited height and state fields, plus one text
        // line and 2 pixels when the label sits above.
        int h = barHeight + height + state;
        if (label != null && multiLine) {
            h += font.getHeight() + 2;
        }
        return h;
    }

    public void paint(Graphics g) {
        int left = type + originX;
        int right = model.getScreenWidth() - 5 - originY;
        int y = level + height;
        g.setFont(font);
        if (label != null) {
            g.setColor(0);
            g.drawString(label, left, y, Graphics.TOP | Graphics.LEFT);
            if (multiLine) {
                y += font.getHeight() + 2;
            } else {
                // A label beside the bar pushes the bar's start right by the label width plus 4
                // pixels.
                left += font.stringWidth(label) + 4;
            }
        }
        if (showValue) {
            String text = String.valueOf(value);
            g.setColor(0);
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            // Room is kept for the widest number, the digits of max, so the bar length does not
            // change as the value text shrinks: max 10 reserves the width of "10" even at 7.
            right -= font.stringWidth(String.valueOf(max)) + 4;
        }
        int barWidth = right - left;
        // An active, editable gauge gets a 2-pixel highlight frame.
        if (active && !readOnly) {
            g.setColor(6724044);
            g.fillRect(left - 2, y - 2, barWidth + 4, barHeight + 4);
        }
        g.setColor(16777215);
        g.fillRect(left, y, barWidth, barHeight);
        if (value > 0) {
            // Fill length is proportional and rounded down: width 95, value 3 and max 10 give 28.
            BaseScreen2.drawOrangeBar(g, left, y, barWidth * value / max, barHeight);
        }
        g.setColor(13448192);
        // Drawing one less in each dimension keeps the outline on the filled area.
        g.drawRect(left, y, barWidth - 1, barHeight - 1);
    }
}
