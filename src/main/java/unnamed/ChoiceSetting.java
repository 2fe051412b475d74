package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import multime.FakeDisplay;

/**
 * A drop-down choice: shows the selected option; the fire key opens the options as a
 * full-screen list (ItemListForm), which writes the chosen index back.
 */
public final class ChoiceSetting extends TextItem {
    private FakeDisplay display;
    public Vector options = new Vector();
    public int selectedIndex;

    public ChoiceSetting(FakeDisplay display, String label) {
        super(label);
        this.display = display;
    }

    public void append(String option) {
        options.addElement(option);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public String getLabel() {
        String option = selectedIndex >= 0 && selectedIndex < options.size()
                ? (String) options.elementAt(selectedIndex) : "";
        return super.getLabel() + ": " + option;
    }

    public void activate() {
        new ItemListForm(display, options, this);
    }

    public boolean isKeyAccepted(int keyCode) {
        return keyCode == Canvas.FIRE;
    }
}
