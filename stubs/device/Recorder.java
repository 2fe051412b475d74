/*
 * Stand-in for the handset's microphone (capture://audio; the host has none): a player with a
 * RecordControl. While the player runs and recording is on, time is recorded; commit writes it
 * to the record stream as AMR-NB, one frame per 20 ms. The stand-in hears nothing, so every
 * frame is a "no data" frame: a valid AMR clip of silence as long as the recording.
 */
package device;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

public class Recorder extends StandInPlayer implements RecordControl {
    private static final int NO_DATA_FRAME = 0x7C;

    private OutputStream stream;
    private boolean recording;
    private long recordedMicros;
    private long recordStart;

    public Recorder() {
        super("audio/amr", "RecordControl");
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public synchronized void setRecordStream(OutputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        this.stream = stream;
    }

    public synchronized void startRecord() {
        if (stream == null) {
            throw new IllegalStateException("no record stream");
        }
        if (!recording) {
            recording = true;
            recordStart = getMediaTime();
        }
    }

    public synchronized void stopRecord() {
        if (recording) {
            recording = false;
            recordedMicros += getMediaTime() - recordStart;
        }
    }

    public synchronized void commit() throws IOException {
        stopRecord();
        if (stream == null) {
            throw new IllegalStateException("no record stream");
        }
        stream.write(AmrPlayer.MAGIC);
        for (long t = 0; t < recordedMicros; t += 20000) {
            stream.write(NO_DATA_FRAME);
        }
        stream.flush();
        stream = null;
        recordedMicros = 0;
    }
}
