package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The options menu of a screen (left soft key) and its cascading submenus: a popup list without a
 * title. The main menu sits at the bottom left, a submenu opens beside its parent at the row of the
 * item that opened it.
 */
public class Menu {
    /** The row-height setting, cached until setLayoutValid(false). */
    private static int rowCount;
    private static boolean layoutValid;

    private final Command2 list;

    public Menu(Command2[] items, int x, BaseScreen2 owner, ResultListener2 listener, boolean submenu, int anchorY,
                int pad) {
        rowCount = BaseScreen2.getDefaultRowCount();
        layoutValid = true;
        list = new Command2(items, owner, listener, x, BaseScreen2.screenWidth - 20, null, submenu, anchorY,
                pad + rowCount - 1);
    }

    public static boolean hasCustomRowHeight() {
        return layoutValid;
    }

    public static int getCustomRowHeight() {
        return rowCount;
    }

    /**
     * false makes the next menu read the row-height setting again.
     */
    public static void setLayoutValid(boolean valid) {
        layoutValid = valid;
    }

    public void open() {
        list.open();
    }

    public void paint(Graphics g) {
        list.paint(g);
    }

    public boolean canHandle(int key, int action) {
        return list.canHandle(key, action);
    }

    public int getX() {
        return list.getX();
    }

    public int getWidth() {
        return list.getWidth();
    }
}
