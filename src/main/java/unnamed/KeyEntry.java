package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key binding: the key code and the home-screen entry it opens (its index and label), listed
 * as one row.
 */
public final class KeyEntry extends TextItem {
    public int keyCode;
    public int action;
    public String name;

    public KeyEntry(int keyCode, int action, String name) {
        super(null);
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

    /**
     * "5: Console" for the key 5 bound to the entry Console.
     */
    public final String getLabel() {
        return new StringBuffer().append((char) keyCode).append(": ").append(name).toString();
    }
}
