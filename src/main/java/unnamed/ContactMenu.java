package unnamed;

/**
 * The owner of ArchiveLoadTask's loader (its Runnable and DataHandler side): a contact list loaded
 * in the background while its menu is hidden, with the progress shown through the controller's
 * dialogs. The client creates none, so only ArchiveLoadTask refers to it.
 */
public class ContactMenu {
    private static boolean uiLocked;
    private static boolean loaderRunning;
    private DataHandler loadCallback;
    private int loadState;
    private boolean loadInProgress;

    public static ChatController getDialogs() {
        return ChatController.getInstance();
    }

    /**
     * Starts a load; the handler that received the contacts so far is handed back.
     */
    public static DataHandler loadArchive(ContactMenu menu) {
        menu.loadInProgress = true;
        return menu.loadCallback;
    }

    public static void setLoadCallback(ContactMenu menu, DataHandler callback) {
        if (menu != null) {
            menu.loadCallback = callback;
        }
    }

    public static void setLoadState(ContactMenu menu, int state) {
        menu.loadState = state;
    }

    public static void setLoadInProgress(ContactMenu menu, boolean inProgress) {
        menu.loadInProgress = inProgress;
    }

    public static void setUiLocked(boolean locked) {
        uiLocked = locked;
    }

    public static void setLoaderRunning(boolean running) {
        loaderRunning = running;
    }

    /**
     * Closes the menus open on the shown screen while the contacts load.
     */
    public void hideMenu() {
        BaseScreen2 screen = ChatController.getInstance().getCurrentScreen();
        if (screen != null) {
            screen.clearMenuStack();
            screen.clearPopupStack();
        }
    }

    public void refreshDisplay() {
        ChatController.getInstance().requestRepaint();
    }
}
