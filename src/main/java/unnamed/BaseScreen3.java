/*
 * A list canvas whose subclasses supply the rows through getItem and getItemCount and react
 * through the onCommand, onPrimary, onBack and onKeyCode hooks, while this class draws a title,
 * scrolls the rows and draws a soft-key bar. paint recomputes the scroll offset top from the row
 * heights on every call, so move only has to change selectedIndex or nudge top. The platform key
 * callbacks hand keys to MultiME, and the key handling itself lives in __keyPressed. There the two
 * soft-key codes (exchanged by Settings2.swapFlag) map to the command logic and onBack, positive
 * codes map to onKeyCode, and game actions move or fire the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * The list canvas of the second program: a title (list), the items a subclass gives through
 * getItem and getItemCount, and a bar for the soft keys. Up and down move the selection over
 * the focusable items, fire selects the item (or calls onPrimary when the item takes no fire
 * key), the left soft key runs the only command or opens the menu of the commands, the right
 * soft key calls onBack; Settings2.swapFlag swaps the two soft keys. Other keys with a positive
 * code go to onKeyCode.
 */
public class BaseScreen3 extends Canvas implements ActionHandler, PublicKeys {
    public static int deviceType;
    public static boolean dateFormat;
    public static boolean fullScreen;
    public static boolean volume;
    public static boolean lastLevel;
    public static boolean optionsNinth;

