package unnamed;

/**
 * The colours the screens paint with: the skin's when themes are on, else the defaults.
 */
public final class ThemeApplier {
    public static int background = SkinManager.DEFAULTS[0];
    public static int text = SkinManager.DEFAULTS[1];
    public static int selection = SkinManager.DEFAULTS[2];
    public static int selectedText = SkinManager.DEFAULTS[3];
    public static int titleBackground = SkinManager.DEFAULTS[4];
    public static int titleText = SkinManager.DEFAULTS[5];

    public static void apply(boolean enabled) {
        int[] c = enabled ? SkinManager.colors : SkinManager.DEFAULTS;
        background = c[0];
        text = c[1];
        selection = c[2];
        selectedText = c[3];
        titleBackground = c[4];
        titleText = c[5];
    }
}
