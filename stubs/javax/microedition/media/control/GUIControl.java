/*
 * JSR-135 GUIControl, absent from the host's MMAPI: the interface as the specification gives it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
