package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A key binding: the key code and the home-screen entry it opens (its index and label).
 */
public final class KeyEntry implements Paintable {
    public int keyCode;
    public int action;
    public String name;
    private int y;

    public KeyEntry(int keyCode, int action, String name) {
        this.keyCode = keyCode;
        this.action = action;
        this.name = name;
    }

    public static KeyEntry read(DataInputStream in) throws IOException {
        return new KeyEntry(in.readInt(), in.readInt(), in.readUTF());
    }

    public final void write(DataOutputStream out) {
        try {
            out.writeInt(keyCode);
            out.writeInt(action);
            out.writeUTF(name);
        } catch (IOException e) {
        }
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return Font.getDefaultFont().stringWidth(getLabel()) + 4;
    }

    public final int getHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public final void paint(Graphics g, int level, boolean showFocus) {
        y = level;
        g.setFont(Font.getDefaultFont());
        if (showFocus) {
            g.setColor(ThemeApplier.selection);
            g.fillRect(0, level, g.getClipWidth(), getHeight());
            g.setColor(ThemeApplier.selectedText);
        } else {
            g.setColor(ThemeApplier.text);
        }
        g.drawString(getLabel(), 2, level + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * "5: Console" for the key 5 bound to the entry Console.
     */
    public final String getLabel() {
        String key = keyCode > 32 ? String.valueOf((char) keyCode) : String.valueOf(keyCode);
        return new StringBuffer(key).append(": ").append(name).toString();
    }

    public final void activate() {
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean isKeyAccepted(int keyCode) {
        return false;
    }
}
