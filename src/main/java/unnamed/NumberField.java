package unnamed;

import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;

/**
 * A number field: entries outside min..max are brought to the nearest bound, and an entry that
 * is no number keeps the old value.
 */
public final class NumberField extends TextInputItem {
    private int min;
    private int max;

    public NumberField(FakeDisplay display, String label, String value, int min, int max) {
        super(display, label, value, null, TextField.NUMERIC);
        this.min = min;
        this.max = max;
    }

    public void setText(String text) {
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
            return;
        }
        super.setText(Integer.toString(value < min ? min : value > max ? max : value));
    }

    public String getValue() {
        return getText();
    }
}
