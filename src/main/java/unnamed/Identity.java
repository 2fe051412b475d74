package unnamed;

/**
 * What the client announces of itself that the settings decide: its language (the chosen locale,
 * else the device's). When it changes the presence is sent again.
 */
public final class Identity {
    private static String value = "";

    public static String current() {
        return value;
    }

    public static void reset() {
        String locale = Settings2.getInstance().locale;
        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }
        value = locale != null ? locale : "";
    }
}
