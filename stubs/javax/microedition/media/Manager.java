/*
 * JSR-135 Manager of the handset, standing in for the host's own (MicroEmulator 2.0.4), whose
 * createPlayer(String) returns null and which lists no content types. It keeps the host's
 * players for what the host plays (wav, au and mp3 through SampledAudioPlayer, MIDI through
 * MidiAudioPlayer, tones through PCTone; on a machine without a sound line for a clip, the clip
 * plays its length without sound, as AMR does) and adds the device parts the host lacks, from
 * stubs/device: the camera (capture://video, capture://image), the microphone (capture://audio),
 * AMR playback, and file:// locators, read through the file system the emulator gives (JSR-75).
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import device.AmrPlayer;
import device.Camera;
import device.Recorder;
import device.StandInPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    private static final String[] FILE_TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/amr" };
    private static final String[] FILE_EXTENSIONS = { "wav", "au", "mp3", "mid", "amr" };
    private static final String[] CAPTURE_TYPES = { "audio/amr", "video/x-rgb" };

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) {
            return join(FILE_TYPES, CAPTURE_TYPES[1]);
        }
        if (protocol.equals("file")) {
            return copy(FILE_TYPES);
        }
        if (protocol.equals("capture")) {
            return copy(CAPTURE_TYPES);
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals("audio/amr")) {
            return new String[] { "file", "capture" };
        }
        if (contentType.equals(CAPTURE_TYPES[1])) {
            return new String[] { "capture" };
        }
        for (int i = 0; i < FILE_TYPES.length; i++) {
            if (FILE_TYPES[i].equals(contentType)) {
                return new String[] { "file" };
            }
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        Player player;
        if (locator.equals("capture://video") || locator.equals("capture://image")) {
            player = new Camera();
        } else if (locator.equals("capture://audio")) {
            player = new Recorder();
        } else if (locator.startsWith("file://")) {
            String type = null;
            String name = locator.toLowerCase();
            for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                if (name.endsWith("." + FILE_EXTENSIONS[i])) {
                    type = FILE_TYPES[i];
                }
            }
            if (type == null) {
                throw new MediaException("cannot play " + locator);
            }
            InputConnection file = (InputConnection) Connector.open(locator, Connector.READ);
            InputStream in = file.openInputStream();
            try {
                return createPlayer(in, type);
            } finally {
                file.close();
            }
        } else {
            throw new MediaException("cannot play " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        // A null type fails here on the equals call with a NullPointerException, unlike JSR-135,
        // where a null type asks Manager to work out the content type itself.
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            InputStream in = new BufferedInputStream(stream);
            in.mark(Integer.MAX_VALUE);
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            try {
                sampled.open(in, type);
                player = sampled;
            } catch (IllegalArgumentException noLine) {
                in.reset();
                player = silent(in, type);
            }
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if (type.equals("audio/amr")) {
            player = new AmrPlayer(stream);
        } else {
            // A type other than the five listed gives null in this stub, unlike JSR-135, which
            // throws MediaException when no player can be made for the stream and type.
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** A sampled clip where the machine has no sound line for it: its length, without sound. */
    private static Player silent(InputStream in, String type) throws IOException, MediaException {
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(in);
            final long duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
            return new StandInPlayer(type, null) {
                public long getDuration() {
                    return duration;
                }
            };
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    private static String[] copy(String[] list) {
        String[] result = new String[list.length];
        System.arraycopy(list, 0, result, 0, list.length);
        return result;
    }

    private static String[] join(String[] list, String last) {
        String[] result = new String[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = last;
        return result;
    }
}
