/*
 * Stand-in for the handset's AMR player (the host plays no AMR): it reads an AMR-NB stream
 * ("#!AMR\n" and its frames), takes the length from the frames (20 ms each) and plays that
 * length on the media clock. The host has no AMR decoder, so nothing is heard.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class AmrPlayer extends StandInPlayer {
    static final byte[] MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };
    /** Payload bytes of an AMR-NB frame by frame type; 15 is "no data". */
    private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private final long duration;

    public AmrPlayer(InputStream in) throws IOException, MediaException {
        super("audio/amr", null);
        if (in == null) {
            throw new IllegalArgumentException("no stream");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        byte[] data = buffer.toByteArray();
        for (int i = 0; i < MAGIC.length; i++) {
            if (i >= data.length || data[i] != MAGIC[i]) {
                throw new MediaException("not AMR");
            }
        }
        int frames = 0;
        for (int pos = MAGIC.length; pos < data.length; frames++) {
            pos += 1 + FRAME_BYTES[(data[pos] >> 3) & 0x0F];
        }
        duration = frames * 20000L;
    }

    public long getDuration() {
        return duration;
    }
}
