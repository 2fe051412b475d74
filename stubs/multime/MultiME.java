/*
 * Stand-in for the MultiME runtime (outside code, not served by any registry), which bundles
 * several MIDlets in one suite. With one MIDlet running at a time nothing is shared: class
 * registration is a no-op, every key goes back to the screen that received it, and no global
 * command is taken.
 */
package multime;

import java.io.PrintStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import multime.misc.PublicKeys;

public class MultiME {
    public static PrintStream out = System.out;

    public static void classLoaded(String name) {
    }

    public static void globalKeyPressed(PublicKeys target, int keyCode) {
        target.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys target, int keyCode) {
        target.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys target, int keyCode) {
        target.__keyRepeated(keyCode);
    }

    public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
        return false;
    }
}
