/*
 * Base screen for a MIDP chat client's canvas interface. It keeps a vertical list of
 * ArchiveLoadTask items with focus and scrolling, and paints a header, a soft-key bar, a scrollbar
 * and stacked overlays. keyPressed and keyReleased both feed dispatchKey, which offers the key
 * first to an open dialog, then to the single popup, the main menu, the popup and submenu stacks,
 * the secondaryMenu and finally the item list. draw paints the same layers from the bottom up and
 * stores each item's y position, which the scrolling code reads back on the next key. Layout
 * heights come from updateFontLayout and updateTotalHeight, while fonts, baselines, screen size,
 * soft-key codes and a single sound Player are static and shared by every screen. The remaining
 * static helpers cover text wrapping, dates, validation, XML entities, gradients, image scaling
 * and camera snapshot sizes.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

/**
 * PlayerListener receives playback events for the shared Player, and Runnable's run watches the
 * popup's idle time. The screen also passes itself as both listener and owner when it builds Menu
 * and Command2 instances.
 */
public class BaseScreen2 implements PlayerListener, ResultListener2, Runnable, IntCallback {
    /**
     * Tiled over the content area while any overlay is open, so the list behind it appears shaded.
     * Loaded once by the default constructor and shared by all screens.
     */
    private static Image backgroundTile;
    /**
     * Drawn centred in the bottom bar when showHint is set and no dialog exists. Its width is also
     * subtracted from the space left for the two soft-key labels.
     */
    private static Image hintImage;
    /**
     * The six baselines start from Font.getBaselinePosition in the static initializer and are
     * looked up through getBaselineForFont. The boolean constructor overwrites them with three
     * quarters of the font height on one platform.
     */
    public static int baselineBoldSmall;
    public static int baselineSmall;
    public static int baselineDefault;
    public static int baselineBoldLarge;
    public static int baselineLarge;
    public static int baselineBoldDefault;
    /**
     * Cached row colours for drawDarkBar, holding height - 1 entries. They are rebuilt only when a
     * bar of a different height is drawn.
     */
    private static int[] darkGradient;
    private static int[] grayBarColors;
    /**
     * The six fonts are fixed at class load and indexed 1 (small), 2 (default) and 3 (large) by
     * getFontBySize and getBoldFont.
     */
    public static Font defaultFont;
    public static Font largeFont;
    public static Font boldLargeFont;
    public static Font smallFont;
    public static Font boldDefaultFont;
    public static Font boldSmallFont;
    /**
     * Size index used by updateFontLayout: 1, 2 or 3, as mapped by getFontBySize.
     */
    public static int defaultFontIndex;
    /**
     * Shared cache for drawOrangeBar and drawOrangeGradientBar. Both methods rebuild it when the
     * requested height minus one differs from its length, so alternating heights recompute it on
     * every call.
     */
    private static int[] orangeGradient;
    /**
     * Cache of the horizontal gradient used for the scrollbar thumb in draw.
     */
    private static int[] orangeBarColors;
    /**
     * One Player shared by all screens. onMessage creates and prefetches it, startPlayer starts
     * it, and releasePlayer deallocates and closes it before setting it to null.
     */
    private static Player player;
    /**
     * Lazily loaded in draw and shown while ChatController reports a lost connection.
     */
    private static Image connectionIcon;
    /**
     * Is -1 after class load and 0 after the default constructor. draw sets it to 5 once a
     * scrollbar is painted, and getScrollbarGap and drawDarkBar read it to keep content clear of
     * the bar.
     */
    public static int scrollbarWidth;
    /**
     * The soft-key codes are copied from ChatController when the class loads, so later changes to
     * those fields are not seen here.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Is 32 by default. The boolean constructor picks 16, 20 or 32 from the screen size.
     */
    public static int tileSize;
    /**
     * Lazily filled cache of the twelve texts returned by getResourceString.
     */
    private static String[] resourceStrings;
    public static int screenWidth;
    /**
     * When true, getDefaultFontIndex returns the cached defaultFontIndex instead of reading the
     * settings. updateFontLayout sets it after its first read, so the settings are read again only
     * after setUseDefaultFontSize(false).
     */
    public static boolean useDefaultFontSize;
    public static int screenHeight;
    public Image logoTitle;
    private Image dialogWaitImage;
    /**
     * True from startPlayer until playerUpdate sees a stop, end, error or close event. It stops
     * startPlayer from calling start a second time.
     */
    private static boolean playing;
    /**
     * Built by setPopups from the command array. The left soft key opens it and sets menuPending.
     */
    public Menu mainMenu;
    /**
     * Receives keys and is painted only while pending is true.
     */
    public Menu secondaryMenu;
    /**
     * First and last indexes of ready items as found by updateFocus. Both are -1 when there are
     * none.
     */
    public int firstFocusable;
    /**
     * Index into items of the active item, or -1 for none. selectIndex and updateFocus keep
     * exactly that item active.
     */
    public int selectedIndex;
    public int lastFocusable;
    public boolean showHint;
    /**
     * Title painted in the orange header of screens other than MainScreen. When it is null, draw
     * uses text 1 instead.
     */
    public String connectionText;
    /**
     * Drawn at the bottom left while only the main menu is available. onMessage also stores the
     * loaded sound's name here, and releasePlayer clears it.
     */
    public String caption;
    public Font currentFont;
    public Font textFont;
    /**
     * Header height in pixels. Item rows start at topY + scrollOffset.
     */
    public int topY;
    /**
     * Height of the scrollable area between header and bottom bar: screenHeight - topY -
     * bottomHeight.
     */
    public int contentHeight;
    public int bottomHeight;
    /**
     * Sum of item heights, never less than contentHeight, as computed by updateTotalHeight.
     */
    public int totalHeight;
    /**
     * Zero or negative. Scrolling down subtracts, and dispatchKey clamps it to the range
     * contentHeight - totalHeight to 0.
     */
    public int scrollOffset;
    public String hintText;
    /**
     * Height of the scrollbar thumb used by draw. The scrollbar is painted only when this is above
     * 0, so resetAndRedraw's -1 hides it.
     */
    public int progress;
    public String rightText;
    public int pendingCommand;
    /**
     * labelBaseline places the header title. textBaseline places bottom-bar labels and is shifted
     * down when the bar is grown to fit the notification image.
     */
    private int labelBaseline;
    private int textBaseline;
    /**
     * True while secondaryMenu is open. The right soft key clears it in dispatchKey.
     */
    public boolean pending;
    /**
     * True while the main menu or a submenu chain is open. onResult and the right soft key clear
     * it.
     */
    public boolean menuPending;
    /**
     * Stacked Command2 popups, painted from the bottom up. The stack is set to null rather than
     * left empty, so every check tests for null or empty.
     */
    public Stack popupStack;
    /**
     * Submenus opened from the main menu. Like popupStack, it is set to null when cleared.
     */
    public Stack menuStack;
    /**
     * Read and cleared by finishPendingReset after a menu closes.
     */
    public boolean needsReset;
    /**
     * The single popup. It gets keys before the menus, is painted above the bottom bar and is
     * watched by run.
     */
    public Command2 popup;
    /**
     * Keeps run's loop alive. After playMedia it also makes playerUpdate release the Player once
     * playback ends.
     */
    public boolean running;
    public ChatController app;
    /**
     * Rows of the list in display order. addItem grows the array by one and stores each item's
     * index as its mode.
     */
    public ArchiveLoadTask[] items;
    /**
     * When false, the list does not wrap from its last item to its first (or back) on scrolling.
     */
    public boolean active;
    /**
     * Commands backing mainMenu, kept alongside it by setPopups.
     */
    private Command2[] popups;

