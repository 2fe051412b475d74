package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import multime.FakeDisplay;

/**
 * Progress of a long task: a message and a gauge from 0 to 100.
 */
public final class WaitScreen extends Form {
    private FakeDisplay display;
    private javax.microedition.lcdui.Displayable previous;
    private Gauge gauge = new Gauge(null, false, 100, 0);

    private WaitScreen(FakeDisplay display) {
        super(null);
        this.display = display;
        previous = display.getCurrent();
        append(gauge);
    }

    public static WaitScreen create(FakeDisplay display) {
        return new WaitScreen(display);
    }

    public void update(String message, int percent) {
        gauge.setLabel(message);
        gauge.setValue(percent);
    }

    /**
     * Returns to the screen shown before the wait screen was made.
     */
    public void dismiss() {
        display.setCurrent(previous);
    }
}
