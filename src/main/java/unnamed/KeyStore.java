package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Whole records of a record store, written and read through data streams.
 */
public final class KeyStore {
    private static ByteArrayOutputStream buffer;

    public static DataOutputStream openOutputStream() {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    /**
     * Stores what was written to the stream of the last openOutputStream as record index + 1 of
     * the store (index 0 is the first record), adding it when the store has none yet.
     */
    public static void writeStore(DataOutputStream dos, String name, int index, boolean create) {
        try {
            dos.flush();
            byte[] data = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, create);
            try {
                if (store.getNumRecords() > index) {
                    store.setRecord(index + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The record index + 1 of the store, or null when there is none.
     */
    public static DataInputStream readStore(String name, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(index + 1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
