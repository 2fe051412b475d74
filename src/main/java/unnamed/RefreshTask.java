package unnamed;

import java.util.TimerTask;

import multime.MultiME;

public class RefreshTask extends TimerTask {
    private final ChatController app;

    static {
        MultiME.classLoaded("v");
    }

    /**
     * Platform above zero handles the call timeout and vibration. Zero or below delivers any
     * queued message, flushes the queue and clears busy.
     */
    public void run() {
        if (ChatController.getPlatform(this.app) > 0) {
            if (ChatController.getSettings().callTimeout > 0) {
                ChatController.getUiController().closeCall();
            }
            if (ChatController.getSettings().retryDelay > 0) {
                this.app.vibrate(ChatController.getSettings().retryDelay);
            }
        }
        if (ChatController.getPlatform(this.app) <= 0) {
            if (ChatController.getSelf().getQueuedMessage() != null) {
                this.app.deliverMessage(ChatController.getSelf().getQueuedMessage(), ChatController.getSelf().getQueuedTarget());
            }
            this.app.flushQueue();
            ChatController.getSelf().setBusy(false);
        }
        // This runs after both branches, so every tick schedules the next one whatever the
        // platform value.
        ChatController.scheduleRefresh(this.app);
    }

    private RefreshTask(ChatController app) {
        this.app = app;
    }

    public RefreshTask(ChatController app, ConnectionInfo info) {
        this(app);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
