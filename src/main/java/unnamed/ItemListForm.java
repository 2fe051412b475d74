/*
 * A screen for picking one entry of a ChoiceSetting from a list of strings. It opens on the
 * setting's current index and shows each string as a TextItem. OK (or the primary action) writes
 * the highlighted index back into the setting and returns to the previous screen; Back returns
 * without writing. Key events go first to MultiME's global handlers, and the __key methods pass
 * them on to the base screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class ItemListForm
    extends BaseScreen3
    implements ActionHandler, PublicKeys
{

    private Command3 backCommand;
    private Command3 okCommand;
    private Vector items;
    private ChoiceSetting selector;


    public final void onCommand(Command3 command, Displayable displayable)
    {
    }

    public ItemListForm(FakeDisplay display, Vector items, ChoiceSetting selector)
    {
        super(display);
        backCommand = new Command3(FormLabels.back, Command3.BACK, 99);
        okCommand = new Command3(FormLabels.ok, Command3.OK, 1);
        this.items = items;
        this.selector = selector;
        // A list must exist before setSelectedIndex. The commands are rebuilt from scratch so that
        // only OK and Back remain.
        super.list = new ElementVector(FormLabels.itemListTitle);
        rebuildCommands();
        setSelectedIndex(selector.selectedIndex);
    }

    private void rebuildCommands()
    {
        super.commands.removeAllElements();
        addCommand(okCommand);
        addCommand(backCommand);
    }

    public final void submit()
    {
        // With an empty list the setting is left unchanged, but the screen still closes.
        if(items.size() > 0)
            selector.setSelectedIndex(super.selectedIndex);
        returnToPrevious();
    }

    public final String getOkLabel()
    {
        return FormLabels.ok;
    }

    public final void onPrimary()
    {
        submit();
    }

    public final String getBackLabel()
    {
        return FormLabels.back;
    }

    public final void onBack()
    {
        returnToPrevious();
    }

    public final void returnToPrevious()
    {
        // Without a display, nothing happens and this form stays current.
        if(super.display != null)
            super.display.setCurrent(super.previous);
    }

    public final Paintable getItem(int i)
    {
        // A new TextItem is built on every call, and each element of items must be a String for
        // the cast to succeed.
        return new TextItem((String)items.elementAt(i));
    }

    public final int getItemCount()
    {
        return items.size();
    }

    static 
    {
        MultiME.classLoaded("jc");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("jc");
    }

    public void keyPressed(int keyCode)
    {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k)
    {
        super.__keyPressed(k);
    }

    public void keyRepeated(int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k)
    {
        super.__keyRepeated(k);
    }

    public void keyReleased(int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k)
    {
        super.__keyReleased(k);
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
