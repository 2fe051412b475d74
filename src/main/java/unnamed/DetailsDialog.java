/*
 * Shows a form holding one read-only text and a single Back command, made the current screen as
 * soon as it is built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import multime.FakeDisplay;

/**
 * Shows a text in full; Back returns to the screen it was opened from.
 */
public final class DetailsDialog extends Form implements CommandListener {
    private FakeDisplay display;
    private Displayable previous;

    public DetailsDialog(FakeDisplay display, Displayable previous, String text) {
        super(Strings.detailsTitle);
        this.display = display;
        this.previous = previous;
        append(new StringItem(null, text));
        addCommand(new Command(Strings.BACK, Command.BACK, 1));
        setCommandListener(this);
        // Callers need not show the dialog themselves.
        display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Back is the only command added, so any command returns to previous.
        display.setCurrent(previous);
    }
}
