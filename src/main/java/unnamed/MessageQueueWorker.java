/*
 * Drains a BoshChat's outgoing queue on its own thread for as long as the chat stays busy, posting
 * each queued string in order. When a posted item is a terminate item, it clears busy and calls
 * the listener's onError with null, which ends the loop. Between drains it sends the chat's xmlOf
 * data, but only when a session id exists and more than requestTypeOf milliseconds have passed
 * since the last send. Otherwise it waits on the outgoing vector for the rest of a 10 s activity
 * window. That vector is both the queue and the lock, so a notify on it wakes the wait early.
 */
package unnamed;

import multime.MultiME;

public class MessageQueueWorker implements Runnable, IndexFilter {
    private BoshChat owner;
    private String currentItem;
    public int sentBytes;
    public long lastActivity;
    public int receivedBytes;

    static {
        MultiME.classLoaded("dz");
    }

    /**
     * Accepts index 60 and nothing else.
     */
    public boolean accepts(int i) {
        return i == 60;
    }

    /**
     * Stores no chat and starts no thread.
     */
    public MessageQueueWorker(BoshChat chat) {
    }

    /**
     * The thread starts inside the constructor, so run can begin before the caller gets the object
     * back. The boolean is not read.
     */
    public MessageQueueWorker(BoshChat owner, boolean threaded) {
        this.owner = owner;
        (new Thread(this)).start();
    }

    public MessageQueueWorker() {
        this.lastActivity = System.currentTimeMillis();
        this.sentBytes = 0;
        this.receivedBytes = 0;
    }

    public void run() {
        try {
            long lastWrite = 0L;
            // Starting lastWrite at 0 lets the first throttle check pass at once.
            this.lastActivity = System.currentTimeMillis();

            while(BoshChat.isBusy(this.owner)) {
                long idleTime;
                // Each pass holds the vector's lock until wait releases it, so producers that lock
                // the same vector block meanwhile.
                synchronized(BoshChat.getOutgoing(this.owner)) {
                    if (BoshChat.getOutgoing(this.owner).size() > 0) {
                        while (BoshChat.getOutgoing(this.owner).size() > 0) {
                            this.currentItem = (String)BoshChat.getOutgoing(this.owner).elementAt(0);
                            // Taking the head before posting keeps items in arrival order.
                            BoshChat.getOutgoing(this.owner).removeElementAt(0);
                            BoshChat.postXml(this.owner, this.currentItem);
                            // The check runs after postXml, so a terminate item is still posted.
                            if (BoshChat.isTerminate(this.owner, this.currentItem)) {
                                this.owner.clearBusy();
                                BoshChat.getListener(this.owner).onError(null);
                                // This leaves only the drain loop. The busy check below then
                                // restarts the outer loop, which exits.
                                break;
                            }
                        }
                        if (!BoshChat.isBusy(this.owner)) {
                            continue;
                        }

                        // Throttle example: with requestTypeOf 2000 and a last send 1500 ms ago,
                        // nothing is sent.
                        if (BoshChat.sidOf(this.owner) != null && System.currentTimeMillis() - lastWrite > (long) BoshChat.requestTypeOf(this.owner)) {
                            BoshChat.sendQueued(this.owner, BoshChat.xmlOf(this.owner));
                            lastWrite = System.currentTimeMillis();
                        }
                    }

                    idleTime = System.currentTimeMillis() - this.lastActivity;
                    // Either an idle window that has run out or items still queued restarts the
                    // window without waiting.
                    if (idleTime >= 10000 || BoshChat.getOutgoing(this.owner).size() != 0) {
                        this.lastActivity = System.currentTimeMillis();
                        if (BoshChat.sidOf(this.owner) != null && System.currentTimeMillis() - lastWrite > (long) BoshChat.requestTypeOf(this.owner)) {
                            BoshChat.sendQueued(this.owner, BoshChat.xmlOf(this.owner));
                            lastWrite = System.currentTimeMillis();
                        }
                        continue;
                    }

                    try {
                        // Waits out the rest of the 10 s window. After 4000 ms elapsed it waits
                        // 6000. Here idleTime is below 10000, so the argument is at least 1.
                        BoshChat.getOutgoing(this.owner).wait(10000 - idleTime);
                    } catch (InterruptedException e) {
                    }
                }
            }

        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError ends the loop and the thread.
            ChatController.collectGarbageAndShowStatus();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dz");
    }

    public static void staticSuperCleaningRoutine() {}
}
