/*
 * Owns a JZlib stream of its own and runs it on the buffers and counters of the ZStream it is
 * given. init sets the stream up for deflating, deflate runs one step through pass, and end
 * releases it.
 */
package unnamed;

/**
 * ZStream's deflate state: JZlib's own stream does the compressing on ZStream's buffers.
 */
public class DeflateState {

    public byte[] pendingBuffer;
    public int pendingStart;
    public int pendingCount;
    public int noHeader;
    private com.jcraft.jzlib.ZStream stream = new com.jcraft.jzlib.ZStream();

    public int init(ZStream z, int level, int bits) {
        // By zlib's convention a negative window size asks for raw deflate data without the zlib
        // header.
        noHeader = bits < 0 ? 1 : 0;
        return stream.deflateInit(level, bits);
    }

    public int deflate(ZStream z, int flush) {
        return pass(stream, z, flush, false);
    }

    public int end() {
        return stream.deflateEnd();
    }

    /** Runs one deflate or inflate step of JZlib's stream on the buffers of z. */
    static int pass(com.jcraft.jzlib.ZStream stream, ZStream z, int flush, boolean inflate) {
        // The positions and counts of z are copied in before the step and back after it, so z
        // tells where the next call continues.
        stream.next_in = z.inBuffer;
        stream.next_in_index = z.nextIn;
        stream.avail_in = z.availIn;
        stream.next_out = z.outBuffer;
        stream.next_out_index = z.nextOut;
        stream.avail_out = z.availOut;
        int result = inflate ? stream.inflate(flush) : stream.deflate(flush);
        // The totals grow by how far the indices moved: nextIn going from 10 to 25 adds 15 to
        // totalIn.
        z.totalIn += stream.next_in_index - z.nextIn;
        z.totalOut += stream.next_out_index - z.nextOut;
        z.nextIn = stream.next_in_index;
        z.availIn = stream.avail_in;
        z.nextOut = stream.next_out_index;
        z.availOut = stream.avail_out;
        z.msg = stream.msg;
        z.adler = stream.getAdler();
        return result;
    }
}
