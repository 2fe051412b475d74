package unnamed;

/**
 * Rebuilds the photo form once a snapshot was taken, off the capture thread, so the camera is
 * released before the form shows the picture, and brings the form back from the camera dialog.
 */
public class SnapshotTask extends Thread {
    private final MediaSendForm form;

    public SnapshotTask(MediaSendForm form) {
        this.form = form;
    }

    public void run() {
        try {
            form.resetAndRedraw();
            ChatController.getInstance().restoreScreen();
        } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
        }
    }
}
