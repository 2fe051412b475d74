package unnamed;

/**
 * Started once the WAP client has been opened: the MIDlet leaves so the handset can show it.
 */
public class WapLaunchThread extends Thread {

    private ChatController controller;

    public WapLaunchThread(ChatController controller) {
        this.controller = controller;
    }

    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        controller.disconnect(true, false);
    }
}
