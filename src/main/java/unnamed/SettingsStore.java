package unnamed;

/**
 * Whether the program is hidden (sent to the background) by the console's hide command.
 */
public final class SettingsStore {
    private static SettingsStore instance;
    private static boolean hidden;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public static boolean isHidden() {
        return hidden;
    }

    public static void setHidden(boolean value) {
        hidden = value;
    }
}
