package unnamed;

/**
 * Rebuilds the photo form once a snapshot was taken, off the capture thread, so the camera is
 * released before the form shows the picture.
 */
public class SnapshotTask extends Thread {
    private final MediaSendForm form;

    public SnapshotTask(MediaSendForm form) {
        this.form = form;
    }

    public void run() {
        try {
            form.resetAndRedraw();
        } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
        }
    }
}
