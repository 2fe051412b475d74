/*
 * Lets the user edit the history options held in the Settings2 singleton. The constructor copies
 * seven values into TextSetting items and the history path into a text field. Nothing reaches
 * Settings2 until save() copies every item back and calls persist. The open command opens a folder
 * browser that reports its choice through pathChosen, which only fills the field. Any other
 * command goes to the base handler and then closes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Settings screen for seven text settings and one text field, with an extra command that opens an
 * open-folder dialog (DirectoryBrowser).
 */
public final class SettingsForm2
    extends ListScreen
    implements DirectoryListener
{
    public Command3 openCommand;
    private TextInputItem folderField;
    private TextSetting saveHistoryOption;
    private TextSetting taggedFormatOption;
    private TextSetting thirdOption;
    private TextSetting fourthOption;
    private TextSetting fifthOption;
    private TextSetting encodeHistoryOption;
    private TextSetting encryptNamesOption;
    /**
     * Shared settings instance, read by the constructor and written by save().
     */
    public Settings2 settings;


    public SettingsForm2(FakeDisplay display, Displayable previous)
    {
        super(display, previous, FormLabels.settingsTitle);
        // Priority 2 places this command after OK-type commands of priority 1 where the platform
        // orders commands by priority.
        openCommand = new Command3(FormLabels.openLabel, Command3.ACTION, 2);
        settings = Settings2.getInstance();
        saveHistoryOption = new TextSetting(FormLabels.saveHistoryLabel, settings.saveHistory);
        super.items.addElement(saveHistoryOption);
        taggedFormatOption = new TextSetting(FormLabels.taggedFormatLabel, settings.taggedFormat);
        super.items.addElement(taggedFormatOption);
        thirdOption = new TextSetting(FormLabels.thirdLabel, settings.thirdValue);
        super.items.addElement(thirdOption);
        fourthOption = new TextSetting(FormLabels.fourthLabel, settings.fourthValue);
        super.items.addElement(fourthOption);
        fifthOption = new TextSetting(FormLabels.fifthLabel, settings.fifthValue);
        super.items.addElement(fifthOption);
        encodeHistoryOption = new TextSetting(FormLabels.encodeHistoryLabel, settings.encodeHistory);
        super.items.addElement(encodeHistoryOption);
        encryptNamesOption = new TextSetting(FormLabels.encryptNamesLabel, settings.encryptHistoryNames);
        super.items.addElement(encryptNamesOption);
        // The text field is initialised from settings.historyPath.
        folderField = new TextInputItem(display, FormLabels.historyFolderLabel, settings.historyPath, null, 0);
        super.items.addElement(folderField);
        addCommand(openCommand);
        layoutItems();
        // Selection starts on the first item, the save-history option.
        setSelectedIndex(0);
        setDisplay(display);
        super.previous = previous;
    }

    public final void pathChosen(String str)
    {
        // Replaces the field's contents. save() later stores them in settings.historyPath.
        folderField.setText(str);
    }

    public final void onCommand(Command3 command, Displayable displayable)
    {
        // The browser gets this form both as a listener and as an argument, and the form stays
        // current until a path comes back through pathChosen.
        if(command == openCommand)
        {
            // This screen is passed as two arguments to the DirectoryBrowser, and the form stays open.
            new DirectoryBrowser(null, super.host, this, this, true);
            return;
        } else
        {
            // After the base handler has run, the screen closes whatever the command was.
            super.onCommand(command, displayable);
            returnToPrevious();
            return;
        }
    }

    public final void save()
    {
        // Values are copied from the items as they are now, and persist is called only after all
        // eight assignments.
        settings.saveHistory = saveHistoryOption.value;
        settings.taggedFormat = taggedFormatOption.value;
        settings.thirdValue = thirdOption.value;
        settings.fourthValue = fourthOption.value;
        settings.fifthValue = fifthOption.value;
        settings.encodeHistory = encodeHistoryOption.value;
        settings.encryptHistoryNames = encryptNamesOption.value;
        settings.historyPath = folderField.getText();
        settings.persist();
    }

    public final void layoutItems()
    {
        super.layoutItems();
        // Removing and re-adding the default command puts it after openCommand in the command
        // order, whatever the base layout added.
        removeCommand(super.defaultCommand);
        addCommand(openCommand);
        addCommand(super.defaultCommand);
    }

    public final void onPrimary()
    {
        // The primary key goes through the base confirm rather than calling save() here.
        confirm();
    }

    public final String getOkLabel()
    {
        // The primary action is labelled "save" instead of the usual OK.
        return FormLabels.saveLabel;
    }

    static 
    {
        // Registers the class with MultiME on initialisation; staticClinitSuperClone makes the
        // same calls.
        MultiME.classLoaded("je");
        new String("PLUGIN_HISTORY");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("je");
        new String("PLUGIN_HISTORY");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
