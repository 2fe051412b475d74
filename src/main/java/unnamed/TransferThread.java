package unnamed;

import java.util.Vector;

/**
 * Sends the file being uploaded: the chunks the media worker queues (ChatController.enqueueMessage)
 * go out one at a time, each after the server has asked for the next (wakeTransfer). When the
 * worker has queued the last chunk (loadPending) and the queue is empty, the end goes out.
 */
public class TransferThread extends Thread {

    private ChatController controller;
    private boolean cancelled;

    public TransferThread(ChatController controller) {
        this.controller = controller;
    }

    public void cancel() {
        cancelled = true;
        Vector queue = ChatController.getMessageQueue(controller);
        if (queue != null) {
            synchronized (queue) {
                queue.notify();
            }
        }
    }

    public void run() {
        String folder = ChatController.getLastPageToken(controller);
        while (!cancelled) {
            Vector queue = ChatController.getMessageQueue(controller);
            if (queue == null) {
                return;
            }
            String chunk = null;
            synchronized (queue) {
                if (queue.size() == 0) {
                    if (ChatController.isLoadPending(controller)) {
                        controller.getConnection().sendChunk(folder, ChatController.incrementCallTimeout(controller), null);
                        return;
                    }
                    try {
                        queue.wait(1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                chunk = (String) queue.elementAt(0);
                queue.removeElementAt(0);
                controller.getConnection().sendChunk(folder, ChatController.incrementCallTimeout(controller), chunk);
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
