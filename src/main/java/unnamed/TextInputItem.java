/*
 * Shows a label followed by its text, or the hint while the text is empty. The fire key opens an
 * EditTextBox on the text. The stored text changes only on OK, and both OK and Back return to the
 * screen that was current when editing began.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * A text field: shows its text (or the hint while empty); the fire key opens the text editor
 * (EditTextBox) on it, and OK there takes the edited text.
 */
public class TextInputItem extends TextItem implements CommandListener {
    private FakeDisplay display;
    private String text;
    private String hint;
    private int constraints;
    private EditTextBox editor;
    private Command okCommand = new Command(FormLabels.ok, Command.OK, 1);
    private Command backCommand = new Command(FormLabels.back, Command.BACK, 2);

    public TextInputItem(FakeDisplay display, String label, String text, String hint, int constraints) {
        super(label);
        this.display = display;
        this.text = text;
        this.hint = hint;
        this.constraints = constraints;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLabel() {
        // An empty text shows the hint. For example, label "Name", text "" and hint "optional"
        // give "Name: optional".
        String shown = text != null && text.length() > 0 ? text : hint;
        return super.getLabel() + ": " + (shown != null ? shown : "");
    }

    public void activate() {
        // super.getLabel gives the editor the bare label as its title rather than "label: text".
        // The current screen is passed so that the editor can return to it.
        editor = new EditTextBox(display, display.getCurrent(), text, super.getLabel(), constraints);
        // A constraints value of 0 skips this call and leaves the editor's own setting.
        if (constraints != 0) {
            editor.setConstraints(constraints);
        }
        editor.addCommand(okCommand);
        editor.addCommand(backCommand);
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    public void commandAction(Command command, Displayable displayable) {
        // When the preview or the editor consumes a command, the field's text is left as it is.
        if (MultiME.previewCommandAction(this, command, displayable) || editor.handleCommand(command)) {
            return;
        }
        if (command == okCommand) {
            setText(editor.getString());
        }
        // Back also arrives here, returning without taking the edited text.
        editor.returnToPrevious();
    }

    public boolean isKeyAccepted(int keyCode) {
        // Only the fire key is claimed, so every other key stays with the screen.
        return keyCode == Canvas.FIRE;
    }
}
