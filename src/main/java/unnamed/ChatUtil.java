package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import com.nimbuzz.Nimbuzz;

/**
 * ChatUtil: the network session, its stanza helpers, storage, text, HTTP and media roles.
 */
public class ChatUtil {

    // ==== network side: session, stanza helpers, account state, tag filter, constants ====

    // ==== end of network side ====

    // ==== storage, text, HTTP and media side ====

    // --- Storage in RMS. Store names the code gives (AccountFormScreen) are used as given.

    private static final String SETTINGS_STORE = "NSettings";
    private static final String ACCOUNT_STORE = "NAccount";
    private static final String ROSTER_STORE = "NRoster";
    private static final String ROOMS_STORE = "NVisitCRooms";
    private static final String STATS_STORE = "NBtCnt";
    private static final String PHONE_BOOK_STORE = "NPhnLst";
    private static final String TEMPLATE_STORE = "NTmplts";
    private static final String SYNC_STORE = "NSync";
    private static final String HISTORY_INDEX_STORE = "NHstIdx";

    /** The history types the client keeps, one store each. */
    private static final int[] HISTORY_TYPES = { 1, 2, 3, 4, 6, 7 };

    private static String historyStoreName(int type) {
        switch (type) {
            case 1:
                return "NIncomingFile";
            case 2:
                return "NSnt";
            case 3:
                return "NMssdCll";
            case 4:
                return "NBzzLg";
            case 6:
                return "NSubscReq";
            case 7:
                return "NVcclps";
        }
        return "NHst" + type;
    }

