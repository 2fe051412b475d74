package unnamed;

/**
 * Carries UTF-8 in 8-bit characters: encode turns a text into its UTF-8 bytes, one char per byte,
 * so that String.getBytes() on a one-byte platform charset writes UTF-8; decode undoes it for a
 * file read with new String(bytes).
 */
public final class TextCodec {

    public static String encode(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            StringBuffer sb = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                sb.append((char) (bytes[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }

    public static String decode(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
