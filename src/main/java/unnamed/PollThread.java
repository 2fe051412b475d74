/*
 * Animates an IntroCanvas throbber. Every 250 ms it steps the throbber index through 0 to
 * threshold and back to 0, then requests a repaint. It stops when stopPolling is called, or when
 * ChatController.groups is null or holds 9999 elements.
 */
package unnamed;

import multime.MultiME;

public class PollThread extends Thread {

    static {
        MultiME.classLoaded("df");
    }

    private final IntroCanvas owner;
    /**
     * Volatile so that a stopPolling call from another thread ends the loop.
     */
    private volatile boolean running;
    private int threshold;

    public PollThread(IntroCanvas owner) {
        this.owner = owner;
        this.running = true;
        this.threshold = 5;
    }

    public void stopPolling() {
        this.running = false;
    }

    public void run() {
        while (running) {
            try {
                sleep(250L);
                int i;
                // With threshold 5, the index runs 0, 1, 2, 3, 4, 5 and then 0 again.
                if (IntroCanvas.getThrobberIndexOf(this.owner) < threshold) {
                    i = IntroCanvas.getThrobberIndexOf(this.owner) + 1;
                } else {
                    i = 0;
                }
                IntroCanvas.setThrobberIndex(this.owner, i);
                // Rechecked after the sleep, so a stop requested meanwhile skips the repaint.
                if (this.running) {
                    if (ChatController.groups == null || ChatController.groups.size() == 9999) {
                        this.running = false;
                    } else {
                        IntroCanvas.getAppRoot(this.owner).requestRepaint();
                    }
                }
            } catch (Exception ignored) {
                // Exceptions, including an interrupted sleep, are ignored, and the loop goes on
                // while running is true.
                continue;
            }
        }
    }
    
    public static void staticClinitSuperClone() {
       
        MultiME.classLoaded("df");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
