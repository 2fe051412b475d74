/*
 * Stand-in for the MultiME runtime's display handle (outside code, not served by any registry):
 * it hands on to the MIDlet's real Display and remembers what was set current, since the
 * host's own Display answers getCurrent() only some time after setCurrent().
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
    private final Display display;
    private Displayable current;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public Display getDisplay() {
        return display;
    }

    public void setCurrent(Displayable displayable) {
        current = displayable;
        display.setCurrent(displayable);
    }

    public Displayable getCurrent() {
        return current;
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
