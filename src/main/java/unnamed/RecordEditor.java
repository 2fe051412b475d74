/*
 * A text box for creating or editing one ChatMessage in a ChatStore. An index of 0 or more loads
 * that record's text, while -1 starts empty and uses the "new" title. On OK, the text is stored as
 * a message and the store is saved. An edit keeps the old type, sender and subject, while a new
 * record gets type 1 and empty strings. Both OK and Back return to the parent list, which is
 * reloaded only after OK.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

public final class RecordEditor
    extends EditTextBox
    implements CommandListener
{
    private FakeDisplay display;
    private Command backCommand;
    private Command okCommand;
    private ChatMessage record;
    public ChatStore store;
    private int storeId;
    private int index;
    private RecordListScreen parent;
    private String text2;

    public RecordEditor(FakeDisplay display, Displayable previous, int index, int storeId, RecordListScreen parent)
    {
        super(display, previous, null, index > -1? FormLabels.editRecordTitle: FormLabels.newRecordTitle, 0);
        backCommand = new Command(FormLabels.back, Command.BACK, 99);
        okCommand = new Command(FormLabels.ok, Command.OK, 1);
        this.storeId = 1;
        this.display = display;
        store = new ChatStore(storeId);
        this.storeId = storeId;
        this.index = index;
        this.parent = parent;
        // text2 stays null for a new record, so the box starts empty.
        if(index > -1)
        {
            record = store.getRecord(index);
            text2 = record.getText();
        }
        setTruncatedText(text2);
        addCommand(okCommand);
        addCommand(backCommand);
        // The copy and cut commands the base box adds are removed here.
        super.removeCommand(super.copyCommand);
        super.removeCommand(super.cutCommand);
        setCommandListener(this);
        display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // If MultiME's preview or the base handleCommand consumes the command, nothing else
        // happens.
        if(MultiME.previewCommandAction(this, command, displayable) || handleCommand(command))
            return;
        text2 = getString();
        // Empty input is stored as null text.
        if(text2.length() == 0)
            text2 = null;
        if(command == okCommand)
        {
            int type = 1;
            String sender = "";
            String subject = "";
            // An edit removes the old record before the replacement message is stored, so saving
            // does not leave both versions.
            if(index > -1)
            {
                type = record.type;
                sender = record.sender;
                subject = record.subject;
                store.removeRecord(index);
            }
            ChatMessage message = new ChatMessage(type, sender, subject, text2);
            ChatStore.store(message, storeId);
            store.save();
            // The parent reloads after save, so it lists the new text.
            parent.reload();
        }
        display.setCurrent(parent);
    }

    static 
    {
        // Registers the class with MultiME on initialisation; staticClinitSuperClone repeats the
        // same step.
        MultiME.classLoaded("iz");
        new String("PLUGIN_ARCHIVE");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("iz");
        new String("PLUGIN_ARCHIVE");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
