package unnamed;

import java.util.Vector;

/**
 * Phone-book entries with check boxes. Opened on the phone book (entry 9), its menu imports
 * entries from the handset's phone book (PhoneBookReader) or invites the checked entries by SMS;
 * opened on entries to import, the left soft key stores the checked ones as the phone book, in an
 * ActionTask, and reports the result.
 */
public class ItemSelectionScreen extends BaseScreen2 implements IntCallback {
    private static ItemSelectionScreen instance;

    private final UserProfile[] profiles;
    private final boolean importing;
    private final boolean replace;
    private OptionList list;
    private boolean changed;

    public ItemSelectionScreen(int entry, UserProfile[] profiles) {
        this.profiles = profiles;
        this.importing = false;
        this.replace = false;
        instance = this;
        showHint = true;
    }

    /**
     * The import form; replace drops the stored entries, otherwise the checked ones are added to
     * them.
     */
    public ItemSelectionScreen(UserProfile[] profiles, boolean replace) {
        this.profiles = profiles;
        this.importing = true;
        this.replace = replace;
        instance = this;
        showHint = true;
    }

    public void releasePlayer() {
        setConnectionText(ChatController.getText(505));
        setRightText(ChatController.getText(1006));
        if (!importing) {
            setPopups(new Command2[] { new Command2(1, ChatController.getText(1013)), new Command2(2, ChatController.getText(542)) });
        }
        if (profiles == null || profiles.length == 0) {
            return;
        }
        list = new OptionList(screenWidth, contentHeight, 0, this, OptionList.SELECTION_MODE_MULTIPLE, currentFont);
        addItem(list);
        String[] names = new String[profiles.length];
        String[] numbers = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            names[i] = profiles[i].getDisplayName();
            numbers[i] = getNumber(profiles[i]);
        }
        list.setItemDetails(numbers);
        list.setItems(names);
        if (importing) {
            setHintText(ChatController.getText(1013));
        }
    }

    private static String getNumber(UserProfile profile) {
        String[] numbers = profile.getAttributeNames();
        return numbers != null && numbers.length > 0 ? numbers[0] : null;
    }

    private UserProfile[] getCheckedProfiles() {
        Vector checked = new Vector();
        if (list != null) {
            boolean[] marks = list.getChecked();
            for (int i = 0; i < marks.length; i++) {
                if (marks[i]) {
                    checked.addElement(profiles[i]);
                }
            }
        }
        UserProfile[] result = new UserProfile[checked.size()];
        checked.copyInto(result);
        return result;
    }

    public void onPopupDismissed(Command2 command) {
        if (command.id == 1) {
            app.showItemSelectionFor(PhoneBookReader.read(), false);
        } else {
            stopPlayer();
        }
    }

    /**
     * Import the checked entries (the left soft key), or invite them (the menu).
     */
    public void stopPlayer() {
        UserProfile[] checked = getCheckedProfiles();
        if (checked.length == 0) {
            return;
        }
        if (importing) {
            new Thread(new ActionTask(this, 1)).start();
            return;
        }
        Vector numbers = new Vector();
        for (int i = 0; i < checked.length; i++) {
            if (getNumber(checked[i]) != null) {
                numbers.addElement(getNumber(checked[i]));
            }
        }
        String[] recipients = new String[numbers.size()];
        numbers.copyInto(recipients);
        app.showSettingsFor(14, recipients);
    }

    public void onBackKey() {
        app.goBack();
    }

    /**
     * The import result was confirmed.
     */
    public void setC(int state) {
        app.goBack();
    }

    public void setX(int state) {
        app.restoreScreen();
    }

    public void setY(int state) {
        app.restoreScreen();
    }

    public int getScrollOffset() {
        return list != null ? list.getPhase() : 0;
    }

    public int getTotalHeight() {
        return list != null ? list.getMax() : contentHeight;
    }

    // Used by ActionTask.

    /**
     * Stores the checked entries as the phone book, after the stored ones unless replace is set;
     * an entry whose name is stored already is left out. False when nothing was checked.
     */
    public static boolean importSelected(ItemSelectionScreen screen) {
        UserProfile[] checked = screen.getCheckedProfiles();
        if (checked.length == 0) {
            return false;
        }
        Vector book = new Vector();
        UserProfile[] stored = screen.app.getPhoneBookProfiles();
        if (!screen.replace && stored != null) {
            for (int i = 0; i < stored.length; i++) {
                book.addElement(stored[i]);
            }
        }
        for (int i = 0; i < checked.length; i++) {
            boolean known = false;
            for (int j = 0; j < book.size() && !known; j++) {
                known = ((UserProfile) book.elementAt(j)).equalsByName(checked[i]);
            }
            if (!known) {
                book.addElement(checked[i]);
            }
        }
        UserProfile[] entries = new UserProfile[book.size()];
        book.copyInto(entries);
        if (!ChatUtil.savePhoneBook(entries)) {
            return false;
        }
        AllContactsGroup group = screen.app.getPhoneBookGroup();
        if (group != null) {
            group.setProfiles(entries);
        }
        return true;
    }

    public static void setChanged(ItemSelectionScreen screen, boolean changed) {
        screen.changed = changed;
    }

    public static boolean isChanged(ItemSelectionScreen screen) {
        return screen.changed;
    }

    public static ChatController getController(ItemSelectionScreen screen) {
        return screen.app;
    }

    public static ChatController getControllerOf(ItemSelectionScreen screen) {
        return screen.app;
    }

    public static IntCallback getInstance() {
        return instance;
    }
}
