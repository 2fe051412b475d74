package unnamed;

import multime.MultiME;

public class ScrollTask implements Runnable {
    private final TextImageItem owner;

    static {
        MultiME.classLoaded("dx");
    }

    public ScrollTask(TextImageItem owner) {
        this.owner = owner;
    }

    /**
     * The loop runs until the owner's idle flag turns true through stop. Each pass advances
     * the frame, wraps it by frame count and repaints, then sleeps for whatever is left of the
     * delay. With a delay of 100 and a pass taking 30 ms, it sleeps 70 ms.
     */
    public void run() {
        try {
            while(!TextImageItem.isIdle(this.owner)) {
                long t1 = System.currentTimeMillis();
                TextImageItem.nextFrame(this.owner);
                TextImageItem.advanceFrameMod(this.owner, TextImageItem.getFrames(this.owner).length);
                TextImageItem.refreshScroll(this.owner);
                long diff = System.currentTimeMillis() - t1;
                if (diff < TextImageItem.getDelay(this.owner)) {
                    try {
                        Thread.sleep((long)TextImageItem.getDelay(this.owner) - diff);
                    } catch (InterruptedException e) {
                    }
                }

                Thread.yield();
            }
        } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dx");
    }

    public static void staticSuperCleaningRoutine() {}
}
