/*
 * Turns a string into the lowercase hex of its RC4 keystream XOR. The key is made once per run
 * from the account password and held by a lazily made singleton.
 */
package unnamed;

/**
 * Hides contact names in history file names: RC4 under the account's password, written as hex,
 * so one name always gives the same file name.
 */
public final class Encryptor {
    private static Encryptor instance;
    private byte[] key;

    private Encryptor() {
        String password = AppContext.getInstance().account.password;
        // An empty or null password falls back to a single space, because the key schedule below
        // takes i % key.length.
        key = TextCodec.encode(password == null || password.length() == 0 ? " " : password).getBytes();
    }

    public static Encryptor getInstance() {
        if (instance == null) {
            instance = new Encryptor();
        }
        return instance;
    }

    public static String encrypt(String s) {
        byte[] key = getInstance().key;
        // The key schedule is rebuilt on each call, so the same input always yields the same
        // output.
        int[] state = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        byte[] data = TextCodec.encode(s).getBytes();
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
            int b = (data[n] ^ state[(state[i] + state[j]) & 0xff]) & 0xff;
            // Each byte becomes two hex digits, high nibble first: 167 gives "a7", so the output
            // is twice as long as the encoded byte count.
            sb.append("0123456789abcdef".charAt(b >> 4)).append("0123456789abcdef".charAt(b & 15));
        }
        return sb.toString();
    }
}
