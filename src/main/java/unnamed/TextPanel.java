package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The body of a StatusScreen: a title over word-wrapped text that UP and DOWN scroll (the scroll
 * offset is phase, the text height max). A progress panel shows its title in an animated header;
 * a gauge panel shows an InputBox under the text, and a countdown of the remaining seconds that a
 * DelayedTask steps every 80 ms.
 */
public class TextPanel extends ArchiveLoadTask {
    private final int panelWidth;
    private final int panelHeight;
    private final Font font;
    private String title;
    private String[] lines;
    private String[] wrapped;
    private TextImageItem header;
    private InputBox gauge;
    private boolean gaugeKeys;
    private int color;
    private boolean emphasized;
    private boolean centered;
    private boolean frozen;
    private long countdown;
    private long countdownEnd;
    private boolean countdownEnabled;
    private boolean busy;
    private int stepState;
    private int offset;
    private int index = -1;

    /**
     * A panel with text. With animated set, the title is shown in an animated header. The flags
     * and objects between the text and animated are not used here.
     */
    public TextPanel(boolean framed, int x, int y, BaseScreen2 owner, int width, int height, Font font, String text,
                     Object unused1, boolean unused2, boolean unused3, Object unused4, boolean animated, String title) {
        this(x, y, owner, width, height, font, new String[]{text}, animated, title);
    }

    public TextPanel(boolean framed, int x, int y, BaseScreen2 owner, int width, int height, Font font, String[] lines,
                     Object unused1, Object unused2, boolean animated, String title) {
        this(x, y, owner, width, height, font, lines, animated, title);
    }

    /**
     * A panel with a gauge under the text. With gaugeKeys set, LEFT and RIGHT move the gauge.
     */
    public TextPanel(BaseScreen2 owner, int width, int height, Font font, InputBox gauge, boolean gaugeKeys,
                     String title, String text) {
        this(2, 2, owner, width, height, font, new String[]{text}, false, title);
        this.gauge = gauge;
        this.gaugeKeys = gaugeKeys;
    }

    private TextPanel(int x, int y, BaseScreen2 owner, int width, int height, Font font, String[] lines,
                      boolean animated, String title) {
        super(x, 20, y, 0, 0, 0, owner);
        this.panelWidth = width;
        this.panelHeight = height;
        this.font = font;
        this.title = title;
        if (animated) {
            Image strip = owner.getDialogWaitImage();
            if (strip != null) {
                int frames = strip.getWidth() / strip.getHeight();
                header = new TextImageItem(x, 20, 0, 0, 2, 0, owner, strip, frames < 1 ? 1 : frames, false, 100, title,
                        owner.textFont);
                header.startScrolling();
            }
        }
        setContent(this, true, lines);
    }

    /**
     * Lines of the text area: the panel less the title, and less the gauge and countdown.
     */
    private int getTextHeight() {
        int h = panelHeight - getTitleHeight();
        if (gauge != null) {
            h -= gauge.getPriority() + font.getHeight();
        }
        return h;
    }

    private int getTitleHeight() {
        if (header != null) {
            return header.getPriority() + 2;
        }
        return title != null ? model.textFont.getHeight() + 4 : 0;
    }

