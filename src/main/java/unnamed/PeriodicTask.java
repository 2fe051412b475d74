/*
 * Runs on a Timer to drive the main screen's notification ticker and the connection-lost icon.
 * While the main screen shows notifications, every second run calls advanceSlot, which moves the
 * shared static ChatController.notificationSlot to the next slot with a nonzero counter. Each run
 * with the connection lost flips connectionIconVisible. A run that changed either of these
 * requests a repaint; otherwise it calls stopReconnectTimerIfIdle.
 */
package unnamed;

import java.util.TimerTask;

/**
 * A task that periodically cycles through the notification slots on the main
 * screen and refreshes the current screen.
 */
public class PeriodicTask extends TimerTask {

    private final ChatController controller;
    /**
     * Alternates between 0 and 1, so the slot advances only on every other run.
     */
    private int tick;

    public PeriodicTask(ChatController main) {
        super();
        this.controller = main;
        this.tick = 0;
    }

    /**
     * Tries to find the next notification slot with unread notifications and
     * makes it the current one.
     *
     * @param count Initial count; the search runs while it is zero.
     * @param pos   The starting slot.
     */
    private void advanceSlot(int count, int pos) {
        int unreadSlots = 0;
        for (int i = 0; i < ChatController.counters.length; i++) {
            if (ChatController.counters[i] > 0) {
                unreadSlots++;
            }
        }
        // With exactly one unread slot, a current slot other than 0 or -1 is reset to 0 and no
        // scan runs.
        if (unreadSlots == 1 && ChatController.notificationSlot != 0
                && ChatController.notificationSlot != -1) {
            ChatController.notificationSlot = 0;
        } else {
            // notificationSlot is stored 1-based (pos + 1), so passing it as pos starts the scan
            // at the next slot, wrapping to 0 past the end. Example: counters {0,3,0,2} and slot 2
            // scan index 2, then 3, and set slot 4; the next call wraps around and sets slot 2.
            if (pos == ChatController.counters.length) {
                pos = 0;
            }
            while (count == 0 && pos < ChatController.counters.length && pos != -1) {
                count = ChatController.counters[pos];
                if (count == 0) {
                    if (pos == ChatController.counters.length - 1 && count == 0) {
                        pos = 0;
                    } else {
                        pos++;
                    }
                } else {
                    ChatController.notificationSlot = (short) (pos + 1);
                }
            }
        }

    }

    public void run() {
        try {
            boolean handled = false;

            if (ChatController.getCurrentScreenStatic() instanceof MainScreen
                    && ChatController.getTotalCount() > 0) {
                if (tick == 0) {
                    if (ChatController.notificationSlot == -1) {
                        advanceSlot(0, 0);
                    } else {
                        advanceSlot(0, ChatController.notificationSlot);
                    }
                    if (ChatController.getCurrentScreenStatic() != null) {
                        ChatController.getCurrentScreenStatic().clearRightTextIfIdle();
                    }

                    tick++;
                } else {
                    tick = 0;
                }
                handled = true;
            }

            if (ChatController.connectionLost) {
                ChatController.connectionIconVisible = !ChatController.connectionIconVisible;
                handled = true;
            }

            if (handled) {
                // something changed
                controller.requestRepaint();
            } else {
                // refresh anyway
                controller.stopReconnectTimerIfIdle();
            }
        } catch (OutOfMemoryError e) {
            // Low memory only triggers garbage collection and a status message; this run ends
            // without a repaint.
            ChatController.collectGarbageAndShowStatus();
        }
    }
}
