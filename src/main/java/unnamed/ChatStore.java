/*
 * Loads an archive of ChatMessage records from an RMS record store into memory, lets callers
 * remove entries, and writes those removals back in save. New messages bypass any instance and are
 * appended straight to the store by the static store method. Each record holds the type, then
 * sender, subject and body (each preceded by a presence flag), then the timestamp, and read must
 * follow store's order exactly. Failures while opening, reading or writing are swallowed, which
 * leaves a shorter list or an unapplied change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The message archive number storeId: record store "archive_" + storeId, one record per entry,
 * in the order they were stored.
 */
public final class ChatStore {
    private String name;
    /**
     * messages and recordIds stay parallel, giving each loaded entry its record id; removed holds
     * the ids awaiting deletion.
     */
    private Vector messages = new Vector();
    private Vector recordIds = new Vector();
    private Vector removed = new Vector();

    public ChatStore(int storeId) {
        name = storeName(storeId);
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Ids are scanned from 1 up to the next free id, and deleted ones throw and are
                // skipped; with records 1, 2 and 4 and next id 5, id 3 is skipped. An unreadable
                // record ends loading, since the IOException reaches the outer catch.
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        messages.addElement(read(store.getRecord(id)));
                        recordIds.addElement(new Integer(id));
                    } catch (InvalidRecordIDException e) {
                    }
                }
            } finally {
                // The store is closed even when a read throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static String storeName(int storeId) {
        return "archive_" + storeId;
    }

    public final int count() {
        return messages.size();
    }

    public final ChatMessage getRecord(int i) {
        return (ChatMessage) messages.elementAt(i);
    }

    /**
     * Takes the entry out of the list; the store loses it on save().
     */
    public final void removeRecord(int i) {
        // The id is taken before removeElementAt shifts both vectors.
        removed.addElement(recordIds.elementAt(i));
        recordIds.removeElementAt(i);
        messages.removeElementAt(i);
    }

    public final void save() {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                for (int i = 0; i < removed.size(); i++) {
                    store.deleteRecord(((Integer) removed.elementAt(i)).intValue());
                }
                // removed is cleared only after every deletion succeeded.
                removed.removeAllElements();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the message to the archive storeId at once.
     */
    public static void store(ChatMessage message, int storeId) {
        // An instance loaded earlier does not see this message until it is constructed again.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(message.type);
            writeText(out, message.sender);
            writeText(out, message.subject);
            writeText(out, message.body);
            out.writeLong(message.timestamp);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName(storeId), true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static ChatMessage read(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ChatMessage message = new ChatMessage(in.readInt(), readText(in), readText(in), readText(in));
        // Overwrites the load time that the ChatMessage constructor set.
        message.timestamp = in.readLong();
        return message;
    }

    private static void writeText(DataOutputStream out, String s) throws IOException {
        // The flag tells null apart from an empty string; writeUTF throws on text over 65535
        // encoded bytes, and store then drops the whole message.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