    // list-row and title font sizes for the seven choices of SettingsForm's fontSizesChoice
    private static final int[] LIST_SIZES = { Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL,
            Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE, Font.SIZE_MEDIUM };
    /**
     * Indexed in step with LIST_SIZES; both arrays must keep the same length, because applyMode
     * checks the mode only against LIST_SIZES.length.
     */
    private static final int[] TITLE_SIZES = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE,
            Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL };

    public FakeDisplay display;
    public Displayable previous;
    public Vector commands = new Vector();
    public ElementVector list;
    public int selectedIndex;
    public boolean showTitle = true;
    /**
     * Pixel scroll offset of the row area. paint moves it to keep the selected row visible and
     * clamps it to 0..total-area, and move shifts it by one font line when no focusable row lies
     * that way.
     */
    private int top;

    public BaseScreen3() {
        // fullScreen is read only here, so changing it later leaves screens already built as they
        // were.
        setFullScreenMode(fullScreen);
    }

    public BaseScreen3(FakeDisplay display) {
        this();
        setDisplay(display);
    }

    public static void applyMode(int mode) {
        // An out-of-range mode changes nothing; for example, mode 4 gives large rows under a
        // medium title.
        if (mode >= 0 && mode < LIST_SIZES.length) {
            Flags.fontSize = LIST_SIZES[mode];
            Flags.titleFontSize = TITLE_SIZES[mode];
        }
    }

    /**
     * Shows this screen; the screen shown until now becomes previous.
     */
    public void setDisplay(FakeDisplay display) {
        this.display = display;
        // The current screen is captured before show() replaces it, so returnToPrevious goes back
        // to the screen that was on display.
        previous = display.getCurrent();
        show();
    }

    public void show() {
        if (display != null) {
            display.setCurrent(this);
        }
        repaint();
    }

    public void returnToPrevious() {
        if (display != null) {
            display.setCurrent(previous);
        }
    }

    public void addCommand(Command3 command) {
        // A duplicate is ignored; the number of commands decides what the left soft key shows and
        // does.
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
        repaint();
    }

    public void removeCommand(Command3 command) {
        commands.removeElement(command);
        repaint();
    }

    public Paintable getItem(int index) {
        return null;
    }

    /**
     * With this default there are no rows, so paint draws only the title and the bar.
     */
    public int getItemCount() {
        return 0;
    }

    public void onCommand(Command3 command, Displayable displayable) {
    }

    public String getOkLabel() {
        return null;
    }

    /**
     * By default, fire on a row that does not take the fire key acts like the left soft key.
     */
    public void onPrimary() {
        runLeftKey();
    }

    public String getBackLabel() {
        return null;
    }

    public void onBack() {
    }

    public void onKeyCode(int keyCode) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Opens the menu of this screen's commands; the chosen one comes back to onCommand.
     */
    public void showCommandMenu() {
        new RoomListForm(display, this, this, getTitleText(), null, commands);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        repaint();
    }

    /**
     * The first focusable item after index from, or -1.
     */
    public int nextFocusIndex(int from) {
        // getItem must return a non-null row for every index below getItemCount, or this throws.
        for (int i = from + 1; i < getItemCount(); i++) {
            if (getItem(i).isFocusable()) {
                return i;
            }
        }
        return -1;
    }

    public Paintable getSelectedRow() {
        if (selectedIndex < 0 || selectedIndex >= getItemCount()) {
            return null;
        }
        return getItem(selectedIndex);
    }

    /**
     * Keeps the selection on an item after items were removed; with none selected, the last.
     */
    public void reloadItems() {
        // For example, 3 rows with selectedIndex 5 gives 2; no rows gives -1, which getSelectedRow
        // treats as nothing selected.
        if (selectedIndex >= getItemCount() || selectedIndex < 0) {
            selectedIndex = getItemCount() - 1;
        }
        repaint();
    }

    private String getTitleText() {
        StringBuffer sb = new StringBuffer();
        // A null list gives an empty title; null elements are skipped and the rest are joined with
        // no separator.
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.elementAt(i) != null) {
                sb.append(list.elementAt(i));
            }
        }
        return sb.toString();
    }

    private String getLeftLabel() {
        // One command shows its own key label, several show the menu label, and none gives null,
        // so paint leaves that side blank.
        if (commands.size() == 1) {
            return ((Command3) commands.elementAt(0)).key;
        }
        return commands.isEmpty() ? null : Strings.menuLabel;
    }

    private void runLeftKey() {
        if (commands.size() == 1) {
            onCommand((Command3) commands.elementAt(0), this);
        } else if (commands.size() > 1) {
            showCommandMenu();
        }
    }

    private boolean selectedTakesFire() {
        Paintable item = getSelectedRow();
        return item != null && item.isKeyAccepted(FIRE);
    }

    private void move(int step) {
        // The walk runs from the neighbouring index in the step's direction and stops at the first
        // focusable row. If there is none, top moves one line instead, and paint later clamps it;
        // for example, up at row 0 with a 16 px font gives top -16, which becomes 0.
        for (int i = selectedIndex + step; i >= 0 && i < getItemCount(); i += step) {
            if (getItem(i).isFocusable()) {
                selectedIndex = i;
                return;
            }
        }
        top += step * Flags.getFont(false, Flags.fontSize).getHeight();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = Flags.getFont(false, Flags.fontSize);
        // counted first: counting may bring the title up to date (Dispatcher)
        int count = getItemCount();
        g.setColor(ThemeApplier.background);
        g.fillRect(0, 0, width, height);

        int titleHeight = 0;
        if (showTitle && list != null) {
            Font titleFont = list.font != null ? list.font : font;
            // The title is one line plus 2 px, and the text is drawn at y=1 for a 1 px margin.
            titleHeight = titleFont.getHeight() + 2;
            g.setColor(ThemeApplier.titleBackground);
            g.fillRect(0, 0, width, titleHeight);
            g.setColor(ThemeApplier.titleText);
            g.setFont(titleFont);
            g.drawString(getTitleText(), 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        int barHeight = font.getHeight() + 2;
        // For example, height 320 with a title and a bar of 18 px each leaves 284 px for rows.
        int area = height - titleHeight - barHeight;

        // scroll so that the selected item is in view
        int total = 0;
        // Only the selected row adjusts top: a row above the view aligns its top edge, and a row
        // below aligns its bottom edge. With 20 px rows, row 20 and area 100, the row ends at 420
        // > 0+100, so top becomes 320.
        for (int i = 0; i < count; i++) {
            int h = getItem(i).getHeight();
            if (i == selectedIndex) {
                if (total < top) {
                    top = total;
                }
                if (total + h > top + area) {
                    top = total + h - area;
                }
            }
            total += h;
        }
        // No space is left beyond the last row; when all rows fit (total 60, area 100), this gives
        // -40, which the next check raises to 0.
        if (top > total - area) {
            top = total - area;
        }
        if (top < 0) {
            top = 0;
        }

        // Clipping keeps partly visible rows from painting over the title or the bar.
        g.setClip(0, titleHeight, width, area);
        int y = titleHeight - top;
        // Drawing stops once y reaches the bottom of the area, and rows lying wholly above the
        // title line are skipped.
        for (int i = 0; i < count && y < titleHeight + area; i++) {
            Paintable item = getItem(i);
            if (y + item.getHeight() > titleHeight) {
                item.paint(g, y, i == selectedIndex);
            }
            y += item.getHeight();
        }
        g.setClip(0, 0, width, height);

        boolean swap = Settings2.getInstance().swapFlag;
        // The labels use the same flag as __keyPressed, so each label stays over the key that acts
        // on it.
        String left = swap ? getBackLabel() : getLeftLabel();
        String right = swap ? getLeftLabel() : getBackLabel();
        g.setColor(ThemeApplier.titleBackground);
        g.fillRect(0, height - barHeight, width, barHeight);
        g.setColor(ThemeApplier.titleText);
        g.setFont(font);
        if (left != null) {
            g.drawString(left, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The centre label is drawn only when fire goes to onPrimary rather than to the selected
        // row.
        if (getOkLabel() != null && !selectedTakesFire()) {
            g.drawString(getOkLabel(), width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    protected void showNotify() {
        onShow();
    }

    protected void hideNotify() {
        onHide();
    }

    public void keyPressed(int keyCode) {
        // All three platform key callbacks pass this canvas and the code to MultiME.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        boolean swap = Settings2.getInstance().swapFlag;
        // When swapped, the two codes exchange roles: the one that normally runs the commands
        // calls onBack instead.
        if (keyCode == (swap ? -7 : -6)) {
            runLeftKey();
        } else if (keyCode == (swap ? -6 : -7)) {
            onBack();
        } else if (keyCode > 0) {
            onKeyCode(keyCode);
        } else {
            int action = getGameAction(keyCode);
            if (action == UP) {
                move(-1);
            } else if (action == DOWN) {
                move(1);
            } else if (action == FIRE) {
                if (selectedTakesFire()) {
                    getSelectedRow().activate();
                } else {
                    onPrimary();
                }
            }
        }
        // Repaints after every key, including those nothing handled.
        repaint();
    }

    public void __keyRepeated(int keyCode) {
        // Only repeats of negative up or down codes are handled, so holding those keys keeps
        // scrolling; repeated fire and soft keys are ignored.
        if (keyCode < 0 && (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN)) {
            __keyPressed(keyCode);
        }
    }

    public void __keyReleased(int keyCode) {
    }
}
