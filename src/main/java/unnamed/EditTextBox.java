/*
 * Text editor screen that holds up to the device's allowed number of characters, adds copy, cut
 * and phrase-insert commands according to app settings, and returns to the screen it was opened
 * from. handleCommand snapshots the text and caret before dispatching. Copy and cut hand the caret
 * to a TextActionDialog, while insert pads a phrase with spaces, trims it to the remaining
 * capacity and places it at the caret.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public class EditTextBox extends TextBox {
    private FakeDisplay display;
    private Displayable previous;
    /**
     * Snapshot of the contents taken by handleCommand; it is null rather than an empty string when
     * the box is empty.
     */
    public String text;
    private Settings2 settings;
    private PhraseBank phrases;
    
    public Command copyCommand = new Command(Strings.copyLabel, Command.SCREEN, 6);
    public Command cutCommand = new Command(Strings.cutLabel, Command.SCREEN, 7);
    public Command insertCommand = new Command(Strings.pasteLabel, Command.SCREEN, 8);
    
    /**
     * Stays 500, the size given to the superclass, if setMaxSize throws; otherwise holds the size
     * the device actually granted.
     */
    public int maxLength = 500;

    static {
        MultiME.classLoaded("w");
    }

    public EditTextBox(final FakeDisplay display, final Displayable previous, final String initialText, final String title, final int constraints) {
        super(title, "", 500, constraints);
        this.display = display;
        this.settings = Settings2.getInstance();
        try {
            // The 500 limit is raised before the initial text is set, so that text is truncated
            // against the granted size; an exception here also skips setting the initial text.
            this.maxLength = this.setMaxSize(4096);
            this.setTruncatedText(initialText);
        }
        catch (Exception ex) {}
        if (AppContext.getInstance().showExtraCommands) {
            this.addCommand(this.copyCommand);
        }
        if (this.settings.allowInsert) {
            this.phrases = PhraseBank.create();
            if (!PhraseBank.isAvailable()) {
                this.addCommand(this.insertCommand);
            }
        }
        if (AppContext.getInstance().showExtraCommands) {
            this.addCommand(this.cutCommand);
        }
        // Replaces the constraints passed to the constructor with ones chosen from the secureInput
        // setting.
        this.setSecureInput(this.settings.secureInput);
        this.previous = previous;
    }
    
    public final void setTruncatedText(String value) {
        if (value != null) {
            if (value.length() > this.maxLength) {
                // Keeps maxLength characters: with maxLength 4096, a 5000-character value
                // becomes 4096.
                value = value.substring(0, this.maxLength);
            }
            this.setString(value);
        }
    }
    
    public final void returnToPrevious() {
        this.display.setCurrent(this.previous);
    }
    
    /**
     * Falls back to the end of the text when caretMode is 5 or the device reports a negative
     * caret; for "hello" with caret -1 the result is 5.
     */
    public final int getSafeCaret() {
        int caretPosition = this.getCaretPosition();
        if (this.settings.caretMode == 5) {
            caretPosition = -1;
        }
        if (caretPosition < 0) {
            caretPosition = this.getString().length();
        }
        return caretPosition;
    }

    public final boolean handleCommand(final Command command) {
        this.text = this.getString();
        final int safeCaret = this.getSafeCaret();
        if (this.text.length() == 0) {
            this.text = null;
        }
        if (command == this.copyCommand) {
            new TextActionDialog(this.display, this, safeCaret, 1, this);
            return true;
        }
        if (command == this.insertCommand) {
            this.insert(PhraseBank.getInsertText(), this.getSafeCaret());
            return true;
        }
        if (command == this.cutCommand) {
            new TextActionDialog(this.display, this, safeCaret, 2, this);
            return true;
        }
        return false;
    }
    
    public void insert(final String phrase, final int position) {
        final String string = this.getString();
        final StringBuffer sb = new StringBuffer(phrase);
        // Pads the phrase so it does not run into neighbouring words: inserting "x" into "ab cd"
        // at 2 gives " x", since 'b' comes before and a space after; at the end of the text a
        // trailing space is added.
        if (position > 0 && string.charAt(position - 1) != ' ') {
            sb.insert(0, ' ');
        }
        if (position < string.length() && string.charAt(position) != ' ') {
            sb.append(' ');
        }
        if (position == string.length()) {
            sb.append(' ');
        }
        try {
            final int remaining;
            // Cuts the padded phrase to the free capacity: with max 10 and size 8, " word " keeps
            // only " w".
            if ((remaining = this.getMaxSize() - this.size()) < sb.length()) {
                sb.delete(remaining, sb.length());
            }
        }
        catch (Exception ex) {}
        super.insert(sb.toString(), position);
    }

    private void setSecureInput(final boolean secure) {
        this.setConstraints(secure ? TextField.INITIAL_CAPS_SENTENCE : TextField.ANY);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("w");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
