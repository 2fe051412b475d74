package unnamed;

/**
 * Sizes given for a 16-pixel list font, scaled to the list font in use.
 */
public final class Dimens {
    public static int scale(int size) {
        return size * Flags.getFont(false, Flags.fontSize).getHeight() / 16;
    }
}
