/*
 * Timer task that drives a repeating call alert. While ChatController.decrementQueue reports a
 * positive count, it replays the call sound and vibrates according to shared settings. Once
 * decrementQueue reports zero or less, it delivers any queued message, stops the alert and hides
 * the chat. Each run ends by asking ChatController to schedule the next refresh.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

public class RefreshTask extends TimerTask {
    private final ChatController app;

    static {
        MultiME.classLoaded("v");
    }

    public void run() {
        if (ChatController.decrementQueue(this.app) > 0) {
            if (ChatController.getSharedInstance().callTimeout > 0) {
                ChatController.getInstance().replayCallSound();
            }
            if (ChatController.getSharedInstance().callDelay > 0) {
                this.app.vibrate(ChatController.getSharedInstance().callDelay);
            }
        }
        if (ChatController.decrementQueue(this.app) <= 0) {
            if (ChatController.getInstance().getQueuedMessage() != null) {
                this.app.deliverMessage(ChatController.getInstance().getQueuedMessage(), ChatController.getNextScreen());
            }
            this.app.stopCallAlert();
            ChatController.getInstance().setChatVisible(false);
        }
        ChatController.scheduleRefresh(this.app);
    }

    private RefreshTask(ChatController app) {
        this.app = app;
    }

    public RefreshTask(ChatController app, ConnectionInfo info) {
        // The ConnectionInfo argument is ignored.
        this(app);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
