package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A row that runs onSelect when it is selected with the fire key.
 */
public abstract class ActionItem extends TextItem {
    public ActionItem(String label) {
        super(label);
    }

    public abstract void onSelect();

    public void activate() {
        onSelect();
    }

    public boolean isKeyAccepted(int keyCode) {
        return keyCode == Canvas.FIRE;
    }
}
