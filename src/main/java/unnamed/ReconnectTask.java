package unnamed;

import java.util.TimerTask;

/**
 * Run once, a minute after the roster has loaded: asks the server for the calls and messages
 * missed while offline.
 */
public class ReconnectTask extends TimerTask {

    private ChatController controller;

    public ReconnectTask(ChatController controller) {
        this.controller = controller;
    }

    public void run() {
        controller.getConnection().setListener(controller);
        controller.getConnection().requestOfflineMessages();
    }
}
