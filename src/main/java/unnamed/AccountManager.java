/*
 * A lazily created singleton whose constructor reads every KeyEntry record from the "keys_db"
 * store into the public keys vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The user's key bindings, loaded from the record store "keys_db" that UserKeysScreen writes.
 */
public final class AccountManager {
    private static AccountManager instance;

    public Vector keys = new Vector();

    private AccountManager() {
        DataInputStream in = KeyStore.readStore("keys_db", 0);
        if (in != null) {
            try {
                // Reading stops when no bytes remain or an entry fails to read. Entries read
                // before a failure stay in keys, and a missing store leaves keys empty.
                while (in.available() > 0) {
                    keys.addElement(KeyEntry.read(in));
                }
            } catch (Exception e) {
            }
        }
    }

    public static AccountManager getInstance() {
        // The store is read only on the first call, and later calls return that same instance.
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }
}
