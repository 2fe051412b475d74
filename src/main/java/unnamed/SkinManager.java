/*
 * Holds the six colours that ThemeApplier uses, indexed in parallel by NAMES and DEFAULTS. load
 * reads a skin from a bundled resource or from a file, and parse overwrites only the colours that
 * the text names. Every load ends with refresh, which reapplies the theme. serialize turns the
 * current colours back into lines that parse accepts.
 */
package unnamed;

/**
 * The skin: the colours of ThemeApplier, read from lines "name=RRGGBB" in a bundled resource or
 * a file.
 */
public final class SkinManager {
    public static final String[] NAMES = {
            "background", "text", "selection", "selectedText", "titleBackground", "titleText"
    };
    public static final int[] DEFAULTS = {
            0xFFFFFF, 0x000000, 0x3366CC, 0xFFFFFF, 0x003399, 0xFFFFFF
    };
    /**
     * A copy, so that parse can change the colours without touching DEFAULTS; reset makes a fresh
     * copy.
     */
    public static int[] colors = copy(DEFAULTS);

    private static String path;
    private static int source;

    private static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * source 1 reads a resource of the program, 0 a file; the skin is applied at once. Names the
     * skin does not give keep their colour.
     */
    public static void load(String path, int source) {
        try {
            byte[] data;
            if (source == 1) {
                data = ResourceLoader.read(SkinManager.class.getResourceAsStream(path));
            } else {
                FileReader file = FileReader.open(path);
                data = file.readAll();
                file.close();
            }
            parse(new String(data));
            // Recorded only when parsing succeeds, so after a failed load, reload still points to
            // the last skin that loaded.
            SkinManager.path = path;
            SkinManager.source = source;
        } catch (Exception e) {
        }
        // Runs even when the load failed, so colours set by the lines parsed before the failure
        // are still applied.
        refresh();
    }

    private static void parse(String s) {
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            // eq > 0 skips lines that have no '=' or start with it, and unknown names are ignored.
            // For example, "text = FF0000" sets colors[1] to 0xFF0000. A bad hex value throws out
            // of parse into load's catch.
            for (int i = 0; eq > 0 && i < NAMES.length; i++) {
                if (NAMES[i].equals(line.substring(0, eq).trim())) {
                    colors[i] = Integer.parseInt(line.substring(eq + 1).trim(), 16);
                }
            }
        }
    }

    /**
     * Loads the last skin again.
     */
    public static void reload() {
        if (path != null) {
            load(path, source);
        }
    }

    public static void reset() {
        colors = copy(DEFAULTS);
    }

    public static void refresh() {
        ThemeApplier.apply(Settings2.getInstance().themeEnabled);
    }

    public static String serialize() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < NAMES.length; i++) {
            // Setting bit 24 before dropping the first digit pads the value to six digits. For
            // example, 0x3366CC gives "13366cc" and then "3366CC", and 0 gives "000000".
            String hex = Integer.toHexString(colors[i] | 0x1000000).substring(1).toUpperCase();
            sb.append(NAMES[i]).append('=').append(hex).append("\r\n");
        }
        return sb.toString();
    }
}
