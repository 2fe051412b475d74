package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The options menu of a screen (left soft key) and its cascading submenus: a popup list without a
 * title. The main menu sits at the bottom left, a submenu opens beside its parent at the row of the
 * item that opened it.
 */
public class Menu {
    /** The row-height setting, cached until setLayoutValid(false). */
    private static int rowHeightSetting;
    private static boolean layoutValid;

    private final Command2 list;

    public Menu(Command2[] items, int x, BaseScreen2 owner, ResultListener2 listener, boolean submenu, int anchorY,
                int pad) {
        rowHeightSetting = BaseScreen2.getRowHeightSetting();
        layoutValid = true;
        list = new Command2(items, owner, listener, x, BaseScreen2.screenWidth - 20, null, submenu, anchorY,
                pad + rowHeightSetting - 1);
    }

    public static boolean hasCachedRowHeight() {
        return layoutValid;
    }

    public static int getCachedRowHeight() {
        return rowHeightSetting;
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
