package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class for four things, told apart by kind: a menu item (id, label, icon, enabled flag,
 * submenu flag or separator), a framed popup list that hands the chosen item to its listener, the
 * type-ahead bar at the bottom of a list screen, and the bottom dialog box that takes only the
 * soft keys.
 */
public class Command2 {
    private static final int ITEM = 0;
    private static final int BAR = 1;
    private static final int LIST = 2;
    private static final int DIALOG = 3;

    /** Letters of the number keys 0 to 9, cycled by repeated presses. */
    private static final String[] KEY_LETTERS = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
            "wxyz9"};

    /** The command id; some screens read it as type or code. */
    public int id;
    public int type;
    public int code;
    /** Position of the item in the array its list was built from. */
    public int index;
    /** y of the item's row when it was chosen; a submenu opens there. */
    public int anchorY;
    /** Time of the last key typed into the type-ahead bar, 0 before any. */
    public long lastTouched;

    private int kind;
    private String label;
    private Image icon;
    private boolean enabled;
    private boolean hasSubmenu;
    private boolean separator;

    // popup list
    private Command2[] items;
    private BaseScreen2 owner;
    private ResultListener2 listener;
    private String title;
    private boolean anchored;
    private int pad;
    private int x;
    private int y;
    private int width;
    private int height;
    private int rowHeight;
    private int titleHeight;
    private int visibleRows;
    private int first;
    private int selected;

    // type-ahead bar
    private Callback2 barOwner;
    private Font font;
    private int bottomOffset;
    private boolean shown;
    private String text = "";
    private int lastKey;

    // dialog
    private String subLabel;
    private BaseScreen2 screen;

    public Command2(int id, String label) {
        this(id, label, null, true, false);
    }

    public Command2(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
        this.id = id;
        this.type = id;
        this.code = id;
        // a label written out in the code, not taken from the text tables, is marked "@#": the mark is not shown
        this.label = label != null && label.startsWith("@#") ? label.substring(2) : label;
        this.icon = icon;
        this.enabled = enabled;
        this.hasSubmenu = hasSubmenu;
    }

    /**
     * A separator line between menu items.
     */
    public Command2(boolean enabled) {
        this.separator = true;
        this.enabled = enabled;
    }

    /**
     * The type-ahead bar of a list screen; it sits just above the bottom bar of the given height.
     * The owner is told when the bar opens and closes, and gets the typed text.
     */
    public Command2(int id, Font font, int bottomHeight, Callback2 owner) {
        this(id, null, null, false, false);
        kind = BAR;
        this.font = font;
        this.bottomOffset = bottomHeight;
        this.barOwner = owner;
    }

    /**
     * A popup list at x, at most width wide. Anchored lists open at anchorY, the others sit at the
     * bottom of the content area. pad is the space around each row's text. Null entries of items
     * are left out.
     */
    public Command2(Command2[] items, BaseScreen2 owner, ResultListener2 listener, int x, int width, String title,
                    boolean anchored, int anchorY, int pad) {
        kind = LIST;
        Vector list = new Vector();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].index = i;
                list.addElement(items[i]);
            }
        }
        this.items = new Command2[list.size()];
        list.copyInto(this.items);
        this.owner = owner;
        this.listener = listener;
        this.title = title;
        this.anchored = anchored;
        this.anchorY = anchorY;
        this.pad = pad;
        this.x = x;
        this.width = width;
        layout();
        open();
    }

    /**
     * The bottom dialog: the text under an optional title, subLabel on the left soft key and label
     * on the right one. The left key reports id to listener.onStateChanged, the right key to
     * listener.onError.
     */
    public static Command2 create(int id, String text, ResultListener2 listener, BaseScreen2 screen, String title,
                                  String subLabel, String label, Object extra) {
        Command2 dialog = new Command2(id, label);
        dialog.kind = DIALOG;
        dialog.text = text;
        dialog.listener = listener;
        dialog.screen = screen;
        dialog.title = title;
        dialog.subLabel = subLabel;
        return dialog;
    }

    public static Command2 createPopup(Command2[] items, BaseScreen2 owner, ResultListener2 listener, String title) {
        return new Command2(items, owner, listener, 10, BaseScreen2.screenWidth - 20, title, false, -1, 2);
    }

    public static Command2 createMenu(Command2[] items, BaseScreen2 owner, ResultListener2 listener, String title) {
        return createPopup(items, owner, listener, title);
    }

    public static Command2 buildPopup(Command2[] items, BaseScreen2 owner, ResultListener2 listener, String title) {
        return createPopup(items, owner, listener, title);
    }

    public static Command2 buildMenu(Command2[] items, ResultListener2 listener, BaseScreen2 owner, String title) {
        return createPopup(items, owner, listener, title);
    }

    public static Callback2 getOwner(Command2 bar) {
        return bar.barOwner;
    }

    private void layout() {
        Font itemFont = owner.currentFont;
        rowHeight = itemFont.getHeight() + 2 * pad;
        int textWidth = 0;
        for (int i = 0; i < items.length; i++) {
            Command2 item = items[i];
            int w = 0;
            if (item.label != null) {
                w = itemFont.stringWidth(item.label);
            }
            if (item.icon != null) {
                w += item.icon.getWidth() + 2;
                if (item.icon.getHeight() + 2 * pad > rowHeight) {
                    rowHeight = item.icon.getHeight() + 2 * pad;
                }
            }
            if (item.hasSubmenu) {
                w += rowHeight / 2 + 2;
            }
            if (w > textWidth) {
                textWidth = w;
            }
        }
        titleHeight = 0;
        if (title != null) {
            titleHeight = owner.textFont.getHeight() + 2 * pad;
            if (owner.textFont.stringWidth(title) > textWidth) {
                textWidth = owner.textFont.stringWidth(title);
            }
        }
        if (textWidth + 4 * pad + 4 < width) {
            width = textWidth + 4 * pad + 4;
        }
        if (x + width > BaseScreen2.screenWidth) {
            x = BaseScreen2.screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        int bottom = owner.topY + owner.contentHeight;
        visibleRows = (owner.contentHeight - titleHeight - 2) / rowHeight;
        if (visibleRows > items.length) {
            visibleRows = items.length;
        }
        height = titleHeight + visibleRows * rowHeight + 2;
        y = anchored ? anchorY : bottom - height;
        if (y + height > bottom) {
            y = bottom - height;
        }
        if (y < owner.topY) {
            y = owner.topY;
        }
    }

    /**
     * Puts the selection back on the first item that can be chosen.
     */
    public void open() {
        first = 0;
        selected = 0;
        if (items.length > 0 && !isSelectable(items[0])) {
            move(1);
        }
    }

    private static boolean isSelectable(Command2 item) {
        return !item.separator && item.enabled;
    }

    private void move(int step) {
        int next = selected;
        for (int i = 0; i < items.length; i++) {
            next = (next + step + items.length) % items.length;
            if (isSelectable(items[next])) {
                selected = next;
                break;
            }
        }
        if (selected < first) {
            first = selected;
        } else if (selected >= first + visibleRows) {
            first = selected - visibleRows + 1;
        }
    }

    /**
     * Keys of a popup list: UP and DOWN move, FIRE or the left soft key chooses, RIGHT opens a
     * submenu item. The chosen item learns the y of its row and goes to the listener.
     */
    public boolean canHandle(int key, int action) {
        if (items.length == 0) {
            return false;
        }
        if (action == 1 || action == 6) {
            move(action == 6 ? 1 : -1);
            return true;
        }
        if (action == 8 || action == 5 && items[selected].hasSubmenu || key == BaseScreen2.leftSoftKey
                || !owner.app.isSoftKeyCode(key) && BaseScreen2.isSoftKeyAction(key, action, true)) {
            Command2 item = items[selected];
            if (isSelectable(item)) {
                item.anchorY = y + titleHeight + 1 + (selected - first) * rowHeight;
                listener.onResult(item);
            }
            return true;
        }
        return false;
    }

    /**
     * Paints a popup list, or the dialog box over the bottom of the screen.
     */
    public void paint(Graphics g) {
        if (kind == DIALOG) {
            paintDialog(g);
            return;
        }
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        if (title != null) {
            BaseScreen2.drawOrangeBar(g, x, y, width, titleHeight);
            g.setColor(16777215);
            g.setFont(owner.textFont);
            g.drawString(BaseScreen2.ellipsize(owner.textFont, width - 2 * pad - 4, title), x + pad + 2, y + pad,
                    Graphics.TOP | Graphics.LEFT);
        }
        Font itemFont = owner.currentFont;
        g.setFont(itemFont);
        int rowY = y + titleHeight + 1;
        for (int i = first; i < items.length && i < first + visibleRows; i++) {
            Command2 item = items[i];
            if (item.separator) {
                g.setColor(13448192);
                g.drawLine(x + 2, rowY + rowHeight / 2, x + width - 3, rowY + rowHeight / 2);
            } else {
                if (i == selected) {
                    g.setColor(6724044);
                    g.fillRect(x + 1, rowY, width - 2, rowHeight);
                }
                int textX = x + pad + 2;
                if (item.icon != null) {
                    g.drawImage(item.icon, textX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    textX += item.icon.getWidth() + 2;
                }
                g.setColor(!item.enabled ? 10066329 : i == selected ? 16777215 : 0);
                int arrow = item.hasSubmenu ? rowHeight / 2 + 2 : 0;
                if (item.label != null) {
                    g.drawString(BaseScreen2.ellipsize(itemFont, x + width - pad - 2 - arrow - textX, item.label), textX,
                            rowY + (rowHeight - itemFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if (item.hasSubmenu) {
                    int ax = x + width - pad - 2 - arrow / 2;
                    int ay = rowY + rowHeight / 2;
                    BaseScreen2.fillTriangle(g, ax - 2, ay - 4, ax - 2, ay + 4, ax + 2, ay);
                }
            }
            rowY += rowHeight;
        }
        g.setColor(13448192);
        g.drawRect(x, y, width - 1, height - 1);
    }

    private void paintDialog(Graphics g) {
        BaseScreen2 screen = this.screen != null ? this.screen : ChatController.getCurrentScreenStatic();
        Font textFont = screen.currentFont;
        int boxWidth = BaseScreen2.screenWidth - 8;
        String[] lines = BaseScreen2.wrapTextLines(text, textFont, boxWidth - 8, boxWidth - 8, true);
        int top = 0;
        if (title != null) {
            top = screen.textFont.getHeight() + 4;
        }
        int boxHeight = top + lines.length * textFont.getHeight() + 8;
        int boxY = BaseScreen2.screenHeight - screen.bottomHeight - boxHeight - 2;
        g.setColor(16777215);
        g.fillRect(4, boxY, boxWidth, boxHeight);
        if (title != null) {
            BaseScreen2.drawOrangeBar(g, 4, boxY, boxWidth, top);
            g.setColor(16777215);
            g.setFont(screen.textFont);
            g.drawString(BaseScreen2.ellipsize(screen.textFont, boxWidth - 8, title), 8, boxY + 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        g.setFont(textFont);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, boxY + top + 4 + i * textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(13448192);
        g.drawRect(4, boxY, boxWidth - 1, boxHeight - 1);
    }

    /**
     * Paints the type-ahead bar with the typed text, just above the bottom bar.
     */
    public void paintBackground(Graphics g) {
        int barY = BaseScreen2.screenHeight - bottomOffset - getHeight();
        g.setColor(16777215);
        g.fillRect(0, barY, BaseScreen2.screenWidth, getHeight());
        g.setColor(13448192);
        g.drawRect(0, barY, BaseScreen2.screenWidth - 1, getHeight() - 1);
        g.setColor(0);
        g.setFont(font);
        g.drawString(text, 4, barY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keys of the type-ahead bar. The number keys type letters as on a phone keypad: the same key
     * within a second steps to the next letter of its group. While text is shown, the right soft
     * key deletes the last letter and closes the bar when none is left. The first letter opens the
     * bar, tells the owner and starts the owner's loop (BaseScreen2.run) that hands the text on.
     */
    public boolean handleKey(int key, int action) {
        long now = System.currentTimeMillis();
        if (shown && (key == BaseScreen2.rightSoftKey
                || !ChatController.getInstance().isSoftKeyCode(key) && BaseScreen2.isSoftKeyAction(key, action, false))) {
            text = text.substring(0, text.length() - 1);
            lastKey = 0;
            lastTouched = now;
            if (text.length() == 0) {
                dismiss();
            }
            return true;
        }
        if (key < '0' || key > '9') {
            return false;
        }
        String letters = KEY_LETTERS[key - '0'];
        if (shown && key == lastKey && now - lastTouched < 1000L) {
            char last = text.charAt(text.length() - 1);
            char next = letters.charAt((letters.indexOf(last) + 1) % letters.length());
            text = text.substring(0, text.length() - 1) + next;
        } else {
            text = text + letters.charAt(0);
        }
        lastKey = key;
        lastTouched = now;
        if (!shown) {
            shown = true;
            barOwner.onStart();
            new Thread((BaseScreen2) barOwner).start();
        }
        return true;
    }

    /**
     * Closes the type-ahead bar and tells its owner; nothing happens while it is closed.
     */
    public void dismiss() {
        if (shown) {
            shown = false;
            text = "";
            barOwner.onStop();
        }
    }

    public void triggerLeft() {
        if (subLabel != null) {
            listener.onStateChanged(id);
        }
    }

    public void triggerRight() {
        if (label != null) {
            listener.onError(id);
        }
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Height of the type-ahead bar, which the list above it gives up while the bar is shown.
     */
    public int getHeight() {
        return font.getHeight() + 4;
    }

    public int getLevel() {
        return getHeight();
    }

    public int getBarHeight() {
        return getHeight();
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isOpen() {
        return kind == DIALOG;
    }

    /**
     * The type-ahead bar takes keys while enabled.
     */
    public boolean isDismissable() {
        return kind == BAR && enabled;
    }

    /**
     * A submenu item keeps the menus open when chosen.
     */
    public boolean isHidden() {
        return hasSubmenu;
    }

    public boolean keepsMenuOpen() {
        return isHidden();
    }

    /**
     * The notice that the connection was lost is dialog 2; dialog 3 cannot be replaced and the
     * notification summary, dialog 1, is closed by anything that blocks it.
     */
    public boolean isModal() {
        return id == 3;
    }

    public boolean isTransient() {
        return id == 1;
    }

    public boolean isConnectionNotice() {
        return id == 2;
    }

    public boolean hasLabels() {
        return true;
    }

    public String getLabel() {
        return label;
    }

    public String getSubLabel() {
        return subLabel;
    }

    /**
     * The dialog's title, or the right soft-key label of the type-ahead bar.
     */
    public String getTitle() {
        return kind == BAR ? ChatController.getText(1003) : title;
    }

    public String getMessage() {
        return text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            dismiss();
        }
    }

    public void setVisible(boolean visible) {
        setEnabled(visible);
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }
}
