package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Receives the command chosen in a command menu.
 */
public interface ActionHandler {
    public void onCommand(Command3 command, Displayable displayable);
}
