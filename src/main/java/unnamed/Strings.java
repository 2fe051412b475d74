/*
 * Holds every screen label as a public static String with an English default, grouped by the
 * screen that uses it. The fields are not final, so any of them can be replaced at run time. A
 * Command already built, however, keeps the label it was created with.
 */
package unnamed;

/**
 * The labels of the second program's screens. They are set when the class loads, before any
 * screen builds a command with them. Where the settings' names tell nothing of their meaning,
 * the label says no more than the name.
 */
public final class Strings {
    // soft keys and common commands
    public static String BACK = "Back";
    /**
     * TextActionDialog builds its OK and Back commands from okLabel and BACK. TextInputItem takes
     * its command labels from FormLabels instead, so changing these does not rename its commands.
     */
    public static String stopLabel = "Stop";
    public static String okLabel = "OK";
    public static String cancelLabel = "Cancel";
    public static String menuLabel = "Menu";
    public static String selectLabel = "Select";
    public static String openLabel = "Open";
    public static String showLabel = "Show";
    public static String hideLabel = "Hide";

    // home screen (ScreenHost) and its entries
    public static String homeTitle = "Home";
    public static String consoleEntry = "Console";
    public static String settingsEntry = "Settings";
    /**
     * Reads History settings because the history values it leads to are settings held in
     * Settings2, such as saveHistory and historyPath.
     */
    public static String historyEntry = "History settings";
    public static String skinsEntry = "Skins";
    public static String keysEntry = "Key bindings";
    public static String archiveEntry = "Archive";
    public static String filesEntry = "Files";
    public static String editorEntry = "Text editor";
    public static String inviteEntry = "Invite to room";
    public static String registerEntry = "Register account";
    public static String aboutEntry = "About";
    public static String helpEntry = "Help";
    public static String contactsEntry = "Contacts";
    public static String exitEntry = "Exit";
    /**
     * aboutText and helpText are each one string joined at compile time. TextItem draws a label on
     * a single line without wrapping.
     */
    public static String aboutText = "Console, settings, skins, key bindings, archive, files and "
            + "account registration of an XMPP client.";
    /**
     * Describes the key handling in words, so it has to be changed whenever the soft-key or
     * digit-key behaviour changes.
     */
    public static String helpText = "Up and down move, fire selects. The left soft key opens "
            + "the menu of a screen, the right soft key goes back. Digit keys run the key "
            + "bindings on the home screen and the entries of a menu.";
    public static String noRoom = "No room joined";
    public static String noGroup = "No group";
    public static String newLabel = "New";
    public static String chooseLabel = "Choose";
    public static String keyLabel = "Key";
    public static String entryLabel = "Opens";

    // console (ConsoleScreen)
    public static String consoleTitle = "Console";
    /**
     * viewLabel here and viewHeader in the settings section both read View, but they are separate
     * fields, so changing one leaves the other as it is.
     */
    public static String viewLabel = "View";
    public static String toggleLabel = "Logging on/off";
    public static String clearLabel = "Clear to here";
    public static String detailsTitle = "Entry";

    // key bindings (UserKeysScreen; each label names what its command does)
    public static String keysTitle = "Key bindings";
    /**
     * newKeyLabel repeats newLabel's text in a field of its own, and exitLabel reads Close, unlike
     * exitEntry's Exit.
     */
    public static String saveKeysLabel = "Save";
    public static String newKeyLabel = "New";
    public static String editLabel = "Edit";
    public static String deleteLabel = "Delete";
    public static String exitLabel = "Close";

    // skins (SkinListScreen; each label names what its item does)
    public static String skins = "Skins";
    public static String reloadSkin = "Reload skin";
    public static String skinList = "Skin";
    public static String apply = "Apply";
    public static String loadSkin = "Load skin from file";
    public static String saveSkin = "Save skin to folder";
    public static String defaultColours = "Default colours";
    public static String addSkinTitle = "Add skin";

    // registration (RegistrationController)
    public static String connecting = "Connecting";
    /**
     * connectingTo ends in a space and registrationFailed in a colon and a space, so each one
     * reads correctly with text appended directly after it.
     */
    public static String connectingTo = "Connecting to ";
    public static String registering = "Registering";
    public static String registrationOk = "Account registered";
    public static String registrationFailed = "Registration failed: ";

    // text editor (EditTextBox)
    public static String copyLabel = "Copy";
    /**
     * TextActionDialog takes its title from these: mode 2 gives cutLabel, and any other mode gives
     * copyLabel.
     */
    public static String cutLabel = "Cut";
    public static String pasteLabel = "Paste";

