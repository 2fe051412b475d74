package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Notices over the current screen: kind 1 information, 2 warning, 3 error.
 */
public final class Alerts {
    public static String[] titles = { "Information", "Warning", "Error" };

    /**
     * Shows text; when the notice is closed, next is shown, or the screen it covered.
     */
    public static void show(int kind, Displayable next, String text) {
        int i = kind < 1 || kind > 3 ? 0 : kind - 1;
        AlertType[] types = { AlertType.INFO, AlertType.WARNING, AlertType.ERROR };
        Alert alert = new Alert(titles[i], text, null, types[i]);
        ScreenHost home = AppContext.getInstance().canvas;
        Displayable after = next != null ? next : home.display.getCurrent();
        home.display.getDisplay().setCurrent(alert, after != null ? after : home);
    }
}
