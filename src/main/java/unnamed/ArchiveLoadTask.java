/*
 * Loads an archive for a ContactMenu, and also serves as a sized element tied to a BaseScreen2
 * model. run() calls ContactMenu.loadArchive, keeps the returned handler in callback and registers
 * this task as the owner's load callback. After that, onStart, onStop and setY read state and
 * phase: they either restart the load through startLoad or report progress to the shared dialogs.
 * The progress branches run only while phase is 0, and only setY moves phase on, to 2. The
 * seven-argument constructor sets geometry, model and the width limit but not owner, so the
 * loading methods belong to instances built with an owner.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ArchiveLoadTask
  implements Runnable, DataHandler, IntCallback {
    public int type;
    public int width;
    public int height;
    public int limit;
    /**
     * Progress step; onStart, onStop and setY report progress only while this is 0.
     */
    public int phase;
    public int savedLimit;
    public int max;
    public int originX;
    public int originY;
    public int level;
    public ChatController manager;
    public BaseScreen2 model;
    public boolean enabled;
    private int mode;
    public boolean active;
    private ContactMenu owner;
    /**
     * Handler returned by the most recent ContactMenu.loadArchive call; it is given back to the
     * owner whenever the load is stopped or advanced.
     */
    public DataHandler callback;
    /**
     * Load status: run() sets it to 0 and startLoad sets it to 2. While it is 0, onStop and setY
     * start the load; any other value makes them report progress instead.
     */
    public int state;
    public int reserved;

    public void setEnabled(boolean enabled) {
        // Re-installs the stored handler as the owner's load callback.
        ContactMenu.setLoadCallback(owner, callback);
    }

    public void onStop() {
        // A state of 0 means run() has started but startLoad has not, so stopping launches the
        // full load. Otherwise progress step 2 is reported, and only while phase is still 0.
        if (state != 0) {
            if (phase == 0) {
                ContactMenu.setLoadCallback(owner, callback);
                ContactMenu.getDialogs().updateProgress(state, 2);
            }
        } else {
            startLoad();
        }
    }

    private void startLoad() {
        // Order matters here. The previous handler is restored and progress (2, 0) is reported
        // before loadArchive replaces callback. After the load, this task takes over as the
        // owner's callback and as the dialog listener, unless state has become 1 by then.
        owner.hideMenu();
        state = 2;
        ContactMenu.setUiLocked(false);
        ContactMenu.setLoadInProgress(owner, false);
        ContactMenu.setLoadCallback(owner, callback);
        ContactMenu.getDialogs().updateProgress(2, 0);
        try {
            callback = ContactMenu.loadArchive(owner);
            if (state != 1) {
                ContactMenu.setLoadState(owner, 2);
                ContactMenu.setLoadCallback(owner, this);
                ContactMenu.getDialogs().showDialog(1, null, null, ChatController.getText(6035), this, null);
                owner.refreshDisplay();
            }
        } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
        }
    }

    public ArchiveLoadTask(ContactMenu owner, Contact2 contact) {
        this(owner);
    }

    public void run() {
        // state is reset to 0 so that a later onStop or setY goes through startLoad rather than
        // only reporting progress.
        ContactMenu.setLoaderRunning(true);
        state = 0;
        try {
            callback = ContactMenu.loadArchive(owner);
            ContactMenu.setLoadCallback(owner, this);
            owner.refreshDisplay();
        } catch (SecurityException e) {
            // A SecurityException from the load shows dialog type 33, with the shared dialogs
            // object as its listener.
            ContactMenu.getDialogs().showDialog(33, null, ChatController.getText(589), ChatController.getText(6050), ContactMenu.getDialogs(), null);
        } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
        }

    }

    public void onStart() {
        // Reports step 1 where onStop reports step 2: (1, 0) when state is 0, otherwise (state, 1)
        // while phase is 0. Unlike onStop, it never starts a load.
        owner.hideMenu();
        if (state != 0) {
            if (phase == 0) {
                ContactMenu.getDialogs().updateProgress(state, 1);
            }
        } else {
            ContactMenu.getDialogs().updateProgress(1, 0);
        }
    }

    public boolean canHandle(int key, int action) {
        return false;
    }

    public void addSource(DataSource source) {
    }

    public void setActive(boolean active) {
        // Every change of the active flag requests a repaint from the controller.
        this.active = active;
        refreshScreen();
    }

    public int getMode() {
        return mode;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public int getPriority() {
        return 0;
    }

    public void setMode(int mode) {
        this.mode = mode;

    }

    public void setSelectable(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * While the model shows a scrollbar, 6 pixels are reserved. With a screen width of 240 the limit
     * is 234. Otherwise the limit is the full width.
     */
    public void updateLimit() {
        // The ChatController singleton is used as manager.
        if (model.getThumbHeight() > 0) {
            limit = model.getScreenWidth() - 5 - 1;
            return;
        }
        limit = model.getScreenWidth();
    }

    public void saveLimit() {
        savedLimit = limit;
    }

    public void setX(int value) {
        Nimbuzz.onEvent();
    }

    public void setY(int value) {
        // Nothing happens unless the dialogs can show a dialog. With a non-zero state and phase 0,
        // phase becomes 2, so this branch runs at most once per task; the handler is restored,
        // progress is reported and the menu hidden.
        if (ContactMenu.getDialogs().canShowDialog()) {
            if (state != 0) {
                if (phase == 0) {
                    phase = 2;
                    ContactMenu.setLoadCallback(owner, callback);
                    ContactMenu.getDialogs().updateProgress(state, phase);
                    owner.hideMenu();
                }
            } else {
                startLoad();
            }
        }
    }

    public boolean isReady() {
        return false;
    }

    public void paint(Graphics graphics) {
    }

    public boolean isActive() {
        return active;
    }

    public int getMax() {
        return max;
    }

    public void setItems(Contact2[] item) {
    }

    public void appendItems(Contact2[] item) {
    }

    public BaseScreen2 getModel() {
        return model;
    }

    public void setModel(BaseScreen2 model) {
        this.model = model;
    }

    public void setC(int value) {
    }

    public void setIndex(int index) {
    }

    public void refreshScreen() {
        ChatController.getInstance().requestRepaint();
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Sets only owner, so geometry stays 0 and model stays null; the public owner constructor goes
     * through here.
     */
    private ArchiveLoadTask(ContactMenu owner) {
        this.owner = owner;
    }

    public ArchiveLoadTask(int type, int width, int height, int state, int originX, int originY, BaseScreen2 model) {
        this.type = type;
        this.width = width;
        this.originX = originX;
        this.originY = originY;
        this.height = height;
        this.state = state;
        this.model = model;
        manager = ChatController.getInstance();
        // limit is computed last because updateLimit reads the model set just above.
        updateLimit();
    }
    static {
        // Registers the class with MultiME on initialisation; staticClinitSuperClone repeats the
        // same call.
        MultiME.classLoaded("j");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("j");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
