package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the screens: fontSize for list rows, titleFontSize for titles (Font.SIZE_*).
 */
public final class Flags {
    public static int fontSize = Font.SIZE_MEDIUM;
    public static int titleFontSize = Font.SIZE_MEDIUM;

    public static Font getFont(boolean bold, int size) {
        return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
    }
}
