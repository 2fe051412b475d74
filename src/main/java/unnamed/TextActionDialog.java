package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Copy (mode 1) or cut (mode 2) in the text editor: shows the editor's text to be cut down to
 * the part wanted; OK puts that part into the insert buffer (PhraseBank) and, for cut, removes
 * it from the editor, at the occurrence nearest before the caret.
 */
public final class TextActionDialog extends TextBox implements CommandListener {
    private FakeDisplay display;
    private TextBox box;
    private int caret;
    private int mode;
    private EditTextBox editor;
    public Command okCommand = new Command(Strings.okLabel, Command.OK, 1);
    private Command backCommand = new Command(Strings.BACK, Command.BACK, 2);

    public TextActionDialog(FakeDisplay display, TextBox box, int caret, int mode, EditTextBox editor) {
        super(mode == 2 ? Strings.cutLabel : Strings.copyLabel, box.getString(),
                Math.max(1, box.size()), 0);
        this.display = display;
        this.box = box;
        this.caret = caret;
        this.mode = mode;
        this.editor = editor;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        String part = getString();
        if (command == okCommand && part.length() > 0) {
            PhraseBank.setText(part);
            String text = box.getString();
            int at = text.indexOf(part);
            for (int i = at; i >= 0 && i <= caret; i = text.indexOf(part, i + 1)) {
                at = i;
            }
            if (mode == 2 && at >= 0) {
                box.delete(at, part.length());
            }
        }
        display.setCurrent(editor);
    }
}