    static {
        MultiME.classLoaded("cg");
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        tileSize = 32;
        // In MIDP Font, style 1 is bold and sizes 8, 0 and 16 are small, medium and large. Every
        // font keeps the default face.
        defaultFont = Font.getDefaultFont();
        boldDefaultFont = Font.getFont(defaultFont.getFace(), 1, defaultFont.getSize());
        smallFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 8);
        boldSmallFont = Font.getFont(defaultFont.getFace(), 1, 8);
        Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 0);
        Font.getFont(defaultFont.getFace(), 1, 0);
        largeFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 16);
        boldLargeFont = Font.getFont(defaultFont.getFace(), 1, 16);
        orangeGradient = null;
        darkGradient = null;
        grayBarColors = null;
        orangeBarColors = null;
        String[] languages = {"Dutch", "English", "French", "German", "Italian", "Portuguese", "Spanish", "Russian",
                "Turkish", "Polish"};
        // Baselines are cached once per font so that drawing code can place text without calling
        // getBaselinePosition each frame.
        baselineDefault = defaultFont.getBaselinePosition();
        baselineBoldDefault = boldDefaultFont.getBaselinePosition();
        baselineSmall = smallFont.getBaselinePosition();
        baselineBoldSmall = boldSmallFont.getBaselinePosition();
        baselineLarge = largeFont.getBaselinePosition();
        baselineBoldLarge = boldLargeFont.getBaselinePosition();
        leftSoftKey = ChatController.softLeftKey;
        rightSoftKey = ChatController.softRightKey;
        defaultFontIndex = 2;
        // -1 marks the width as unset until a constructor or draw assigns it.
        scrollbarWidth = -1;
    }

    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void setConnectionText(String text) {
        // Leaves 16 pixels of the screen width free; on a 240-pixel screen the title is cut to at
        // most 224 pixels with a trailing "...".
        connectionText = ellipsize(textFont, screenWidth - 16, text);
    }

    /**
     * Truncates rather than rounds: 2999 milliseconds gives "2", and negative values give a
     * negative count.
     */
    public static String formatSeconds(long millis) {
        int seconds = (int) (millis / 1000L);
        return new StringBuffer().append("").append(seconds).toString();
    }

    /**
     * Expects at least eight characters laid out as YYYYMMDD, such as the leading part of
     * formatIsoDateTime's output, and returns DD-MM-YYYY. Shorter input throws
     * StringIndexOutOfBoundsException.
     */
    public static String reformatDate(String date) {
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
        return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
    }

    /**
     * Reads characters 9-10 and 12-13, which are the hour and minute in the YYYYMMDDTHH:MM string
     * built by formatIsoDateTime.
     */
    public static String extractTime(String dateTime) {
        String hour = dateTime.substring(9, 11);
        String minute = dateTime.substring(12, 14);
        return new StringBuffer().append(hour).append(":").append(minute).toString();
    }

    public boolean matchesConnectionText(String text) {
        // Case-insensitive comparison; both text and connectionText must be non-null.
        return text.toLowerCase().equals(connectionText.toLowerCase());
    }

    /**
     * Synchronized on the class together with setScrollbarWidth, but draw and the default
     * constructor write the field directly.
     */
    public static synchronized int getScrollbarWidth() {
        return scrollbarWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Last step of dispatchKey for keys no layer used. The return value is not read there, so
     * subclasses override this to react to the key.
     */
    public boolean consumesKey(int key, int action) {
        return false;
    }

    public static int getVisibleSlots() {
        return 3;
    }

    /**
     * Clears items, drops the main menu and both soft-key labels, resets focus and scrolling, and
     * releases the sound. The closing updateFocus then finds no items and sets totalHeight back to
     * contentHeight.
     */
    public void init() {
        clearItems();
        setPopups(null);
        hintText = null;
        rightText = null;
        resetFocus();
        releasePlayer();
        updateFocus();
    }

    public BaseScreen2(Command2 popup, ScrollTask task) {
        // The ScrollTask is not kept; only the popup is stored.
        this(popup);
    }

    /**
     * Skips the default constructor's setup, so app, screen size and layout fields keep their Java
     * defaults and methods that use app cannot run on such an instance.
     */
    public BaseScreen2(int lastFocusable, String caption, int firstFocusable, int selectedIndex) {
        super();
        this.lastFocusable = lastFocusable;
        this.caption = caption;
        this.firstFocusable = firstFocusable;
        this.selectedIndex = selectedIndex;
    }

    public BaseScreen2(Contact2 contact, String title) {
        super();
        // connectionText is assigned twice; only the title survives.
        connectionText = "";
        lastFocusable = 3;
        caption = "";
        connectionText = title;
    }

    private BaseScreen2(Command2 popup) {
        this.popup = popup;
    }

    /**
     * Like the next constructor, this leaves every field at its Java default, so selectedIndex is
     * 0 rather than -1 and app is null.
     */
    public BaseScreen2(Contact2 contact) {
    }

    public BaseScreen2(Component source) {
    }

    public String getCaption() {
        return caption;
    }

    public int getHeaderHeight() {
        return topY;
    }

    public boolean isActive() {
        return active;
    }

    public int getBottomHeight() {
        return bottomHeight;
    }

    /**
     * Synchronized together with the thumb-height accessors on the instance lock.
     */
    public synchronized int getContentHeight() {
        return contentHeight;
    }

    public synchronized int getThumbHeight() {
        return progress;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public static synchronized void setScrollbarWidth(int value) {
        scrollbarWidth = value;
    }

    public static void setUseDefaultFontSize(boolean value) {
        useDefaultFontSize = value;
    }

    public void refresh() {
        app.requestRepaint();
    }

    public void resetAndRedraw() {
        // A negative thumb height makes draw skip the scrollbar until setThumbHeight stores a
        // positive value.
        progress = -1;
        init();
        app.requestRepaint();
    }

    public void resetFocus() {
        // -1 in all three indexes means no item is focused; updateFocus needs firstFocusable at -1
        // to find the first ready item again.
        firstFocusable = -1;
        lastFocusable = -1;
        selectedIndex = -1;
        scrollOffset = 0;
    }

    public void stopRunner() {
        running = false;
    }

    public synchronized void setThumbHeight(int value) {
        progress = value;
    }

    public void setHintText(String text) {
        hintText = text;
    }

    public void setRightText(String text) {
        rightText = text;
    }

    public void selectItem(ArchiveLoadTask item) {
        // An item's mode holds its position in items, as stored by addItem.
        selectIndex(item.getMode());
    }

    public static void setScreenSize(int width, int height) {
        // Static, so every screen shares one size; the default constructor overwrites it from the
        // controller.
        screenHeight = height;
        screenWidth = width;
    }

    public void keyReleased(int key, int action) {
        // Both key events run the same routing, so a handler sees the key on press and again on
        // release unless the caller sends only one.
        dispatchKey(key, action);
    }

    public void keyPressed(int key, int action) {
        dispatchKey(key, action);
    }

    public void openNestedPopup(Command2[] commands, Command2 source, String title) {
        // The title is not used; the commands open as a submenu beside the current menu.
        pushMenu(commands, source);
    }

    public void onPopupDismissed(Command2 command) {
    }

    public void setC(int c) {
    }

    public void setX(int x) {
    }

    public void setY(int y) {
    }

    public void onError(int code) {
    }

    public void onStateChanged(int state) {
    }

    public void paintOverlay(Graphics graphics) {
    }

    public void onSpecialKey() {
    }

    public void onBackKey() {
    }

    public static boolean supportsCapture() {
        // Uses supportsAmrType with the capture protocol, which may also pass the found type to
        // ChatController.setLocale. Runtime errors from the media manager count as no support.
        try {
            return supportsAmrType("capture");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Fields 5, 2 and 1 are Calendar.DATE, MONTH and YEAR. Non-numeric input, a day or month that
     * does not exist (the calendar rolls it over), years before 1900 and dates after now are
     * rejected. The time of day is the current one, and date is created
     * before now, so today passes.
     */
    public static boolean isValidDate(String day, String month, String year) {
        try {
            int dayValue = Integer.parseInt(day);
            // Calendar months count from 0, so the month typed as 1 is stored as 0.
            int monthValue = Integer.parseInt(month) - 1;
            int yearValue = Integer.parseInt(year);
            Calendar date = Calendar.getInstance();
            date.set(5, dayValue);
            date.set(2, monthValue);
            date.set(1, yearValue);
            Calendar now = Calendar.getInstance();
            // With a lenient calendar, day 31 of month 4 rolls over to day 1 of the next month, so
            // get(5) returns 1, not 31, and the date is rejected.
            return !date.after(now) && yearValue >= 1900 && date.get(5) == dayValue && date.get(2) == monthValue;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a value from 0 to max inclusive, or 0 when max is not positive. The same seed always
     * gives the same value, and a seed of -1 asks for an unseeded generator.
     */
    public static int randomInt(int max, long seed) {
        if (max > 0) {
            Random random;
            if (max == Integer.MAX_VALUE) {
                // Lowering Integer.MAX_VALUE by one keeps max + 1 below from overflowing to a
                // negative bound.
                max--;
            }

            if (seed != -1L) {
                random = new Random(seed);
            } else {
                random = new Random();
            }

            return random.nextInt(max + 1);
        } else {
            return 0;
        }
    }

    public static int getScrollbarGap() {
        // Adds one pixel of spacing beside a drawn scrollbar; with no scrollbar (0 or -1) there is
        // no gap.
        if (scrollbarWidth > 0) {
            return scrollbarWidth + 1;
        } else {
            return 0;
        }
    }

    public static boolean supportsSnapshot() {
        // The MMAPI system property is present only where the camera can take snapshots, and
        // getSnapshotSizes parses its value.
        return System.getProperty("video.snapshot.encodings") != null;
    }

    /**
     * A zero-length vibration stops nothing and answers whether the device has a vibrator.
     */
    public static boolean hasVibration() {
        return ChatController.getDisplay().vibrate(0);
    }

    private boolean isItemVisible(ArchiveLoadTask item) {
        // An item counts as visible only when it lies wholly inside the content area, using the
        // top y that draw set and the height given by getPriority. With topY 20 and contentHeight
        // 200, an item at 30 with height 40 is visible, but one at 190 with height 40 is not,
        // since 230 > 220.
        return item.getLevel() >= topY && item.getLevel() + item.getPriority() <= contentHeight + topY;
    }

    /**
     * Does nothing unless a popup is already stacked. The new one opens at the right edge of the
     * current top popup, at the source command's anchorY, with screenWidth - 20 as its width
     * argument.
     */
    public void pushPopup(Command2[] commands, Command2 source, String title) {
        if (popupStack != null && !popupStack.empty()) {
            Command2 top = (Command2) popupStack.peek();
            int x = top.getX() + top.getWidth();
            int anchorY = source.anchorY;
            pushPopupStack(new Command2(commands, this, this, x, getScreenWidth() - 20, title, true, anchorY, 1));
        }
    }

    /**
     * Creates an image 1/divisor as wide and draws the original at its top-left corner (anchor
     * 20), so it keeps the left part unscaled. A 90-pixel-wide image with divisor 3 yields its
     * left 30 columns, and a divisor of 0 throws ArithmeticException.
     */
    public static Image scaleImageWidth(Image image, int divisor) {
        if (image != null) {
            int height = image.getHeight();
            Image scaled = Image.createImage(image.getWidth() / divisor, height);
            scaled.getGraphics().drawImage(image, 0, 0, 20);
            return scaled;
        } else {
            return null;
        }
    }

    /**
     * The level uses MMAPI's 0 to 100 scale. Nothing happens when no Player exists or it offers no
     * VolumeControl.
     */
    public void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    public void stopPlayer() {
        // playing stays true here; playerUpdate clears it when the "stopped" event arrives.
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
        }
    }

    /**
     * When the controller has no media extension, the device's info alert sound is played instead
     * of the Player. Otherwise the Player is started at most once until playerUpdate clears
     * playing.
     */
    public void startPlayer() {
        try {
            if (ChatController.getInstance().getMediaExtension() == null) {
                AlertType type = AlertType.INFO;
                ChatController.getInstance();
                type.playSound(ChatController.getDisplay().getDisplay());
            } else if (player != null && !playing) {
                player.start();
                playing = true;
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Both branches add the value at the end of the vector.
     */
    private void appendToVector(Vector vector, String value) {
        if (vector.size() == 0) {
            vector.addElement(value);
        } else {
            vector.insertElementAt(value, vector.size());
        }
    }

    /**
     * Plays the loaded sound over and over (the call alert) until stopPlayer or releasePlayer.
     */
    public void startLoop(int volume) {
        if (player != null && !playing) {
            // In MMAPI a loop count of -1 repeats forever. It is set only while the Player is not
            // already playing.
            player.setLoopCount(-1);
        }
        setVolume(volume);
        startPlayer();
    }

    /**
     * Setting running first makes playerUpdate release the Player after playback ends, so each
     * call loads a fresh sound.
     */
    public void playMedia(String sound, int volume) {
        running = true;
        // A sound is loaded only when the controller reports a media extension; otherwise
        // startPlayer plays the alert sound instead.
        if (ChatController.getInstance().getMediaExtension() != null) {
            onMessage(sound);
        }
        setVolume(volume);
        startPlayer();
    }

    /**
     * Example: items of heights 30 and 40 in a 200-pixel content area give totalHeight 200, while
     * heights 150 and 100 give 250, which lets the list scroll by 50.
     */
    private void updateTotalHeight() {
        if (items != null && items.length != 0) {
            int height = 0;

            for (int i = 0; i < items.length; ++i) {
                height += items[i].getPriority();
            }

            if (height < contentHeight) {
                height = contentHeight;
            }

            totalHeight = height;
        } else {
            totalHeight = contentHeight;
        }

        if (totalHeight > contentHeight) {
            return;
        }
    }

    public void setPopups(Command2[] commands) {
        popups = commands;
        // The Menu gets this screen as listener and owner. Passing null drops the menu, which also
        // stops the left soft key from opening one.
        if (popups != null) {
            mainMenu = new Menu(commands, 2, this, this, false, -1, 2);
        } else {
            mainMenu = null;
        }
    }

    public static int getDefaultFontIndex() {
        // A missing settings object or a stored size of 0 both map to index 1 (the small font).
        // When useDefaultFontSize is set, the cached index wins.
        if (!useDefaultFontSize) {
            int size = 1;
            if (ChatController.currentSettings() != null) {
                size = ChatController.currentSettings().fontSize;
            }

            if (size == 0) {
                return 1;
            }

            return size;
        } else {
            return defaultFontIndex;
        }
    }

    public static int getRowHeightSetting() {
        // A cached row height in Menu takes priority; otherwise the settings are read, with 0 or
        // missing settings mapped to 1.
        if (!Menu.hasCachedRowHeight()) {
            int rows = 1;
            if (ChatController.currentSettings() != null) {
                rows = ChatController.currentSettings().rowHeight;
            }

            if (rows == 0) {
                return 1;
            }

            return rows;
        } else {
            return Menu.getCachedRowHeight();
        }
    }

    public static String getResourceString(int index) {
        // Texts 15001 to 15012 are loaded once into indexes 0 to 11. Any index outside that range
        // throws ArrayIndexOutOfBoundsException.
        if (resourceStrings == null) {
            resourceStrings = new String[12];
            resourceStrings[0] = ChatController.getText(15001);
            resourceStrings[1] = ChatController.getText(15002);
            resourceStrings[2] = ChatController.getText(15003);
            resourceStrings[3] = ChatController.getText(15004);
            resourceStrings[4] = ChatController.getText(15005);
            resourceStrings[5] = ChatController.getText(15006);
            resourceStrings[6] = ChatController.getText(15007);
            resourceStrings[7] = ChatController.getText(15008);
            resourceStrings[8] = ChatController.getText(15009);
            resourceStrings[9] = ChatController.getText(15010);
            resourceStrings[10] = ChatController.getText(15011);
            resourceStrings[11] = ChatController.getText(15012);
        }

        return resourceStrings[index];
    }

    public static Font getFontBySize(int size) {
        // Any size other than 1, 2 or 3 returns null, so callers must pass a value from
        // getDefaultFontIndex.
        switch (size) {
            case 1:
                return smallFont;
            case 2:
                return defaultFont;
            case 3:
                return largeFont;
            default:
                return null;
        }
    }

    public static Font getBoldFont(int size) {
        switch (size) {
            case 1:
                return boldSmallFont;
            case 2:
                return boldDefaultFont;
            case 3:
                return boldLargeFont;
            default:
                return null;
        }
    }

    public static String getAudioExtension(String contentType) {
        // Returns null only for the exact type "audio"; every other string, "audio/amr" included,
        // gives "amr".
        if (!contentType.equals("audio/amr") && contentType.equals("audio")) {
            return null;
        }
        return "amr";
    }

    public static String getImageExtension(String name) {
        // Case-insensitive search anywhere in the name: "photo.JPEG" gives "jpg", "anim.gif" gives
        // "gif", and every other name, including one without an extension, gives "png".
        if (name.toLowerCase().indexOf("jpg") == -1 && name.toLowerCase().indexOf("jpeg") == -1) {
            return name.toLowerCase().indexOf("gif") != -1 ? "gif" : "png";
        } else {
            return "jpg";
        }
    }

    /**
     * The thumb takes the visible fraction of the track. With contentHeight 200 and totalHeight
     * 800 it is 200 * 200 / 800 = 50 pixels, never less than 1, and 0 when everything fits.
     */
    public int getScrollbarThumbHeight() {
        updateTotalHeight();
        if (getTotalHeight() != 0 && getTotalHeight() > contentHeight) {
            int height = contentHeight * contentHeight / getTotalHeight();
            if (height >= 1) {
                return height;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public int getScrollbarThumbY() {
        if (getTotalHeight() != 0) {
            // scrollOffset is negative once the list scrolls, so subtracting moves the thumb down.
            // With topY 20, offset -300, contentHeight 200 and totalHeight 800, y is 20 + 75 = 95.
            int y = topY - getScrollOffset() * contentHeight / getTotalHeight();
            // Pulls the thumb up one pixel when its bottom, using progress as its height, would
            // reach past the last row above the bottom bar.
            if (y + progress > screenHeight - bottomHeight - 1) {
                --y;
            }

            return y;
        } else {
            return 0;
        }
    }

    public void drawScrollbar(Graphics graphics, int x) {
        int top = topY;
        // The track runs from the header to the row above the bottom bar and stops above a shown
        // popup.
        int bottom = screenHeight - bottomHeight - 1;
        if (popup != null && popup.isShown()) {
            bottom -= popup.getHeight();
        }

        graphics.drawLine(x, top, x, bottom);
    }

    public void pushPopupStack(Command2 command) {
        if (popupStack == null) {
            popupStack = new Stack();
        }

        popupStack.addElement(command);
        // Hides the single popup so that only the stacked popups take keys and painting.
        if (popup != null && popup.isShown()) {
            popup.dismiss();
        }
    }

    public void onResult(Command2 command) {
        // Unless the command is hidden, every open submenu and popup closes with it.
        if (!command.isHidden()) {
            clearMenuStack();
            clearPopupStack();
        }

        // running takes the main menu's open state before both menu flags are cleared; then the
        // subclass hook runs, followed by any deferred reset.
        running = menuPending;
        menuPending = false;
        pending = false;
        onPopupDismissed(command);
        finishPendingReset();
    }

    public void playerUpdate(Player source, String event, Object data) {
        // These are the MMAPI event names that end playback. Each clears playing, and after
        // playMedia (running set) the Player is also released.
        if (event.equals("stopped") || event.equals("error") || event.equals("endOfMedia")
                || event.equals("deviceUnavailable") || event.equals("closed")) {
            playing = false;
            if (running) {
                running = false;
                releasePlayer();
            }
        }
    }

    public void addItem(ArchiveLoadTask item) {
        // The item gets a back reference to this screen, and its mode is set to its new index so
        // selectItem can find it.
        item.setModel(this);
        int count = 1;
        if (items != null) {
            count = items.length + 1;
        }

        // The array is copied on every add, so building a list of n items costs O(n²) copies.
        ArchiveLoadTask[] grown = new ArchiveLoadTask[count];
        if (items != null) {
            System.arraycopy(items, 0, grown, 0, items.length);
        }

        grown[grown.length - 1] = item;
        item.setMode(grown.length - 1);
        items = grown;
    }

    public void clearItems() {
        if (items != null && items.length > 0) {
            // Entries are cleared before the array is dropped. Focus indexes are not touched, so
            // init follows this with resetFocus.
            for (int i = 0; i < items.length; ++i) {
                items[i] = null;
            }

            items = null;
        }
    }

    public void setFocused(boolean focused) {
        // Gaining focus runs a full init, which removes every item.
        if (focused) {
            init();
        } else {
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; ++i) {
                    // On losing focus, each item recomputes and saves its limit and turns
                    // inactive, and the conversation bar's limit is saved too.
                    items[i].updateLimit();
                    items[i].saveLimit();
                    items[i].setActive(false);
                }
            }

            ValueSelector conversationBar = MessagePanel.getConversationBar();
            if (conversationBar != null) {
                conversationBar.updateLimit();
                conversationBar.saveLimit();
            }

            // Layout is rebuilt from current sizes, and updateFocus then marks the selected item,
            // or the first ready one, active again.
            contentHeight = screenHeight - topY - bottomHeight;
            totalHeight = contentHeight;
            updateFocus();
        }
    }

    public void resetItems() {
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                items[i].updateLimit();
                items[i].saveLimit();
            }
        }
    }

    public void selectIndex(int index) {
        // -1 is ignored. Any other index must lie inside items, and the item at the old
        // selectedIndex is deactivated first so only one stays active.
        if (index != -1) {
            if (selectedIndex != -1) {
                items[selectedIndex].setActive(false);
            }

            items[index].setActive(true);
            selectedIndex = index;
        }
    }

    /**
     * firstFocusable is not reset here, so without a prior resetFocus only lastFocusable moves.
     * With ready items at 1, 3 and 4 after a reset, firstFocusable becomes 1 and lastFocusable 4.
     */
    public void updateFocus() {
        updateTotalHeight();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].isReady()) {
                    if (firstFocusable != -1) {
                        lastFocusable = i;
                    } else {
                        firstFocusable = i;
                        lastFocusable = i;
                    }
                }
            }
        }

        // When nothing is selected the first ready item becomes active; otherwise the existing
        // selection is re-activated if it still lies inside the array.
        if (selectedIndex == -1 && firstFocusable != -1) {
            items[firstFocusable].setActive(true);
            selectedIndex = firstFocusable;
        } else if (selectedIndex != -1 && selectedIndex < items.length) {
            items[selectedIndex].setActive(true);
        }
    }

    public void finishPendingReset() {
        // Only MainScreen has the reset to perform, and it restarts the Player afterwards. The
        // flag is cleared for every screen.
        if (this instanceof MainScreen && needsReset) {
            ((MainScreen) this).resetState();
            startPlayer();
        }

        needsReset = false;
    }

    public Image getDialogWaitImage() {
        // A missing image stays null, so the load is retried on every call.
        if (dialogWaitImage == null) {
            dialogWaitImage = loadImage("dialog-wait");
        }

        return dialogWaitImage;
    }

    public static String toLowerCaseSafe(String value) {
        return value != null ? value.toLowerCase() : value;
    }

    public static String stripExtension(String name) {
        if (name != null) {
            // Cuts at the first dot, so "a.b.png" gives "a" and a name without a dot comes back
            // unchanged.
            int dot = name.indexOf(".");
            if (dot != -1) {
                return name.substring(0, dot);
            }
        }

        return name;
    }

    public static String getSnapshotEncoding() {
        // The property must exist, so supportsSnapshot should be checked first. The search prefers
        // jpg, then jpeg, then png, in either the plain or the image/ form, and otherwise keeps
        // the first encoding entry.
        String property = System.getProperty("video.snapshot.encodings");
        int start = property.indexOf("encoding=");
        if (property.indexOf("jpg") == -1) {
            if (property.indexOf("jpeg") == -1) {
                if (property.indexOf("png") != -1) {
                    start = property.indexOf("encoding=png");
                    if (start == -1) {
                        start = property.indexOf("encoding=image/png");
                    }
                }
            } else {
                start = property.indexOf("encoding=jpeg");
                if (start == -1) {
                    start = property.indexOf("encoding=image/jpeg");
                }
            }
        } else {
            start = property.indexOf("encoding=jpg");
            if (start == -1) {
                start = property.indexOf("encoding=image/jpg");
            }
        }

        // The value runs up to the next "encoding=" or the end and is trimmed. For
        // "encoding=png&width=160 encoding=jpeg" the jpeg branch is chosen and "jpeg" is returned.
        int end = property.indexOf("encoding=", start + "encoding=".length());
        return end != -1 ? property.substring(start + "encoding=".length(), end).trim()
                : property.substring(start + "encoding=".length()).trim();
    }

    /**
     * Splits date at its first two dashes and time at its first colon, returning the five parts as
     * numbers in text order, so "DD-MM-YYYY" and "HH:MM" give day, month, year, hour and minute.
     * Blank, malformed or non-numeric input gives null.
     */
    public static int[] parseTimeRange(String date, String time) {
        try {
            if (!isEmpty(date) && !isEmpty(time)) {
                int[] values = new int[5];
                int firstDash = date.indexOf("-");
                if (firstDash != -1) {
                    int secondDash = date.indexOf("-", firstDash + 1);
                    if (secondDash != -1) {
                        int colon = time.indexOf(":");
                        if (colon != -1) {
                            values[0] = Integer.parseInt(date.substring(0, firstDash));
                            values[1] = Integer.parseInt(date.substring(firstDash + 1, secondDash));
                            values[2] = Integer.parseInt(date.substring(secondDash + 1));
                            values[3] = Integer.parseInt(time.substring(0, colon));
                            values[4] = Integer.parseInt(time.substring(colon + 1));
                            return values;
                        }
                    }
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries have the form "id name". The first entry whose name starts with the prefix, ignoring
     * case, returns its numeric id, so {"3 English", "7 French"} with "fr" gives 7. Entries
     * without a space are skipped, a non-numeric id throws NumberFormatException, and no match or
     * a null prefix gives -1.
     */
    public static int indexOfPrefix(String[] entries, String prefix) {
        if (prefix != null) {
            for (int i = 0; i < entries.length; ++i) {
                int space = entries[i].indexOf(" ");
                if (space != -1) {
                    int id = Integer.parseInt(entries[i].substring(0, space));
                    if (entries[i].substring(space + 1).toLowerCase().startsWith(prefix.toLowerCase())) {
                        return id;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Collects digits from start up to the first non-digit: "width=160&h" read from 6 gives "160",
     * and a non-digit at start gives "".
     */
    public static String readDigits(String text, int start) {
        StringBuffer buffer = new StringBuffer();

        for (int i = start; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }

            buffer.append(c);
        }

        return buffer.toString();
    }

    /**
     * Parts are joined with no separator; a null array gives null.
     */
    public static String joinStrings(String[] parts) {
        if (parts != null) {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < parts.length; ++i) {
                buffer.append(parts[i]);
            }

            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Left-pads to four digits and puts a dot before the second-to-last but one digit, keeping one
     * digit after it: 1234 gives "1.2", 123 becomes "0123" and gives "0.1", and 20345 gives
     * "20.3". Fewer than two digits give "0.0".
     */
    public static String formatVersion(int version) {
        String text = String.valueOf(version);
        int length = text.length();
        if (length >= 2) {
            if (length < 4) {
                int padded = 0;

                while (padded < 4 - length) {
                    ++padded;
                    text = new StringBuffer().append("0").append(text).toString();
                }
            }

            int split = text.length() - 3;
            return new StringBuffer().append(text.substring(0, split))
                    .append(".")
                    .append(text.substring(split, split + 1))
                    .toString();
        } else {
            return "0.0";
        }
    }

    public static String appendIfMissing(String separator, String list, String value) {
        // The presence test is a plain substring search, so "ab" counts as present in "cab,d".
        // Otherwise, with separator ",", "a,b" plus "c" gives "a,b,c", and an empty list gives
        // just the value.
        if (list.indexOf(value) == -1) {
            if (list.length() != 0) {
                list = new StringBuffer().append(list).append(separator).append(value).toString();
            } else {
                list = value;
            }
        }

        return list;
    }

    public static String ellipsize(Font font, int maxWidth, String text) {
        // The text is wrapped to the width left after the dots, and only the first line is kept.
        // With maxWidth 100 and dots 9 pixels wide, the first line fits within 91 pixels.
        if (font.stringWidth(text) > maxWidth) {
            int dotsWidth = font.stringWidth("...");
            String[] lines = wrapTextLines(text, font, maxWidth - dotsWidth, maxWidth - dotsWidth, false);
            return new StringBuffer().append(lines[0]).append("...").toString();
        } else {
            return text;
        }
    }

    public static String encodePlusSign(String number) {
        // Only a leading plus is replaced by its percent escape, so "+123" becomes "%2B123".
        if (number.startsWith("+")) {
            number = new StringBuffer().append("%2B").append(number.substring(1)).toString();
        }

        return number;
    }

    public Image loadImage(String imageName) {
        try {
            // Images are read as "/name.png" from the application's resources; an IOException
            // gives null.
            return Nimbuzz.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
        } catch (IOException e) {
            return null;
        }
    }

    public void onMessage(String sound) {
        // Any running or loaded sound is stopped and released first, so only one Player exists at
        // a time.
        if (playing) {
            stopPlayer();
        }

        if (player != null) {
            releasePlayer();
        }

        String extension = ChatController.getInstance().getMediaExtension();
        // The path is "/" + sound + "." + the controller's media extension, and the content type
        // passed to createPlayer comes from getClientVersion.
        String path = new StringBuffer().append("/").append(sound).append(".").append(extension).toString();
        String contentType = ChatController.getInstance().getClientVersion();
        if (path != null) {
            try {
                player = Manager.createPlayer(Nimbuzz.getResourceAsStream(path), contentType);
                player.addPlayerListener(this);
                // realize then prefetch brings the Player close to ready, so startPlayer starts
                // quickly. A prefetch failure is ignored and left to start.
                player.realize();

                try {
                    player.prefetch();
                } catch (Exception e) {
                }

                // On a load error caption is not updated, and the Player may be null or left
                // unrealized.
                caption = sound;
            } catch (MediaException e) {
            } catch (IOException e) {
            }
        }
    }

    public void pushMenu(Command2[] commands, Command2 source) {
        // The parent is the top submenu, or mainMenu when none is stacked, so one of the two must
        // exist or this throws NullPointerException.
        Menu parent;
        if (menuStack != null && !menuStack.empty()) {
            parent = (Menu) menuStack.peek();
        } else {
            parent = mainMenu;
        }

        int anchorY = source.anchorY;
        // The submenu opens 2 pixels to the right of its parent and at the source command's
        // anchorY.
        int x = parent.getX() + parent.getWidth() + 2;
        Menu submenu = new Menu(commands, x, this, this, true, anchorY, 2);

        // The submenu is kept only while a main menu exists; menuPending then routes keys to the
        // menu chain.
        if (mainMenu != null) {
            if (menuStack == null) {
                menuStack = new Stack();
            }

            menuPending = true;
            menuStack.addElement(submenu);
        }
    }

    public static Image toGrayscale(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int count = width * height;
        int[] pixels = new int[count];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < count; ++i) {
            int pixel = pixels[i];
            // Plain average of the three channels: red 30, green 60 and blue 90 become 60 in each,
            // while alpha is kept.
            int gray = (((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + (pixel & 0xff)) / 3;
            pixels[i] = (pixel & ~0xffffff) + (gray << 16) + (gray << 8) + gray;
        }

        // true keeps the alpha channel of the original pixels.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Each channel is tracked in 8.8 fixed point so that small per-step changes add up. count must
     * be at least 2, since steps is count - 1 and a count of 1 divides by zero.
     */
    public static int[] createGradient(int fromColor, int toColor, int count) {
        int[] colors = new int[count];
        int length = colors.length;
        int steps = length - 1;
        int alphaFrom = fromColor >>> 24;
        // Example: a channel from 0 to 255 over 3 entries has step (255 << 8) / 2 = 32640, giving
        // 0, 127 and 255 after the >> 8 in the loop.
        int alphaStep = ((toColor >>> 24) - alphaFrom << 8) / steps;
        int alpha = alphaFrom << 8;
        int blueFrom = fromColor & 0xff;
        int blueStep = ((toColor & 0xff) - blueFrom << 8) / steps;
        int blue = blueFrom << 8;
        int greenFrom = fromColor >>> 8 & 0xff;
        int green = greenFrom << 8;
        int greenStep = ((toColor >>> 8 & 0xff) - greenFrom << 8) / steps;
        colors[0] = fromColor;
        int redFrom = fromColor >>> 16 & 0xff;
        int redStep = ((toColor >>> 16 & 0xff) - redFrom << 8) / steps;
        int red = redFrom << 8;

        for (int i = 1; i < length; ++i) {
            alpha += alphaStep;
            green += greenStep;
            red += redStep;
            blue += blueStep;
            // alpha << 16 keeps its integer part in bits 24-31, red << 8 and green keep theirs in
            // bits 16-23 and 8-15, and blue >>> 8 drops the fraction into bits 0-7.
            colors[i] = alpha << 16 & ~0xffffff | red << 8 & 0xff0000 | green & 0xff00 | blue >>> 8;
        }

        return colors;
    }

    public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int fromColor,
                                       int toColor, boolean withTopLine) {
        // With the top line, the gradient gets height - 1 rows below a line drawn in toColor, so
        // height must be at least 3.
        if (withTopLine) {
            drawColorBars(graphics, x, y, width, height, toColor, createGradient(fromColor, toColor, height - 1));
        } else {
            drawColorBars(graphics, x, y, width, height, -1, createGradient(fromColor, toColor, height));
        }
    }

    public static void drawDarkBar(Graphics graphics, int x, int y, int width, int height) {
        if (darkGradient == null || darkGradient.length != height - 1) {
            if (darkGradient != null) {
                darkGradient = null;
            }

            darkGradient = createGradient(6724044, 3368601, height - 1);
        }

        // Keeps the bar clear of the scrollbar column on the current screen.
        if (width > ChatController.getCurrentScreenWidth() - getScrollbarWidth()) {
            width = ChatController.getCurrentScreenWidth() - getScrollbarWidth();
        }

        drawColorBars(graphics, x, y, width, height, 3368601, darkGradient);
    }

    public static void drawOrangeBar(Graphics graphics, int x, int y, int width, int height) {
        if (orangeGradient == null || orangeGradient.length != height - 1) {
            if (orangeGradient != null) {
                orangeGradient = null;
            }

            orangeGradient = createGradient(16750848, 16737792, height - 1);
        }

        // The line in the last argument goes on top, above height - 1 gradient rows.
        drawColorBars(graphics, x, y, width, height, 13448192, orangeGradient);
    }

    public static void drawOrangeGradientBar(Graphics graphics, int x, int y, int width, int height) {
        if (orangeGradient == null || orangeGradient.length != height - 1) {
            if (orangeGradient != null) {
                orangeGradient = null;
            }

            orangeGradient = createGradient(16750848, 16737792, height - 1);
        }

        // Unlike drawColorBars, the gradient rows come first and the solid line goes under them,
        // at y + height - 1.
        int row = 0;
        int[] colors = orangeGradient;
        for (; row < colors.length; ++row) {
            graphics.setColor(colors[row]);
            graphics.drawLine(x, y + row, x + width - 1, y + row);
        }

        graphics.setColor(13448192);
        graphics.drawLine(x, y + row, x + width - 1, y + row);
    }

    public static void drawColorBars(Graphics graphics, int x, int y, int width, int height, int lineColor,
                                     int[] colors) {
        // A line color of -1 means no top line
        if (lineColor != -1) {
            graphics.setColor(lineColor);
            graphics.drawLine(x, y, x + width - 1, y);
        }

        for (int i = 0; i < colors.length; ++i) {
            graphics.setColor(colors[i]);
            if (lineColor == -1) {
                graphics.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                // Rows shift down one pixel to leave room for the top line.
                int rowY = y + i + 1;
                graphics.drawLine(x, rowY, x + width - 1, rowY);
            }
        }
    }

    public static Image scaleImage(Image source, int width, int height, boolean flag) {
        // The requested height is not used; the height always keeps the aspect ratio
        int targetHeight = -1;
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (targetHeight == -1) {
            // Height follows the aspect ratio: 100 by 80 scaled to width 50 gives 40.
            targetHeight = width * sourceHeight / sourceWidth;
        }

        Image scaled = Image.createImage(width, targetHeight);
        Graphics graphics = scaled.getGraphics();

        // Nearest-neighbour copy through a one-pixel clip. For target column c the source is drawn
        // at c - c * sourceWidth / width, so source column 20 lands at column 10 when 100 pixels
        // shrink to 50. This makes width * height draw calls.
        for (int row = 0; row < targetHeight; ++row) {
            for (int column = 0; column < width; ++column) {
                graphics.setClip(column, row, 1, 1);
                graphics.drawImage(source, column - column * sourceWidth / width,
                        row - row * sourceHeight / targetHeight, 20);
            }
        }

        // Returns an immutable copy of the mutable work image.
        return Image.createImage(scaled);
    }

    /**
     * Same per-pixel nearest-neighbour scaling as scaleImage, with height from the aspect ratio;
     * any failure is logged and gives null.
     */
    public static Image createThumbnail(Image source, int width) {
        try {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            int height = -1;
            if (height == -1) {
                height = width * sourceHeight / sourceWidth;
            }

            Image thumbnail = Image.createImage(width, height);
            Graphics graphics = thumbnail.getGraphics();

            for (int row = 0; row < height; ++row) {
                for (int column = 0; column < width; ++column) {
                    graphics.setClip(column, row, 1, 1);
                    graphics.drawImage(source, column - column * sourceWidth / width,
                            row - row * sourceHeight / height, 20);
                }
            }

            return Image.createImage(thumbnail);
        } catch (Exception e) {
            MultiME.out.println(new StringBuffer().append("Resources.createThumbnail() -> ").append(e.toString())
                    .toString());
            return null;
        }
    }

    public static boolean hasNoReservedChars(String text) {
        // False on the first space, quote, apostrophe, ampersand, slash, colon, angle bracket or
        // '@'; an empty string passes.
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ' ' || c == '"' || c == '&' || c == '\'' || c == '/' || c == ':' || c == '<' || c == '>'
                    || c == '@') {
                return false;
            }
        }

        return true;
    }

    public static boolean isValidEmailChars(String text) {
        // null passes. Otherwise only ASCII letters, digits, '.' and '@' are accepted, so '-' and
        // '_' fail.
        if (text != null) {
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '.' && c != '@') {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isValidChars(String text) {
        // Allows ASCII letters and digits plus - _ . ! ~ * ( ) = + $ and ','. A null text throws
        // NullPointerException.
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '-' && c != '_'
                    && c != '.' && c != '!' && c != '~' && c != '*' && c != '(' && c != ')' && c != '='
                    && c != '+' && c != '$' && c != ',') {
                return false;
            }
        }

        return true;
    }

    public static boolean isSoftKeyAction(int key, int action, boolean left) {
        // The key must be one of five listed codes for its side (-6, 21, -21, -202 or -1 for left;
        // -7, 22, -22, -203 or -4 for right), and its game action must not be reserved.
        if (left) {
            if ((key != -6 && key != 21 && key != -21 && key != -202 && key != -1) || !isNotReservedKey(action)) {
                return false;
            }
        } else if ((key != -7 && key != 22 && key != -22 && key != -203 && key != -4) || !isNotReservedKey(action)) {
            return false;
        }

        return true;
    }

    public static boolean isNotReservedKey(int action) {
        // These actions have their own roles in dispatchKey: 6 and 1 scroll the list, 2 pops a
        // stacked menu or popup, and 8 goes to onSpecialKey, so they never count as soft keys.
        return action != 6 && action != 1 && action != 2 && action != 5 && action != 8;
    }

    public static boolean isValidNumber(String text) {
        // Only the length is checked: nine or more characters of any kind pass.
        return text != null && text.length() > 8;
    }

    public boolean isCurrentScreen() {
        return app.getCurrentScreen() == this;
    }

    public boolean isAtOrAbove(BaseScreen2 other) {
        // Compares list positions: true when the other screen's selection index is not after this
        // one's.
        return other.selectedIndex <= selectedIndex;
    }

    public boolean containsCaption(String text) {
        return caption != null && caption.indexOf(text) != -1;
    }

    public static boolean isValidEmail(String address) {
        if (address != null && !address.trim().equals("") && address.trim().indexOf(" ") == -1
                && address.indexOf("@") != -1) {
            String domain = address.substring(address.indexOf("@") + 1);
            return domain == null || domain.indexOf("@") == -1 && domain.indexOf(".") != -1;
        } else {
            return false;
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().equals("");
    }

    public ArchiveLoadTask getSelectedItem() {
        // selectedIndex must be -1 or a valid index into items.
        return selectedIndex != -1 ? items[selectedIndex] : null;
    }

    public void clearMenuStack() {
        if (menuStack != null) {
            menuStack.removeAllElements();
            // Set to null, not just emptied; draw and dispatchKey treat null and empty alike.
            menuStack = null;
        }
    }

    public void clearPopupStack() {
        if (popupStack != null) {
            popupStack.removeAllElements();
            popupStack = null;
        }
    }

    public void clearRightTextIfIdle() {
        // rightText is kept while a menu is open, since the bottom bar shows menu labels then.
        if (!menuPending) {
            rightText = null;
        }
    }

    public void releasePlayer() {
        // caption is cleared even when no Player exists. deallocate runs before close so the
        // device's audio resources are freed first.
        caption = null;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public static int getBaselineForFont(Font font) {
        // Fonts are compared by identity. Any font not listed, including an unrelated one, falls
        // through to baselineBoldSmall.
        if (font == defaultFont) {
            return baselineDefault;
        } else if (font == boldDefaultFont) {
            return baselineBoldDefault;
        } else if (font == largeFont) {
            return baselineLarge;
        } else if (font == boldLargeFont) {
            return baselineBoldLarge;
        } else {
            return font == smallFont ? baselineSmall : baselineBoldSmall;
        }
    }

    public BaseScreen2(boolean flag) {
        // Screens up to 320 high get 20-pixel tiles when either side is between 129 and 320,
        // otherwise 16; taller screens get 32. So 176x208 gives 20, 128x128 gives 16 and 240x400
        // gives 32. This constructor leaves app and layout unset.
        if (ChatController.getInstance().getScreenHeight() <= 320
                && ChatController.getInstance().getScreenHeight() <= 320) {
            if (320 >= ChatController.getInstance().getScreenHeight()
                    && ChatController.getInstance().getScreenHeight() > 128
                    || 320 >= ChatController.getInstance().getScreenWidth()
                    && ChatController.getInstance().getScreenWidth() > 128) {
                tileSize = 20;
            } else {
                tileSize = 16;
            }
        } else {
            tileSize = 32;
        }

        if (ChatController.getInstance().getPlatform() != null
                && ChatController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230i")) {
            // On platforms matching this prefix, baselines are set to three quarters of each
            // font's height, one pixel less for the small font.
            baselineDefault = defaultFont.getHeight() * 3 / 4;
            baselineBoldDefault = boldDefaultFont.getHeight() * 3 / 4;
            baselineSmall = smallFont.getHeight() * 3 / 4 - 1;
            baselineBoldSmall = boldSmallFont.getHeight() * 3 / 4;
            baselineLarge = largeFont.getHeight() * 3 / 4;
            baselineBoldLarge = boldLargeFont.getHeight() * 3 / 4;
        }
    }

    public BaseScreen2() {
        caption = ChatController.getText(1001);
        scrollOffset = 0;
        totalHeight = 0;
        firstFocusable = -1;
        lastFocusable = -1;
        selectedIndex = -1;
        progress = -1;
        pending = false;
        needsReset = false;
        showHint = false;
        active = true;
        running = false;
        // app and the screen size must be set before updateFontLayout, which reads both.
        app = ChatController.getInstance();
        app.getOverlay();
        screenWidth = app.getScreenWidth();
        screenHeight = app.getScreenHeight();
        // The logo must be loaded before updateFontLayout, which uses its height as the header
        // height on MainScreen.
        if (logoTitle == null) {
            logoTitle = app.getResources().loadImage("logo-title");
        }

        updateFontLayout();
        if (backgroundTile == null) {
            backgroundTile = app.getResources().loadImage("opaque");
        }

        if (hintImage == null) {
            hintImage = app.getResources().loadImage("midhint");
        }

        // Thumb height 1 makes draw show the scrollbar from the first frame. scrollbarWidth is
        // static, so constructing any screen resets it to 0 for all.
        progress = 1;
        scrollbarWidth = 0;
    }

    public void updateFontLayout() {
        // Reads the size once; setting useDefaultFontSize afterwards makes later calls reuse the
        // cached index.
        defaultFontIndex = getDefaultFontIndex();
        currentFont = getFontBySize(defaultFontIndex);
        textFont = getBoldFont(defaultFontIndex);
        useDefaultFontSize = true;
        if (!(app.getCurrentScreen() instanceof MainScreen)) {
            // The header holds one line of text plus 2 pixels; on MainScreen it is the logo's
            // height plus 3.
            topY = currentFont.getHeight() + 2;
        } else {
            topY = logoTitle.getHeight() + 3;
        }

        // The bottom bar grows to fit the notification image with 4 pixels to spare. With a
        // 16-pixel font it is 18 high, and a 20-pixel image raises it to 24.
        bottomHeight = currentFont.getHeight() + 2;
        Image notification = app.getResources().loadImage("notificationmessage");
        int notificationHeight = 0;
        if (notification != null) {
            notificationHeight = notification.getHeight();
            if (notificationHeight + 4 > bottomHeight) {
                bottomHeight = notificationHeight + 4;
            }
        }

        contentHeight = screenHeight - topY - bottomHeight;
        totalHeight = contentHeight;
        labelBaseline = getBaselineForFont(currentFont);
        textBaseline = getBaselineForFont(currentFont);
        // When the image set the height, labels are centred: (24 - 16) / 2 = 4 pixels are added to
        // textBaseline.
        if (notificationHeight > 0 && bottomHeight == notificationHeight + 4) {
            textBaseline += (bottomHeight - currentFont.getHeight()) / 2;
        }
    }

    public void run() {
        // Polls every 300 ms while running. lastHandled remembers the last touch already
        // forwarded, so each touch sends the popup's message only once.
        long lastHandled = 0L;
        running = true;

        while (running) {
            long previous = lastHandled;
            try {
                long now = System.currentTimeMillis();
                // Forward the popup's message once it has been idle for half a second
                if (popup.lastTouched != 0L && previous != popup.lastTouched && now - popup.lastTouched > 500L) {
                    lastHandled = popup.lastTouched;
                    if (Command2.getOwner(popup) != null && popup.getMessage() != null
                            && popup.getMessage().trim().length() > 0) {
                        Command2.getOwner(popup).onMessage(popup.getMessage());
                    }
                }

                // After 4 seconds without a touch the popup closes and the loop ends. popup must
                // be non-null throughout.
                if (popup.lastTouched != 0L && now - popup.lastTouched > 4000L) {
                    running = false;
                    popup.dismiss();
                    continue;
                }

                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // When an exception interrupts a pass, lastHandled is rolled back so the next pass
                // retries the forward.
                lastHandled = previous;
            }
        }
    }

    public static boolean supportsMediaType(String contentType) {
        try {
            boolean supported = false;
            // MIDI needs "audio/midi" in the full list of content types. AMR is checked by
            // supportsAmrType, and every other type is unsupported.
            if (contentType.equals("audio/midi")) {
                String[] types = Manager.getSupportedContentTypes(null);
                supported = false;
                if (types != null) {
                    for (int i = 0; i < types.length; ++i) {
                        if (types[i].equals("audio/midi")) {
                            supported = true;
                            break;
                        }
                    }
                }
            } else if (contentType.equals("audio/amr")) {
                supported = supportsAmrType(null);
            }

            if (supported) {
                String[] protocols = Manager.getSupportedProtocols(contentType);
                if (protocols == null || protocols.length <= 0) {
                    return false;
                }

                // A supported type also needs a protocol other than "capture", since the aim is
                // playback, not recording.
                for (int i = 0; i < protocols.length; ++i) {
                    if (!protocols[i].equals("capture")) {
                        return true;
                    }
                }
            }

            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Scans for "audio/amr" and notes a bare "audio" entry. A bare "audio" is accepted when no
     * exact match exists and is passed to setLocale whatever the protocol, while the exact type is
     * passed only for capture. A null type list means no support.
     */
    private static boolean supportsAmrType(String protocol) {
        boolean found = false;
        String[] types = Manager.getSupportedContentTypes(protocol);
        boolean genericAudio = false;
        if (types != null) {
            for (int i = 0; i < types.length; ++i) {
                if (!types[i].equals("audio")) {
                    if (types[i].equals("audio/amr")) {
                        found = true;
                        if (protocol != null && protocol.equals("capture")) {
                            ChatController.getInstance().setLocale(types[i]);
                        }
                        break;
                    }
                } else {
                    genericAudio = true;
                }
            }

            if (!found && genericAudio) {
                ChatController.getInstance().setLocale("audio");
                return true;
            } else {
                return found;
            }
        } else {
            return false;
        }
    }

    public static Vector filterItems(Vector contacts, boolean matchStatus, String[] features, boolean excludeSelf) {
        Vector result = new Vector();
        // The own JID is reduced to its bare form so that comparisons ignore the resource part.
        String ownJid = Contact2.getBareJid(ChatController.getInstance().getOwnFullJid());
        int size = contacts.size();

        for (int i = 0; i < size; ++i) {
            Contact2 contact = (Contact2) contacts.elementAt(i);
            // A contact is kept when it is not the user (if excludeSelf is set) and its
            // availability equals 2 when matchStatus is set, or differs from 2 when it is not.
            if ((!excludeSelf || !contact.jid.toLowerCase().equals(ownJid.toLowerCase()))
                    && (matchStatus && contact.availability == 2 || !matchStatus && contact.availability != 2)) {
                // With a feature list, a contact must have at least one of the features and is
                // added once even when it has several.
                if (features != null) {
                    for (int j = 0; j < features.length; ++j) {
                        if (contact.hasFeature(features[j])) {
                            result.addElement(contact);
                            break;
                        }
                    }
                    continue;
                }
                result.addElement(contact);
            }
        }

        return result;
    }

    /**
     * Greedy wrapping by character widths: lineWidth limits the first line and nextLineWidth every
     * later one, and lines go into the given list.
     */
    public static void wrapText(String text, Font font, int textWidth, int lineWidth, int nextLineWidth,
                                ObjectArrayList lines, boolean breakAtSpaces) {
        int lastBreak = -1;
        int lineStart = 0;
        int widthAtBreak = 0;
        int width = 0;
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            width += font.charWidth(c);
            if (c != '\n') {
                if (width < lineWidth) {
                    // Only when breaking at spaces, the last space or tab that still fits is
                    // remembered as a break point.
                    if (breakAtSpaces && (c == ' ' || c == '\t')) {
                        widthAtBreak = width;
                        lastBreak = i;
                    }
                } else if (lastBreak != -1) {
                    lines.add(new String(chars, lineStart, lastBreak - lineStart));
                    lineStart = lastBreak + 1;
                    lastBreak = -1;
                    width -= widthAtBreak;
                    lineWidth = nextLineWidth;
                } else {
                    lines.add(new String(chars, lineStart, i - lineStart));
                    lineStart = i;
                    width = 0;
                    lineWidth = nextLineWidth;
                }
            } else {
                // A newline always ends the line and is not kept in its text.
                lastBreak = -1;
                lines.add(new String(chars, lineStart, i - lineStart));
                lineStart = i + 1;
                lineWidth = nextLineWidth;
                i = lineStart;
                width = 0;
            }
        }

        // Whatever remains becomes the last line, possibly empty.
        lines.add(new String(chars, lineStart, chars.length - lineStart));
    }

    public static String[] splitString(String text, char separator) {
        // The list is created only on the first separator, so text without one comes back as a
        // one-element array holding the original string.
        ObjectArrayList parts = null;
        char[] chars = text.toCharArray();
        int start = 0;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == separator) {
                if (parts == null) {
                    parts = new ObjectArrayList();
                }

                parts.add(new String(chars, start, i - start));
                start = i + 1;
            }
        }

        if (parts != null) {
            // The tail after the last separator is always added, so "a,,b" gives "a", "" and "b",
            // and "a," ends with an empty string.
            parts.add(new String(chars, start, chars.length - start));
            return (String[]) parts.toArray(new String[parts.size()]);
        }

        return new String[]{text};
    }

    public static String[] wrapTextLines(String text, Font font, int firstWidth, int nextWidth,
                                         boolean breakAtSpaces) {
        // A width of zero or less disables wrapping.
        if (firstWidth <= 0 || nextWidth <= 0) {
            return new String[]{text};
        } else {
            boolean hasNewline = text.indexOf('\n') != -1;
            int textWidth = font.stringWidth(text);
            // Text that fits and has no newline, or is at most one character long, is returned as
            // a single line.
            if ((textWidth > firstWidth || hasNewline) && text.length() > 1) {
                ObjectArrayList lines = new ObjectArrayList();
                if (hasNewline) {
                    int start = 0;
                    char[] chars = text.toCharArray();
                    // Each newline-separated segment is wrapped on its own. The last segment ends
                    // at the final character, which is kept.
                    for (int i = 0; i < chars.length; ++i) {
                        if (chars[i] == '\n' || i == chars.length - 1) {
                            String line;
                            if (i == chars.length - 1) {
                                line = new String(chars, start, i + 1 - start);
                            } else {
                                line = new String(chars, start, i - start);
                            }

                            int lineWidth = font.stringWidth(line);
                            if (lineWidth > firstWidth) {
                                wrapText(line, font, lineWidth, firstWidth, nextWidth, lines, breakAtSpaces);
                            } else {
                                lines.add(line);
                            }

                            // Only the first segment uses firstWidth; every later one uses
                            // nextWidth.
                            firstWidth = nextWidth;
                            start = i + 1;
                        }
                    }
                } else {
                    wrapText(text, font, textWidth, firstWidth, nextWidth, lines, breakAtSpaces);
                }

                return (String[]) lines.toArray(new String[lines.size()]);
            } else {
                return new String[]{text};
            }
        }
    }

    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // Fields 5, 2 and 1 are DATE, MONTH and YEAR; day and month are zero-padded and the month
        // shifted from Calendar's 0-based count, giving DD-MM-YYYY in the device's time zone.
        String day = String.valueOf(calendar.get(5));
        if (day.length() == 1) {
            day = new StringBuffer().append("0").append(day).toString();
        }

        String month = String.valueOf(calendar.get(2) + 1);
        if (month.length() == 1) {
            month = new StringBuffer().append("0").append(month).toString();
        }

        String year = String.valueOf(calendar.get(1));
        return day + "-" + month + "-" + year;
    }

    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // Field 11 is HOUR_OF_DAY and 12 is MINUTE, so the result is a 24-hour HH:MM.
        String hour = String.valueOf(calendar.get(11));
        if (hour.length() == 1) {
            hour = new StringBuffer().append("0").append(hour).toString();
        }

        String minute = String.valueOf(calendar.get(12));
        if (minute.length() == 1) {
            minute = new StringBuffer().append("0").append(minute).toString();
        }

        return new StringBuffer().append(hour).append(":").append(minute).toString();
    }

    /**
     * Builds YYYYMMDDTHH:MM in local time without seconds; reformatDate and extractTime read this
     * layout back.
     */
    public static String formatIsoDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String day = String.valueOf(calendar.get(5));
        if (day.length() == 1) {
            day = new StringBuffer().append("0").append(day).toString();
        }

        String month = String.valueOf(calendar.get(2) + 1);
        if (month.length() == 1) {
            month = new StringBuffer().append("0").append(month).toString();
        }

        String year = String.valueOf(calendar.get(1));
        String hour = String.valueOf(calendar.get(11));
        if (hour.length() == 1) {
            hour = new StringBuffer().append("0").append(hour).toString();
        }

        String minute = String.valueOf(calendar.get(12));
        if (minute.length() == 1) {
            minute = new StringBuffer().append("0").append(minute).toString();
        }

        return new StringBuffer().append(year).append(month).append(day)
                .append("T").append(hour).append(":").append(minute).toString();
    }

    /**
     * Reads a YYYY-MM-DD?HH:MM text at fixed positions and returns {"DD-MM-YYYY", "HH:MM"} shifted
     * by the device's time zone.
     */
    public static String[] parseDateTime(String text) {
        String[] result = new String[2];

        try {
            String year = text.substring(0, 4);
            String month = text.substring(5, 7);
            String day = text.substring(8, 10);
            String hour = text.substring(11, 13);
            String minute = text.substring(14, 16);
            String[] parts = new String[]{day, month, year, hour, minute};
            int dayValue = Integer.parseInt(parts[0]);
            int monthValue = Integer.parseInt(parts[1]) - 1;
            int yearValue = Integer.parseInt(parts[2]);
            int hourValue = Integer.parseInt(parts[3]);
            int minuteValue = Integer.parseInt(parts[4]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(5, dayValue);
            calendar.set(2, monthValue);
            calendar.set(1, yearValue);
            calendar.set(11, hourValue);
            calendar.set(12, minuteValue);
            // The fields are read in local time and then moved forward by the zone's raw offset;
            // with an offset of two hours and no daylight time, 10:00 becomes 12:00, rolling into
            // the next day if needed.
            long local = calendar.getTime().getTime() + TimeZone.getDefault().getRawOffset();
            // One more hour is added whenever the default zone uses daylight time, whatever the
            // date.
            if (TimeZone.getDefault().useDaylightTime()) {
                local += 3600000L;
            }

            calendar.setTime(new Date(local));
            int localDay = calendar.get(5);
            int localMonth = calendar.get(2) + 1;
            int localHour = calendar.get(11);
            int localMinute = calendar.get(12);
            String dayText = "" + localDay;
            if (localDay < 10) {
                dayText = "0" + dayText;
            }

            String monthText = "" + localMonth;
            if (localMonth < 10) {
                monthText = "0" + monthText;
            }

            String hourText = "" + localHour;
            if (localHour < 10) {
                hourText = "0" + hourText;
            }

            String minuteText = "" + localMinute;
            if (localMinute < 10) {
                minuteText = "0" + minuteText;
            }

            result[0] = dayText + "-" + monthText + "-" + calendar.get(1);
            result[1] = hourText + ":" + minuteText;
            return result;
        } catch (Exception e) {
            // On any parse error the text is only reordered, without a time-zone shift; text
            // shorter than 16 characters throws from here.
            String year = text.substring(0, 4);
            String month = text.substring(5, 7);
            String day = text.substring(8, 10);
            result[0] = day + "-" + month + "-" + year;
            String hour = text.substring(11, 13);
            String minute = text.substring(14, 16);
            result[1] = hour + ":" + minute;
            return result;
        }
    }

    /**
     * Walks every "encoding=" entry of the property. Entries starting with the format and carrying
     * both width= and height= are added in the form "encoding=fmt&width=W&height=H", so
     * "encoding=jpeg&width=640&height=480" is added as it stands.
     */
    private static void collectEncodings(String property, Vector sizes, String format) {
        int next = 0;

        do {
            int start = property.indexOf("encoding=", next);
            if (start == -1) {
                return;
            }

            // The next entry's start also marks where the current entry ends.
            next = property.indexOf("encoding=", start + "encoding=".length());

            String entry;
            if (next == -1) {
                entry = property.substring(start + "encoding=".length()).trim();
            } else {
                entry = property.substring(start + "encoding=".length(), next).trim();
            }

            if (entry.startsWith(format)) {
                int widthIndex = entry.indexOf("width=");
                int heightIndex = entry.indexOf("height=");
                if (widthIndex != -1 && heightIndex != -1) {
                    String width = readDigits(entry, widthIndex + "width=".length());
                    String height = readDigits(entry, heightIndex + "height=".length());
                    sizes.addElement("encoding=" + format + "&width=" + width + "&height=" + height);
                }
            }
        } while (next != -1);
    }

    /**
     * Removes the first occurrence of value together with one separator next to it. With separator
     * ",", list "a,b,c" becomes "b,c" for "a", "a,c" for "b" and "a,b" for "c".
     */
    public static String removeSubstring(String separator, String list, String value) {
        int index = list.indexOf(value);
        if (index != -1) {
            if (list.length() == value.length()) {
                list = "";
            } else if (index == 0) {
                list = list.substring(value.length() + separator.length());
            } else if (index == list.length() - value.length()) {
                list = list.substring(0, list.length() - value.length() - separator.length());
            } else {
                list = new StringBuffer().append(list.substring(0, index))
                        .append(list.substring(index + value.length() + separator.length())).toString();
            }
        }

        return list;
    }

    /**
     * &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes "&lt;", not "<".
     */
    public static String unescapeXml(String text) {
        if (text != null && text.length() > 0) {
            int index;

            // Each loop searches again from the start after every replacement, so "a &lt; b"
            // becomes "a < b".
            while ((index = text.indexOf("&lt;")) != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append("<").append(text.substring(index + 4)).toString();
            }

            while ((index = text.indexOf("&gt;")) != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append(">").append(text.substring(index + 4)).toString();
            }

            while ((index = text.indexOf("&amp;")) != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append("&").append(text.substring(index + 5)).toString();
            }

            while ((index = text.indexOf("&apos;")) != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append("'").append(text.substring(index + 6)).toString();
            }

            while ((index = text.indexOf("&quot;")) != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append("\"").append(text.substring(index + 6)).toString();
            }

            return text;
        } else {
            return text;
        }
    }

    /**
     * After a replacement, the index skips past the inserted entity so its own '&' is not escaped
     * again. Example: "a<b" gives "a&lt;b". null and empty strings come back unchanged.
     */
    public static String escapeXml(String string) {
        if (string != null && string.length() > 0) {
            for (int i = 0; i < string.length(); ++i) {
                String original = string;
                boolean special = false;
                char c = original.charAt(i);
                switch (c) {
                    case '"':
                    case '&':
                    case '\'':
                    case '<':
                    case '>':
                        special = true;
                        break;
                    default:
                        break;
                }

                if (special) {
                    String entity = null;
                    switch (c) {
                        case '"':
                            entity = "&quot;";
                            break;
                        case '&':
                            entity = "&amp;";
                            break;
                        case '\'':
                            entity = "&apos;";
                            break;
                        case '<':
                            entity = "&lt;";
                            break;
                        case '>':
                            entity = "&gt;";
                            break;
                        default:
                            break;
                    }

                    // The string is rebuilt from the text before the character, the entity and,
                    // unless the character was last, the text after it.
                    string = new StringBuffer().append(original.substring(0, i)).append(entity).toString();
                    if (i < original.length() - 1) {
                        string = new StringBuffer().append(string).append(original.substring(i + 1)).toString();
                    }

                    // Moves i to the entity's last character, so the loop's ++i continues after
                    // it: for "&" becoming "&amp;", i advances by 4.
                    i += entity.length() - 1;
                }
            }
        }

        return string;
    }

    /**
     * Uses no instance state. Nonblank trimmed lines of /device.txt are returned in file order,
     * with "LSK:-6" and "RSK:-7" appended when the file names no key of that kind. A missing,
     * unreadable or blank file yields the six built-in defaults.
     */
    public String[] getResourceNames() {
        StringBuffer content = null;
        Vector defaults = new Vector();
        defaults.addElement("Other");
        defaults.insertElementAt("Cldc11Midp2LargeMmapiPdaapi", defaults.size());
        defaults.insertElementAt("en_US", defaults.size());
        defaults.insertElementAt("LSK:-6", defaults.size());
        defaults.insertElementAt("RSK:-7", defaults.size());
        defaults.insertElementAt("PlatformRequestSupported:true", defaults.size());

        try {
            InputStream stream = Nimbuzz.getResourceAsStream("/device.txt");
            if (stream == null) {
                throw new Exception(new StringBuffer().append("/device.txt").append(" does Not Exist").toString());
            }

            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            content = new StringBuffer();

            int read;
            // Reading one char at a time accumulates the whole UTF-8 file before splitting.
            while ((read = reader.read()) > -1) {
                content.append((char) read);
            }

            reader.close();
        } catch (Exception e) {
        }

        String text;
        if (content == null) {
            text = null;
        } else {
            text = content.toString();
        }

        Vector lines = new Vector();
        boolean hasRightKey = false;
        boolean hasLeftKey = false;
        if (text != null) {
            int start = 0;

            // Lines are split on '\n' and trimmed, so '\r' line ends are removed too.
            for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (!isEmpty(line)) {
                    if (line.startsWith("LSK:")) {
                        hasLeftKey = true;
                    } else if (line.startsWith("RSK:")) {
                        hasRightKey = true;
                    }

                    appendToVector(lines, line);
                }
            }

            String last = text.substring(start).trim();
            if (!isEmpty(last)) {
                if (last.startsWith("LSK:")) {
                    hasLeftKey = true;
                } else if (last.startsWith("RSK:")) {
                    hasRightKey = true;
                }

                appendToVector(lines, last);
            }
        }

        if (lines.size() > 0) {
            if (!hasLeftKey) {
                lines.insertElementAt("LSK:-6", lines.size());
            }

            if (!hasRightKey) {
                lines.insertElementAt("RSK:-7", lines.size());
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } else {
            String[] result = new String[defaults.size()];
            defaults.copyInto(result);
            return result;
        }
    }

    /**
     * Returns null when the property is missing or parsing fails. Otherwise the array starts with
     * a null entry followed by size strings; when exactly one size is advertised only the null
     * entry is returned.
     */
    public static String[] getSnapshotSizes(ChatController controller) {
        String property = System.getProperty("video.snapshot.encodings");
        Vector sizes;
        String encoding;

        try {
            if (property == null) {
                return null;
            }

            sizes = new Vector();
            // The format is chosen by the same preference as getSnapshotEncoding: jpg, then jpeg,
            // otherwise the text before the first '&' of the chosen encoding.
            if (property.indexOf("jpg") == -1) {
                if (property.indexOf("jpeg") == -1) {
                    String snapshotEncoding = getSnapshotEncoding();
                    String format;
                    if (snapshotEncoding.indexOf("&") != -1) {
                        format = snapshotEncoding.substring(0, snapshotEncoding.indexOf("&"));
                    } else {
                        format = snapshotEncoding.substring(0);
                    }

                    collectEncodings(property, sizes, format);
                } else {
                    collectEncodings(property, sizes, "jpeg");
                }
            } else {
                collectEncodings(property, sizes, "jpg");
            }

            if (sizes.size() == 1) {
                sizes.removeAllElements();
                sizes.insertElementAt(null, 0);
                String[] result = new String[sizes.size()];
                sizes.copyInto(result);
                return result;
            }

            if (sizes.size() > 0) {
                sizes.insertElementAt(null, 0);
                String[] result = new String[sizes.size()];
                sizes.copyInto(result);
                return result;
            }

            encoding = getSnapshotEncoding();
        } catch (Exception e) {
            return null;
        }

        // No sizes were advertised, so derive them from the camera's source resolution
        Player camera = null;
        String[] result = null;
        try {
            Player created;
            try {
                // Image capture is tried first, then video capture.
                created = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                created = Manager.createPlayer("capture://video");
            }

            camera = created;
            created.realize();
            VideoControl control = (VideoControl) created.getControl("VideoControl");
            if (control != null) {
                // Mode 1 is VideoControl's direct video mode on the controller's overlay, kept
                // hidden; it is needed only to read the source size.
                control.initDisplayMode(1, controller.getOverlay());
                control.setVisible(false);
                int sourceWidth = control.getSourceWidth();
                int sourceHeight = control.getSourceHeight();
                int largest;
                if (sourceHeight > sourceWidth) {
                    largest = sourceHeight;
                } else {
                    largest = sourceWidth;
                }

                // The source size comes first, then sizes doubled while the long side stays within
                // 640, then sizes halved while it stays at 160 or more. A 320x240 source gives
                // 320x240, 640x480 and 160x120.
                sizes.addElement("encoding=" + encoding + "&width=" + sourceWidth + "&height=" + sourceHeight);

                int height = sourceHeight;
                int width = sourceWidth;
                int side = largest;
                while (side <= 640) {
                    width *= 2;
                    height *= 2;
                    side *= 2;
                    if (side <= 640) {
                        sizes.addElement("encoding=" + encoding + "&width=" + width + "&height=" + height);
                    }
                }

                while (largest >= 160) {
                    largest /= 2;
                    sourceHeight /= 2;
                    sourceWidth /= 2;
                    if (largest >= 160) {
                        sizes.addElement("encoding=" + encoding + "&width=" + sourceWidth + "&height=" + sourceHeight);
                    }
                }

                if (sizes.size() > 0) {
                    sizes.insertElementAt(null, 0);
                    result = new String[sizes.size()];
                    sizes.copyInto(result);
                }
            }
        } catch (Throwable e) {
            // Any failure closes the camera; errors are rethrown after the close, and other
            // throwables give null.
            try {
                if (camera != null) {
                    camera.close();
                }
            } catch (Exception closeError) {
                return null;
            }

            if (e instanceof Error) {
                throw (Error) e;
            }

            return null;
        }

        try {
            // The camera is closed before returning, even when no VideoControl was found and
            // result is still null.
            camera.close();
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    /**
     * Routes one key to the topmost layer in order: open dialog, single popup, left soft key to
     * the main menu, popup stack, submenu stack, item list or secondaryMenu, then the open main
     * menu. Keys no layer takes go to stopPlayer, onBackKey, onSpecialKey or consumesKey.
     */
    private void dispatchKey(int key, int action) {
        Command2 focused = app.getDialog();
        if (focused == null || !focused.isOpen()) {
            // The single popup sees the key only when no stack, menu, secondary menu or dialog is
            // open and it can be dismissed.
            if (popup != null && (popupStack == null || popupStack.empty()) && (mainMenu == null || !menuPending)
                    && !pending && (focused == null || !focused.isOpen()) && popup.isDismissable()
                    && popup.handleKey(key, action)) {
                app.requestRepaint();
                return;
            }

            // The configured left soft key, or a listed left-key code the app does not report as a
            // soft-key code, opens the main menu while nothing else is open.
            if (mainMenu != null && (key == leftSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, true))
                    && !menuPending && !pending && (popupStack == null || popupStack.empty())) {
                menuPending = true;
                mainMenu.open();
                app.requestRepaint();
                return;
            }

            if (popupStack != null && !popupStack.empty()) {
                if (popupStack.size() > 0) {
                    // Action 2 closes only the top popup; the stack becomes null once it empties.
                    if (action == 2) {
                        if (popupStack != null) {
                            popupStack.pop();
                            if (popupStack.size() == 0) {
                                popupStack = null;
                            }
                        }

                        app.requestRepaint();
                        return;
                    }

                    // The right soft key closes every stacked popup at once.
                    if (key == rightSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, false)) {
                        clearPopupStack();
                        app.requestRepaint();
                        return;
                    }
                }

                if (((Command2) popupStack.peek()).canHandle(key, action)) {
                    app.requestRepaint();
                    return;
                }
            } else if (menuStack != null && !menuStack.empty()) {
                if (menuStack.size() > 0) {
                    if (action == 2) {
                        if (menuStack != null) {
                            menuStack.pop();
                            if (menuStack.size() == 0) {
                                menuStack = null;
                            }
                        }

                        app.requestRepaint();
                        return;
                    }

                    // Here any listed right-key code closes the menu chain, without the
                    // isSoftKeyCode test the other branches apply, and a deferred reset is
                    // finished.
                    if (key == rightSoftKey || isSoftKeyAction(key, action, false)) {
                        clearMenuStack();
                        menuPending = false;
                        app.requestRepaint();
                        finishPendingReset();
                        return;
                    }
                }

                if (((Menu) menuStack.peek()).canHandle(key, action)) {
                    app.requestRepaint();
                    return;
                }
            } else if (!menuPending) {
                if (!pending) {
                    if (items != null && items.length > 0) {
                        // Action 6 moves down through the list, except for key 56.
                        if (action == 6 && key != 56) {
                            int step = defaultFont.getHeight();
                            // remaining is how far the list can still scroll down: with
                            // totalHeight 800, contentHeight 200 and offset -500 it is 100.
                            int remaining = totalHeight - (-scrollOffset + contentHeight);
                            // At the bottom with the last item selected, an active screen wraps to
                            // the top and selects the first ready item.
                            if (remaining <= 0 && (selectedIndex == -1 || selectedIndex == lastFocusable)) {
                                if (isActive()) {
                                    scrollOffset = 0;
                                    if (firstFocusable != -1) {
                                        selectIndex(firstFocusable);
                                    }
                                }
                            } else {
                                // Selection moves to the next ready item only while the current
                                // one is fully visible. A visible target needs no scroll; an
                                // off-screen target within one page scrolls by the difference of
                                // the two bottoms; otherwise the list scrolls one font height.
                                if (selectedIndex != -1 && isItemVisible(items[selectedIndex])) {
                                    int next = -1;
                                    if (items != null && items.length > 0) {
                                        for (int index = selectedIndex + 1; index < items.length; ++index) {
                                            if (items[index].isReady()) {
                                                next = index;
                                                break;
                                            }
                                        }
                                    }

                                    if (next != -1) {
                                        ArchiveLoadTask nextItem = items[next];
                                        if (!isItemVisible(nextItem)) {
                                            ArchiveLoadTask current = items[selectedIndex];
                                            int distance = nextItem.getLevel() + nextItem.getPriority()
                                                    - (current.getLevel() + current.getPriority());
                                            if (distance < contentHeight) {
                                                selectIndex(next);
                                                step = distance;
                                            }
                                        } else {
                                            step = 0;
                                            selectIndex(next);
                                        }
                                    }
                                }

                                // Clamping keeps scrollOffset from passing contentHeight -
                                // totalHeight.
                                if (step > remaining) {
                                    step = remaining;
                                }

                                scrollOffset -= step;
                            }

                            app.requestRepaint();
                        } else if (action == 1 && key != 50) {
                            int step = defaultFont.getHeight();
                            // Upward room is just -scrollOffset, since 0 is the top.
                            int remaining = -scrollOffset;
                            if (remaining <= 0 && (selectedIndex == -1 || selectedIndex == firstFocusable)) {
                                if (isActive()) {
                                    // Wrapping to the bottom sets the offset to its lowest value
                                    // and selects the last ready item.
                                    scrollOffset = contentHeight - totalHeight;
                                    if (lastFocusable != -1) {
                                        selectIndex(lastFocusable);
                                    }
                                }
                            } else {
                                int previous = -1;
                                if (items != null && items.length > 0) {
                                    for (int index = selectedIndex - 1; index >= 0; --index) {
                                        if (items[index].isReady()) {
                                            previous = index;
                                            break;
                                        }
                                    }
                                }

                                if (previous != -1) {
                                    ArchiveLoadTask previousItem = items[previous];
                                    if (!isItemVisible(previousItem)) {
                                        // Going up, the distance is measured between the two
                                        // items' tops.
                                        int distance = items[selectedIndex].getLevel() - previousItem.getLevel();
                                        if (distance < contentHeight) {
                                            selectIndex(previous);
                                            step = distance;
                                        }
                                    } else {
                                        step = 0;
                                        selectIndex(previous);
                                    }
                                }

                                if (step > remaining) {
                                    step = remaining;
                                }

                                scrollOffset += step;
                            }

                            app.requestRepaint();
                        }
                    }

                    // Other keys, including the scroll keys after they have moved the list, go to
                    // the selected item, or to the only item when none is selected.
                    if (key != leftSoftKey && !isSoftKeyAction(key, action, true) && key != rightSoftKey
                            && !isSoftKeyAction(key, action, false)) {
                        if (selectedIndex == -1) {
                            if (items != null && items.length == 1 && items[0].canHandle(key, action)) {
                                app.requestRepaint();
                            }
                        } else if (items[selectedIndex].canHandle(key, action)) {
                            app.requestRepaint();
                        }
                    }
                } else {
                    // While secondaryMenu is open, the right soft key closes it and other keys go
                    // to it.
                    if (key == rightSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, false)) {
                        pending = false;
                        app.requestRepaint();
                        return;
                    }

                    if (secondaryMenu.canHandle(key, action)) {
                        app.requestRepaint();
                        return;
                    }
                }
            } else {
                // While the main menu is open, the right soft key closes it and finishes any
                // deferred reset.
                if (key == rightSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, false)) {
                    menuPending = false;
                    app.requestRepaint();
                    finishPendingReset();
                    return;
                }

                if (mainMenu.canHandle(key, action)) {
                    app.requestRepaint();
                    return;
                }
            }

            // A left soft key no layer used stops the sound.
            if (key == leftSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, true)) {
                stopPlayer();
                return;
            }

            if (key == rightSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, false)) {
                onBackKey();
                return;
            }

            // Action 8 goes to the subclass hook, except for key 53.
            if (action == 8 && key != 53) {
                onSpecialKey();
                return;
            }

            consumesKey(key, action);
            return;
        }

        // With a dialog open, only the two soft keys reach it; every other key is dropped.
        if (key == leftSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, true)) {
            focused.triggerLeft();
            return;
        }

        if (key == rightSoftKey || !app.isSoftKeyCode(key) && isSoftKeyAction(key, action, false)) {
            focused.triggerRight();
        }
    }

    /**
     * Paints from the bottom up: white background, visible items, header, bottom bar, popup
     * background, subclass overlay, scrollbar, shading tiles, popups or menus, submenus and
     * finally the dialog. Any throwable requests another repaint.
     */
    public void draw(Graphics graphics) {
        try {
            if (0 != 0) {
                paintBottomBar(graphics);
                return;
            }

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (items != null && items.length > 0) {
                // Item positions are assigned on every paint, and isItemVisible and dispatchKey
                // read them back on the next key.
                int y = scrollOffset + topY;

                for (int i = 0; i < items.length; ++i) {
                    items[i].setLevel(y);
                    ArchiveLoadTask item = items[i];
                    // A partly shown item is painted here, unlike isItemVisible, which requires
                    // the whole item.
                    boolean visible = item.getLevel() + item.getPriority() > topY
                            && item.getLevel() < topY + contentHeight;
                    if (visible) {
                        items[i].paint(graphics);
                    }

                    y += items[i].getPriority();
                }
            }

            if (!(app.getCurrentScreen() instanceof MainScreen)) {
                int width = screenWidth;
                int top = topY;
                int baseline = labelBaseline;
                String title = connectionText;
                Font font = textFont;
                Image icon = connectionIcon;
                Image loadedIcon = app.getResources().loadImage("connection");
                drawOrangeGradientBar(graphics, 0, 0, width, top);
                graphics.setColor(16777215);
                graphics.setFont(font);
                if (title == null) {
                    title = ChatController.getText(1);
                }

                // Anchor 65 (HCENTER | BASELINE) centres the title across the header.
                graphics.drawString(title, width / 2, baseline + 1, 65);
                font.stringWidth(title);
                if (ChatController.connectionLost) {
                    if (icon == null) {
                        icon = loadedIcon;
                    }

                    int x = width / 2;
                    if (ChatController.connectionIconVisible && icon != null) {
                        // Anchor 3 (HCENTER | VCENTER) centres the icon on the header's bottom
                        // edge.
                        graphics.drawImage(icon, x, top, 3);
                    }
                }
            } else {
                // Layout is recomputed each frame on the main screen because its header height
                // depends on the logo.
                updateFontLayout();
                ((MainScreen) app.getCurrentScreen()).paintBackground(graphics);
                if (ChatController.connectionLost) {
                    if (connectionIcon == null) {
                        connectionIcon = app.getResources().loadImage("connection");
                    }

                    int x = screenWidth / 2;
                    if (ChatController.connectionIconVisible && connectionIcon != null) {
                        graphics.drawImage(connectionIcon, x, 0, 17);
                    }
                }
            }

            paintBottomBar(graphics);
            if (popup != null && popup.isShown()) {
                popup.paintBackground(graphics);
            }

            paintOverlay(graphics);
            if (progress > 0) {
                // Drawing the scrollbar sets the shared width to 5. On a 240-wide screen the track
                // line is at x = 240 - 2 - 1 - 1 = 236, and the thumb spans columns 235 to 237.
                scrollbarWidth = 5;
                int lineX = screenWidth - scrollbarWidth / 2 - 1 - 1;
                graphics.setColor(13448192);
                drawScrollbar(graphics, lineX);
                int thumbY = getScrollbarThumbY();
                if (thumbY != 0) {
                    ++thumbY;
                }

                int barX = screenWidth - scrollbarWidth + 1 - 1;
                int barWidth = scrollbarWidth - 2;
                int barHeight = progress - 2;
                int[] colors;
                int fromColor;
                int toColor;
                if (1 == 0) {
                    colors = grayBarColors;
                    fromColor = 7829367;
                    toColor = 10066329;
                } else {
                    colors = orangeBarColors;
                    fromColor = 16737792;
                    toColor = 16750848;
                }

                if (colors == null || colors.length != barWidth - 1) {
                    if (colors != null) {
                        if (1 == 0) {
                            grayBarColors = null;
                        } else {
                            orangeBarColors = null;
                        }
                    }

                    colors = createGradient(fromColor, toColor, barWidth);
                }

                if (1 == 0) {
                    grayBarColors = colors;
                } else {
                    orangeBarColors = colors;
                }

                // One vertical line per column gives the thumb a left-to-right gradient.
                for (int i = 0; i < colors.length; ++i) {
                    graphics.setColor(colors[i]);
                    graphics.drawLine(barX + i, thumbY, barX + i, thumbY + barHeight - 1);
                }

                graphics.setColor(13448192);
                graphics.drawRect(screenWidth - scrollbarWidth - 1, thumbY, scrollbarWidth - 1, progress - 2);
            }

            graphics.setColor(13448192);
            Command2 focused = app.getDialog();
            // The content area is shaded with tiles whenever a dialog, popup stack, main menu or
            // secondary menu is open.
            if ((focused != null && focused.isOpen() || popupStack != null && !popupStack.empty()
                    || menuPending && mainMenu != null || pending && secondaryMenu != null) && backgroundTile != null) {
                int tileHeight = backgroundTile.getHeight();
                int tileWidth = backgroundTile.getWidth();
                int y = topY;
                int bottom = screenHeight - bottomHeight;
                int width = screenWidth;
                // The clip confines the tiles to the content area and is restored to the full
                // screen afterwards.
                graphics.setClip(0, topY, screenWidth, contentHeight);

                for (; y < bottom; y += tileHeight) {
                    for (int x = 0; x < width; x += tileWidth) {
                        graphics.drawImage(backgroundTile, x, y, 20);
                    }
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            if (popupStack != null && !popupStack.empty()) {
                // Popups are painted from the bottom of the stack upward, so the newest lies on
                // top.
                for (int i = 0; i < popupStack.size(); ++i) {
                    ((Command2) popupStack.elementAt(i)).paint(graphics);
                }
            } else if (menuPending && mainMenu != null) {
                mainMenu.paint(graphics);
            } else if (pending && secondaryMenu != null) {
                secondaryMenu.paint(graphics);
            }

            if (menuStack != null && !menuStack.empty()) {
                for (int i = 0; i < menuStack.size(); ++i) {
                    ((Menu) menuStack.elementAt(i)).paint(graphics);
                }
            }

            if (focused != null && focused.isOpen()) {
                focused.paint(graphics);
            }
        } catch (Throwable e) {
            app.requestRepaint();
        }
    }

    /**
     * Fills the bottom bar and its two labels. The dialog's labels are used when a dialog is open,
     * the popup's title when a popup shows, texts 1035 and 1007 while a menu is open, and hintText
     * and rightText otherwise.
     */
    public void paintBottomBar(Graphics graphics) {
        drawOrangeBar(graphics, 0, screenHeight - bottomHeight, screenWidth, bottomHeight);
        if (app.getDialog() == null && showHint && hintImage != null) {
            int hintHeight = hintImage.getHeight();
            int x = screenWidth / 2;
            // Centres the hint image vertically, using anchor 17 (TOP | HCENTER).
            int y = screenHeight - bottomHeight + (bottomHeight - hintHeight) / 2;
            graphics.drawImage(hintImage, x, y, 17);
        }

        graphics.setFont(currentFont);
        if (hintText != null && 0 != 0) {
            int inset = bottomHeight / 2 - 4;
            graphics.setColor(16737792);
            graphics.fillRect(0, screenHeight - bottomHeight + 1, screenWidth / 2 - inset - 5, bottomHeight - 2);
        }

        graphics.setColor(16777215);
        Command2 focused = app.getDialog();
        if ((focused == null || !focused.isOpen()) && (popup == null || !popup.isShown()) && mainMenu != null
                && hintText == null && !menuPending && (popupStack == null || popupStack.empty()) && !pending) {
            // Anchor 68 (LEFT | BASELINE). The caption shows only when a main menu exists and
            // nothing else claims the bar.
            graphics.drawString(caption, 2, screenHeight - bottomHeight + textBaseline + 1, 68);
        }

        boolean focusedOpen = false;
        boolean popupShown = false;
        if (app.getDialog() != null && app.getDialog().isOpen()) {
            focusedOpen = true;
        } else if (popup != null && popup.isShown()) {
            popupShown = true;
        }

        if (!focusedOpen) {
            if (popupShown) {
                if (rightText != null && 0 != 0) {
                    int inset = bottomHeight / 2 - 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(screenWidth / 2 + inset + 5, screenHeight - bottomHeight + 1,
                            screenWidth / 2 - inset - 5, bottomHeight - 2);
                }

                graphics.setColor(16777215);
                // Anchor 72 (RIGHT | BASELINE) keeps the title 3 pixels from the right edge.
                graphics.drawString(popup.getTitle(), screenWidth - 3, screenHeight - bottomHeight + textBaseline + 1, 72);
                return;
            }

            int available = screenWidth - 4;
            if (hintImage != null) {
                available -= hintImage.getWidth();
            }

            // Each label gets half the width left after margins and the hint image: 240 - 4 - 20
            // leaves 216, so 108 pixels each.
            int labelWidth = available / 2;
            if (!menuPending && (popupStack == null || popupStack.size() <= 0) && !pending) {
                if (hintText != null) {
                    graphics.drawString(ellipsize(currentFont, labelWidth, hintText), 2,
                            screenHeight - bottomHeight + textBaseline + 1, 68);
                }
            } else {
                graphics.drawString(ChatController.getText(1035), 2, screenHeight - bottomHeight + textBaseline + 1, 68);
            }

            if (rightText != null && 0 != 0) {
                int inset = bottomHeight / 2 - 4;
                graphics.setColor(16737792);
                graphics.fillRect(screenWidth / 2 + inset + 5, screenHeight - bottomHeight + 1,
                        screenWidth / 2 - inset - 5, bottomHeight - 2);
            }

            graphics.setColor(16777215);
            if (!menuPending && (popupStack == null || popupStack.size() <= 0) && !pending) {
                if (rightText != null) {
                    graphics.drawString(ellipsize(currentFont, labelWidth, rightText), screenWidth - 3,
                            screenHeight - bottomHeight + textBaseline + 1, 72);
                }
            } else {
                graphics.drawString(ChatController.getText(1007), screenWidth - 3,
                        screenHeight - bottomHeight + textBaseline + 1, 72);
            }
        } else {
            int available = screenWidth - 4;
            if (hintImage != null) {
                available -= hintImage.getWidth();
            }

            int labelWidth = available / 2;
            Command2 focusedPopup = app.getDialog();
            // With a dialog open, its sub-label goes on the left and its label on the right, both
            // cut to half width.
            if (focusedPopup.hasLabels()) {
                String label = focusedPopup.getLabel();
                String subLabel = focusedPopup.getSubLabel();
                if (subLabel != null) {
                    graphics.drawString(ellipsize(currentFont, labelWidth, subLabel), 2,
                            screenHeight - bottomHeight + textBaseline + 1, 68);
                }

                if (rightText != null && 0 != 0) {
                    int inset = bottomHeight / 2 - 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(screenWidth / 2 + inset + 5, screenHeight - bottomHeight + 1,
                            screenWidth / 2 - inset - 5, bottomHeight - 2);
                }

                graphics.setColor(16777215);
                if (label != null) {
                    graphics.drawString(ellipsize(currentFont, labelWidth, label), screenWidth - 3,
                            screenHeight - bottomHeight + textBaseline + 1, 72);
                }
            }
        }
    }

    /**
     * Repeats the static initializer's assignments, so statics zeroed by
     * staticSuperCleaningRoutine get their fonts, baselines, soft keys and defaults back.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cg");
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        tileSize = 32;
        defaultFont = Font.getDefaultFont();
        boldDefaultFont = Font.getFont(defaultFont.getFace(), 1, defaultFont.getSize());
        smallFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 8);
        boldSmallFont = Font.getFont(defaultFont.getFace(), 1, 8);
        Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 0);
        Font.getFont(defaultFont.getFace(), 1, 0);
        largeFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 16);
        boldLargeFont = Font.getFont(defaultFont.getFace(), 1, 16);
        orangeGradient = null;
        darkGradient = null;
        grayBarColors = null;
        orangeBarColors = null;
        String[] languages = {"Dutch", "English", "French", "German", "Italian", "Portuguese", "Spanish", "Russian",
                "Turkish", "Polish"};
        baselineDefault = defaultFont.getBaselinePosition();
        baselineBoldDefault = boldDefaultFont.getBaselinePosition();
        baselineSmall = smallFont.getBaselinePosition();
        baselineBoldSmall = boldSmallFont.getBaselinePosition();
        baselineLarge = largeFont.getBaselinePosition();
        baselineBoldLarge = boldLargeFont.getBaselinePosition();
        leftSoftKey = ChatController.softLeftKey;
        rightSoftKey = ChatController.softRightKey;
        defaultFontIndex = 2;
        scrollbarWidth = -1;
    }

    /**
     * Drops static references and zeroes the numeric statics. The fonts stay set, and the Player
     * is only dereferenced; releasePlayer is what closes it.
     */
    public static void staticSuperCleaningRoutine() {
        orangeGradient = null;
        player = null;
        playing = false;
        resourceStrings = null;
        darkGradient = null;
        connectionIcon = null;
        grayBarColors = null;
        hintImage = null;
        orangeBarColors = null;
        backgroundTile = null;
        leftSoftKey = 0;
        rightSoftKey = 0;
        screenWidth = 0;
        useDefaultFontSize = false;
        screenHeight = 0;
        defaultFontIndex = 0;
        scrollbarWidth = 0;
        baselineBoldLarge = 0;
        baselineSmall = 0;
        baselineDefault = 0;
        baselineLarge = 0;
        tileSize = 0;
        baselineBoldDefault = 0;
        baselineBoldSmall = 0;
    }
}
