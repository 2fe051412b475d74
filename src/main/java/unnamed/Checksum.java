/*
 * Continues a running Adler-32 checksum over part of a byte array, using a fresh JZlib Adler32
 * each call.
 */
package unnamed;

import com.jcraft.jzlib.Adler32;

/**
 * ZStream's Adler-32, computed by JZlib.
 */
public class Checksum {

    public static long update(long adler, byte[] buffer, int index, int length) {
        Adler32 checksum = new Adler32();
        // Seeding with the prior value lets calls chain across consecutive chunks.
        checksum.reset(adler);
        checksum.update(buffer, index, length);
        return checksum.getValue();
    }
}