    // settings (SettingsForm)
    public static String settingsTitle = "Settings";
    public static String generalHeader = "General";
    /**
     * Most labels in this section share their stem with a Settings2 field, such as nameLabel with
     * name and countLabel with count.
     */
    public static String nameLabel = "Name";
    public static String pageLabel = "Page";
    public static String orderLabel = "Order";
    public static String sizeLabel = "Size";
    public static String colorLabel = "Colour";
    public static String fontLabel = "Font";
    public static String styleLabel = "Style";
    public static String widthLabel = "Width";
    public static String heightLabel = "Height";
    public static String extraLabel = "Extra";
    public static String firstChoiceLabel = "First choice";
    /**
     * The option texts are plain digits: four options for the first choice and three for the
     * second.
     */
    public static String firstChoiceFirstOption = "1";
    public static String firstChoiceSecondOption = "2";
    public static String firstChoiceThirdOption = "3";
    public static String firstChoiceFourthOption = "4";
    public static String secondChoiceLabel = "Second choice";
    public static String secondChoiceFirstOption = "1";
    public static String secondChoiceSecondOption = "2";
    public static String secondChoiceThirdOption = "3";
    public static String extendedHeader = "Extended";
    public static String extendedFirstLabel = "Extended 1";
    public static String extendedSecondLabel = "Extended 2";
    public static String extendedThirdLabel = "Extended 3";
    public static String optionsHeader = "Options";
    public static String optionsFirstLabel = "Option 1";
    public static String optionsSecondLabel = "Option 2";
    public static String optionsThirdLabel = "Option 3";
    public static String optionsFourthLabel = "Option 4";
    public static String optionsFifthLabel = "Option 5";
    public static String optionsSixthLabel = "Option 6";
    public static String optionsSeventhLabel = "Option 7";
    public static String optionsEighthLabel = "Option 8";
    public static String optionsNinthLabel = "Option 9";
    public static String optionsTenthLabel = "Option 10";
    public static String optionsEleventhLabel = "Option 11";
    public static String optionsTwelfthLabel = "Option 12";
    public static String optionsThirteenthLabel = "Option 13";
    /**
     * These repeat the text of menuLabel and BACK in separate fields, so renaming those two does
     * not change these.
     */
    public static String swapFirstCommand = "Menu";
    public static String swapSecondCommand = "Back";
    public static String countLabel = "Count";
    public static String limitLabel = "Limit";
    public static String secondaryHeader = "Secondary";
    public static String secondaryFirstLabel = "Secondary 1";
    public static String secondarySecondLabel = "Secondary 2";
    public static String rangeHeader = "Range";
    /**
     * Label minValue and maxValue, whose defaults in Settings2 are 0 and 30.
     */
    public static String minValueLabel = "Minimum";
    public static String maxValueLabel = "Maximum";
    public static String advancedHeader = "Advanced";
    public static String fullScreenLabel = "Full screen";
    public static String volumeLabel = "Sound";
    public static String advancedThirdLabel = "Advanced 3";
    public static String advancedFourthLabel = "Advanced 4";
    public static String keepBacklightLabel = "Keep backlight on";
    public static String lastLevelLabel = "Last level";
    /**
     * The flag this label is named after is the value SkinManager.refresh passes to
     * ThemeApplier.apply.
     */
    public static String themeEnabledLabel = "Use skin colours";
    public static String advancedEighthLabel = "Advanced 8";
    public static String advancedNinthLabel = "Advanced 9";
    public static String advancedTenthLabel = "Advanced 10";
    public static String advancedEleventhLabel = "Advanced 11";
    public static String advancedTwelfthLabel = "Advanced 12";
    public static String viewHeader = "View";
    /**
     * Gives the unit of the offset setting, whole hours, whose Settings2 default is 0.
     */
    public static String offsetLabel = "Time zone (hours)";
    public static String modeLabel = "Mode";
    public static String modeFirstOption = "1";
    public static String modeSecondOption = "2";
    public static String fontSizesLabel = "Font sizes (list : title)";
    /**
     * Listed Medium, Small, Large rather than smallest first.
     */
    public static String sizeMedium = "Medium";
    public static String sizeSmall = "Small";
    public static String sizeLarge = "Large";
    public static String dateFormatLabel = "Date format";
    public static String layoutLabel = "Layout";
    /**
     * Layout offers four options and mode offers two, again as plain digits.
     */
    public static String layoutFirstOption = "1";
    public static String layoutSecondOption = "2";
    public static String layoutThirdOption = "3";
    public static String layoutFourthOption = "4";
    public static String delayLabel = "Delay";
    public static String resourceFileLabel = "Resource file";
    public static String localeLabel = "Language";

    // times (TimeUtil)
    public static String sunday = "Sunday";
    public static String monday = "Monday";
    public static String tuesday = "Tuesday";
    public static String wednesday = "Wednesday";
    public static String thursday = "Thursday";
    public static String friday = "Friday";
    public static String saturday = "Saturday";
    /**
     * Each time unit has one, few and many forms. In English, few and many are both the plain
     * plural, but another language can set the three apart.
     */
    public static String secondOne = "second";
    public static String secondFew = "seconds";
    public static String secondMany = "seconds";
    public static String minuteOne = "minute";
    public static String minuteFew = "minutes";
    public static String minuteMany = "minutes";
    public static String hourOne = "hour";
    public static String hourFew = "hours";
    public static String hourMany = "hours";
    public static String dayOne = "day";
    public static String dayFew = "days";
    public static String dayMany = "days";
}
