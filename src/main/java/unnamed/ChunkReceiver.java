package unnamed;

/**
 * The thread of a voice-message download: MediaSendForm starts it with the first chunk and wakes it
 * with notify() for every chunk received; each wake repaints the form, so the download shows its
 * progress. It ends with the transfer.
 */
public class ChunkReceiver extends Thread {
    private final MediaSendForm form;

    public ChunkReceiver(MediaSendForm form) {
        this.form = form;
    }

    public void run() {
        while (MediaSendForm.isTransferring()) {
            synchronized (this) {
                try {
                    // The transfer may end without a last notify; the flag is read again each second.
                    wait(1000L);
                } catch (InterruptedException e) {
                }
            }
            form.app.requestRepaint();
        }
    }
}
