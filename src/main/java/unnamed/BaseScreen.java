/*
 * Wraps the text into rows on first use and serves them as SectionHeader rows of a BaseScreen3
 * list, starting with selectedIndex -1. The rows are cached, so the screen width at that first
 * call holds from then on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import multime.FakeDisplay;

/**
 * A page of text with a title; up and down scroll it, Back returns.
 */
public class BaseScreen extends BaseScreen3 {
    private String text;
    private Vector lines;

    public BaseScreen(String title, String text, FakeDisplay display, Displayable previous) {
        this.text = text;
        list = new ElementVector(title, true);
        selectedIndex = -1;
        setDisplay(display);
        this.previous = previous;
    }

    /**
     * The text broken into rows at spaces and newlines, to fit the screen width.
     */
    private Vector getLines() {
        if (lines == null) {
            lines = new Vector();
            Font font = Flags.getFont(false, Flags.fontSize);
            int width = getWidth() - 4;
            int start = 0;
            while (start < text.length()) {
                int end = start;
                while (end < text.length() && text.charAt(end) != '\n') {
                    // Each pass tries to extend the row to the next space, to an earlier newline,
                    // or to the end of the text.
                    int next = text.indexOf(' ', end + 1);
                    int newline = text.indexOf('\n', end);
                    if (next < 0 || (newline >= 0 && newline < next)) {
                        next = newline < 0 ? text.length() : newline;
                    }
                    // The width check is skipped while the row is empty, so a word wider than the
                    // screen still becomes a row on its own.
                    if (end > start && font.substringWidth(text, start, next - start) > width) {
                        break;
                    }
                    end = next;
                }
                lines.addElement(new SectionHeader(text.substring(start, end).trim(), false));
                // One space or newline after the row is skipped. Example: "ab\ncd" gives rows "ab"
                // and "cd", and two newlines together give an empty row.
                start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            }
        }
        return lines;
    }

    public Paintable getItem(int index) {
        return (Paintable) getLines().elementAt(index);
    }

    public int getItemCount() {
        return getLines().size();
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }
}