    public int getPriority() {
        return panelHeight + height;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * UP and DOWN scroll the text by a line; LEFT and RIGHT go to a gauge that takes keys.
     */
    public boolean canHandle(int key, int action) {
        if (gauge != null && gaugeKeys && gauge.canHandle(key, action)) {
            return true;
        }
        int step = font.getHeight();
        if (action == 6 && key != 56 && phase > getTextHeight() - max) {
            phase -= step;
            if (phase < getTextHeight() - max) {
                phase = getTextHeight() - max;
            }
            return true;
        }
        if (action == 1 && key != 50 && phase < 0) {
            phase += step;
            if (phase > 0) {
                phase = 0;
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        int top = level + height;
        if (header != null) {
            header.setLevel(top);
            header.paint(g);
            header.setLevel(0);
        } else if (title != null) {
            g.setColor(0);
            g.setFont(model.textFont);
            g.drawString(BaseScreen2.ellipsize(model.textFont, panelWidth - 4, title), type + 2, top + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(13448192);
            g.drawLine(type, top + model.textFont.getHeight() + 2, type + panelWidth, top + model.textFont.getHeight() + 2);
        }
        int textTop = top + getTitleHeight();
        Font textFont = emphasized ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font;
        g.setClip(type, textTop, panelWidth, getTextHeight());
        g.setFont(textFont);
        for (int i = 0; i < wrapped.length; i++) {
            int lineY = textTop + phase + i * font.getHeight();
            if (i == index) {
                g.setColor(6724044);
                g.fillRect(type, lineY, panelWidth, font.getHeight());
            }
            g.setColor(color);
            if (centered) {
                g.drawString(wrapped[i], type + panelWidth / 2 - offset, lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(wrapped[i], type + 2 - offset, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, BaseScreen2.screenWidth, BaseScreen2.screenHeight);
        if (gauge != null) {
            int gaugeTop = textTop + getTextHeight();
            if (countdownEnabled) {
                g.setColor(color);
                g.setFont(textFont);
                g.drawString(BaseScreen2.formatSeconds(getRemaining()), type + panelWidth / 2, gaugeTop,
                        Graphics.TOP | Graphics.HCENTER);
            }
            gauge.setLevel(gaugeTop + font.getHeight());
            gauge.paint(g);
        }
    }

    private long getRemaining() {
        long remaining = countdownEnd - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /**
     * Replaces the title.
     */
    public void setText(String title) {
        this.title = title;
        if (header != null) {
            header.setText(title);
        }
        refreshScreen();
    }

    /**
     * Replaces the text with these lines, scrolled back to the top.
     */
    public void setLines(String[] lines) {
        setContent(this, true, lines);
        phase = 0;
        refreshScreen();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setCountdown(long millis) {
        countdown = millis;
        countdownEnd = System.currentTimeMillis() + millis;
        startCountdown();
    }

    /**
     * Starts the countdown from its full length; the gauge then shows the time left.
     */
    public void setCountdownEnabled(boolean enabled) {
        countdownEnabled = enabled;
        countdownEnd = System.currentTimeMillis() + countdown;
        startCountdown();
    }

    private void startCountdown() {
        if (countdownEnabled && !busy) {
            busy = true;
            new Thread(new DelayedTask(this, 1, 0)).start();
        }
    }

    /**
     * false stops the header animation.
     */
    public void setEnabled(boolean enabled) {
        if (header != null) {
            if (enabled) {
                header.startScrolling();
            } else {
                header.stop();
            }
        }
    }

    /**
     * A frozen panel stops its animation and countdown; its screen has gone.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen && header != null) {
            header.stop();
        }
    }

    public void setValue(int value) {
        if (gauge != null) {
            gauge.setValue(value);
        }
    }

    /**
     * Starts the header animation.
     */
    public void activate() {
        setEnabled(true);
    }

    /**
     * Stops the animation and the countdown.
     */
    public void dismiss() {
        setEnabled(false);
        countdownEnabled = false;
    }

    public boolean isDone() {
        return frozen;
    }

    public int getScrollOffset() {
        return phase;
    }

    /**
     * The height of title and text, never less than the panel.
     */
    public int getTotalHeight() {
        int total = getTitleHeight() + max;
        return total > panelHeight ? total : panelHeight;
    }

    /**
     * The animated header, or null when the panel has none.
     */
    public TextImageItem getHeader() {
        return header;
    }

    // Steps of the DelayedTask: mode 1 runs the countdown, mode 2 puts the text back to its start.

    public static boolean hasPending(TextPanel panel) {
        boolean pending = panel.countdownEnabled && !panel.frozen && panel.getRemaining() > 0;
        if (!pending) {
            panel.busy = false;
        }
        return pending;
    }

    public static void setState(TextPanel panel, int state) {
        panel.stepState = state;
    }

    /**
     * Moves the gauge to the share of the countdown left and repaints.
     */
    public static void advance(TextPanel panel) {
        if (panel.gauge != null && panel.countdown > 0 && panel.stepState == 1) {
            panel.gauge.setValue((int) (panel.getRemaining() * panel.gauge.getMax() / panel.countdown));
        }
        panel.refreshScreen();
    }

    public static boolean isActive(TextPanel panel) {
        return !panel.frozen;
    }

    public static void reset(TextPanel panel) {
        panel.wrapped = new String[0];
        panel.max = 0;
    }

    /**
     * Sets the lines, word-wrapped to the panel's width when wrap is set.
     */
    public static void setContent(TextPanel panel, boolean wrap, String[] lines) {
        panel.lines = lines;
        Vector all = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] parts = wrap ? BaseScreen2.wrapTextLines(lines[i], panel.font, panel.panelWidth - 6,
                    panel.panelWidth - 6, true) : new String[]{lines[i]};
            for (int j = 0; j < parts.length; j++) {
                all.addElement(parts[j]);
            }
        }
        panel.wrapped = new String[all.size()];
        all.copyInto(panel.wrapped);
        panel.max = panel.wrapped.length * panel.font.getHeight();
    }

    public static String[] getLines(TextPanel panel) {
        return panel.lines;
    }

    public static void setScroll(TextPanel panel, int scroll) {
        panel.phase = scroll;
    }

    public static void setOffset(TextPanel panel, int offset) {
        panel.offset = offset;
    }

    public static void setIndex(TextPanel panel, int index) {
        panel.index = index;
    }

    public static void setBusy(TextPanel panel, boolean busy) {
        panel.busy = busy;
    }
}
