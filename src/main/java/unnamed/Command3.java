package unnamed;

/**
 * A soft-key command of the second program's screens: a label, a type and a priority. The
 * screens list their commands in a menu (RoomListForm) and hand the chosen one to onCommand.
 */
public final class Command3 {
    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int OK = 4;
    public static final int EXIT = 7;
    public static final int ACTION = 8;

    public String key;
    public int type;
    public int value;

    public Command3(String label, int type, int priority) {
        this.key = label;
        this.type = type;
        this.value = priority;
    }
}