    /**
     * The records of a store in the order they were added; their ids go into ids when given. null
     * when the store does not exist.
     */
    private static Vector readRecords(String name, Vector ids) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            Vector records = new Vector();
            int next = store.getNextRecordID();
            for (int id = 1; id < next; id++) {
                try {
                    records.addElement(store.getRecord(id));
                    if (ids != null) {
                        ids.addElement(new Integer(id));
                    }
                } catch (InvalidRecordIDException e) {
                    // a deleted record
                }
            }
            return records;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** The first record of a store as a stream, or null when there is none. */
    private static DataInputStream readStore(String name) {
        Vector records = readRecords(name, null);
        if (records == null || records.size() == 0) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream((byte[]) records.firstElement()));
    }

    private static byte[] readRecord(String name, int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Replaces the whole store by one record. */
    private static boolean writeStore(String name, ByteArrayOutputStream data) {
        deleteRecord(name);
        return putRecord(name, 0, data) > 0;
    }

    /** id 0 adds a record and answers its id; another id replaces that record. -1 on failure. */
    private static int putRecord(String name, int id, ByteArrayOutputStream data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            if (id > 0) {
                store.setRecord(id, bytes, 0, bytes.length);
                return id;
            }
            return store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore(store);
        }
    }

    private static void removeRecord(String name, int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            store.deleteRecord(id);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeUTF(text == null ? "" : text);
    }

    /** Deletes a whole RecordStore. */
    public static void deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /** The stored settings record, or null when none is stored (the caller then takes defaults). */
    public static ChatController loadSettings() {
        DataInputStream in = readStore(SETTINGS_STORE);
        if (in == null) {
            return null;
        }
        try {
            // The order is the one of the settings constructor.
            ChatController s = new ChatController(in.readBoolean(), in.readBoolean(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readUTF(),
                    in.readBoolean(), in.readBoolean(), in.readUTF(), in.readBoolean(), in.readBoolean(),
                    in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean(), in.readBoolean(),
                    in.readUTF(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readUTF(),
                    in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                    in.readBoolean(), in.readUTF());
            s.dialogDismissed = in.readBoolean();
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveSettings(ChatController s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(s.sortAlphabetically);
            out.writeBoolean(s.supportsVibration);
            out.writeInt(s.callTimeout);
            out.writeInt(s.callDelay);
            out.writeInt(s.pageLimit);
            out.writeInt(s.vibrateDuration);
            out.writeInt(s.chatAlertMs);
            out.writeInt(s.alertMillis);
            writeText(out, s.platform);
            writeText(out, s.lastPageToken);
            out.writeBoolean(s.showAvatars);
            out.writeBoolean(s.amrSupported);
            writeText(out, s.pendingSender);
            out.writeBoolean(s.sendOnEnter);
            out.writeBoolean(s.soundEnabled);
            writeText(out, s.pendingAccountName);
            out.writeInt(s.loginMode);
            out.writeInt(s.fontSize);
            out.writeInt(s.rowHeight);
            out.writeBoolean(s.reconnecting);
            out.writeBoolean(s.ignoreNextError);
            writeText(out, s.clientVersion);
            out.writeBoolean(s.pendingFlag);
            out.writeBoolean(s.offlineMode);
            out.writeBoolean(s.connectInProgress);
            writeText(out, s.wapUrl);
            out.writeBoolean(s.supportsSnapshot);
            out.writeBoolean(s.exitPending);
            out.writeBoolean(s.loadPending);
            out.writeBoolean(s.suspended);
            out.writeBoolean(s.suspendedApp);
            out.writeBoolean(s.loading);
            writeText(out, s.pendingStatusText);
            out.writeBoolean(s.dialogDismissed);
            return writeStore(SETTINGS_STORE, bytes);
        } catch (IOException e) {
            return false;
        }
    }

    /** The stored account, or null when none is stored (the client then registers). */
    public static BoshChat loadAccount() {
        DataInputStream in = readStore(ACCOUNT_STORE);
        if (in == null) {
            return null;
        }
        try {
            BoshChat account = new BoshChat(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
            account.accountType = in.readInt();
            account.presence = in.readInt();
            return account;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveAccount(BoshChat account) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeText(out, account.name);
            writeText(out, account.jid);
            writeText(out, account.nickname);
            out.writeBoolean(account.running);
            out.writeInt(account.accountType);
            out.writeInt(account.presence);
            writeStore(ACCOUNT_STORE, bytes);
        } catch (IOException e) {
        }
    }

    /**
     * Stores the roster in the one-letter subscription codes the Contact2 constructor reads back;
     * null erases the stored roster.
     */
    public static boolean saveRoster(Contact2[] contacts) {
        if (contacts == null) {
            deleteRecord(ROSTER_STORE);
            return true;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(contacts.length);
            for (int i = 0; i < contacts.length; i++) {
                Contact2 c = contacts[i];
                writeText(out, c.jid);
                writeText(out, c.getNickname());
                writeText(out, Contact2.subscriptionToString(c.subscriptionType, true));
                writeText(out, Contact2.subscriptionRequestToString(c.subscriptionRequest, true));
                int groups = c.groups == null ? 0 : c.groups.length;
                out.writeInt(groups);
                for (int j = 0; j < groups; j++) {
                    writeText(out, c.groups[j]);
                }
            }
            return writeStore(ROSTER_STORE, bytes);
        } catch (IOException e) {
            return false;
        }
    }

    /** The stored roster, or null when none is stored (the roster is then asked from the server). */
    public static Contact2[] loadRoster() {
        DataInputStream in = readStore(ROSTER_STORE);
        if (in == null) {
            return null;
        }
        try {
            Contact2[] contacts = new Contact2[in.readInt()];
            for (int i = 0; i < contacts.length; i++) {
                String jid = in.readUTF();
                String nickname = in.readUTF();
                String subscription = in.readUTF();
                String request = in.readUTF();
                String[] groups = null;
                int count = in.readInt();
                if (count > 0) {
                    groups = new String[count];
                    for (int j = 0; j < count; j++) {
                        groups[j] = in.readUTF();
                    }
                }
                contacts[i] = new Contact2(jid, nickname, subscription, request, 0, groups);
            }
            return contacts;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The visited rooms, newest first as RecentItemList gives them; null erases them. They are
     * written oldest first, since RecentItemList.setAll puts each value in front of the others.
     */
    public static void saveRooms(ContactEntry[] rooms) {
        if (rooms == null) {
            deleteRecord(ROOMS_STORE);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(rooms.length);
            for (int i = rooms.length - 1; i >= 0; i--) {
                writeText(out, rooms[i].name);
                out.writeBoolean(rooms[i].pinned);
            }
            writeStore(ROOMS_STORE, bytes);
        } catch (IOException e) {
        }
    }

    public static ContactEntry[] loadRooms() {
        DataInputStream in = readStore(ROOMS_STORE);
        if (in == null) {
            return null;
        }
        try {
            ContactEntry[] rooms = new ContactEntry[in.readInt()];
            for (int i = 0; i < rooms.length; i++) {
                rooms[i] = new ContactEntry(in.readUTF());
                rooms[i].pinned = in.readBoolean();
            }
            return rooms;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveStats(MessageQueueWorker stats) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(stats.lastActivity);
            out.writeInt(stats.processedCount);
            out.writeInt(stats.retryCount);
            writeStore(STATS_STORE, bytes);
        } catch (IOException e) {
        }
    }

    public static MessageQueueWorker loadStats() {
        DataInputStream in = readStore(STATS_STORE);
        if (in == null) {
            return null;
        }
        try {
            MessageQueueWorker stats = new MessageQueueWorker();
            stats.lastActivity = in.readLong();
            stats.processedCount = in.readInt();
            stats.retryCount = in.readInt();
            return stats;
        } catch (IOException e) {
            return null;
        }
    }

    /** The phone book entries, or null when none are stored. */
    public static UserProfile[] loadPhoneBook() {
        DataInputStream in = readStore(PHONE_BOOK_STORE);
        if (in == null) {
            return null;
        }
        try {
            UserProfile[] profiles = new UserProfile[in.readInt()];
            for (int i = 0; i < profiles.length; i++) {
                String first = in.readUTF();
                String second = in.readUTF();
                String[] names = new String[in.readInt()];
                int[] codes = new int[names.length];
                for (int j = 0; j < names.length; j++) {
                    names[j] = in.readUTF();
                    codes[j] = in.readInt();
                }
                profiles[i] = new UserProfile(first, second, names, codes);
            }
            return profiles;
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the phone book entries that loadPhoneBook gives back; false when it cannot. */
    public static boolean savePhoneBook(UserProfile[] profiles) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(profiles.length);
            for (int i = 0; i < profiles.length; i++) {
                writeText(out, profiles[i].getCountry());
                writeText(out, profiles[i].getGender());
                String[] names = profiles[i].getAttributeNames();
                int[] codes = profiles[i].getAttributeCodes();
                int count = names == null ? 0 : names.length;
                out.writeInt(count);
                for (int j = 0; j < count; j++) {
                    writeText(out, names[j]);
                    out.writeInt(codes[j]);
                }
            }
            return writeStore(PHONE_BOOK_STORE, bytes);
        } catch (IOException e) {
            return false;
        }
    }

    // --- Notification history: one store per type, one record per entry; the record id is the
    // entry id (BoshChat.requestId).

    private static ByteArrayOutputStream historyRecord(BoshChat e, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeText(out, e.sid);
        writeText(out, e.nickname);
        writeText(out, e.method);
        writeText(out, e.url);
        writeText(out, e.host);
        writeText(out, e.name);
        writeText(out, e.jid);
        out.writeBoolean(e.needsLogin);
        out.writeInt(e.requestType);
        out.writeInt(e.ackCount);
        out.writeLong(e.sequence);
        writeText(out, text);
        return bytes;
    }

    /** Reads an entry; its body text goes into text[0] when text is given. */
    private static BoshChat historyEntry(byte[] data, int type, int id, String[] text) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        BoshChat e = new BoshChat(id, in.readUTF(), in.readUTF(), null, false);
        e.method = in.readUTF();
        e.url = in.readUTF();
        e.host = in.readUTF();
        e.name = in.readUTF();
        e.jid = in.readUTF();
        e.needsLogin = in.readBoolean();
        e.requestType = in.readInt();
        e.ackCount = in.readInt();
        e.sequence = in.readLong();
        e.messageType = type;
        if (text != null) {
            text[0] = in.readUTF();
        }
        return e;
    }

    /** Adds an entry of that type with its body text; the entry gets the id of its record. */
    public static void addHistoryEntry(int type, BoshChat entry, String text) {
        try {
            entry.messageType = type;
            entry.requestId = putRecord(historyStoreName(type), 0, historyRecord(entry, text));
        } catch (IOException e) {
        }
    }

    /** The entries of a type in the order they were added, or null when none were stored. */
    public static Vector getHistory(int type, boolean unused) {
        Vector ids = new Vector();
        Vector records = readRecords(historyStoreName(type), ids);
        if (records == null) {
            return null;
        }
        Vector entries = new Vector();
        for (int i = 0; i < records.size(); i++) {
            try {
                entries.addElement(historyEntry((byte[]) records.elementAt(i), type,
                        ((Integer) ids.elementAt(i)).intValue(), null));
            } catch (IOException e) {
            }
        }
        return entries;
    }

    /** Sets the read flag and the request kind of an entry (the last flag is not used). */
    public static void updateHistoryEntry(int type, int entryId, boolean read, int requestType, boolean unused) {
        byte[] data = readRecord(historyStoreName(type), entryId);
        if (data != null) {
            try {
                String[] text = new String[1];
                BoshChat e = historyEntry(data, type, entryId, text);
                e.needsLogin = read;
                e.requestType = requestType;
                putRecord(historyStoreName(type), entryId, historyRecord(e, text[0]));
            } catch (IOException e) {
            }
        }
    }

    public static void markRead(int type, int entryId, boolean read) {
        byte[] data = readRecord(historyStoreName(type), entryId);
        if (data != null) {
            try {
                updateHistoryEntry(type, entryId, read, historyEntry(data, type, entryId, null).requestType, false);
            } catch (IOException e) {
            }
        }
    }

    /** The body text of an entry, or null. */
    public static String getLabel(int type, int entryId) {
        byte[] data = readRecord(historyStoreName(type), entryId);
        if (data == null) {
            return null;
        }
        try {
            String[] text = new String[1];
            historyEntry(data, type, entryId, text);
            return text[0];
        } catch (IOException e) {
            return null;
        }
    }

    public static int countUnread(int type) {
        Vector entries = getHistory(type, false);
        int count = 0;
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if (!((BoshChat) entries.elementAt(i)).needsLogin) {
                count++;
            }
        }
        return count;
    }

    public static void deleteMessage(int type, int entryId) {
        removeRecord(historyStoreName(type), entryId);
    }

    public static void clearType(int type) {
        deleteRecord(historyStoreName(type));
    }

    /** Wipes every history type. */
    public static void clearHistory() {
        for (int i = 0; i < HISTORY_TYPES.length; i++) {
            clearType(HISTORY_TYPES[i]);
        }
    }

    // --- Sync records (Record) and the history store that holds their limit.

    private int[] limits;

    private ChatUtil(int[] limits) {
        this.limits = limits;
    }

    /** The stored history index, or null before the first sign-in. */
    public static ChatUtil getHistoryIndex() {
        DataInputStream in = readStore(HISTORY_INDEX_STORE);
        if (in == null) {
            return null;
        }
        try {
            int[] limits = new int[in.readInt()];
            for (int i = 0; i < limits.length; i++) {
                limits[i] = in.readInt();
            }
            return new ChatUtil(limits);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the history index with its default limit: 10 sync records kept. */
    public static void createHistoryIndex() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeInt(10);
            writeStore(HISTORY_INDEX_STORE, bytes);
        } catch (IOException e) {
        }
    }

    public static ChatUtil loadHistoryStore() {
        if (getHistoryIndex() == null) {
            createHistoryIndex();
        }
        return getHistoryIndex();
    }

    public int[] getLimits() {
        return limits;
    }

    /** Adds the records not stored yet and answers the number of records to keep. */
    public static int saveRecords(Vector records) {
        Vector stored = getRecordsStored(null);
        for (int i = 0; i < records.size(); i++) {
            Record r = (Record) records.elementAt(i);
            if (stored == null || !stored.contains(r)) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(r.type);
                    out.writeInt(r.sequence);
                    writeText(out, r.label);
                    writeText(out, r.text);
                    out.writeInt(r.payload == null ? -1 : r.payload.length);
                    if (r.payload != null) {
                        out.write(r.payload);
                    }
                    putRecord(SYNC_STORE, 0, bytes);
                } catch (IOException e) {
                }
            }
        }
        return loadHistoryStore().getLimits()[0];
    }

    /** A positive limit keeps that many of the newest records; the payload given is not kept. */
    public static void syncRecords(int limit, byte[] payload) {
        if (limit > 0) {
            Vector ids = new Vector();
            Vector records = readRecords(SYNC_STORE, ids);
            for (int i = 0; records != null && i < records.size() - limit; i++) {
                removeRecord(SYNC_STORE, ((Integer) ids.elementAt(i)).intValue());
            }
        }
    }

    private static Vector getRecordsStored(Vector ids) {
        Vector records = readRecords(SYNC_STORE, ids);
        if (records == null) {
            return null;
        }
        Vector result = new Vector();
        for (int i = 0; i < records.size(); i++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                int type = in.readInt();
                int sequence = in.readInt();
                String label = in.readUTF();
                String text = in.readUTF();
                byte[] payload = null;
                int length = in.readInt();
                if (length >= 0) {
                    payload = new byte[length];
                    in.readFully(payload);
                }
                result.addElement(new Record(type, sequence, label, text, payload));
            } catch (IOException e) {
            }
        }
        return result;
    }

    /** The stored records that carry a text to show, newest first; null when there are none. */
    public static Vector getPendingRecords() {
        Vector stored = getRecordsStored(null);
        Vector pending = null;
        for (int i = 0; stored != null && i < stored.size(); i++) {
            Record r = (Record) stored.elementAt(i);
            if (r.text != null && r.text.length() > 0) {
                if (pending == null) {
                    pending = new Vector();
                }
                pending.insertElementAt(r, 0);
            }
        }
        return pending;
    }

    // --- Quick-message templates (RecipientForm): new ChatUtil("", label), one record each.

    public String label;

    private int recordId;

    public ChatUtil(String text, String label) {
        this.text = text;
        this.label = label;
    }

    /** The stored templates, oldest first. */
    public static Vector getRecords() {
        Vector ids = new Vector();
        Vector records = readRecords(TEMPLATE_STORE, ids);
        Vector templates = new Vector();
        for (int i = 0; records != null && i < records.size(); i++) {
            try {
                String label = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i))).readUTF();
                ChatUtil template = new ChatUtil(label, label);
                template.recordId = ((Integer) ids.elementAt(i)).intValue();
                templates.addElement(template);
            } catch (IOException e) {
            }
        }
        return templates;
    }

    /** Adds a new template or stores the new label of a stored one; its text is its label. */
    public static void saveRecord(ChatUtil template) {
        template.text = template.label;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(template.label);
            template.recordId = putRecord(TEMPLATE_STORE, template.recordId, bytes);
        } catch (IOException e) {
        }
    }

    public static void deleteRecord(ChatUtil template) {
        removeRecord(TEMPLATE_STORE, template.recordId);
    }

    public static void clearRecords() {
        deleteRecord(TEMPLATE_STORE);
    }

    // --- Chat line of MessagePanel (new ChatUtil(line)): plain text, or text and emoticon segments.

    /** The line's text; null for a line of segments. */
    public String text;

    /** Text segments (String) and emoticons (Integer: index in the emoticon table); null for a plain line. */
    public Vector segments;

    /** 2 when the message holds emoticons. */
    public int kind;

    public ChatUtil(String line) {
        text = line;
    }

    private ChatUtil(Vector segments) {
        this.segments = segments;
        kind = 2;
    }

    /** Splits a message at the emoticon codes of the table; without any, a plain line of it. */
    public static ChatUtil parse(String message) {
        Vector table = getQuickMessages(false);
        Vector segments = new Vector();
        int start = 0;
        int i = 0;
        while (i < message.length()) {
            int found = -1;
            for (int e = 0; e < table.size(); e++) {
                if (message.startsWith((String) table.elementAt(e), i)) {
                    found = e;
                    break;
                }
            }
            if (found == -1) {
                i++;
                continue;
            }
            if (i > start) {
                segments.addElement(message.substring(start, i));
            }
            segments.addElement(new Integer(found));
            i += ((String) table.elementAt(found)).length();
            start = i;
        }
        if (start == 0) {
            return new ChatUtil(message);
        }
        if (start < message.length()) {
            segments.addElement(message.substring(start));
        }
        return new ChatUtil(segments);
    }

    public boolean isImageSegment(int i) {
        return segments.elementAt(i) instanceof Integer;
    }

    public Image getSegmentImage(int i) {
        return emoticonImage(((Integer) segments.elementAt(i)).intValue());
    }

    /** The text of a segment; for an emoticon its code. */
    public String getSegmentText(int i) {
        Object segment = segments.elementAt(i);
        if (segment instanceof Integer) {
            return getQuickMessageEntry(((Integer) segment).intValue())[0];
        }
        return (String) segment;
    }

    /** Breaks the segments into lines no wider than width, at spaces where it can. */
    public ChatUtil[] wrapToSegments(Font font, int width) {
        Vector lines = new Vector();
        Vector line = new Vector();
        int x = 0;
        for (int i = 0; i < segments.size(); i++) {
            Object segment = segments.elementAt(i);
            if (segment instanceof Integer) {
                Image image = getSegmentImage(i);
                int w = image == null ? getDefaultImageWidth() : image.getWidth();
                if (x > 0 && x + w > width) {
                    lines.addElement(new ChatUtil(line));
                    line = new Vector();
                    x = 0;
                }
                line.addElement(segment);
                x += w;
                continue;
            }
            String s = (String) segment;
            int start = 0;
            while (start < s.length()) {
                int end = start;
                int space = -1;
                while (end < s.length() && s.charAt(end) != '\n'
                        && x + font.substringWidth(s, start, end - start + 1) <= width) {
                    if (s.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                if (end < s.length() && s.charAt(end) != '\n') {
                    // the line is full: break after its last space, else move the word to the next
                    // line, else (a word wider than a line) break inside it
                    if (space != -1) {
                        end = space + 1;
                    } else if (x > 0) {
                        end = start;
                    } else if (end == start) {
                        end++;
                    }
                }
                if (end > start) {
                    line.addElement(s.substring(start, end));
                    x += font.substringWidth(s, start, end - start);
                }
                if (end >= s.length()) {
                    break;
                }
                if (s.charAt(end) == '\n') {
                    end++;
                }
                start = end;
                lines.addElement(new ChatUtil(line));
                line = new Vector();
                x = 0;
            }
        }
        lines.addElement(new ChatUtil(line));
        ChatUtil[] result = new ChatUtil[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The height of the emoticon images, 0 when there are none. */
    public static int getScrollStep() {
        int height = 0;
        for (int i = 0; i < emoticonTable().size(); i++) {
            Image image = emoticonImage(i);
            if (image != null && image.getHeight() > height) {
                height = image.getHeight();
            }
        }
        return height;
    }

    /** The width kept for an emoticon whose image is missing: the widest emoticon image. */
    public static int getDefaultImageWidth() {
        int width = 0;
        for (int i = 0; i < emoticonTable().size(); i++) {
            Image image = emoticonImage(i);
            if (image != null && image.getWidth() > width) {
                width = image.getWidth();
            }
        }
        return width;
    }

    // --- Sender colours of MessagePanel (new ChatUtil(false)): per conversation slot, each sender
    // keeps the gradient it got first.

    private static final int[][] ROW_COLORS = { { 0x6699CC, 0x336699 }, { 0x66CC66, 0x339933 },
            { 0xCC66CC, 0x993399 }, { 0xCC9966, 0x996633 }, { 0x66CCCC, 0x339999 }, { 0x9999CC, 0x666699 } };

    private Vector colorSlots;

    public ChatUtil(boolean unused) {
        colorSlots = new Vector();
    }

    public int getRowColor(int slot, String sender, boolean top) {
        while (colorSlots.size() <= slot) {
            colorSlots.addElement(new Vector());
        }
        Vector senders = (Vector) colorSlots.elementAt(slot);
        int index = senders.indexOf(sender);
        if (index == -1) {
            senders.addElement(sender);
            index = senders.size() - 1;
        }
        int[] pair = ROW_COLORS[index % ROW_COLORS.length];
        return top ? pair[0] : pair[1];
    }

    public void removeSlot(int slot) {
        if (slot < colorSlots.size()) {
            colorSlots.removeElementAt(slot);
        }
    }

    public void clearSlots() {
        colorSlots.removeAllElements();
    }

    // --- Emoticon table: texts 15501.. of /emoticon.txt, each "code imagename".

    private static Vector emoticons;
    private static Image[] emoticonImages;

    private static Vector emoticonTable() {
        if (emoticons == null) {
            emoticons = new Vector();
            for (int key = 15501; key <= 16000; key++) {
                String line = ChatController.getText(key);
                if (line == null || line.length() == 0) {
                    break;
                }
                int space = line.lastIndexOf(' ');
                emoticons.addElement(new String[] { line.substring(0, space), line.substring(space + 1) });
            }
            emoticonImages = new Image[emoticons.size()];
        }
        return emoticons;
    }

    private static Image emoticonImage(int i) {
        if (emoticonImages[i] == null) {
            try {
                emoticonImages[i] = Nimbuzz.createImage("/" + getQuickMessageEntry(i)[1] + ".png");
            } catch (IOException e) {
            }
        }
        return emoticonImages[i];
    }

    /** The emoticon codes, in table order. */
    public static Vector getQuickMessages(boolean unused) {
        Vector table = emoticonTable();
        Vector codes = new Vector(table.size());
        for (int i = 0; i < table.size(); i++) {
            codes.addElement(((String[]) table.elementAt(i))[0]);
        }
        return codes;
    }

    /** { code, image name } of emoticon i, or null. */
    public static String[] getQuickMessageEntry(int i) {
        Vector table = emoticonTable();
        return i < table.size() ? (String[]) table.elementAt(i) : null;
    }

    /** True when there are emoticons to insert. */
    public static boolean isPredictiveInput() {
        return emoticonTable().size() > 0;
    }

    // --- HTTP helper (new ChatUtil(Callback)): CAPTCHA, web registration, number check and avatar
    // download, each over a BoshChat request whose results go to the active Callback.

    private static Callback activeCallback;
    private static String webSessionId;

    public ChatUtil(Callback callback) {
        activeCallback = callback;
    }

    public static void setCallback(Callback callback) {
        activeCallback = callback;
    }

    public static Callback getActive() {
        return activeCallback;
    }

    /** The Session-Id of the last CAPTCHA, sent back with the registration. */
    public static void setSessionId(String id) {
        webSessionId = id;
    }

    private static String webUrl(String path) {
        return "http://" + getServerHost(ChatController.getNetworkStatic()) + ":8080/webreg/" + path;
    }

    private static String urlEscape(String value) {
        StringBuffer b = new StringBuffer();
        if (value != null) {
            byte[] bytes;
            try {
                bytes = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = value.getBytes();
            }
            for (int i = 0; i < bytes.length; i++) {
                int c = bytes[i] & 0xFF;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                        || c == '_' || c == '.' || c == '~') {
                    b.append((char) c);
                } else {
                    b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        }
        return b.toString();
    }

    public void requestCaptcha(int width, int height) {
        new BoshChat(this, null).startGet(webUrl("captcha?width=" + width + "&height=" + height), 1);
    }

    public void register(String user, String password, String answer) {
        String body = "username=" + urlEscape(user) + "&password=" + urlEscape(password) + "&captcha="
                + urlEscape(answer) + "&sid=" + urlEscape(webSessionId);
        new BoshChat(this, null).startPost(webUrl("register"), 4, body.getBytes());
    }

    public void verifyNumber(String number) {
        new BoshChat(this, null).startGet(webUrl("verify?number=" + urlEscape(number)), 3);
    }

    /** The avatar of jid, unless the server holds the same hash; the jid comes back with the image. */
    public void requestAvatarFor(String jid, String hash) {
        new BoshChat(this, null).startGet(webUrl("avatar?jid=" + urlEscape(jid) + "&hash=" + urlEscape(hash)), 2,
                jid, 3);
    }

    // --- Media worker (new ChatUtil(ResultListener)): the file browser over JSR-75, audio capture,
    // the camera snapshot and the upload of what the form sends. Results go to the listener.

    private ResultListener mediaListener;
    private ChatController mediaOwner;
    private boolean mediaActive;
    /** URL of the folder browsed (ends with '/'); null while the roots are listed. */
    private String browseFolder;
    /** URL of the file picked in the browser. */
    private String chosenFile;
    private Player recorder;
    private ByteArrayOutputStream recording;
    private long recordStart;
    private Timer recordTimer;

    public ChatUtil(ResultListener listener) {
        mediaListener = listener;
        mediaActive = true;
    }

    public void attachController(ChatController app) {
        mediaOwner = app;
    }

    /** false: results still running are no longer reported. */
    public void setActive(boolean active) {
        mediaActive = active;
    }

    public void close() {
        mediaActive = false;
        cancel();
    }

    /** Lists the file system roots: onListReceived(3, entries). */
    public void display() {
        browseFolder = null;
        refreshList();
    }

    /** Leaves the folders of a root for the list of roots. */
    public void goUp() {
        display();
    }

    /** True in the top folder of a root. */
    public boolean isAtRoot() {
        return browseFolder != null && browseFolder.indexOf('/', 8) == browseFolder.length() - 1;
    }

    /** ".." goes to the parent folder; anything else is the URL of a folder or file. */
    public void enterFolder(String url) {
        if (url.equals("..")) {
            browseFolder = browseFolder.substring(0, browseFolder.lastIndexOf('/', browseFolder.length() - 2) + 1);
        } else {
            browseFolder = url;
        }
    }

    /**
     * Reads the current place in the background: the roots give onListReceived(3, entries), a folder
     * onListReceived(0, entries), a file onPacket(0, entry) with its size. Entries are BoshChat
     * items: host the name, nickname the URL of their folder, sequence the size.
     */
    public void refreshList() {
        new Thread() {
            public void run() {
                listPlace();
            }
        }.start();
    }

    private void listPlace() {
        String url = browseFolder;
        try {
            Vector entries = new Vector();
            if (url == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    entries.addElement(new BoshChat(root, true, "file:///" + root, 0L, null));
                }
                if (mediaActive) {
                    mediaListener.onListReceived(3, entries);
                }
                return;
            }
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
            try {
                if (!fc.isDirectory()) {
                    chosenFile = url;
                    browseFolder = url.substring(0, url.lastIndexOf('/') + 1);
                    BoshChat file = new BoshChat(fc.getName(), false, browseFolder, fc.fileSize(), null);
                    if (mediaActive) {
                        mediaListener.onPacket(0, file);
                    }
                    return;
                }
                Enumeration names = fc.list();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    entries.addElement(new BoshChat(name, name.endsWith("/"), url, 0L, null));
                }
            } finally {
                fc.close();
            }
            if (mediaActive) {
                mediaListener.onListReceived(0, entries);
            }
        } catch (Exception e) {
            if (mediaActive) {
                mediaListener.onError(e);
            }
        }
    }

    /** Sends the file picked in the browser. */
    public void reload() {
        new Thread() {
            public void run() {
                try {
                    FileConnection fc = (FileConnection) Connector.open(chosenFile, Connector.READ);
                    byte[] data;
                    try {
                        data = new byte[(int) fc.fileSize()];
                        DataInputStream in = fc.openDataInputStream();
                        in.readFully(data);
                        in.close();
                    } finally {
                        fc.close();
                    }
                    upload(data);
                } catch (Exception e) {
                    if (mediaActive) {
                        mediaListener.onError(e);
                    }
                }
            }
        }.start();
    }

    /** Sends the given bytes (a snapshot or a recorded clip). */
    public void setMediaData(byte[] data) {
        upload(data);
    }

    private void upload(byte[] data) {
        if (mediaActive) {
            mediaOwner.getConnection().sendMediaData(data);
        }
    }

    /** Takes a picture through the camera's control in the background: onMessage(bytes). */
    public void setVideoControl(final VideoControl control) {
        new Thread() {
            public void run() {
                try {
                    String encoding = ChatController.getSharedInstance().preferredImageType;
                    if (encoding == null || encoding.equals("")) {
                        encoding = BaseScreen2.getSnapshotEncoding();
                    }
                    byte[] picture = control.getSnapshot(encoding);
                    if (mediaActive) {
                        mediaListener.onMessage(picture);
                    }
                } catch (Exception e) {
                    if (mediaActive) {
                        mediaListener.onError(e);
                    }
                }
            }
        }.start();
    }

    /**
     * Records from the microphone for at most maxMs: onConnected() once it records, then
     * onDataReceived(clip, duration in ms); onErrorWithFlag(e, true) when it cannot.
     */
    public void start(int maxMs) {
        try {
            recorder = Manager.createPlayer("capture://audio");
            recorder.realize();
            RecordControl control = (RecordControl) recorder.getControl("RecordControl");
            recording = new ByteArrayOutputStream();
            control.setRecordStream(recording);
            control.startRecord();
            recorder.start();
            recordStart = System.currentTimeMillis();
            recordTimer = new Timer();
            recordTimer.schedule(new TimerTask() {
                public void run() {
                    stop();
                }
            }, maxMs);
            mediaListener.onConnected();
        } catch (Exception e) {
            if (recorder != null) {
                recorder.close();
                recorder = null;
            }
            mediaListener.onErrorWithFlag(e, true);
        }
    }

    /** The 5-second microphone test: records and hands the clip back to be played. */
    public void runSelfTest() {
        start(5000);
    }

    /** Ends the recording and delivers it. */
    public synchronized void stop() {
        Player player = endRecording();
        if (player != null) {
            try {
                RecordControl control = (RecordControl) player.getControl("RecordControl");
                control.stopRecord();
                control.commit();
                player.close();
                mediaListener.onDataReceived(recording.toByteArray(), System.currentTimeMillis() - recordStart);
            } catch (Exception e) {
                player.close();
                mediaListener.onErrorWithFlag(e, true);
            }
        }
    }

    /** Ends the recording without delivering it. */
    public synchronized void cancel() {
        Player player = endRecording();
        if (player != null) {
            player.close();
        }
    }

    private Player endRecording() {
        Player player = recorder;
        recorder = null;
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        return player;
    }

    // --- Small helpers.

    /** Decodes base64 text; characters outside the alphabet are skipped. */
    public static byte[] decodeBase64(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = alphabet.indexOf(text.charAt(i));
            if (value == -1) {
                continue;
            }
            bits = (bits << 6) | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** value in decimal, zero-padded to width digits. */
    public static String formatNumber(int width, int value) {
        StringBuffer b = new StringBuffer(String.valueOf(value));
        while (b.length() < width) {
            b.insert(0, '0');
        }
        return b.toString();
    }

    // ==== end of storage, text, HTTP and media side ====
}
