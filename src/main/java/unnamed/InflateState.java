package unnamed;

/**
 * ZStream's inflate state: JZlib's own stream does the inflating on ZStream's buffers.
 */
public class InflateState {

    private com.jcraft.jzlib.ZStream stream = new com.jcraft.jzlib.ZStream();

    public int init(ZStream z, int bits) {
        return stream.inflateInit(bits);
    }

    public static int inflate(ZStream z, int flush) {
        return DeflateState.pass(z.inflateState.stream, z, flush, true);
    }

    public int end(ZStream z) {
        return stream.inflateEnd();
    }
}
