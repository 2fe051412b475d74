package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A check box: the fire key turns value on or off.
 */
public final class TextSetting extends TextItem {
    public boolean value;

    public TextSetting(String label, boolean value) {
        super(label);
        this.value = value;
    }

    public String getLabel() {
        return (value ? "[x] " : "[ ] ") + super.getLabel();
    }

    public void activate() {
        value = !value;
    }

    public boolean isKeyAccepted(int keyCode) {
        return keyCode == Canvas.FIRE;
    }
}
