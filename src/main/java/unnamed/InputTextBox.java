/*
 * A text-entry box whose OK command passes the entered text to a TextCallback and whose cancel
 * command passes null. Optional commands open the recipient form or mode screen 25. Before doing
 * so they record the current screen in parentScreen, so that onPacket or insertText can later
 * switch back, show the box again and insert text at the caret. Inserted text is cut to the box's
 * maximum size. Every command the MultiME preview does not consume ends with showCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import multime.MultiME;

public class InputTextBox extends TextBox implements PacketListener, CommandListener {

    /**
     * Acts only when the option command is allowed. It inserts the event's text if an event is
     * given.
     */
    public void onPacket(ChatUtil event) {
        if (allowOption) {
            owner.setCurrentScreen(parentScreen);
            owner.showTextBox();
            if (event != null) {
                insertAtCaret(event.text);
            }
        }
    }

    /**
     * Cuts to maxLength; with maxLength 5, "abcdefg" becomes "abcde".
     */
    private String truncateToMax(String s) {
        if (s.length() > maxLength) {
            return s.substring(0, maxLength);
        } else {
            return s;
        }
    }

    /**
     * Splits the text at the caret and puts s between the two parts: "helo" with the caret at 3
     * and s "l" gives "hello". Any exception leaves the box unchanged.
     */
    private void insertAtCaret(String s) {
        try {
            String cur = this.getString();
            int pos = this.getCaretPosition();
            if (pos != cur.length()) {
                String textBefore = cur.substring(0, pos);
                String textAfter = cur.substring(pos);
                this.setString(truncateToMax(textBefore + s + textAfter));
            } else {
                this.setString(truncateToMax(cur + s));
            }
        } catch (Exception ee) {
        }
    }

    /**
     * With null it only restores parentScreen and shows the box, which is how mode screen 25
     * returns without inserting anything.
     */
    public void insertText(String s) {
        owner.setCurrentScreen(parentScreen);
        owner.showTextBox();
        if (s != null) {
            insertAtCaret(s);
        }
    }

    private Command cancelCommand;

    private ChatController owner;

    private TextCallback listener;

    private BaseScreen2 parentScreen;

    private boolean allowOption;

    private Command optionCommand;

    private boolean allowExtra;

    private Command okCommand;

    private Command extraCommand;

    private int maxLength = 0;

    static {
        MultiME.classLoaded("dd");
    }


    public InputTextBox(String title, String text, int maxSize, int constraints, ChatController owner, LabelledTextField parent, TextCallback callback, boolean allowOption, String hint, String extraHint, boolean allowExtra) {
        super(title, text, maxSize, constraints);
        this.owner = owner;
        this.listener = callback;
        this.allowOption = allowOption;
        this.allowExtra = allowExtra;
        
        // Kept so that inserted text can be truncated to the same size the TextBox was created
        // with.
        this.maxLength = maxSize;
        if (text != null) this.setString(text);

        String okString = ChatController.getText(1018);
        String cancelString = ChatController.getText(1007);

        this.okCommand = new Command(okString, Command.OK, 1);
        this.cancelCommand = new Command(cancelString, Command.CANCEL, 1);
        if (allowOption) {
            this.optionCommand = new Command(ChatController.getText(1026), Command.SCREEN, 1);
        }

        // The extra command is added before the option command, and each of the two exists only
        // when its flag is set.
        if (allowExtra) {
            this.extraCommand = new Command(ChatController.getText(1085), Command.SCREEN, 1);
        }

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        if (allowExtra) {
            this.addCommand(this.extraCommand);
        }
        if (allowOption) {
            this.addCommand(this.optionCommand);
        }
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable d) {
        // When the preview consumes the command, nothing else runs, not even showCanvas.
        if (MultiME.previewCommandAction(this, command, d)) {
            return;
        }
        if (command == this.okCommand) {
            if (this.listener != null) {
                this.listener.onText(this.getString());
            }
        } else if (command == this.cancelCommand) {
            if (this.listener != null) {
                this.listener.onText(null);
            }
        } else if (command == this.optionCommand) {
            if (this.allowOption) {
                this.parentScreen = this.owner.getCurrentScreen();
                this.owner.showRecipientForm(2, this);
            }
        } else if (command == this.extraCommand) {
            this.parentScreen = this.owner.getCurrentScreen();
            this.owner.showModeScreen(25);
        }

        // Runs after every branch, including after the recipient form or mode screen has been
        // requested.
        this.owner.showCanvas();
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
