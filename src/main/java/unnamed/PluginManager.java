package unnamed;

import java.util.Vector;

/**
 * The console's log: the stanzas the connection sent and received, oldest first.
 */
public final class PluginManager {
    private static PluginManager instance;

    public Vector entries = new Vector();
    public boolean enabled = true;

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public final int count() {
        return entries.size();
    }

    public final ChatMessage getEntry(int i) {
        return (ChatMessage) entries.elementAt(i);
    }
}
