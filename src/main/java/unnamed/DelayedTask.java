/*
 * Runs one delayed job on a TextPanel. It first waits the given number of milliseconds, then acts
 * according to mode. Mode 1 advances the panel step by step while it has pending work. Mode 2
 * resets an active panel to its first line and clears its busy flag. Any other mode just waits and
 * returns. Running out of memory during the job calls ChatController.collectGarbageAndShowStatus.
 */
package unnamed;

import multime.MultiME;

public class DelayedTask implements Runnable {

    private final TextPanel owner;

    private int mode;

    private int delay;

    static {
        MultiME.classLoaded("dj");
    }

    /**
     * An interrupt ends the wait early and is otherwise ignored.
     */
    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }


    public DelayedTask(TextPanel owner, int mode, int delay) {
        this.owner = owner;
        this.mode = mode;
        this.delay = delay;
    }

    /**
     * Synchronized on this task object, so concurrent runs of the same instance execute one at a
     * time.
     */
    public synchronized void run() {
        sleepQuietly(this.delay);
        try {
            switch (mode) {
                case 1:
                    // Each step waits 80 ms, then sets state 1 and advances. The loop ends only
                    // when hasPending reports false.
                    while (TextPanel.hasPending(owner)) {
                        sleepQuietly(80);
                        TextPanel.setState(owner, 1);
                        TextPanel.advance(owner);
                    }
                    break;

                case 2:
                    if (TextPanel.isActive(this.owner)) {
                        TextPanel.reset(this.owner);
                        // The content is reloaded from the panel's own lines, then scroll and
                        // offset are set to 0, the index to -1, and busy to false.
                        TextPanel.setContent(this.owner, true, TextPanel.getLines(owner));
                        TextPanel.setScroll(owner, 0);
                        TextPanel.setOffset(owner, 0);
                        TextPanel.setIndex(owner, -1);
                        TextPanel.setBusy(owner, false);
                    }
                    break;
                default:
                    return;
            }
        } catch (OutOfMemoryError oom) {
            ChatController.collectGarbageAndShowStatus();
        }
    }
    
    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("dj");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
