/*
 * Stand-in for the handset's media engine (a device part the host lacks): the player life cycle
 * of JSR-135 (unrealized, realized, prefetched, started, closed), a media clock, loop count and
 * the events a listener gets (started, stopped, endOfMedia, closed). The subclasses say what is
 * played: AmrPlayer, Recorder, Camera; a player that is a control itself names it.
 */
package device;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class StandInPlayer implements Player, Runnable {
    private final String contentType;
    /** The control the player is itself ("VideoControl", "RecordControl"), or null. */
    private final String control;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int loopsLeft;
    /** Media time in microseconds when the clock was last started or stopped. */
    private long mediaTime;
    private long startedAt;
    private Thread clock;

    protected StandInPlayer(String contentType, String control) {
        this.contentType = contentType;
        this.control = control;
    }

    /** Length in microseconds, or TIME_UNKNOWN for a source that runs until stopped. */
    public abstract long getDuration();

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        long time;
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            long duration = getDuration();
            if (duration != TIME_UNKNOWN && mediaTime >= duration) {
                mediaTime = 0;
            }
            if (loopsLeft == 0) {
                loopsLeft = loopCount;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            clock = new Thread(this);
            clock.start();
            time = mediaTime;
        }
        send(PlayerListener.STARTED, new Long(time));
    }

    public void stop() throws MediaException {
        long time;
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            loopsLeft = 0;
            clock = null;
            notifyAll();
            time = mediaTime;
        }
        send(PlayerListener.STOPPED, new Long(time));
    }

    public synchronized void deallocate() {
        // On a closed player this stub does nothing. JSR-135 throws IllegalStateException.
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                mediaTime = getMediaTime();
            }
            state = CLOSED;
            clock = null;
            notifyAll();
        }
        closed();
        send(PlayerListener.CLOSED, null);
    }

    /** Called once when the player is closed, for the subclass to let go of what it holds. */
    protected void closed() {
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        // Only CLOSED is refused here. JSR-135 also throws IllegalStateException on an UNREALIZED
        // player.
        checkOpen();
        long duration = getDuration();
        if (now < 0) {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration) {
            now = duration;
        }
        mediaTime = now;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return now;
    }

    public synchronized long getMediaTime() {
        long time = mediaTime;
        if (state == STARTED) {
            time += (System.currentTimeMillis() - startedAt) * 1000;
        }
        long duration = getDuration();
        if (duration != TIME_UNKNOWN && time > duration) {
            time = duration;
        }
        return time;
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        // A started player gives IllegalArgumentException here, and a closed one is not checked.
        // JSR-135 throws IllegalStateException for both.
        if (count == 0 || state == STARTED) {
            throw new IllegalArgumentException();
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return control != null ? new Control[] { (Control) this } : new Control[0];
    }

    /** By its name, short or with its package. */
    public Control getControl(String type) {
        // A null type gives null here. JSR-135 throws IllegalArgumentException, and also
        // IllegalStateException when the player is unrealized or closed.
        if (control != null && (control.equals(type) || ("javax.microedition.media.control." + control).equals(type))) {
            return (Control) this;
        }
        return null;
    }

    /** The media clock: it reports the end of media when a known duration has been played. */
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            long duration;
            synchronized (this) {
                if (clock != self) {
                    return;
                }
                duration = getDuration();
                long left = duration == TIME_UNKNOWN ? 0 : (duration - getMediaTime()) / 1000;
                if (duration == TIME_UNKNOWN || left > 0) {
                    try {
                        wait(duration == TIME_UNKNOWN ? 0 : left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                mediaTime = duration;
                if (loopsLeft != -1) {
                    loopsLeft--;
                }
                if (loopsLeft != 0) {
                    mediaTime = 0;
                    startedAt = System.currentTimeMillis();
                } else {
                    state = PREFETCHED;
                    clock = null;
                }
            }
            send(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    protected void send(String event, Object data) {
        Vector copy;
        synchronized (listeners) {
            copy = new Vector();
            for (int i = 0; i < listeners.size(); i++) {
                copy.addElement(listeners.elementAt(i));
            }
        }
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
