package unnamed;

/**
 * The layout of the roster's group rows; the icon next to a group needs more room.
 */
public final class GroupItemContext extends FormContext {
    private static GroupItemContext instance;

    public static GroupItemContext getInstance() {
        if (instance == null) {
            instance = new GroupItemContext();
            instance.padding = Dimens.scale(8);
        }
        return instance;
    }
}
