package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import multime.FakeDisplay;
import multime.MultiME;

public class ChatController implements IntCallback, ResultListener, Callback, ResultListener2, ElementListener {
    /**
     * Room names from the last room-join information answer in accept; when the joining user is
     * not a plain moderator, handleOwnRoomPresence lists them comma-separated in the room-info
     * notice, and an empty or missing list selects a different text.
     */
    private static String[] roomNames;
    /**
     * Cache of getText results keyed by the decimal code string; only texts actually found in a
     * resource file are stored, through putBounded.
     */
    private static BoundedHashtable textCache;
    /**
     * Carries an unfinished line between the 256-byte reads in getText; it is replaced after each
     * complete line and set to null when getText finishes.
     */
    private static StringBuffer textBuffer;
    private static Nimbuzz midlet;
    /**
     * The persisted settings, itself an instance of this class, created on demand by
     * getSharedInstance from saved data or defaults. Most public instance fields are read through
     * this object, while self, the running controller, uses some of the same fields for its own
     * state.
     */
    private static ChatController settings;
    /**
     * Contacts keyed by their jid string. findContact lowercases the looked-up jid and cuts the
     * resource, so an entry is only found when its key is already a lowercase bare jid.
     */
    private static Hashtable contactTable;
    /**
     * Room being joined or created. The room branch of onPacketReceived and the join-info answer
     * in accept read its name, so it must be set before a join or create request goes out.
     */
    private static ContactEntry activeRoom;
    private static MediaSendForm mediaSend;
    private static ChatUtil accountState;
    private static ChatRoomForm roomForm;
    private static AccountSettingsScreen2 accountSettingsScreen;
    private static RosterScreen rosterView;
    private static InputTextBox textBox;
    private static RecipientForm recipientForm;
    private static RosterScreen2 roomList;
    private static MessageQueueWorker stats;
    private static MainScreen mainList;
    private static AccountFormScreen loginForm;
    /**
     * Screen that restoreScreen returns to after a popup; the show methods set it together with
     * currentScreen. When it is null, restoreScreen falls back to a new login form.
     */
    private static BaseScreen2 nextScreen;
    private static BoshChat currentAccount;
    private static FakeDisplay display;
    private static GameCanvas canvas;
    private static BoshChat emptyAccount;
    /**
     * Copy of the display-related settings taken by backupSettings before a change; applySettings
     * compares against it to decide which groups and layouts to rebuild, then clears it.
     */
    private static ChatController previousSettings;
    /**
     * Screen drawn by paint and given key events. showIntro sets it to null so that the intro
     * overlay takes both.
     */
    private static BaseScreen2 currentScreen;
    private static BoshChat boshChat;
    /**
     * Incoming subscription requests still to be answered, oldest first; the head is the one on
     * screen. The presence handler and onRequestHandled lock on the vector itself while reading or
     * changing it.
     */
    private static Vector pendingContacts;
    private static ChatController self;
    /**
     * Gateway names: for a subscribed roster item whose jid has no '@' and ends in '.' plus the
     * domain, the text before the first dot. A presence error whose sender starts with one of them
     * gets its own message in onPacketReceived.
     */
    private static Vector groupPrefixes;
    private static BaseScreen2 resources;
    private static ChatUtil network;
    private static String rosterVersion;
    /**
     * Password for the next room join; the join-info answer in accept passes it once and clears
     * it.
     */
    private static String pendingRoomPassword;
    /**
     * Cap on messageQueue checked by enqueueMessage; the static initializer sets it to 15.
     */
    private static int maxQueueSize;
    /**
     * Name of a room this client is creating; while set, room presence answers for that name are
     * read as answers to the create request.
     */
    private static String pendingRoomName;
    /**
     * Whether a session exists that reconnect can resume with resumeSession; when false reconnect
     * logs in afresh. finishLogin and the registration answer clear it.
     */
    private static boolean sessionOpen;
    /**
     * Set by finishLogin once a login is under way; exitApplication then saves stats and logs out
     * instead of destroying at once. connect and onDisconnected clear it.
     */
    private static boolean busy;
    /**
     * Set by logout so that the next connect runs with autoAdvance even when the caller passes
     * false; connect clears it after that one use.
     */
    private static boolean deferredFlag;
    private static boolean useActiveRoom;
    private static boolean utf8Supported;
    /**
     * Set by disconnect when exiting over a live connection; onDisconnected then destroys the
     * midlet instead of reconnecting.
     */
    private static boolean exitRequested;
    /**
     * Set by logout so that finishLogin reloads the roster even when contacts are still in memory;
     * loadRoster clears it.
     */
    private static boolean rosterPending;
    /**
     * Whether the current connect leads through the intro to home; it chooses the intro steps in
     * finishLogin and the roster request path in loadRoster.
     */
    private static boolean autoAdvance;
    /**
     * True when setup screens follow the login instead of going straight home; the notice answer
     * in accept branches on it.
     */
    private static boolean loginDone;
    /**
     * True while a chat has activity that arrived outside the chat view; it fills counters[4] and
     * so keeps the reconnect timer alive.
     */
    private static boolean chatVisible;
    /**
     * Set true by connect; when an error ends the connection, onDisconnected reconnects only if
     * this is set.
     */
    private static boolean skipRefresh;
    public static boolean sessionFlag;
    /**
     * Seven counts filled by updateCounters: slots 0, 1, 2, 5 and 6 from unread history of types
     * 1, 3, 4, 6 and 7, slot 3 from pending contacts, slot 4 from chatVisible.
     */
    public static int[] counters;
    public static ContactGroup currentGroup;
    public static Vector groups;
    /**
     * Intro canvas; while it exists and currentScreen is null, paint draws it and keyPressed feeds
     * it.
     */
    public static IntroCanvas overlay;
    /**
     * StatusScreen currently shown by showDialog; a new dialog stops the old one first, and
     * restoreScreen stops and clears it.
     */
    public static StatusScreen popup;
    public static short notificationSlot;
    public static Hashtable presenceProps;
    /**
     * Soft key codes, defaulting to the values from the static initializer; applyKeyMapping
     * overrides them and clearSoftKey zeroes one that equals a canvas soft key code.
     */
    public static int softLeftKey;
    public static int softRightKey;
    /**
     * Space-separated feature tokens, reset by loadStatusLine and changed with appendIfMissing and
     * removeSubstring. The notice answer in accept calls indexOf on it, so it must be loaded
     * before login completes.
     */
    public static String statusLine;
    public static boolean connectionIconVisible;
    /**
     * True between setDisconnected(true) and setDisconnected(false); while true
     * stopReconnectTimerIfIdle leaves the timer running.
     */
    public static boolean connectionLost;

    private ProfileScreen profileScreen;
    private Contact2 targetContact;
    /**
     * Timer of the call alert started by playAlert(4); stopCallAlert cancels it together with the
     * sound.
     */
    private Timer pollTimer;
    private TransferThread transferThread;
    /**
     * Overlay dialog drawn over the screen, separate from popup; showDialog(Command2) replaces it
     * unless the current one is modal.
     */
    private Command2 dialog;
    /**
     * Contacts passed to startTransfer for the running transfer; stopTransfer drops them.
     */
    private Contact2[] rosterSnapshot;
    private Object[] contactsSnapshot;
    /**
     * Periodic timer started by startReconnectTimer; at most one exists at a time because the
     * start method checks for null.
     */
    private Timer reconnectTimer;
    /**
     * Roster screen remembered by onStateChanged(1) so that goBack can show it again after a
     * reconnect.
     */
    private RosterScreen pendingRosterView;
    private ProfileScreen pendingProfileScreen;
    /**
     * Countdown set to 10 when the call alert starts; decrementQueue lowers it.
     */
    private short queueCounter;
    /**
     * Outgoing messages for the transfer thread, capped at maxQueueSize; null when no transfer
     * runs. Readers copy the reference first and lock on that vector, because stopTransfer may
     * null the field meanwhile.
     */
    private Vector messageQueue;
    private ChatUtil historyStore;
    private long delayMillis;
    /**
     * Message parked by showMessage while an undismissable status screen is up; showPendingPopup
     * shows it later. Only the newest parked message is kept.
     */
    private StatusScreen pendingPopup;
    /**
     * Recipients chosen for a snapshot, merged with Contact2.merge for dialogs 58 and 59 and given
     * to the media form in onDataReceived.
     */
    private Contact2[] pendingRoster;
    /**
     * Timer object started by setC(62) or startCaptureTimer; pageLimit on this instance tells
     * onTimerExpired which step follows when it fires.
     */
    private ChatUtil requestTimer;
    private long pendingTime;
    /**
     * Screen to return to after the contact-request screens; onRequestHandled shows it once no
     * request is left and then clears it.
     */
    private BaseScreen2 deferredScreen;
    /**
     * Service jids from the block-list answer; isBlockedService looks up the service name plus '.'
     * plus the domain.
     */
    private Vector blockedList;
    /**
     * Lowercased names of rooms being joined or joined; isKnownRoom decides from it which room
     * presence answers this client's own requests.
     */
    private Vector knownRooms;
    private String locale;
    private String mediaExtension;
    /**
     * The public fields below are settings when read through the settings instance and state when
     * read on self: pageLimit, for example, is a playMedia argument in settings but the timer mode
     * 59 or 63 on self, and connectInProgress hides the phone-book group in settings but marks a
     * running camera capture on self.
     */
    public int callTimeout;
    public String platform;
    public long startTime;
    public boolean sortAlphabetically;
    public int callDelay;
    public String lastPageToken;
    public boolean supportsVibration;
    public int pageLimit;
    public String pendingSender;
    public boolean showAvatars;
    public String pendingAccountName;
    public boolean amrSupported;
    public int vibrateDuration;
    public int chatAlertMs;
    public String clientVersion;
    public boolean sendOnEnter;
    public int alertMillis;
    public String wapUrl;
    public boolean soundEnabled;
    public String pendingStatusText;
    public int loginMode;
    public boolean reconnecting;
    public String redirectUrl;
    public int fontSize;
    public boolean dialogDismissed;
    public int rowHeight;
    public boolean ignoreNextError;
    public boolean suspendedApp;
    public String pendingType;
    public boolean pendingFlag;
    public boolean suspended;
    public boolean offlineMode;
    public boolean connectInProgress;
    public boolean supportsSnapshot;
    public boolean exitPending;
    public boolean loadPending;
    public boolean loading;
    public boolean showTimestamps;
    public boolean compactList;
    public boolean sortOrder;
    public boolean showHidden;
    public boolean selectResource;
    public boolean detailsEnabledCache;
    public boolean detailsSettingEnabled;
    public boolean reconnectRequested;
    public String selectedUrl;
    public String providerCode;
    public String providerName;
    public int isFull;

    static {
        // Defaults used before any settings exist; staticClinitSuperClone repeats exactly these so
        // that the class can be set up again after staticSuperCleaningRoutine.
        MultiME.classLoaded("bq");
        textCache = new BoundedHashtable();
        softLeftKey = -6;
        softRightKey = -7;
        maxQueueSize = 15;
        counters = new int[] { 0, 0, 0, 0, 0, 0, 0 };
        notificationSlot = -1;
    }

    /**
     * textCache is recreated here, so this must run before getText is used again after a cleanup.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bq");
        textCache = new BoundedHashtable();
        softLeftKey = -6;
        softRightKey = -7;
        maxQueueSize = 15;
        counters = new int[] { 0, 0, 0, 0, 0, 0, 0 };
        notificationSlot = -1;
    }

    /**
     * Drops every static reference and flag so the static state can be released; afterwards
     * getText and any method reading contactTable, groups or settings need staticClinitSuperClone
     * and a new controller first.
     */
    public static void staticSuperCleaningRoutine() {
        roomNames = null;
        textCache = null;
        textBuffer = null;
        midlet = null;
        settings = null;
        contactTable = null;
        activeRoom = null;
        mediaSend = null;
        accountState = null;
        roomForm = null;
        accountSettingsScreen = null;
        rosterView = null;
        textBox = null;
        recipientForm = null;
        roomList = null;
        stats = null;
        mainList = null;
        loginForm = null;
        nextScreen = null;
        currentAccount = null;
        display = null;
        canvas = null;
        emptyAccount = null;
        previousSettings = null;
        currentScreen = null;
        boshChat = null;
        pendingContacts = null;
        self = null;
        groupPrefixes = null;
        resources = null;
        network = null;
        rosterVersion = null;
        pendingRoomPassword = null;
        maxQueueSize = 0;
        pendingRoomName = null;
        sessionOpen = false;
        busy = false;
        deferredFlag = false;
        useActiveRoom = false;
        utf8Supported = false;
        exitRequested = false;
        rosterPending = false;
        autoAdvance = false;
        loginDone = false;
        chatVisible = false;
        skipRefresh = false;
        sessionFlag = false;
        counters = null;
        currentGroup = null;
        groups = null;
        overlay = null;
        popup = null;
        notificationSlot = 0;
        presenceProps = null;
        softLeftKey = 0;
        softRightKey = 0;
        statusLine = null;
        connectionIconVisible = false;
        connectionLost = false;
    }

    public void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * A file sent to this account. Indexes of info used here: 0 is the token (the file's id), 1
     * the file's size, 2 the message text and 3 the JID for a placeholder contact. A missing or
     * non-numeric size becomes 0 rather than failing the request.
     */
    public void onFileReceived(Message msg) {
        String[] info = ChatUtil.parseMediaNotice(msg, false);
        Contact2 c = findContact(msg.getFrom());
        // An unknown sender still gets an entry: a placeholder contact built from info[3] with
        // subscription "none".
        if (c == null)
            c = new Contact2(info[3], null, null, "none", 8, null);
        // The history entry reuses BoshChat: its second constructor argument, the sender jid,
        // becomes the sid that startChatWith also matches on, jid carries the file token and
        // sequence the size.
        BoshChat request = new BoshChat(0, c.jid, c.getDisplayName(), null, false);
        request.jid = info[0];
        long dt;
        if (info[1] == null)
            dt = 0L;
        else {
            try {
                dt = Long.parseLong(info[1]);
            } catch (NumberFormatException ex) {
                dt = 0L;
            }
        }
        request.sequence = dt;
        // History type 6 is what updateCounters counts in counters[5], so the summary shown next
        // already includes this file.
        ChatUtil.addHistoryEntry(6, request, info[2]);
        playAlert(3);
        if (mainList != null)
            mainList.markUpdated();
        // The main list is marked for update in every case but redrawn only when it is the screen
        // on show.
        if (currentScreen == mainList)
            mainList.refresh();
        showNotificationSummary(true);
    }

    /**
     * A voice message sent to this account: same flow as onFileReceived, but its length in seconds
     * sits at info[4] and info[5], the time it was sent, goes into the entry. History type 7 feeds
     * counters[6].
     */
    public void onVoiceMessageReceived(Message msg) {
        String[] info = ChatUtil.parseMediaNotice(msg, true);
        Contact2 c = findContact(msg.getFrom());
        if (c == null)
            c = new Contact2(info[3], null, null, "none", 8, null);
        BoshChat request = new BoshChat(0, c.jid, c.getDisplayName(), info[5], false);
        request.jid = info[0];
        long dt;
        if (info[4] == null)
            dt = 0L;
        else {
            try {
                dt = Long.parseLong(info[4]);
            } catch (NumberFormatException ex) {
                dt = 0L;
            }
        }
        request.sequence = dt;
        ChatUtil.addHistoryEntry(7, request, "");
        playAlert(3);
        if (mainList != null)
            mainList.markUpdated();
        if (currentScreen == mainList)
            mainList.refresh();
        showNotificationSummary(true);
    }

    public void startChatWith(String jid, String connType) {
        // Requests from the own account are ignored; the comparison is case-insensitive against
        // the full own jid including the resource, and a null jid returns here as well.
        if (jid == null || jid.toLowerCase().equals(getOwnFullJid().toLowerCase()))
            return;

        Contact2 c;
        if (connType != null && connType.equals("widget"))
            c = new Contact2(jid, null, null, null, 0, null);
        else {
            c = findContact(jid);
            if (c == null) {
                c = findContact(jid.replace('@', '%') + "@live." + getDomain());
                if (c == null)
                    c = findContact(jid.replace('@', '%') + "@gtalk." + getDomain());
            }
        }
        if (c == null)
            return;

        // An open chat request (history type 4) from the same jid that does not need login is
        // reused through its requestId, so repeated requests keep one entry; otherwise a new entry
        // is added.
        int existingIdx = -1;
        Vector pending = ChatUtil.getHistory(4, false);
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                BoshChat r = (BoshChat) pending.elementAt(i);
                if (r.sid.equals(jid) && !r.needsLogin) {
                    existingIdx = i;
                    break;
                }
            }
        }
        if (existingIdx == -1)
            ChatUtil.addHistoryEntry(4, new BoshChat(0, jid, c.getDisplayName(), null, false, 1), "");
        else
            ChatUtil.updateHistoryEntry(4, ((BoshChat) pending.elementAt(existingIdx)).requestId, false, 1, false);

        // Only an existing main list is refreshed, and the summary uses the counters as they stand
        // without recounting.
        if (mainList != null) {
            mainList.refresh();
            showNotificationSummary(false);
        }
    }

    /**
     * Handles every presence packet; synchronized keeps two packets from changing the contact and
     * room state at once. Non-room presence updates contacts, gateways and subscription requests
     * and returns; room presence handles join, leave and error answers and then records the own
     * role in the current room.
     */
    public synchronized void onPacketReceived(IncomingMessage msg) {
        if (!ChatUtil.isRoomPresence(msg)) {
            String from = msg.getFrom();
            int type = msg.getType();
            String to = msg.getTo();

            // A presence from the own bare jid, that is another resource of the same account,
            // updates the account's status texts and the home header; mainList must exist here.
            if (from != null && to != null
                    && Contact2.getBareJid(from).toLowerCase().equals(Contact2.getBareJid(to).toLowerCase())) {
                currentAccount.setStatusMessage(msg.getStatusMessage());
                currentAccount.setStatusExtra(msg.getStatusExtra());
                mainList.refreshHeader();
                requestRepaint();
            }

            Contact2 c = findContact(from);

            // The packet type picks the handling: 1 is an error, 2 and 3 a contact resource
            // appearing or leaving, 5 a subscription request, and 6 to 8 the further subscription
            // steps described at each case.
            switch (type) {
            case 1: {
                String s = "";
                Timer timer = self.reconnectTimer;
                // Errors from a gateway the user subscribed to show a message built from the error
                // code; the sender must contain a dot, since the text before the first one is
                // looked up. Codes not listed show an empty message, and errors from other senders
                // change nothing.
                if (groupPrefixes.contains(from.substring(0, from.indexOf(".")))) {
                    switch (ChatUtil.getPresenceErrorCode(msg)) {
                    case 2:
                        s = getFormattedText(6082, from);
                        break;
                    case 4:
                        s = getFormattedText(6082, from);
                        break;
                    case 5:
                        s = from + " : " + getText(2002);
                        break;
                    case 7:
                        s = from + " : " + getFormattedText(2002, from);
                        break;
                    case 8:
                        s = getFormattedText(6038, from);
                        break;
                    case 11:
                        s = from + " : " + getText(6083);
                        break;
                    case 14:
                        s = getFormattedText(6082, from);
                        break;
                    case 15:
                        s = getFormattedText(6082, from);
                        break;
                    case 16:
                        s = getFormattedText(6082, from);
                        break;
                    default:
                        break;
                    }
                    showMessage(s, false, false);
                    return;
                }
                break;
            }
            case 2:
            case 3:
                // Only known contacts are updated; presence from strangers is dropped apart from
                // the header update above.
                if (c != null) {
                    c.updateResource(msg.getFrom(), msg.getType(), msg.getPresenceMode(), msg.getPresencePriority());
                    updateContactInGroups(c);
                    if (type != 2) {
                        if (type == 3) {
                            c.clearResourceStatus(from);
                            // A leave from the sender named in pendingSender, while a status
                            // screen is up, closes it and shows text 9509 with the reason, empty
                            // when none came.
                            if (pendingSender != null && ChatUtil.matchesSender(msg, pendingSender)
                                    && currentScreen instanceof StatusScreen) {
                                restoreScreen();
                                String reason = ChatUtil.getPresenceReason(msg);
                                if (reason == null)
                                    reason = "";
                                showMessage(getFormattedText(9509, reason), true, false);
                            }
                        }
                    } else {
                        c.setResourceStatus(from, msg.getCapabilities());
                        c.setStatusMessage(msg.getStatusMessage());
                        c.setRosterName(msg.getStatusExtra());
                        updateContactInGroups(c);
                    }
                    if (mainList != null)
                        mainList.updateContact(c);
                    if (roomList != null && currentScreen == roomList && roomList.getMode() == 2)
                        roomList.refresh();
                    // With the contact listed in the chat view, a leave that leaves its presence
                    // code at 5 posts an offline notice, and an arrival clears it.
                    if (rosterView != null && rosterView.isListed(c)) {
                        if (type == 3) {
                            if (c.getPresenceCode() == 5) {
                                rosterView.showOfflineNotice(c);
                                return;
                            }
                            break;
                        }
                        if (type == 2) {
                            rosterView.clearOfflineNotice(c);
                            return;
                        }
                    }
                }
                break;
            case 5: {
                // Read before the placeholder is made, so a stranger is never taken as already
                // subscribed.
                boolean subscribed = c != null && c.subscriptionType != 0;
                if (c == null)
                    c = new Contact2(from, null, null, null, 8, null);

                // Requests from contacts already subscribed, and from gateways (no '@', ending in
                // '.' plus the domain), are answered at once with send(7, jid, "0", 0) without
                // asking the user.
                if (subscribed) {
                    network.send(7, c.jid, "0", 0);
                    return;
                }
                if (from.indexOf("@") == -1 && from.endsWith("." + getDomain())) {
                    network.send(7, c.jid, "0", 0);
                    return;
                }
                playAlert(3);
                if (pendingContacts == null) {
                    pendingContacts = new Vector();
                }
                // The same contact is queued once; the duplicate check and the add happen under
                // one lock on the queue.
                boolean duplicate = false;
                synchronized (pendingContacts) {
                    for (int i = 0, sz = pendingContacts.size(); i < sz; i++) {
                        if (((Contact2) pendingContacts.elementAt(i)).sameContact(c)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate)
                        pendingContacts.addElement(c);
                }
                // The request screen opens at once unless loading or a request screen in mode 1 is
                // already up; deferredScreen saves the screen to come back to, and
                // onRequestHandled then walks through the rest of the queue.
                if (!duplicate && !loading) {
                    boolean show = true;
                    if (currentScreen != null && currentScreen instanceof AccountSettingsScreen2
                            && ((AccountSettingsScreen2) currentScreen).getMode() == 1)
                        show = false;
                    if (show) {
                        deferredScreen = nextScreen;
                        showContactSettings(1, c, false);
                    }
                }
                if (mainList != null) {
                    mainList.refresh();
                    return;
                }
                break;
            }
            case 6:
                // Type 6 is answered at once with send(8, from, null, 0).
                network.send(8, from, null, 0);
                return;
            case 7:
                // Type 7 drops the queued request whose jid equals the sender exactly, case
                // included, and only when the sender is a known contact.
                if (c != null && pendingContacts != null) {
                    synchronized (pendingContacts) {
                        for (int j = 0; j < pendingContacts.size(); j++) {
                            if (((Contact2) pendingContacts.elementAt(j)).jid.equals(from)) {
                                pendingContacts.removeElementAt(j);
                                break;
                            }
                        }
                    }
                }
                if (mainList != null) {
                    mainList.refresh();
                    return;
                }
                break;
            case 8:
                // Type 8 removes a known contact from the table and every ordinary group, sends
                // the matching request for its jid and rebuilds the home list.
                if (c != null) {
                    removeContact(c);
                    network.send(c.jid, null, 4, null);
                    if (mainList != null) {
                        mainList.refreshList();
                        return;
                    }
                }
                break;
            default:
                break;
            }
            return;
        }

        // Room presence: a room in knownRooms means this client asked to join or create it, so
        // status codes and errors are read as answers to that request.
        String from = ChatUtil.getRoomJid(msg);
        if (isKnownRoom(from)) {
            int type = msg.getType();
            if (type != 1) {
                int code = ChatUtil.getStatusCode(msg);
                if (code != -1) {
                    // Status 201 while creating this room continues with createRoom on the room
                    // form held in nextScreen; 201 without a pending create forgets the room,
                    // leaves it and shows text 3519.
                    if (code != 201) {
                        // Codes 307 and 301 take a user out of a room; when the nick is the own
                        // one, the room also leaves the chat view and text 3536 or 3538 follows.
                        if (code == 307 || code == 301) {
                            handleOwnRoomPresence(msg, type);
                            String roomId = msg.getFrom();
                            String nick = roomId.substring(roomId.indexOf("/") + 1);
                            String nickJid = nick + "@" + getDomain();
                            if (getOwnFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
                                rosterView.markItem(rosterView.findItemById(from));
                                rosterView.removeSelected(true);
                                if (code != 307) {
                                    if (code == 301)
                                        showMessage(getFormattedText(3538, from), false, false);
                                } else {
                                    showMessage(getFormattedText(3536, from), false, false);
                                }
                            }
                        }
                    } else if (pendingRoomName == null) {
                        knownRooms.removeElement(from.toLowerCase());
                        network.leaveRoom(from);
                        showMessage(getFormattedText(3519, activeRoom.name), true, false);
                    } else {
                        pendingRoomName = null;
                        network.setRoomForm((ChatRoomForm) nextScreen);
                        network.createRoom(activeRoom.name);
                    }
                } else {
                    // Without a status code: ignoreNextError swallows exactly one packet, a
                    // pending create for this room shows dialog 3524, and otherwise the packet is
                    // a join or leave handled by handleOwnRoomPresence.
                    if (ignoreNextError) {
                        ignoreNextError = false;
                        return;
                    }
                    if (pendingRoomName != null) {
                        if (from.toLowerCase().equals(pendingRoomName.toLowerCase())) {
                            showDialog(3, null, getFormattedText(3524, pendingRoomName), (ChatRoomForm) nextScreen);
                            pendingRoomName = null;
                        }
                    } else {
                        handleOwnRoomPresence(msg, type);
                    }
                }
            } else {
                // Error presence: each listed code maps to one text, code 7 has its own flow
                // below, and any other code shows the fallback text 3521.
                String errorMsg = null;
                switch (ChatUtil.getPresenceErrorCode(msg)) {
                case 2:
                    errorMsg = getText(3518);
                    break;
                case 6:
                    errorMsg = getText(3515);
                    break;
                case 7: {
                    // While creating, an error for the same room shows the dialog 3524 and clears
                    // the create; an error for another room shows the fallback text.
                    if (pendingRoomName != null) {
                        if (from.toLowerCase().equals(pendingRoomName.toLowerCase())) {
                            showDialog(3, null, getFormattedText(3524, pendingRoomName), (ChatRoomForm) nextScreen);
                            pendingRoomName = null;
                            return;
                        }
                        break;
                    }
                    // A members-only room gets text 3531; otherwise the room form in mode 8 is
                    // shown for the room name, built anew when none exists or home is the return
                    // screen.
                    if (ChatUtil.isMembersOnly(msg)) {
                        errorMsg = getText(3531);
                        break;
                    }
                    String roomName = activeRoom.name;
                    if (roomForm == null || nextScreen == mainList)
                        roomForm = new ChatRoomForm(8);
                    roomForm.onMessage(roomName);
                    restoreScreen();
                    nextScreen = roomForm;
                    setCurrentScreen(roomForm);
                    return;
                }
                case 8:
                    errorMsg = getText(3517);
                    break;
                case 9:
                    errorMsg = getText(3516);
                    break;
                case 10:
                    errorMsg = getFormattedText(3519, activeRoom.name);
                    break;
                case 11:
                    errorMsg = getText(3520);
                    break;
                default:
                    break;
                }
                // The error dialog reports back to the room form when it is the return screen,
                // else to the controller.
                IntCallback target;
                if (nextScreen instanceof ChatRoomForm)
                    target = (ChatRoomForm) nextScreen;
                else
                    target = self;
                if (errorMsg == null)
                    showDialog(40, null, getText(3521), target);
                else
                    showDialog(40, null, errorMsg, target);
            }
        } else if (ChatUtil.getStatusCode(msg) == 201) {
            network.acceptRoomDefaults(from);
        } else {
            handleRoomPresence(msg);
        }

        ContactEntry room = null;
        // useActiveRoom is one-shot: it selects activeRoom for this packet and is cleared.
        // Otherwise the conversation current in rosterView is used, where it is a room chat.
        if (!useActiveRoom) {
            if (rosterView != null) {
                Object selected = rosterView.getCurrentConversation();
                if (selected != null && selected instanceof ContactEntry)
                    room = (ContactEntry) selected;
            }
        } else {
            room = activeRoom;
            useActiveRoom = false;
        }

        // For the current room the own presence carries role and affiliation; they are stored in
        // status and presenceText only when the packet names this room, both values exist and the
        // nick is the own user name, for example nick "ann" gives "ann@" plus domain, a prefix of
        // the full own jid. The chat menu is then rebuilt.
        if (room != null) {
            String roomId = msg.getFrom();
            String nick = roomId.substring(roomId.indexOf("/") + 1);
            String nickJid = nick + "@" + getDomain();
            String role = ChatUtil.getRole(msg.getChild("x"));
            String affiliation = ChatUtil.getAffiliation(msg.getChild("x"));
            if (ChatUtil.getRoomJid(msg).toLowerCase().equals(room.name.toLowerCase()) && role != null
                    && affiliation != null && getOwnFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
                room.status = role;
                room.presenceText = affiliation;
            }
            if (rosterView != null) {
                rosterView.buildMenu();
                return;
            }
        }
    }

    /**
     * Presence about the own occupant of the active room; another occupant's goes on to
     * handleRoomPresence. Type 2 means the join went through: the chat opens, the room is added to
     * the Chats group and saved, and a room-info notice is posted.
     */
    private void handleOwnRoomPresence(IncomingMessage msg, int type) {
        String roomId = msg.getFrom();
        String nick = roomId.substring(roomId.indexOf("/") + 1);
        String nickJid = nick + "@" + getDomain();
        if (!getOwnFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
            handleRoomPresence(msg);
            return;
        }
        if (type == 2) {
            openChat(activeRoom);
            addRoom(activeRoom);
            if (!isModerator(msg)) {
                // Example: roomNames {"a", "b"} are joined into "a, b" for text 3525.
                if (roomNames != null && roomNames.length > 0) {
                    String myRooms = "";
                    for (int i = 0; i < roomNames.length; i++) {
                        myRooms = myRooms + roomNames[i];
                        if (i < roomNames.length - 1)
                            myRooms = myRooms + ", ";
                    }
                    rosterView.postNotice(activeRoom, "ROOMINFO", getFormattedText(3525, myRooms));
                } else {
                    rosterView.postNotice(activeRoom, "ROOMINFO", getText(3526));
                }
            } else {
                rosterView.postNotice(activeRoom, "ROOMINFO", getFormattedText(3541, activeRoom.name));
            }
            // The room is marked active only after the notice, then the popup left from the join
            // request is closed.
            activeRoom.active = true;
            restoreScreen();
            return;
        }
        // Own leave: the room is forgotten in knownRooms and the Chats group entry named by the
        // text before '@' is marked not joined. This needs the Chats group, so offlineMode must be
        // off.
        String roomName = roomId.substring(0, roomId.indexOf("@"));
        knownRooms.removeElement(roomName.toLowerCase());
        ContactEntry entry = getChatsGroup().findByName(roomName);
        if (entry != null)
            entry.active = false;
        requestRepaint();
    }

    /**
     * Another occupant arrives or leaves. The sender must contain '@'; the nick is the text after
     * '/', or the whole sender when there is none. The conversation must already be listed in the
     * chat view, otherwise nothing happens.
     */
    private void handleRoomPresence(IncomingMessage msg) {
        int type = msg.getType();
        String roomId = msg.getFrom();
        String peerId = roomId.substring(0, roomId.indexOf("@"));
        String nick = roomId.substring(roomId.indexOf("/") + 1);
        boolean isRoom = isKnownRoom(peerId);

        if (nick != null) {
            String nickJid = nick + "@" + getDomain();
            if (!getOwnFullJid().toLowerCase().startsWith(nickJid.toLowerCase()) && rosterView != null) {
                String roomJid = ChatUtil.getRoomJid(msg);
                Object chat = rosterView.findItemByName(roomJid);
                if (chat != null) {
                    // A conversation that is not a known room is a group chat: the occupant
                    // becomes a contact, a placeholder when unknown, and is reported as joined or
                    // left.
                    if (!isRoom) {
                        Contact2 member = findContact(nickJid);
                        if (member == null)
                            member = new Contact2(nickJid, null, null, null, 0, null);
                        if (type == 3) {
                            rosterView.notifyMemberLeft((ContactGroup) chat, member);
                            return;
                        }
                        rosterView.notifyMemberJoined((ContactGroup) chat, member);
                        return;
                    }
                    // Leaving is split by status code: 307 goes to notifyKicked, 301 to
                    // notifyBanned and anything else to notifyLeft.
                    if (type == 3) {
                        if (ChatUtil.getStatusCode(msg) != 307) {
                            if (ChatUtil.getStatusCode(msg) != 301) {
                                rosterView.notifyLeft((ContactEntry) chat, nick);
                                return;
                            }
                            rosterView.notifyBanned((ContactEntry) chat, nick);
                            return;
                        }
                        rosterView.notifyKicked((ContactEntry) chat, nick);
                        return;
                    }
                    // An arriving plain moderator, as isModerator defines it, gets its own notice;
                    // every other arrival the ordinary one.
                    if (isModerator(msg)) {
                        rosterView.notifyModeratorJoined((ContactEntry) chat, nick);
                        return;
                    }
                    rosterView.notifyJoined((ContactEntry) chat, nick);
                }
            }
        }
    }

    /**
     * Rebuilds all groups from a roster, whether cached or just received, then shows home or asks
     * for the roster again, and finally requests server info and arms a one-shot ReconnectTask
     * after 60000 ms.
     */
    private void loadRoster(Contact2[] roster, boolean cached) {
        // With roster caching on (settings.soundEnabled), a freshly received roster is saved and
        // its version stored in settings.pendingAccountName; the version answer in accept compares
        // with that value to skip the next download.
        if (!cached && settings.soundEnabled && ChatUtil.saveRoster(roster) && rosterVersion != null) {
            settings.pendingAccountName = rosterVersion;
            ChatUtil.saveSettings(settings);
        }
        rosterPending = false;
        // A reload drops every contact and group first, so nothing from the previous roster
        // survives.
        if (!contactTable.isEmpty()) {
            contactTable.clear();
            if (groups != null) {
                groups.removeAllElements();
                groups = null;
            }
            if (groupPrefixes != null) {
                groupPrefixes.removeAllElements();
                groupPrefixes = null;
            }
        }
        // Group order matters to the index helpers: phone book, then Chats, then the all-contacts
        // group, before which addContact inserts every other group.
        groups = new Vector(100);
        knownRooms = new Vector();
        groupPrefixes = new Vector(10);
        if (Nimbuzz.hasPhoneBook() && !settings.connectInProgress)
            addPhoneBookGroup();
        if (!settings.offlineMode)
            addChatsGroup();
        ContactGroup all = new ContactGroup(getText(10004));
        currentGroup = all;
        all.setDisplayOptions(settings.sortAlphabetically, settings.supportsVibration);
        all.enabled = true;
        groups.addElement(all);

        if (roster != null) {
            String suffixTail = "." + getDomain();
            for (int i = 0; i < roster.length; i++) {
                Contact2 contact = roster[i];
                // Gateway items become prefixes, not contacts: "x." plus the domain adds "x" when
                // subscribed and nothing otherwise.
                if (contact.jid.indexOf("@") == -1 && contact.jid.endsWith(suffixTail)) {
                    if (contact.subscriptionType != 0) {
                        String name = contact.jid.substring(0, contact.jid.indexOf("."));
                        groupPrefixes.addElement(name);
                    }
                } else {
                    addContact(contact);
                    fetchAvatar(contact.jid);
                }
            }
        }
        // Without autoAdvance and with home already built, home is just shown; otherwise the intro
        // popup stops, home is made ready and the roster is requested again with "get".
        if (!autoAdvance && mainList != null) {
            mainList.show();
        } else {
            if (popup != null)
                popup.onStop();
            ensureMainScreen();
            network.setListener(this);
            network.sendRosterRequest("get", null, null, null);
        }
        network.setListener(this);
        network.requestServerInfo();
        new Timer().schedule(new ReconnectTask(this), 60000L);
    }

    /**
     * Applies a roster push to the existing table. The branches are checked in order: subscription
     * type 4 removes; type 0 without request 1, or any request 2, is ignored; a jid without '@' is
     * a gateway; a known contact is updated in place; any other is added.
     */
    public void updateRoster(Contact2[] contacts) {
        if (contacts != null) {
            for (int i = 0; i < contacts.length; i++) {
                Contact2 contact = contacts[i];
                Contact2 old = findContact(contacts[i].jid);

                if (contact.subscriptionType == 4) {
                    removeContact(old);
                } else if (contact.subscriptionType == 0 && contact.subscriptionRequest != 1 || contact.subscriptionRequest == 2) {
                    // neither subscribed nor pending: ignored
                } else if (contact.jid.indexOf("@") == -1) {
                    if (contact.subscriptionType != 0) {
                        if (groupPrefixes == null)
                            groupPrefixes = new Vector();
                        // The gateway prefix is the text before the first dot; a repeated push
                        // appends the same prefix again.
                        String name = contacts[i].jid.substring(0, contacts[i].jid.indexOf("."));
                        groupPrefixes.addElement(name);
                    }
                } else if (old != null) {
                    old.setNickname(contact.getNickname());
                    old.subscriptionType = contact.subscriptionType;
                    old.groups = contact.groups;
                    if (mainList != null)
                        mainList.updateContact(old);
                } else {
                    addContact(contact);
                }
                // processRosterUpdate runs once for each pushed item, ignored items included.
                network.processRosterUpdate();
            }
            if (mainList != null)
                mainList.refreshList();
            if (roomList != null && currentScreen == roomList && roomList.getMode() == 2)
                roomList.refresh();
        }
    }

    /**
     * Handles every IQ answer; nothing happens while suspended, which logout sets until resume.
     * The value 4 in from takes the error branch, and other values reach the result handlers
     * below, checked in order until one matches.
     */
    public void accept(XmlElement el, int from) {
        if (suspended || !(el instanceof IqStanza)) {
            return;
        }
        IqStanza iq = (IqStanza) el;
        if (from == 4) {
            String msg = null;
            int type = ChatUtil.getErrorCode(iq);
            // Auth error 7 and registration error 8 return to the login form in mode 3 or 2 with a
            // text; the first also brings the canvas forward.
            if (ChatUtil.isAuthResult(iq) && type == 7) {
                showLoginFormWithError(3, getText(2002));
                showCanvas();
                return;
            }
            if (ChatUtil.isRegistrationResult(iq) && type == 8) {
                showLoginFormWithError(2, getText(2001));
                return;
            }
            // A failed roster-version query falls back to a full roster request; other failures
            // show the server's error text, except the sync and avatar kinds, which stay silent.
            if (ChatUtil.isRosterVersionResult(iq)) {
                network.requestRoster();
            } else if (ChatUtil.isOwnProfileResult(iq)) {
                handleOwnProfile(iq, 4);
            } else if (ChatUtil.isProfileUpdateResult(iq)) {
                handleProfileUpdate(iq, 4);
            } else if (ChatUtil.isOtherProfileResult(iq)) {
                handleOtherProfile(iq, 4);
            } else if (!ChatUtil.isSyncResult(iq)) {
                if (ChatUtil.isSearchAck(iq)) {
                    msg = ChatUtil.getErrorText(iq);
                    if (msg == null)
                        msg = getText(9501);
                } else if (ChatUtil.isSettingsResult(iq)) {
                    // applyOfflineSetting with true changes nothing, so a failed settings query
                    // leaves the settings as they were.
                    applyOfflineSetting(iq, true);
                } else if (!ChatUtil.isAvatarChanged(iq) && !ChatUtil.isAvatarNotification(iq)
                        && !ChatUtil.isAvatarUpdate(iq)) {
                    msg = ChatUtil.getErrorText(iq);
                }
            }
            if (msg != null) {
                showMessage(msg, true, false);
                showCanvas();
            }
            return;
        }
        // Auth success: if the saved account is the one signing in, login completes now; otherwise
        // the stored settings are fetched first and their answer completes it.
        if (ChatUtil.isAuthResult(iq)) {
            if (ChatUtil.loadAccount() != null && currentAccount.name.equals(ChatUtil.loadAccount().name)) {
                finishLogin();
                return;
            }
            network.setListener(this);
            network.requestStoredSettings();
            return;
        }
        if (ChatUtil.isSettingsResult(iq)) {
            applyOfflineSetting(iq, false);
            finishLogin();
            return;
        }
        // Registration success logs straight in with the current account; a jid waiting from the
        // launch then opens a chat.
        if (ChatUtil.isRegistrationResult(iq)) {
            sessionOpen = false;
            if (loginForm != null) {
                AccountFormScreen.setBusy(false);
                if (loginForm.getMode() == 2)
                    loginDone = true;
            }
            network.login(currentAccount);
            String jid = Nimbuzz.getPendingJid();
            if (jid != null) {
                network.openLaunchChat(jid);
                return;
            }
            return;
        }
        // The server stored a new roster version: the roster is saved with it and caching is
        // switched on; a failed settings write shows a dialog.
        if (ChatUtil.isRosterVersionSet(iq)) {
            String version = ChatUtil.getRosterVersion(iq);
            if (version != null && ChatUtil.saveRoster(getContacts())) {
                settings.pendingAccountName = version;
                settings.soundEnabled = true;
                if (!ChatUtil.saveSettings(settings)) {
                    showDialog(3, null, "Failed to write settings.", this);
                    return;
                }
            }
            return;
        }
        // The cached roster is used only when its version matches the server's and it loads; in
        // every other case the full roster is requested.
        if (ChatUtil.isRosterVersionResult(iq)) {
            boolean requestRoster = true;
            rosterVersion = ChatUtil.getRosterVersion(iq);
            if (rosterVersion != null && rosterVersion.equals(settings.pendingAccountName)) {
                if (autoAdvance && popup != null) {
                    popup.onMessage(getText(584));
                    popup.activatePanel();
                }
                Contact2[] contacts = ChatUtil.loadRoster();
                if (contacts != null) {
                    requestRoster = false;
                    loadRoster(contacts, true);
                }
            }
            if (requestRoster) {
                network.requestRoster();
                return;
            }
            return;
        }
        // Notice answer, the last step of login: a non-empty notice marks the account registered
        // and keeps it as its number. The first presence goes out, invisible for presence 5, and
        // loginDone then picks home or setup, screen 23 when not registered, else completeSetup.
        if (ChatUtil.isNoticeResult(iq)) {
            String notice = ChatUtil.getStatusNotice(iq);
            accountState.registered = notice != null && notice.length() > 0;
            accountState.number = notice;
            if (accountState.registered) {
                statusLine = BaseScreen2.appendIfMissing(" ", statusLine, ChatUtil.noticeToken);
            }
            if (currentAccount.presence != 5) {
                network.sendPresence(2, null, "10", currentAccount.presence, currentAccount.getStatusMessage(),
                        currentAccount.getStatusExtra());
            } else {
                network.sendInvisiblePresence(null, "10", currentAccount.getStatusMessage(),
                        currentAccount.getStatusExtra());
            }
            if (!loginDone) {
                Nimbuzz.onLoginComplete();
                String version = settings.clientVersion;
                goBack();
                showCanvas();
            } else {
                loading = true;
                if (!accountState.registered) {
                    showAccountScreen(23);
                } else {
                    completeSetup();
                }
            }
            // Notices are fetched only when the notice token is in statusLine.
            if (statusLine.indexOf(ChatUtil.noticeToken) != -1) {
                network.setListener(this);
                network.requestNotices();
                return;
            }
            return;
        }
        if (ChatUtil.isRetryResult(iq)) {
            // -1 means the answer carried no count, and the stored count is kept.
            int retries = ChatUtil.getRetryCount(iq);
            if (retries != -1) {
                accountState.retryCount = retries;
                return;
            }
            return;
        }
        if (ChatUtil.isDownloadOffer(iq)) {
            String name = ChatUtil.getDownloadName(iq);
            if (name != null) {
                offerDownload(iq, name);
                return;
            }
            return;
        }
        // An offline-message answer without entries asks for the offline messages; a later answer
        // carries them.
        if (ChatUtil.isOfflineMessages(iq)) {
            Vector stored = ChatUtil.getHistory(3, false);
            BoshChat[] existing = null;
            // Stored entries of history type 3 are copied into an array so received ids can be
            // compared against them.
            if (stored != null && stored.size() > 0) {
                existing = new BoshChat[stored.size()];
                stored.copyInto(existing);
            }
            BoshChat[] received = ChatUtil.getOfflineMessages(iq);
            if (received == null) {
                network.setListener(this);
                network.requestOfflineMessages();
                return;
            }
            for (int i = 0; i < received.length; i++) {
                Contact2 c = findContact(received[i].jid);
                // Only messages from known contacts are recorded. An id already stored goes
                // through markRead(..., false) instead of being added twice.
                if (c != null) {
                    received[i].nickname = c.getDisplayName();
                    String text = ChatUtil.getOfflineText(iq, i);
                    if (text == null)
                        text = "";
                    boolean isNew = true;
                    if (existing != null) {
                        String messageId = received[i].name;
                        int found = -1;
                        for (int j = 0; j < existing.length; j++) {
                            if (existing[j].name != null && existing[j].name.equals(messageId)) {
                                found = j;
                                break;
                            }
                        }
                        if (found != -1) {
                            isNew = false;
                            ChatUtil.markRead(3, existing[found].requestId, false);
                        }
                    }
                    if (isNew) {
                        String kind = ChatUtil.getOfflineType(iq, i);
                        if (kind != null)
                            received[i].ackCount = getRequestType(kind);
                        ChatUtil.addHistoryEntry(3, received[i], text);
                        // Only the last entry, and only when it has a kind, raises a dialog and is
                        // acknowledged by name; getRequestType maps "call" to 4, "chat" to 5 and
                        // anything else to 6, so kinds chat, call, call open dialog 4 once.
                        if (i == received.length - 1 && kind != null) {
                            showDialog(getRequestType(kind), c, text, this);
                            network.ackOffline(received[i].name);
                        }
                    }
                }
            }
            return;
        }
        // Sync answer. When every item passes Record.collectEmpty, each payload is applied, only
        // the newest record by sequence and type is saved and the limit comes from the history
        // store. When only some pass, Record.removeEntries works on items with the passing list
        // and saving items gives the limit; when none pass, items are saved unchanged. With no
        // items the store's limit is used. A positive limit triggers syncRecords; exceptions end
        // quietly and other throwables propagate.
        if (ChatUtil.isSyncResult(iq)) {
            try {
                Vector items = ChatUtil.getSyncSet(iq).items;
                boolean useSaved = true;
                if (items != null && items.size() > 0) {
                    Vector valid = Record.collectEmpty(items);
                    if (valid != null) {
                        int size = valid.size();
                        if (size > 0) {
                            if (size == items.size()) {
                                // Starting both at -1 lets Record.isAfter accept the first record,
                                // and each later one replaces it only when it comes after.
                                int minor = -1;
                                Record newest = null;
                                int major = -1;
                                for (int j = 0; j < size; j++) {
                                    Record r = (Record) valid.elementAt(j);
                                    ChatUtil.syncRecords(-1, r.payload);
                                    if (Record.isAfter(r.sequence, r.type, major, minor)) {
                                        major = r.sequence;
                                        minor = r.type;
                                        newest = r;
                                    }
                                }
                                useSaved = false;
                                Vector latest = new Vector();
                                latest.addElement(newest);
                                ChatUtil.saveRecords(latest);
                            } else {
                                Record.removeEntries(items, valid, size);
                            }
                        }
                    }
                } else {
                    useSaved = false;
                }
                int limit;
                if (!useSaved)
                    limit = getHistoryStore().getLimits()[0];
                else
                    limit = ChatUtil.saveRecords(items);
                if (limit > 0)
                    ChatUtil.syncRecords(limit, null);
            } catch (Exception ex) {
                if (getHistoryStore() != null) {
                    return;
                }
                return;
            } catch (Throwable error) {
                if (getHistoryStore() == null) {
                }
                throw error;
            }
            if (getHistoryStore() == null) {
                return;
            }
            return;
        }
        if (ChatUtil.isBlockListResult(iq)) {
            blockedList = ChatUtil.getBlockList(iq);
            return;
        }
        if (ChatUtil.isOwnProfileResult(iq)) {
            handleOwnProfile(iq, 3);
            return;
        }
        // After the own profile changes, presence is sent again with the account's status texts.
        if (ChatUtil.isProfileUpdateResult(iq)) {
            handleProfileUpdate(iq, 3);
            network.sendPresence(2, null, "10", currentAccount.presence, currentAccount.getStatusMessage(),
                    currentAccount.getStatusExtra());
            return;
        }
        if (ChatUtil.isOtherProfileResult(iq)) {
            handleOtherProfile(iq, 3);
            return;
        }
        // The room name is recorded lowercased before joining, so isKnownRoom recognises the
        // presence that answers the join. pendingRoomPassword is passed once and cleared.
        if (ChatUtil.isRoomJoinInfo(iq)) {
            roomNames = ChatUtil.getRoomNames(iq);
            String roomName = activeRoom.name;
            if (knownRooms.indexOf(roomName.toLowerCase()) == -1)
                knownRooms.addElement(roomName.toLowerCase());
            network.joinRoom(activeRoom.name, currentAccount.name, false, pendingRoomPassword);
            pendingRoomPassword = null;
            return;
        }
        // Language list: answer id "NILang" sets mode 13 and "NILangPL" mode 15 on the settings
        // screen, which must exist; other ids keep its mode. An empty list shows text 6049
        // instead.
        if (ChatUtil.isLanguageList(iq)) {
            Vector languages = ChatUtil.getLanguages(iq);
            if (languages.size() > 0) {
                accountSettingsScreen.setData(languages);
                if (!iq.getId().equals("NILang")) {
                    if (iq.getId().equals("NILangPL"))
                        accountSettingsScreen.setMode(15);
                } else {
                    accountSettingsScreen.setMode(13);
                }
                accountSettingsScreen.resetAndRedraw();
                restoreScreen();
                return;
            }
            showMessage(getText(6049), false, false);
            return;
        }
        if (ChatUtil.isSearchAck(iq)) {
            restoreScreen();
            if (from == 3) {
                showMessage(getText(5558), false, false);
                return;
            }
            return;
        }
        // The own avatar changed on the server, so it is requested again by the own bare jid.
        if (ChatUtil.isAvatarChanged(iq)) {
            loadAvatar(getOwnBareJid());
            return;
        }
        if (ChatUtil.isAvatarNotification(iq)) {
            XmlElement avatar = iq.getChild("avatar");
            if (avatar != null) {
                String jid = avatar.getAttribute("jid");
                String md5 = avatar.getAttribute("md5");
                boshChat.setAvatarJid(jid);
                boshChat.requestAvatarHash(md5);
                return;
            }
            return;
        }
        // File offer: the offer is accepted before the size is read, and a missing or invalid
        // size, -1 from parseSize, then starts no receive. The si, open, data and close elements
        // follow the XMPP stream-initiation and in-band-bytestream formats.
        if (ChatUtil.hasChild(iq, "si")) {
            String id = iq.getAttribute("id");
            String sender = iq.getAttribute("from");
            network.acceptFileOffer(id, sender);
            XmlElement si = iq.getChild("si");
            if (si != null) {
                String sid = si.getAttribute("id");
                XmlElement file = si.getChild("file");
                if (file != null && sid != null) {
                    int size = parseSize(file.getAttribute("size"));
                    if (size < 0) {
                        return;
                    }
                    boshChat.startReceive(sid, getOwnBareJid(), size);
                    return;
                }
            }
            return;
        }
        // Stream open: always acknowledged; a block size of 0 or less, or unreadable, opens
        // nothing.
        if (ChatUtil.hasChild(iq, "open")) {
            String iqId = iq.getAttribute("id");
            String sender = iq.getAttribute("from");
            network.sendAck(iqId, sender);
            XmlElement open = iq.getChild("open");
            if (open != null) {
                int size = parseSize(open.getAttribute("block-size"));
                String sid = open.getAttribute("sid");
                if (size <= 0) {
                    return;
                }
                boshChat.openStream(sid, size);
                return;
            }
            return;
        }
        // Each data chunk is appended to its stream by sid and then acknowledged.
        if (ChatUtil.hasChild(iq, "data")) {
            XmlElement data = iq.getChild("data");
            if (data != null) {
                String sid = data.getAttribute("sid");
                boshChat.appendData(sid, data.getText());
                String iqId = iq.getAttribute("id");
                String sender = iq.getAttribute("from");
                network.sendAck(iqId, sender);
                return;
            }
            return;
        }
        // Close: acknowledged even for an unknown stream; a known one is finished and its entry on
        // the home list updated.
        if (ChatUtil.hasChild(iq, "close")) {
            String sid = null;
            String iqId = iq.getAttribute("id");
            String sender = iq.getAttribute("from");
            network.sendAck(iqId, sender);
            XmlElement close = iq.getChild("close");
            if (close != null) {
                sid = close.getAttribute("sid");
            }
            if (sid != null && boshChat.hasTransfer(sid)) {
                boshChat.closeTransfer(sid);
                if (mainList != null) {
                    mainList.updateTransfer(boshChat.getTransfer(sid));
                }
                requestRepaint();
                return;
            }
            return;
        }
        if (ChatUtil.isAvatarUpdate(iq)) {
            XmlElement avatar = iq.getChild("avatar");
            if (avatar != null) {
                String jid = avatar.getAttribute("jid");
                String md5 = avatar.getAttribute("md5");
                boshChat.setAvatarJid(jid);
                boshChat.requestAvatarHash(md5);
                return;
            }
        }
    }

    /**
     * Runs once the server accepted the login and settings are known. It saves the account, makes
     * sure the history index exists, asks for privacy lists, the own profile in mode 8 and
     * avatars, then either only refreshes presence or goes on to load the roster.
     */
    private void finishLogin() {
        // busy makes exitApplication save stats and log out before quitting.
        busy = true;
        sessionOpen = false;
        ChatUtil.saveAccount(currentAccount);
        if (ChatUtil.getHistoryIndex() == null) {
            ChatUtil.createHistoryIndex();
        }
        network.setListener(this);
        network.requestPrivacyLists();
        Vector queue = ChatUtil.getHistory(3, false);
        if (queue != null && queue.size() <= 0) {
        }
        network.setListener(this);
        network.requestProfile(null, 8);
        updateAvatarSetting();
        // A silent reconnect (no auto-advance) with contacts already loaded and no reload pending
        // only refreshes contact states and presence. logout sets rosterPending, and a sign-in that
        // shows the intro sets autoAdvance; both take the roster path below, which ends at home.
        if (contactTable.size() != 0 && !rosterPending && !autoAdvance) {
            Contact2[] contacts = getContacts();
            for (int j = 0; j < contacts.length; j++) {
                // Every contact is set to availability 3 before the new presences arrive and
                // update them.
                if (contacts[j].availability != 3)
                    contacts[j].availability = 3;
            }
            if (accountState.registered)
                statusLine = BaseScreen2.appendIfMissing(" ", statusLine, ChatUtil.noticeToken);
            if (currentAccount.presence != 5) {
                network.sendPresence(2, null, "10", currentAccount.presence, currentAccount.getStatusMessage(),
                        currentAccount.getStatusExtra());
                return;
            }
            network.sendInvisiblePresence(null, "10", currentAccount.getStatusMessage(),
                    currentAccount.getStatusExtra());
            return;
        }
        // With roster caching on, the version is asked first and a match loads the cached roster;
        // without it the full roster is requested at once. Intro step 5 or 4 shows only for an
        // auto-advance login.
        if (settings.soundEnabled) {
            if (autoAdvance)
                showIntro(5, true);
            network.requestRosterVersion();
            return;
        }
        if (autoAdvance)
            showIntro(4, true);
        network.requestRoster();
    }

    /**
     * Saves settings and, when backupSettings took a copy, brings groups and layouts in line with
     * what changed; without a copy it only saves. The phone-book change runs before the Chats
     * change, so the Chats index uses the new phone-book state: with a phone book shown, turning
     * offlineMode on removes index 1, with none, index 0.
     */
    public static void applySettings() {
        ChatUtil.saveSettings(settings);
        if (previousSettings != null) {
            // connectInProgress on settings hides the phone-book group, which always sits at index
            // 0.
            if (settings.connectInProgress != previousSettings.connectInProgress) {
                if (!settings.connectInProgress) {
                    addPhoneBookGroup();
                } else {
                    groups.removeElementAt(0);
                }
            }
            if (settings.offlineMode != previousSettings.offlineMode) {
                if (settings.offlineMode) {
                    int id = !settings.connectInProgress && Nimbuzz.hasPhoneBook() ? 1 : 0;
                    groups.removeElementAt(id);
                } else {
                    addChatsGroup();
                }
            }
            // Display options reach every ordinary group. A changed group set needs
            // mainList.rebuild, so mainList must exist then; otherwise refreshing the list is
            // enough.
            if (settings.sortAlphabetically != previousSettings.sortAlphabetically
                    || settings.supportsVibration != previousSettings.supportsVibration
                    || settings.offlineMode != previousSettings.offlineMode
                    || settings.connectInProgress != previousSettings.connectInProgress) {
                int size = groups.size();
                for (int i = getFirstIndex(); i < size; i++) {
                    ((ContactGroup) groups.elementAt(i)).setDisplayOptions(settings.sortAlphabetically,
                            settings.supportsVibration);
                }
                if (settings.offlineMode == previousSettings.offlineMode
                        && settings.connectInProgress == previousSettings.connectInProgress) {
                    refreshMainList();
                } else {
                    mainList.rebuild();
                }
            }
            // Font or row-height changes lay out the open chat view, when it has entries, and home
            // again.
            if (settings.fontSize != previousSettings.fontSize || settings.rowHeight != previousSettings.rowHeight) {
                if (rosterView != null && rosterView.getItems() != null && rosterView.getItems().size() > 0) {
                    rosterView.updateFontLayout();
                    rosterView.initView();
                }
                MainScreen mc = mainList;
                if (mc != null) {
                    mc.resetLayout();
                    mc.relayout();
                }
            }
            previousSettings = null;
        }
    }

    /**
     * Puts a contact into the table and its groups. Precondition: loadRoster has built groups with
     * the all-contacts group last, since new groups go just before the last element and the
     * contact ends in that group.
     */
    public void addContact(Contact2 contact) {
        contactTable.put(contact.jid, contact);
        if (contact.groups != null) {
            for (int i = 0; i < contact.groups.length; i++) {
                String id = contact.groups[i];
                // Each named group other than the all-contacts one is created on first use;
                // findGroup skips phone book and Chats, so a roster group named like them gets a
                // group of its own.
                if (id != null && !id.equals(getText(10004))) {
                    ContactGroup group = findGroup(id);
                    if (group == null) {
                        group = new ContactGroup(id);
                        group.setDisplayOptions(settings.sortAlphabetically, settings.supportsVibration);
                        if (groups.size() > 0) {
                            groups.insertElementAt(group, groups.size() - 1);
                        } else {
                            groups.addElement(group);
                        }
                    }
                    group.addContact(contact);
                }
            }
        }

        // Service groups are matched by name over the whole list, phone book and Chats included,
        // and a new one is built with true as second argument.
        int found = -1;
        for (int j = 0; j < groups.size(); j++) {
            if (((Component) groups.elementAt(j)).name.equals(contact.serviceName)) {
                found = j;
                break;
            }
        }

        if (found == -1) {
            ContactGroup g = new ContactGroup(contact.serviceName, true);
            g.addContact(contact);
            g.setDisplayOptions(settings.sortAlphabetically, settings.supportsVibration);
            groups.insertElementAt(g, groups.size() - 1);
        } else {
            ((ContactGroup) groups.elementAt(found)).addContact(contact);
        }

        // The all-contacts group is found through its localised name, text 10004, the same text
        // loadRoster gave it.
        findGroup(getText(10004)).addContact(contact);
    }

    /**
     * Marks the entry matching by identity in the chat view, using the setter of its kind, then
     * shows the room or contact in the home list's recent bar; mainList must exist.
     */
    private void markActivity(Object o) {
        if (rosterView != null) {
            Vector data = rosterView.getItems();
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    Object listedChat = data.elementAt(i);
                    if (listedChat != o)
                        continue;
                    if (listedChat instanceof Contact2) {
                        ((Contact2) listedChat).setInRoster(true);
                    } else if (listedChat instanceof Component) {
                        ((Component) listedChat).setVisible(true);
                    } else if (listedChat instanceof ContactEntry) {
                        ((ContactEntry) listedChat).setSelected(true);
                    }
                    break;
                }
            }
        }

        if (o instanceof ContactEntry) {
            ContactEntry room = (ContactEntry) o;
            mainList.recentBar.showRoom(room, null, null);
        }
        if (o instanceof Contact2) {
            Contact2 c = (Contact2) o;
            mainList.recentBar.showContact(c);
        }
    }

    /**
     * Builds a list of contacts sorted by lowercased display name with an insertion sort; a name
     * equal to one already placed goes before it. Adding "bob", then "Ann", then "ann" gives ann,
     * Ann, bob. connectedOnly keeps chattable contacts only, and an empty table gives null, not an
     * empty vector.
     */
    public Vector getAccountList(boolean connectedOnly) {
        int size = contactTable.size();

        if (contactTable != null && size > 0) {
            Vector sortedItems = new Vector(size);
            Enumeration h = contactTable.elements();
            for (int i = 0; i < size; i++) {
                Contact2 listedContact = (Contact2) h.nextElement();

                if (connectedOnly && !listedContact.isChattable())
                    continue;
                if (sortedItems.size() != 0) {
                    boolean inserted = false;
                    int lastI = sortedItems.size();
                    for (int j = 0; j < lastI; j++) {
                        Contact2 item = (Contact2) sortedItems.elementAt(j);

                        String title1 = listedContact.getDisplayName();
                        String title2 = item.getDisplayName();
                        if (title1.toLowerCase().compareTo(title2.toLowerCase()) <= 0) {
                            sortedItems.insertElementAt(listedContact, j);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        sortedItems.addElement(listedContact);
                    }
                } else
                    sortedItems.addElement(listedContact);
            }
            return sortedItems;
        }
        return null;
    }

    /**
     * Replaces every occurrence from left to right, rebuilding the string each time. The search
     * resumes after the inserted replacement, so a pattern inside it stays as it is. Example:
     * ("Hi {0}", "{0}", "Bob") gives "Hi Bob". A null replacement throws NullPointerException.
     */
    private static String replaceAll(String input, String pattern, String replacement) {
        int len = replacement.length();
        int start = 0;
        int idx;
        while ((idx = input.indexOf(pattern, start)) != -1) {
            StringBuffer s = new StringBuffer(pattern.length() + len);

            String beforeMatch = input.substring(0, idx);
            if (!beforeMatch.equals(""))
                s.append(beforeMatch);
            s.append(replacement);

            String end = input.substring(idx + pattern.length());
            if (!end.equals(""))
                s.append(end);
            // Worked: input "{0}{0}", pattern "{0}", replacement "x": the first match at 0 gives
            // "x{0}" and start 1, the second match gives "xx" and the loop ends.
            start = idx + len;
            input = s.toString();
        }
        return input;
    }

    /**
     * Dialog type 40 is used for alertOnly and 3 otherwise. With forceShow while an undismissable
     * status screen is up, the message is parked in pendingPopup, replacing any parked one, for
     * showPendingPopup; otherwise it becomes the popup at once.
     */
    public void showMessage(String message, boolean alertOnly, boolean forceShow) {
        boolean ui = true;
        if (currentScreen != null && currentScreen instanceof StatusScreen && forceShow
                && !((StatusScreen) currentScreen).isDismissable())
            ui = false;
        int type = 3;
        if (alertOnly)
            type = 40;
        if (!ui) {
            if (pendingPopup != null) {
                synchronized (pendingPopup) {
                    pendingPopup = null;
                    pendingPopup = new StatusScreen(type, null, message, self);
                    return;
                }
            }
            pendingPopup = new StatusScreen(type, null, message, self);
            return;
        }
        showDialog(type, null, message, self);
    }

    /**
     * Type 1 ends one contact request: the head of the queue is dropped and the next request
     * shown; with none left, the saved deferredScreen returns, home refreshed if it is home, or
     * home itself when nothing was saved. pendingContacts must exist.
     */
    public void onRequestHandled(int type, int result) {
        if (type == 1) {
            synchronized (pendingContacts) {
                if (pendingContacts.size() > 0) {
                    pendingContacts.removeElementAt(0);
                }
            }
            Contact2 c = firstPendingContact();
            if (c != null) {
                showContactSettings(1, c, false);
                return;
            }
            if (deferredScreen == null) {
                goBack();
                mainList.refresh();
                return;
            }
            if (deferredScreen instanceof MainScreen)
                mainList.refresh();
            nextScreen = deferredScreen;
            setCurrentScreen(deferredScreen);
            deferredScreen = null;
        }
    }

    /**
     * Answer to a request for someone else's profile. For a result (3), a profile whose isComplete
     * is true counts as not found; otherwise the answer id picks the style: "NOthrPrflFS" 6,
     * "NOthrPrflFR" 7, "NOthrPrflFCR" 8, else 5. For an error (4), code 10 counts as not found and
     * other codes show the server text or 9501.
     */
    private void handleOtherProfile(IqStanza iq, int from) {
        restoreScreen();
        if (from != 4) {
            if (from == 3) {
                UserProfile up = ChatUtil.getProfile(iq);
                if (up.isComplete()) {
                    showProfileNotFound(iq);
                    return;
                }
                int style = 5;
                up.owner = targetContact;
                if (!iq.getId().equals("NOthrPrflFS")) {
                    if (!iq.getId().equals("NOthrPrflFR")) {
                        if (iq.getId().equals("NOthrPrflFCR"))
                            style = 8;
                    } else {
                        style = 7;
                    }
                } else {
                    style = 6;
                }
                showProfileScreen(style, up, false, false);
                return;
            }
        } else {
            if (ChatUtil.getErrorCode(iq) != 10) {
                String msg = ChatUtil.getErrorText(iq);
                if (msg == null)
                    msg = getText(9501);
                showMessage(msg, true, false);
                return;
            }
            showProfileNotFound(iq);
        }
    }

    /**
     * Answer to a request for the own profile; the id "NPrflLG" marks a background fetch that
     * opens no screen. A result stores status text and nickname on the account; an error with code
     * 10 opens an empty profile to fill in, other errors end any loading and show the text.
     */
    public void handleOwnProfile(IqStanza iq, int from) {
        String type = iq.getId();
        boolean background = false;
        if (type != null && "NPrflLG".equals(type))
            background = true;
        if (from == 4) {
            if (!background) {
                if (ChatUtil.getErrorCode(iq) != 10) {
                    String msg = ChatUtil.getErrorText(iq);
                    if (msg == null) {
                        msg = getText(9501);
                    }
                    if (loading)
                        finishLoading();
                    showMessage(msg, true, false);
                    return;
                }
                showProfileScreen(getProfileMode(iq), new UserProfile(), iq.getId().equals("NPrflWG"), false);
                restoreScreen();
            }
        } else if (from == 3) {
            UserProfile up = ChatUtil.getProfile(iq);
            currentAccount.setStatusMessage(up.statusText);
            currentAccount.setStatusExtra(up.nickname);
            if (!background) {
                showProfileScreen(getProfileMode(iq), up, iq.getId().equals("NPrflWG"), false);
                restoreScreen();
                return;
            }
        }
    }

    /**
     * Answer to a profile save. On success the values held in pendingAccountName and
     * pendingStatusText reach the account once, home is laid out again if any changed, and
     * afterProfileUpdate leaves the screen. On error it leaves first and then shows the text, so
     * the message lies on top.
     */
    public void handleProfileUpdate(IqStanza iq, int from) {
        if (from != 4) {
            if (from == 3) {
                boolean refresh = false;
                if (pendingAccountName != null) {
                    currentAccount.setStatusMessage(pendingAccountName);
                    pendingAccountName = null;
                    refresh = true;
                }
                if (pendingStatusText != null) {
                    refresh = true;
                    currentAccount.setStatusExtra(pendingStatusText);
                    pendingStatusText = null;
                }
                if (refresh)
                    mainList.relayout();
                afterProfileUpdate(iq);
                return;
            }
        } else {
            String msg = ChatUtil.getErrorText(iq);
            if (msg == null)
                msg = getText(9501);
            afterProfileUpdate(iq);
            showMessage(msg, true, false);
        }
    }

    /**
     * Builds the summary popup from the counters, recounted first when refresh is true; slots 3
     * and 4 are not listed. Example: counters[0] 2 and counters[6] 1 give text 14001, then "2 "
     * with text 14002 and "1 " with text 14006 on new lines. Nothing shows when the listed slots
     * are all 0 or while loading.
     */
    public void showNotificationSummary(boolean refresh) {
        if (refresh)
            updateCounters();
        boolean hasUnread = false;

        StringBuffer buf = new StringBuffer();
        buf.append(getText(14001));

        if (counters[0] > 0) {
            buf.append("\n").append(counters[0]).append(" ").append(getText(14002));
            hasUnread = true;
        }
        if (counters[1] > 0) {
            buf.append("\n").append(counters[1]).append(" ").append(getText(14003));
            hasUnread = true;
        }
        if (counters[2] > 0) {
            buf.append("\n").append(counters[2]).append(" ").append(getText(14004));
            hasUnread = true;
        }
        if (counters[5] > 0) {
            buf.append("\n").append(counters[5]).append(" ").append(getText(14005));
            hasUnread = true;
        }
        if (counters[6] > 0) {
            hasUnread = true;
            buf.append("\n").append(counters[6]).append(" ").append(getText(14006));
        }
        if (hasUnread && !loading)
            showDialog(Command2.create(1, buf.toString(), this, currentScreen, null, getText(1103), getText(1104), null));
    }

    /**
     * Type 1 only brings the canvas forward unless the text box is up. Type 2 adds the chat sound
     * and vibration; type 3 plays sound and vibration except while loading; type 5 the
     * ready-to-call sound. Type 4 starts the call alert with looped sound and a timer firing now
     * and every 4000 ms, with queueCounter at 10. A sound or vibration runs only when its setting
     * is above 0.
     */
    public void playAlert(int type) {
        switch (type) {
        case 1:
            if (textBox != null && textBox.isShown())
                break;
            showCanvas();
            break;
        case 2:
            if (textBox == null || !textBox.isShown())
                showCanvas();
            if (settings.pageLimit > 0)
                resources.playMedia("chat", settings.pageLimit);
            if (settings.vibrateDuration > 0) {
                vibrate(settings.vibrateDuration);
                return;
            }
            break;
        case 3:
            if (!loading) {
                if (settings.chatAlertMs > 0)
                    resources.playMedia("chat", settings.chatAlertMs);
                if (settings.alertMillis > 0) {
                    vibrate(settings.alertMillis);
                    return;
                }
            }
            break;
        case 4:
            showCanvas();
            if (settings.callTimeout > 0) {
                resources.onMessage("call");
                resources.startLoop(settings.callTimeout);
            }
            pollTimer = new Timer();
            queueCounter = 10;
            pollTimer.schedule(new RefreshTask(this, null), 0L, 4000);
            return;
        case 5:
            if (settings.callTimeout > 0)
                resources.playMedia("readytocall", settings.callTimeout);
            if (settings.callDelay > 0) {
                vibrate(settings.callDelay);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles the confirming command of a dialog, chosen by its id; ids not listed do nothing.
     */
    public void setC(int id) {
        if (id == 14) {
            boolean success = true;
            // Id 14 opens the stored download url and quits once the request went through; a
            // missing connection shows text 6074 with the url.
            try {
                if (wapUrl != null)
                    Nimbuzz.getInstance().platformRequest(wapUrl);
            } catch (ConnectionNotFoundException ex) {
                success = false;
                showMessage(getFormattedText(6074, wapUrl), false, false);
            }
            if (success) {
                Nimbuzz.quit();
                return;
            }
            return;
        }
        if (id == 9 || id == 10) {
            restoreScreen();
            connect(this, true);
            return;
        }
        if (id == 2 || id == 3 || id == 40) {
            restoreScreen();
            return;
        }
        if (id == 44) {
            showAccountScreen(18);
            return;
        }
        if (id == 43 || id == 46) {
            showAccountScreen(24);
            return;
        }
        // Ids 53 and 54 open redirectUrl; the midlet quits only when platformRequest returns true,
        // which in MIDP asks it to exit first. Any exception shows text 9503.
        if (id == 53 || id == 54) {
            if (redirectUrl != null) {
                try {
                    boolean done = Nimbuzz.getInstance().platformRequest(redirectUrl);
                    restoreScreen();
                    if (done)
                        Nimbuzz.quit();
                    return;
                } catch (Exception ex) {
                    showMessage(getText(9503), true, false);
                }
            }
            return;
        }
        if (id == 7) {
            openSettingsPage(10);
            restoreScreen();
            return;
        }
        if (id == 58) {
            startCaptureTimer();
            return;
        }
        // Id 62 starts a camera capture: connectInProgress on this instance marks it and a 5000 ms
        // timer runs in mode 63; onDataReceived, onErrorWithFlag and onTimerExpired read these.
        if (id == 62) {
            connectInProgress = true;
            pageLimit = 63;
            requestTimer = new ChatUtil((ResultListener) this);
            requestTimer.start(5000);
            return;
        }
        if (id == 61) {
            startCaptureTimer();
            return;
        }
    }

    /**
     * Handles the cancelling command of a dialog. Unlike setC, an id not listed here quits the
     * midlet, so a new dialog id needs its own case.
     */
    public void setX(int id) {
        if (id == 1) {
            disconnect(true, false);
            return;
        }
        if (id == 9 || id == 10) {
            Nimbuzz.destroy();
            return;
        }
        if (id == 14 || id == 53 || id == 54) {
            restoreScreen();
            return;
        }
        if (id == 35) {
            restoreScreen();
            return;
        }
        if (id == 44) {
            showStatusFor(32, this);
            return;
        }
        if (id == 43) {
            restoreScreen();
            return;
        }
        if (id == 46) {
            showRosterScreen();
            return;
        }
        if (id == 38) {
            restoreScreen();
            return;
        }
        if (id == 7) {
            exitPending = false;
            showMediaForm();
            return;
        }
        if (id == 59) {
            if (requestTimer != null) {
                requestTimer.cancel();
            }
            return;
        }
        // Id 63 makes the capture popup closable, stops the timer and shows dialog 62 again.
        if (id == 63) {
            resetPopup();
            if (requestTimer != null) {
                requestTimer.stop();
            }
            showStatusFor(62, this);
            return;
        }
        if (id == 61) {
            goBack();
            return;
        }
        if (id == 62 || id == 58) {
            restoreScreen();
            return;
        }
        Nimbuzz.quit();
    }

    /**
     * reconnecting, set by onStateChanged, brings back the remembered roster screen once instead
     * of the main list.
     */
    public void goBack() {
        // An empty or missing current group is replaced by the all-contacts group, found by text
        // 10004.
        if (currentGroup == null || currentGroup.getContactCount() == 0)
            currentGroup = findGroup(getText(10004));
        if (loading)
            loading = false;
        if (overlay != null)
            overlay.stop();
        loginForm = null;
        overlay = null;
        // Normal case: home becomes both current and return screen, a parked message shows over
        // it, and the remembered screens and the request timer are dropped.
        if (!reconnecting) {
            ensureMainScreen();
            nextScreen = mainList;
            currentScreen = mainList;
            mainList.show();
            showPendingPopup();
            pendingProfileScreen = null;
            pendingRosterView = null;
            requestTimer = null;
            return;
        }
        reconnecting = false;
        restorePendingRoster();
    }

    /**
     * Closes the popup and returns to nextScreen, or to a new login form in mode 2 if there is
     * none; an empty chat view gives way to home. setThumbHeight(-1) makes the next paint see a
     * changed command count and lay the screen out again.
     */
    public void restoreScreen() {
        if (popup != null)
            popup.onStop();
        if (nextScreen != null) {
            currentScreen = nextScreen;
        } else
            showLoginForm(2);
        popup = null;
        if (currentScreen != null) {
            if (currentScreen instanceof RosterScreen && rosterView.getItems().size() <= 0)
                currentScreen = mainList;
            currentScreen.setThumbHeight(-1);
            if (currentScreen == mainList) {
                if (loading)
                    loading = false;
                mainList.refresh();
            }
        }
        requestRepaint();
    }

    /**
     * Signs out but keeps the account name: history and saved roster are cleared, the account is
     * stored as not running with an empty jid, and the login form in mode 3 shows. suspended stops
     * accept until resume; rosterPending and deferredFlag make the next login reload the roster
     * through the intro. mainList is dropped, so it must be rebuilt by ensureMainScreen before
     * use.
     */
    public void logout() {
        suspended = true;
        pendingFlag = false;
        sessionFlag = false;
        rosterPending = true;
        deferredFlag = true;
        suspendedApp = true;
        loadStatusLine();
        network.logout();
        mainList = null;
        ChatUtil.clearHistory();
        ChatUtil.saveRoster(null);
        if (currentAccount == null) {
            currentAccount = ChatUtil.loadAccount();
        }
        currentAccount.running = false;
        currentAccount.jid = "";
        ChatUtil.saveAccount(currentAccount);
        loginDone = false;
        showLoginForm(3);
        if (knownRooms != null) {
            knownRooms.removeAllElements();
        }
    }

    /**
     * Picks the first screen from the saved account: none means registration with loginDone true,
     * so setup follows; a running account connects, after a prompt when loginMode is 3; a stopped
     * one shows the login form. For a running account loginDone stays true until setup was once
     * completed, since completeSetup sets settings.dialogDismissed.
     */
    public void startLogin() {
        currentAccount = ChatUtil.loadAccount();
        if (currentAccount != null) {
            setAccount(currentAccount, false);
            if (currentAccount.running) {
                loginDone = !settings.dialogDismissed;
                showIntro(1, true);
                if (settings.loginMode == 3) {
                    showDialog(18, null, null, getText(6039), null, null);
                    return;
                }
                connect(this, true);
                return;
            }
            loginDone = false;
            showLoginForm(3);
            showCanvas();
            return;
        }
        loginDone = true;
        showIntro(2, true);
        requestRegistration();
    }

    /**
     * Stores the chosen login mode with settings.reconnecting set, then connects at once for a
     * running account or shows the login form.
     */
    private void applyLoginMode(int mode) {
        settings.reconnecting = true;
        settings.loginMode = mode;
        ChatUtil.saveSettings(settings);
        if (currentAccount != null && currentAccount.running) {
            connect(this, true);
            return;
        }
        showLoginForm(3);
        showCanvas();
    }

    /**
     * Types 30 and 32 show notice 6068 only the first time, recorded in settings.supportsSnapshot;
     * exitPending then holds the form back until onMediaNoticeClosed shows it.
     */
    public void openMediaForm(int type, Vector media, boolean shareLocation, Contact2[] recipients, byte[] image,
            long audioDuration) {
        mediaSend = null;
        mediaSend = new MediaSendForm(type, media, shareLocation, recipients);
        mediaSend.setMediaData(image);
        mediaSend.setMediaLength(audioDuration);
        if (!settings.supportsSnapshot && (type == 30 || type == 32)) {
            settings.supportsSnapshot = true;
            ChatUtil.saveSettings(settings);
            showDialog(7, null, getText(6068), this);
            exitPending = true;
            return;
        }
        showMediaForm();
    }

    /**
     * Controller constructor. For audio, AMR is preferred and MIDI is the fallback; with neither,
     * mediaExtension stays null. On this instance clientVersion holds the chosen content type, and
     * supportsVibration tells whether there is a camera (it shows the photo and camera entries).
     */
    public ChatController(Nimbuzz midlet) {
        pageLimit = -1;
        int style = BaseScreen2.defaultFontIndex;
        mediaExtension = null;
        rowHeight = 0;
        pendingFlag = false;
        suspended = false;
        offlineMode = true;
        // self is set before the helpers below are built, so static methods and callbacks reached
        // from their constructors find this instance.
        self = this;
        ChatController.midlet = midlet;
        display = FakeDisplay.getDisplay(ChatController.midlet);
        network = new ChatUtil(this, this);
        emptyAccount = new BoshChat(false);
        contactTable = new Hashtable();
        accountState = new ChatUtil();
        platform = System.getProperty("microedition.platform");
        canvas = new GameCanvas(this);
        resources = new BaseScreen2(false);
        supportsVibration = BaseScreen2.supportsSnapshot();
        supportsSnapshot = BaseScreen2.supportsSnapshot();
        amrSupported = BaseScreen2.supportsMediaType("audio/amr");
        if (!amrSupported) {
            if (BaseScreen2.supportsMediaType("audio/midi")) {
                mediaExtension = "mid";
                clientVersion = "audio/midi";
            } else {
                mediaExtension = null;
            }
        } else {
            mediaExtension = "amr";
            clientVersion = "audio/amr";
        }
        boshChat = BoshChat.getInstance(this);
    }

    /**
     * A jid names someone else's profile and sets targetContact, a placeholder when unknown; null
     * asks for the own one. The progress dialog reports to profileScreen, created empty the first
     * time.
     */
    public void requestProfile(String jid, int mode) {
        if (jid != null) {
            targetContact = findContact(jid);
            if (targetContact == null) {
                targetContact = new Contact2(jid, null, null, "none", 8, null);
            }
        }
        if (profileScreen == null) {
            profileScreen = new ProfileScreen(2, new UserProfile(), false);
        }
        showDialog(1, null, null, getText(11014), profileScreen, null);
        network.setListener(this);
        network.requestProfile(jid, mode);
    }

    public void saveProfile(UserProfile profile, int mode) {
        showDialog(1, null, null, getText(11015), profileScreen, null);
        network.setListener(this);
        network.saveProfile(profile, mode);
    }

    /**
     * Avatar requests go out only while offlineMode is true on this instance; updateAvatarSetting
     * copies it from settings.loading after each login, and the constructor starts it at true.
     */
    public void requestAvatar(String jid, String hash) {
        if (offlineMode && jid != null && hash != null) {
            network.setListener(this);
            network.requestAvatar(jid, hash);
        }
    }

    public void updateAvatarSetting() {
        offlineMode = settings.loading;
        if (offlineMode) {
            network.setListener(this);
            network.requestAvatars();
        }
    }

    public void fetchAvatar(String jid) {
        if (offlineMode) {
            network.setListener(this);
            network.fetchAvatar(jid);
        }
    }

    public void dismissBlockingDialog() {
        if (dialog != null && dialog.isTransient()) {
            closeDialog();
        }
    }

    /**
     * The disconnection dialog appears unless it was dismissed (onError 2), and a 500 ms
     * periodic timer starts. On reconnect the timer stops only when nothing is counted and the
     * flag is clear, and the dismissal is forgotten.
     */
    public void setDisconnected(boolean disconnected) {
        connectionLost = disconnected;
        if (disconnected) {
            if (!dialogDismissed) {
                showDialog(Command2.create(2, getText(14501), this, currentScreen, getText(609), null, getText(1104),
                        null));
            }
            startReconnectTimer(500);
            return;
        }
        stopReconnectTimerIfIdle();
        if (dialog != null && dialog.isConnectionNotice()) {
            closeDialog();
        }
        dialogDismissed = false;
    }

    /**
     * A modal dialog stays: any new one is dropped while it is shown; otherwise the new one
     * replaces the current.
     */
    public void showDialog(Command2 cmd) {
        if (dialog == null || !dialog.isModal()) {
            if (dialog != null) {
                dialog = null;
            }
            dialog = cmd;
            requestRepaint();
        }
    }

    /**
     * Starts a connection with self as listener. deferredFlag from logout forces autoAdvance once;
     * skipRefresh true makes a connection error lead to a new attempt in onDisconnected.
     */
    public void connect(IntCallback callback, boolean advance) {
        if (!deferredFlag) {
            autoAdvance = advance;
        } else {
            autoAdvance = true;
            deferredFlag = false;
        }
        busy = false;
        exitRequested = false;
        skipRefresh = true;
        network.setListener(self);
        if (autoAdvance && overlay != null) {
            overlay.setState(1);
            requestRepaint();
        }
        network.connect();
    }

    /**
     * pendingType must be set first. Voice messages need AMR; without it text 13010 shows and
     * nothing is sent. The answer goes to mainList as listener.
     */
    public void requestFeature(IntCallback callback) {
        if (pendingType.equals("voicemessage") && !amrSupported) {
            showMessage(getText(13010), false, false);
            return;
        }
        showDialog(1, null, getText(6059), callback);
        network.setListener(mainList);
        network.sendFeatureRequest(pendingType);
    }

    /**
     * Only an answer with id "NOthrPrflFS" offers dialog 49 for targetContact; others show text
     * 11018.
     */
    private void showProfileNotFound(IqStanza iq) {
        if (!iq.getId().equals("NOthrPrflFS")) {
            showMessage(getText(11018), false, false);
            return;
        }
        showDialog(49, targetContact, getText(11018), pendingProfileScreen);
    }

    /**
     * Selects the chat in the chat view, created on first use, and shows it unless loading, when
     * only the selection changes.
     */
    public void openChat(Object chat) {
        selectChat(chat);
        if (!loading) {
            nextScreen = rosterView;
            setCurrentScreen(rosterView);
            chatVisible = false;
        }
        showPendingPopup();
        mainList.refresh();
    }

    public void showRosterScreen() {
        if (!loading && rosterView != null) {
            nextScreen = rosterView;
            setCurrentScreen(rosterView);
            chatVisible = false;
            mainList.refresh();
            showPendingPopup();
        }
    }

    public void restorePendingRoster() {
        if (pendingRosterView != null) {
            chatVisible = false;
            nextScreen = pendingRosterView;
            setCurrentScreen(nextScreen);
            pendingRosterView = null;
            showPendingPopup();
        }
    }

    public void showAccountSettings() {
        if (accountSettingsScreen != null) {
            nextScreen = accountSettingsScreen;
            setCurrentScreen(nextScreen);
        }
    }

    public void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * The timer keeps running while the connection is lost or anything is counted; getTotalCount
     * includes slot 4, so an unseen chat alone keeps it alive.
     */
    public void stopReconnectTimerIfIdle() {
        if (reconnectTimer != null && !connectionLost && getTotalCount() < 1) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Acts only while the call alert runs, and then also closes the overlay dialog.
     */
    public void stopCallAlert() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            resources.stopPlayer();
            resources.releasePlayer();
            closeDialog();
        }
    }

    /**
     * Inserts at index 0, the slot getPhoneBookGroup reads; saved entries fill it when any exist.
     */
    public static void addPhoneBookGroup() {
        AllContactsGroup phoneBook = new AllContactsGroup(getText(505));
        groups.insertElementAt(phoneBook, 0);
        UserProfile[] profiles = ChatUtil.loadPhoneBook();
        if (profiles != null) {
            phoneBook.setProfiles(profiles);
        }
    }

    /**
     * Empty text posts nothing; otherwise the chat is selected in the background when the chat
     * view is not shown, the text is posted under the sender's name and the entry marked.
     */
    public void appendChatMessage(Object chat, Contact2 sender, String text, String time) {
        if (text != null && text.length() > 0) {
            openChatInBackground(chat);
            rosterView.postMessage(chat, sender.getDisplayName(), text, time);
            markActivity(chat);
        }
    }

    /**
     * A chat state other than -1 reaches an existing chat view even when no text came.
     */
    public void appendContactMessage(Contact2 contact, String text, String time, int state) {
        if (state != -1 && rosterView != null) {
            rosterView.onChatState(contact, state);
        }
        if (text != null && text.length() > 0) {
            openChatInBackground(contact);
            rosterView.postMessage(contact, contact.getDisplayName(), text, time);
            markActivity(contact);
        }
    }

    /**
     * One StatusScreen exists at a time: the old one is stopped before the new one is built and
     * shown. nextScreen is left alone, so restoreScreen returns to the screen below the popup.
     */
    public void showDialog(int id, Contact2 contact, String text, IntCallback callback) {
        if (popup != null) {
            popup.onStop();
            popup = null;
        }
        popup = new StatusScreen(id, contact, text, callback);
        popup.init();
        setCurrentScreen(popup);
    }

    public void showDialog(int id, Contact2 contact, String title, String text, IntCallback callback,
            String extra) {
        if (popup != null) {
            popup.onStop();
            popup = null;
        }
        popup = new StatusScreen(id, contact, title, text, callback);
        popup.init();
        setCurrentScreen(popup);
    }

    /**
     * One RosterScreen2 is reused across modes and groups; init runs on every call.
     */
    public void showGroupList(int mode, ContactGroup group) {
        if (roomList == null) {
            roomList = new RosterScreen2(mode, group);
        } else {
            roomList.setMode(mode);
            roomList.setContact(group);
        }
        roomList.init();
        nextScreen = roomList;
        setCurrentScreen(roomList);
    }

    public void showRoomListMode(int mode) {
        if (roomList == null) {
            roomList = new RosterScreen2(mode);
        } else {
            roomList.setMode(mode);
        }
        roomList.init();
        nextScreen = roomList;
        setCurrentScreen(roomList);
    }

    /**
     * Replaces the login form and ends the intro overlay, so the form shows instead of the intro.
     */
    public void showLoginForm(int mode) {
        if (loginForm != null) {
            loginForm.setErrorText(null);
        }
        loginForm = new AccountFormScreen(mode);
        loginForm.init();
        nextScreen = loginForm;
        setCurrentScreen(loginForm);
        if (overlay != null) {
            overlay.stop();
        }
        overlay = null;
        requestRepaint();
    }

    public void showLoginFormWithError(int mode, String error) {
        loginForm = new AccountFormScreen(mode);
        loginForm.setErrorText(error);
        loginForm.init();
        nextScreen = loginForm;
        setCurrentScreen(loginForm);
        if (overlay != null) {
            overlay.stop();
        }
        overlay = null;
        requestRepaint();
    }

    public void showAccountScreen(int mode) {
        loginForm = null;
        AccountSettingsScreen screen = new AccountSettingsScreen(mode);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
        if (overlay != null) {
            overlay.stop();
        }
        overlay = null;
        requestRepaint();
    }

    /**
     * Marks setup as done in the stored settings, which makes startLogin set loginDone false from
     * then on, then shows account screen 20.
     */
    public void completeSetup() {
        loginForm = null;
        ChatController current = getSharedInstance();
        current.dialogDismissed = true;
        ChatUtil.saveSettings(current);
        showAccountScreen(20);
        if (overlay != null) {
            overlay.stop();
        }
        overlay = null;
    }

    public void requestRepaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void refreshMainList() {
        if (mainList != null) {
            mainList.refreshList();
        }
    }

    /**
     * Acts only while the chat view is neither current nor next: chatVisible is set, and when it
     * goes from false to true the home list is told to notify.
     */
    private void openChatInBackground(Object chat) {
        if (currentScreen != rosterView && nextScreen != rosterView) {
            boolean wasVisible = chatVisible;
            chatVisible = true;
            selectChat(chat);
            if (!wasVisible && mainList != null) {
                mainList.setNotify(true);
                mainList.markUpdated();
            }
        }
    }

    /**
     * Outside the chat view, the group chat is opened with a 3007 notice; inside it, the group is
     * marked and a 3014 notice goes to the conversation on screen.
     */
    public void notifyGroupMessage(ContactGroup group, Contact2 sender) {
        if (currentScreen != rosterView && nextScreen != rosterView) {
            openChat(group);
            rosterView.postNotice(group, "GROUP", getFormattedText(3007, sender.getDisplayName()));
            return;
        }
        rosterView.markItem(group);
        rosterView.postNotice(rosterView.getCurrentConversation(), "OTHER", getFormattedText(3014, sender.getDisplayName()));
    }

    public void selectChat(Object chat) {
        if (rosterView == null) {
            rosterView = new RosterScreen();
            rosterView.init();
        }
        rosterView.markItem(chat);
    }

    /**
     * Cancels the transfer and drops its queue under the queue's lock, then resets callTimeout to
     * 0 and lastPageToken to "0"; startTransfer calls it before each start.
     */
    public void stopTransfer() {
        if (transferThread != null) {
            transferThread.cancel();
        }
        Vector queue = messageQueue;
        if (queue != null) {
            synchronized (queue) {
                if (messageQueue != null) {
                    messageQueue.removeAllElements();
                    messageQueue = null;
                }
            }
        }
        callTimeout = 0;
        lastPageToken = "0";
        rosterSnapshot = null;
    }

    /**
     * Shows the parked message over whatever is current and forgets it; nextScreen is kept, so
     * closing it returns there.
     */
    private void showPendingPopup() {
        if (pendingPopup != null) {
            synchronized (pendingPopup) {
                pendingPopup.init();
                setCurrentScreen(pendingPopup);
                pendingPopup = null;
                return;
            }
        }
    }

    /**
     * notify is called while holding the queue's monitor, as Java requires, and wakes one thread
     * waiting on that queue.
     */
    public void wakeTransfer() {
        Vector queue = messageQueue;
        if (queue != null) {
            synchronized (queue) {
                queue.notify();
                return;
            }
        }
    }

    /**
     * Returns false only when a queue exists and already holds maxQueueSize entries: with 15
     * queued the 16th is refused. With no queue it returns true and stores nothing.
     */
    public boolean enqueueMessage(String message) {
        Vector queue = messageQueue;
        if (queue != null) {
            synchronized (queue) {
                if (messageQueue != null && messageQueue.size() < maxQueueSize) {
                    messageQueue.addElement(message);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    public static Contact2 firstPendingContact() {
        if (pendingContacts != null) {
            synchronized (pendingContacts) {
                if (pendingContacts.size() > 0) {
                    return (Contact2) pendingContacts.elementAt(0);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Looks only at ordinary groups from getFirstIndex on, matching the name exactly; null when
     * none matches.
     */
    public static ContactGroup findGroup(String name) {
        if (groups != null && groups.size() != 0) {
            for (int i = getFirstIndex(); i < groups.size(); i++) {
                ContactGroup group = (ContactGroup) groups.elementAt(i);
                if (group.name.equals(name)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing for null or a contact not in the table; otherwise removes it from the table and
     * from every ordinary group.
     */
    public void removeContact(Contact2 contact) {
        if (contact != null && contactTable.get(contact.jid) != null) {
            if (contactTable != null) {
                contactTable.remove(contact.jid);
            }
            int size = groups.size();
            for (int i = getFirstIndex(); i < size; i++) {
                ((ContactGroup) groups.elementAt(i)).removeContact(contact);
            }
        }
    }

    public void updateContactInGroups(Contact2 contact) {
        int size = groups.size();
        for (int i = getFirstIndex(); i < size; i++) {
            ((ContactGroup) groups.elementAt(i)).refreshContact(contact);
        }
    }

    /**
     * Copies the active flag onto the Chats entry equal to room; needs the Chats group, that is
     * settings.offlineMode off.
     */
    public void updateRoomState(ContactEntry room) {
        RecentItemList chats = getChatsGroup();
        int index = chats.indexOf(room);
        if (index != -1) {
            ((ContactEntry) chats.getItems().elementAt(index)).active = room.active;
        }
    }

    /**
     * Adds a room once and saves the whole Chats list on every call; needs the Chats group.
     */
    public void addRoom(ContactEntry room) {
        RecentItemList chats = getChatsGroup();
        if (chats.getItems().indexOf(room) == -1) {
            chats.addRecent(room);
        }
        ChatUtil.saveRooms(chats.toArray());
    }

    /**
     * The url stays in wapUrl for setC(14), which opens it when the user confirms.
     */
    public void offerDownload(IqStanza iq, String name) {
        wapUrl = ChatUtil.getDownloadUrl(iq);
        if (wapUrl != null) {
            showDialog(14, null, getFormattedText(4035, name), this);
        }
    }

    /**
     * A negative presence is raised to 0 so presence sends always get a valid value.
     */
    public void setAccount(BoshChat account, boolean open) {
        currentAccount = account;
        sessionOpen = open;
        if (currentAccount != null && currentAccount.presence < 0) {
            currentAccount.presence = 0;
        }
    }

    /**
     * The intro overlay, when present, replaces the screen entirely, unless a screen was set
     * after it (showIntro clears currentScreen): that one shows above the intro. The command
     * layout is recomputed only if reapplying the selection changed the command count: 5 with
     * commands, 0 without.
     */
    public void paint(Graphics graphics) {
        if (overlay == null || currentScreen != null) {
            if (currentScreen != null) {
                int commandCount = currentScreen.getThumbHeight();
                currentScreen.setThumbHeight(currentScreen.getScrollbarThumbHeight());
                if (currentScreen.getThumbHeight() != commandCount) {
                    if (currentScreen.getThumbHeight() > 0) {
                        BaseScreen2.setScrollbarWidth(5);
                    } else {
                        BaseScreen2.setScrollbarWidth(0);
                    }
                    currentScreen.resetItems();
                }
                currentScreen.draw(graphics);
            }
            return;
        }
        overlay.paint(graphics);
    }

    /**
     * getGameAction throws IllegalArgumentException for codes that are not valid keys; those map
     * to 0. Without a screen, the intro takes the key.
     */
    public void keyPressed(int keyCode) {
        // Without a screen the key goes to the intro; keyReleased, by contrast, gives the intro
        // nothing.
        if (currentScreen != null) {
            int gameAction;
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {
                gameAction = 0;
            }
            currentScreen.keyPressed(keyCode, gameAction);
        } else if (overlay != null) {
            overlay.__keyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (currentScreen != null) {
            int gameAction;
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {
                gameAction = 0;
            }
            currentScreen.keyReleased(keyCode, gameAction);
        }
    }

    public void openWapClient() {
        boolean success = true;
        String url = "http://services." + getDomain() + "/redir/mobile/wapclient";
        try {
            Nimbuzz.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            success = false;
            showDialog(3, null, getFormattedText(6033, url), this);
        }
        if (success) {
            new WapLaunchThread(this).start();
        }
    }

    public boolean isBlockedService(String service) {
        if (blockedList != null) {
            return blockedList.contains(service + "." + getDomain());
        }
        return false;
    }

    private boolean isKnownRoom(String room) {
        if (knownRooms.indexOf(room.toLowerCase()) == -1) {
            return false;
        }
        return true;
    }

    public boolean isSoftKeyCode(int keyCode) {
        if (keyCode != canvas.leftSoftKeyCode && keyCode != canvas.rightSoftKeyCode
                && keyCode != canvas.altRightSoftKeyCode && keyCode != canvas.altLeftSoftKeyCode) {
            return false;
        }
        return true;
    }

    /**
     * When the pressed key is one of the canvas soft keys, any override equal to one of them is
     * cleared, here and in BaseScreen2.
     */
    public void clearSoftKey(int keyCode) {
        if (keyCode == canvas.leftSoftKeyCode || keyCode == canvas.rightSoftKeyCode
                || keyCode == canvas.altLeftSoftKeyCode || keyCode == canvas.altRightSoftKeyCode) {
            if (softLeftKey == canvas.leftSoftKeyCode || softLeftKey == canvas.rightSoftKeyCode
                    || softLeftKey == canvas.altLeftSoftKeyCode || softLeftKey == canvas.altRightSoftKeyCode) {
                softLeftKey = 0;
                BaseScreen2.leftSoftKey = 0;
            }
            if (softRightKey == canvas.leftSoftKeyCode || softRightKey == canvas.rightSoftKeyCode
                    || softRightKey == canvas.altLeftSoftKeyCode || softRightKey == canvas.altRightSoftKeyCode) {
                softRightKey = 0;
                BaseScreen2.rightSoftKey = 0;
            }
        }
    }

    /**
     * Ids 1 and 2 close the overlay dialog; 2 also records the dismissal, so setDisconnected shows
     * no new one until the connection is back. Id 3 closes the query result, which must be
     * nextScreen as handleQuery leaves it.
     */
    public void onError(int id) {
        switch (id) {
        case 1:
        case 2:
            if (id == 2)
                dialogDismissed = true;
            closeDialog();
            requestRepaint();
            break;
        case 3:
            ((QueryResultScreen) nextScreen).close();
            return;
        default:
            break;
        }
    }

    /**
     * State 1 closes the overlay dialog and focuses home; a chat view on screen is remembered with
     * reconnecting set, so goBack returns to it.
     */
    public void onStateChanged(int state) {
        switch (state) {
        case 1:
            if (currentScreen instanceof RosterScreen) {
                pendingRosterView = (RosterScreen) currentScreen;
                reconnecting = true;
            }
            closeDialog();
            mainList.setFocused(true);
            break;
        default:
            break;
        }
    }

    /**
     * Id 1 disconnects without exiting; with the intro up it goes to intro step 9999, otherwise
     * dialog 9 or 10 shows depending on whether network.getState() is 2, and the disconnected flag
     * is cleared. Id 2 returns to the previous screen.
     */
    public void setY(int id) {
        if (id == 1) {
            disconnect(false, true);
            if (overlay != null) {
                showIntro(9999, true);
                return;
            }
            if (network.getState() != 2) {
                showDialog(9, null, null, self);
            } else {
                showDialog(10, null, null, self);
            }
            setDisconnected(false);
            return;
        }
        if (id == 2) {
            restoreScreen();
        }
    }

    /**
     * Ignored while suspended. A session still open is resumed with the account's name, jid and
     * nickname; otherwise a full login runs.
     */
    public void reconnect() {
        if (!suspended) {
            if (suspendedApp)
                suspendedApp = false;
            setDisconnected(false);
            requestRepaint();
            if (!sessionOpen) {
                network.login(currentAccount);
                return;
            }
            network.resumeSession(currentAccount.name, currentAccount.jid, currentAccount.nickname);
        }
    }

    /**
     * After an exit request the midlet is destroyed. A clean drop, or an error while skipRefresh
     * is set, reconnects, and a clean drop also shows the disconnected state unless suspendedApp
     * is set; an error with skipRefresh false stays disconnected.
     */
    public void onDisconnected(boolean error) {
        busy = false;
        if (!suspended) {
            if (exitRequested) {
                Nimbuzz.destroy();
                return;
            }
            if (!error || skipRefresh) {
                if (!error && !suspendedApp)
                    setDisconnected(true);
                requestRepaint();
                connect(this, false);
            }
        }
    }

    /**
     * Stores the decision, returns home when asked, and when allowed continues to the snapshot
     * recipient dialog, or to request screen 19 when showAvatars, the entry-point flag from
     * checkCameraAccess, is set, which is then cleared.
     */
    public void finishCameraSetup(boolean allowed, boolean recreate) {
        storeCameraDecision(allowed);
        if (recreate) {
            goBack();
        }
        if (allowed) {
            if (!showAvatars) {
                confirmSnapshotRecipients(pendingRoster);
                return;
            }
            showContactRequest(19, null);
            showAvatars = false;
        }
    }

    /**
     * A capture started by setC(62) tests camera access: an empty image stores a denial and shows
     * 13502, a real one opens media form 41. Other data is a picture or recording for form 40 with
     * the pending recipients.
     */
    public void onDataReceived(byte[] image, long audioDuration) {
        if (connectInProgress) {
            connectInProgress = false;
            if (image == null || image.length <= 0) {
                storeCameraDecision(false);
                goBack();
                showMessage(getText(13502), true, false);
                return;
            }
            openMediaForm(41, null, false, null, image, 0L);
        } else {
            openMediaForm(40, null, false, pendingRoster, image, audioDuration);
        }
        restoreScreen();
    }

    /**
     * Outside a capture, alert picks a message for security, I/O or media errors. During a capture
     * a security error shows 13011, and anything else stores a denial and shows 13502.
     */
    public void onErrorWithFlag(Exception ex, boolean alert) {
        if (!connectInProgress) {
            if (alert) {
                if (ex instanceof SecurityException) {
                    showMessage(getText(13011), true, false);
                } else if (ex instanceof IOException) {
                    showMessage(getText(13012), true, false);
                    return;
                } else if (ex instanceof MediaException) {
                    showMessage(getText(13013), true, false);
                    return;
                }
            }
            return;
        }
        connectInProgress = false;
        if (!(ex instanceof SecurityException)) {
            finishCameraSetup(false, false);
            showMessage(getText(13502), false, false);
            return;
        }
        showMessage(getText(13011), true, false);
    }

    /**
     * settings.exitPending means a decision is stored and settings.loadPending holds it: allowed
     * returns true, denied shows 13502. Without a decision, a device with a camera gets dialog 62
     * and showEntryPoint is kept for finishCameraSetup; without a camera 13502 shows. Only the
     * stored allowed case returns true.
     */
    public boolean checkCameraAccess(boolean showEntryPoint) {
        if (settings.exitPending) {
            if (settings.exitPending && !settings.loadPending) {
                showMessage(getText(13502), false, false);
                return false;
            }
            return true;
        }
        if (supportsSnapshot) {
            showStatusFor(62, this);
            showAvatars = showEntryPoint;
            return false;
        }
        showMessage(getText(13502), false, false);
        return false;
    }

    public void onError(Exception ex) {
        if (ex instanceof SecurityException) {
            showMessage(getText(12515), false, false);
        }
    }

    /**
     * An existing contact matching the name shows 5533; otherwise send(5, name, null, 0) goes out
     * and 11509 shows.
     */
    public void openContactByName(String name) {
        Contact2[] contacts = getContacts();
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].matchesJid(name)) {
                showDialog(3, null, getFormattedText(5533, contacts[i].getDisplayName()), this);
                return;
            }
        }
        network.send(5, name, null, 0);
        showMessage(getText(11509), false, false);
    }

    /**
     * fields needs at least three entries; when the first two are non-empty a result screen
     * becomes current and next, otherwise text 9509 with the title shows.
     */
    public void handleQuery(IqStanza iq) {
        String title = ChatUtil.getQueryTitle(iq);
        if (title == null)
            title = "";
        String[] fields = ChatUtil.getQueryFields(iq);
        if (!fields[0].equals("") && !fields[1].equals("")) {
            setCurrentScreen(nextScreen = new QueryResultScreen(title, fields[0], fields[1], fields[2]));
            return;
        }
        showMessage(getFormattedText(9509, title), true, false);
    }

    /**
     * The own avatar also goes on the account; every avatar is cached with its hash.
     */
    public void onPromptResult(Image icon, String jid, String hash) {
        if (getOwnBareJid().compareTo(jid) == 0)
            currentAccount.setAvatar(icon);
        boshChat.putAvatar(jid, hash, icon);
        requestRepaint();
    }

    public void updateRosterFromServer(Contact2[] contacts) {
        if (autoAdvance && popup != null)
            popup.activatePanel();
        loadRoster(contacts, false);
    }

    public void resetPopup() {
        if (popup != null) {
            popup.stopProgress();
            popup.setClosable(true);
            popup.refreshCommands();
            requestRepaint();
        }
    }

    public void clearStatusMessage() {
        if (accountState != null)
            accountState.registered = false;
    }

    public void releaseTextBox() {
        if (textBox != null) {
            textBox = null;
            System.gc();
        }
    }

    public void showTextBox() {
        if (textBox != null)
            display.setCurrent(textBox);
    }

    public void showPendingProfileScreen() {
        if (pendingProfileScreen != null) {
            nextScreen = pendingProfileScreen;
            setCurrentScreen(pendingProfileScreen);
        }
    }

    public void closeRoster() {
        chatVisible = false;
        pendingRosterView = null;
        rosterView = null;
        if (knownRooms != null) {
            knownRooms.removeAllElements();
        }
    }

    public AllContactsGroup getPhoneBookGroup() {
        if (!settings.connectInProgress && Nimbuzz.hasPhoneBook())
            return (AllContactsGroup) groups.elementAt(0);
        return null;
    }

    /**
     * Example: with a phone book and Chats shown, phone book is 0, Chats 1 and ordinary groups
     * start at 2; with neither, ordinary groups start at 0. Null when Chats is off.
     */
    public RecentItemList getChatsGroup() {
        if (!settings.offlineMode) {
            if (!settings.connectInProgress && Nimbuzz.hasPhoneBook())
                return (RecentItemList) groups.elementAt(1);
            return (RecentItemList) groups.elementAt(0);
        }
        return null;
    }

    private static int getFirstIndex() {
        int idx = 0;
        if (Nimbuzz.hasPhoneBook() && !settings.connectInProgress)
            idx++;
        if (!settings.offlineMode)
            idx++;
        return idx;
    }

    /**
     * Inserted right after the phone book when that is shown; saved rooms refill it.
     */
    public static void addChatsGroup() {
        RecentItemList recent = new RecentItemList("Chats");
        int idx = !settings.connectInProgress && Nimbuzz.hasPhoneBook() ? 1 : 0;
        groups.insertElementAt(recent, idx);
        ContactEntry[] rooms = ChatUtil.loadRooms();
        if (rooms != null) {
            recent.setAll(rooms);
        }
    }

    /**
     * backupSettings runs before the change so applySettings sees the old value and can compare.
     */
    public static void toggleSortOrder() {
        backupSettings();
        settings.sortAlphabetically = !settings.sortAlphabetically;
        applySettings();
    }

    /**
     * Ends loading: an open chat view with entries comes back, otherwise home; a waiting contact
     * request is shown next with deferredScreen set for the way back.
     */
    public void finishLoading() {
        loading = false;
        if (rosterView != null && rosterView.getItems() != null && rosterView.getItems().size() > 0) {
            showRosterScreen();
        } else {
            goBack();
        }
        Contact2 c = firstPendingContact();
        if (c != null) {
            deferredScreen = nextScreen;
            showContactSettings(1, c, false);
        }
    }

    /**
     * When soundEnabled is set on this instance through setSoundEnabled, only the network is
     * resumed and the flag cleared. Otherwise a UTF-8 probe sets utf8Supported, settings, stats
     * and the status line are loaded, login mode 1 or 2 is passed on, and startLogin runs.
     */
    public void startApplication() {
        if (soundEnabled) {
            soundEnabled = false;
            network.resume();
            return;
        }
        try {
            new String("test".getBytes(), "UTF-8");
            utf8Supported = true;
        } catch (UnsupportedEncodingException ex) {
            utf8Supported = false;
        }
        getSharedInstance();
        getStats();
        loadStatusLine();
        if (settings.loginMode > 0) {
            if (settings.loginMode != 1) {
                if (settings.loginMode == 2)
                    network.setLoginMode(2);
            } else {
                network.setLoginMode(1);
            }
        }
        startLogin();
    }

    /**
     * Re-decodes the string's default-encoded bytes as UTF-8; any failure returns the input
     * unchanged.
     */
    private static String toUtf8(String input) {
        if (input != null) {
            try {
                return new String(input.getBytes(), "UTF-8");
            } catch (Exception ex) {
            }
        }
        return input;
    }

    /**
     * Mode 59 and 30000 ms; on expiry onTimerExpired shows dialog 59.
     */
    public void startCaptureTimer() {
        if (requestTimer != null)
            requestTimer = null;
        pageLimit = 59;
        requestTimer = new ChatUtil((ResultListener) this);
        requestTimer.start(30000);
    }

    /**
     * exitPending from openMediaForm means a media form is held back and is shown now; otherwise
     * account screen 27 follows.
     */
    public void onMediaNoticeClosed() {
        if (exitPending && mediaSend != null) {
            exitPending = false;
            showMediaForm();
            return;
        }
        exitPending = false;
        showAccountScreen(27);
    }

    /**
     * Without a login in progress the midlet is destroyed at once; otherwise stats are saved and
     * disconnect logs out with exitRequested, so onDisconnected destroys later, or quits at once
     * when not connected.
     */
    public void exitApplication() {
        if (!busy) {
            Nimbuzz.destroy();
            return;
        }
        ChatUtil.saveStats(stats);
        disconnect(true, false);
    }

    public void showPhoneBook() {
        AllContactsGroup phoneBook = getPhoneBookGroup();
        if (phoneBook != null) {
            Vector data = phoneBook.getItems();
            if (data != null) {
                UserProfile[] profiles = new UserProfile[data.size()];
                data.copyInto(profiles);
                showItemSelection(9, profiles);
                return;
            }
        }
        showItemSelection(9, null);
    }

    public UserProfile[] getPhoneBookProfiles() {
        Vector data = null;
        if (getPhoneBookGroup() != null)
            data = getPhoneBookGroup().getItems();
        if (data != null && data.size() > 0) {
            UserProfile[] profiles = new UserProfile[data.size()];
            data.copyInto(profiles);
            return profiles;
        }
        return null;
    }

    /**
     * Every "{0}" is replaced: text "Hi {0}" with "Bob" gives "Hi Bob". An unknown key gives an
     * empty string because getText returns "".
     */
    public static String getFormattedText(int key, String param) {
        String value = getText(key);
        if (value != null)
            value = replaceAll(value, "{0}", param);
        if (value != null)
            return value;
        return "";
    }

    /**
     * Placeholders "{0}" up to "{n-1}" take params in order, so params must not be null; a key of
     * 0 or less gives "".
     */
    public static String formatText(int key, String[] params) {
        String value = null;
        if (key > 0) {
            value = getText(key);
            for (int i = 0; i < params.length; i++) {
                value = replaceAll(value, "{" + i + "}", params[i]);
            }
        }
        if (value != null)
            return value;
        return "";
    }

    /**
     * 1 gives text 10506 with the user or contact status label, 2 gives text 10505, anything else
     * an empty string.
     */
    private String getStatusLabel(int id, boolean user) {
        String status;
        if (user)
            status = getText(10508);
        else
            status = getText(5069);
        switch (id) {
        case 1:
            return getFormattedText(10506, status);
        case 2:
            return getText(10505);
        default:
            return "";
        }
    }

    /**
     * "42" gives 42; null, "-5" and "abc" give -1.
     */
    private static int parseSize(String value) {
        if (value == null) {
            return -1;
        }
        try {
            int n = Integer.parseInt(value);
            return n < 0 ? -1 : n;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Splits at the first '=' and the part before must equal key exactly: key "12" with line
     * "12=a=b" gives "a=b", line "120=x" gives null.
     */
    private static String parseEntry(String key, String line) {
        int index = line.indexOf("=");
        if (index > -1 && !line.equals("")) {
            String k = line.substring(0, index);
            String v = line.substring(index + 1);
            if (k.equals(key))
                return v;
        }
        return null;
    }

    /**
     * "Bob@Host/phone" is looked up as "bob@host".
     */
    public Contact2 findContact(String jid) {
        if (jid != null) {
            String bare = jid.toLowerCase();
            int idx = bare.indexOf("/");
            if (idx != -1)
                bare = bare.substring(0, idx);
            Object o = contactTable.get(bare);
            if (o != null)
                return (Contact2) o;
        }
        return null;
    }

    /**
     * The array is new and in the table's enumeration order, but it holds the stored contact
     * objects.
     */
    public Contact2[] getContacts() {
        Contact2[] ec = new Contact2[contactTable.size()];
        Enumeration e = contactTable.elements();
        int sz = contactTable.size();
        for (int i = 0; i < sz; i++) {
            ec[i] = (Contact2) e.nextElement();
        }
        return ec;
    }

    public MessageQueueWorker getStats() {
        if (stats == null) {
            stats = ChatUtil.loadStats();
            if (stats == null)
                stats = new MessageQueueWorker();
        }
        return stats;
    }

    /**
     * Loads the stored settings once; with none stored, the no-argument defaults are used and not
     * saved here.
     */
    public static ChatController getSharedInstance() {
        if (settings == null) {
            settings = ChatUtil.loadSettings();
            if (settings == null)
                settings = new ChatController();
        }
        return settings;
    }

    public static String getDomain() {
        if (network != null)
            return network.getDomain();
        return null;
    }

    public static int getPendingContactCount() {
        if (pendingContacts != null)
            return pendingContacts.size();
        return 0;
    }

    public void forwardToMediaForm(IqStanza iq, int code) {
        if (mediaSend != null)
            mediaSend.accept(iq, code);
    }

    public void showRoomInfo(Object chat, String info) {
        if (info != null && info.length() > 0) {
            rosterView.postNotice(chat, "ROOMINFO", info);
        }
    }

    /**
     * A running timer is kept and the new period ignored; the task first runs at once.
     */
    public void startReconnectTimer(long period) {
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
            PeriodicTask task = new PeriodicTask(this);
            reconnectTimer.schedule(task, 0L, period);
        }
    }

    /**
     * Frees memory, closes the connection and shows dialog 33 with texts 589 and 9505.
     */
    public static void collectGarbageAndShowStatus() {
        System.gc();
        Timer timer = self.reconnectTimer;
        if (network != null)
            network.closeConnection();
        self.showDialog(33, null, getText(589), getText(9505), self, null);
    }

    /**
     * Connected with exit: logout with exitRequested, so onDisconnected destroys; connected
     * without exit: the session is closed. Not connected with exit quits at once; otherwise
     * nothing happens.
     */
    public void disconnect(boolean exit, boolean refresh) {
        skipRefresh = refresh;
        if (network != null && network.isConnected()) {
            exitRequested = exit;
            if (exit) {
                network.logout();
                return;
            }
            network.closeSession();
        } else if (exit) {
            Nimbuzz.quit();
            return;
        }
    }

    public synchronized void onLoginModeChosen(int id, int action) {
        getStatusLabel(id, true);
        getStatusLabel(action, false);
        if (id == 1) {
            applyLoginMode(1);
        } else if (id != 2 || action != 0) {
            if (id == 2 && action == 1) {
                applyLoginMode(2);
                return;
            }
            if (id == 2 && action == 2) {
                showIntro(9999, false);
                return;
            }
        }
    }

    public void cancelConnect() {
        disconnect(false, true);
        if (autoAdvance)
            showIntro(9999, false);
    }

    /**
     * Creates home on first use; an existing one gets its layout redone on the next paint. Either
     * way it becomes the return screen.
     */
    public void ensureMainScreen() {
        if (mainList == null) {
            mainList = new MainScreen();
            mainList.refresh();
            mainList.init();
        } else
            mainList.setThumbHeight(-1);
        nextScreen = mainList;
    }

    /**
     * pageLimit on this instance is the timer mode: 59 shows dialog 59 with the pending
     * recipients, 63 shows dialog 63, and other values do nothing.
     */
    public void onTimerExpired() {
        if (pageLimit == 59) {
            showDialog(59, Contact2.merge(pendingRoster), null, this);
        } else if (pageLimit == 63) {
            showStatusFor(63, this);
            return;
        }
    }

    public void confirmSnapshotRecipients(Contact2[] recipients) {
        this.pendingRoster = recipients;
        showDialog(58, Contact2.merge(this.pendingRoster), null, this);
    }

    public void showContactInfo(Contact2 contact) {
        ChoiceScreen screen = new ChoiceScreen(contact);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showModeScreen(int state) {
        overlay = null;
        ModeScreen screen = new ModeScreen(state);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
        showCanvas();
    }

    /**
     * backupSettings runs first so that applySettings can later compare against the old values.
     */
    public void openSettingsPage(int page) {
        backupSettings();
        OptionsScreen screen = new OptionsScreen(page);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showOptionsPage(int id, int action) {
        backupSettings();
        OptionsScreen screen = new OptionsScreen(id, action);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showMessageScreen(int entry, boolean conversation) {
        MessageScreen screen = new MessageScreen(entry, conversation);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showItemSelection(int entry, UserProfile[] profiles) {
        ItemSelectionScreen screen = new ItemSelectionScreen(entry, profiles);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showItemSelectionFor(UserProfile[] profiles, boolean recordOnly) {
        ItemSelectionScreen screen = new ItemSelectionScreen(profiles, recordOnly);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showAccountScreenFor(int view, Object hint) {
        AccountSettingsScreen screen = new AccountSettingsScreen(view, hint);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showAccountScreenWithAction(int view, Object hint, int action) {
        AccountSettingsScreen screen = new AccountSettingsScreen(view, hint, action);
        screen.init();
        nextScreen = screen;
        setCurrentScreen(screen);
    }

    public void showChatRoomMenu(int view, BoshChat room, int page) {
        ChatRoomMenu menu = new ChatRoomMenu(view, room, page);
        menu.init();
        nextScreen = menu;
        setCurrentScreen(menu);
    }

    public void showChatRoomMenuFor(int view, BoshChat request, boolean hint) {
        ChatRoomMenu menu = new ChatRoomMenu(view, request, hint);
        menu.init();
        nextScreen = menu;
        setCurrentScreen(menu);
    }

    /**
     * accountSettingsScreen is replaced on each call; the presence handler reads the current
     * screen's mode to avoid stacking request screens.
     */
    public void showContactSettings(int view, Contact2 contact, boolean hint) {
        accountSettingsScreen = new AccountSettingsScreen2(view, contact, this, hint);
        accountSettingsScreen.init();
        nextScreen = accountSettingsScreen;
        setCurrentScreen(accountSettingsScreen);
    }

    public void showContactSettingsWithAction(int view, Contact2 contact, int action) {
        accountSettingsScreen = new AccountSettingsScreen2(view, contact, this, action);
        accountSettingsScreen.init();
        nextScreen = accountSettingsScreen;
        setCurrentScreen(accountSettingsScreen);
    }

    public void showContactSettingsFor(int view, Contact2 contact, Contact2[] contacts) {
        accountSettingsScreen = new AccountSettingsScreen2(view, contact, contacts, this);
        accountSettingsScreen.init();
        nextScreen = accountSettingsScreen;
        setCurrentScreen(accountSettingsScreen);
    }

    public void showSettingsFor(int view, Object hint) {
        accountSettingsScreen = new AccountSettingsScreen2(view, hint);
        accountSettingsScreen.init();
        nextScreen = accountSettingsScreen;
        setCurrentScreen(accountSettingsScreen);
    }

    public void showSettingsPage(int view, int action) {
        accountSettingsScreen = new AccountSettingsScreen2(view, action);
        accountSettingsScreen.init();
        nextScreen = accountSettingsScreen;
        setCurrentScreen(accountSettingsScreen);
    }

    public void showRecipientForm(int view, PacketListener callback) {
        recipientForm = new RecipientForm(view, callback);
        recipientForm.init();
        nextScreen = recipientForm;
        setCurrentScreen(recipientForm);
    }

    public void openMediaFormFor(int view, BoshChat recipient) {
        mediaSend = null;
        mediaSend = new MediaSendForm(view, recipient);
        showMediaForm();
    }

    public void openMediaFormWithFlags(int view, Vector media, boolean done, Contact2[] contacts, int flags) {
        mediaSend = null;
        mediaSend = new MediaSendForm(view, media, done, contacts, flags);
        showMediaForm();
    }

    private void openMediaFormForItems(int view, Vector media, boolean shareLocation) {
        mediaSend = null;
        mediaSend = new MediaSendForm(view, media, shareLocation);
        showMediaForm();
    }

    public void openMediaFormForChat(int view, BoshChat recipient, int entry) {
        mediaSend = null;
        mediaSend = new MediaSendForm(view, recipient, entry);
        showMediaForm();
    }

    /**
     * Clears both screens so paint and keys go to the new intro; the next show method replaces it.
     */
    public void showIntro(int step, boolean animated) {
        loginForm = null;
        currentScreen = null;
        nextScreen = null;
        overlay = new IntroCanvas(this);
        overlay.setState(step);
        overlay.setAnimating(animated);
        showCanvas();
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setPendingTime(long pendingTime) {
        this.pendingTime = pendingTime;
    }

    public void setDeferredScreen(BaseScreen2 deferredScreen) {
        this.deferredScreen = deferredScreen;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPendingProfileScreen(ProfileScreen pendingProfileScreen) {
        this.pendingProfileScreen = pendingProfileScreen;
    }

    public void setPendingRoster(RosterScreen pendingRosterView) {
        this.pendingRosterView = pendingRosterView;
    }

    public void setTargetContact(Contact2 targetContact) {
        this.targetContact = targetContact;
    }

    public void setContactsSnapshot(Contact2[] contactsSnapshot) {
        this.contactsSnapshot = contactsSnapshot;
    }

    public void setPendingRosterList(Contact2[] pendingRoster) {
        this.pendingRoster = pendingRoster;
    }

    public void setLoadPending(boolean loadPending) {
        this.loadPending = loadPending;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * exitPending records that a decision exists and loadPending whether it was yes;
     * checkCameraAccess reads both.
     */
    private void storeCameraDecision(boolean allowed) {
        connectInProgress = false;
        settings.exitPending = true;
        settings.loadPending = allowed;
        ChatUtil.saveSettings(settings);
    }

    /**
     * Copies the fields applySettings compares among others; the copy's unlisted fields hold
     * defaults, so any field applySettings starts comparing must be passed here too.
     */
    private static void backupSettings() {
        previousSettings = new ChatController(settings.sortAlphabetically, settings.supportsVibration,
                settings.callTimeout, settings.callDelay, settings.pageLimit, settings.vibrateDuration,
                settings.chatAlertMs, settings.alertMillis, settings.platform, settings.lastPageToken,
                settings.showAvatars, settings.amrSupported, settings.pendingSender, settings.sendOnEnter,
                settings.soundEnabled, settings.pendingAccountName, settings.loginMode, settings.fontSize,
                settings.rowHeight, settings.reconnecting, settings.ignoreNextError, settings.clientVersion,
                settings.pendingFlag, settings.offlineMode, settings.connectInProgress, settings.wapUrl,
                settings.supportsSnapshot, settings.exitPending, settings.loadPending, settings.suspended,
                settings.suspendedApp, settings.loading, settings.pendingStatusText);
    }

    /**
     * Default settings used when nothing is stored.
     */
    public ChatController() {
        callTimeout = 70;
        callDelay = 1600;
        pageLimit = 70;
        vibrateDuration = 200;
        chatAlertMs = 70;
        alertMillis = 800;
        platform = "";
        lastPageToken = "";
        showAvatars = true;
        pendingSender = "";
        soundEnabled = true;
        pendingAccountName = "";
        fontSize = 1;
        clientVersion = "0.0.0";
        suspended = true;
        wapUrl = "";
        loading = true;
        pendingStatusText = "";
        selectedUrl = "";
        providerCode = "";
        providerName = "";
    }

    /**
     * Every default is set first and then overwritten by the arguments, so fields without an
     * argument keep their defaults.
     */
    public ChatController(boolean sortAlphabetically, boolean supportsVibration, int callTimeout, int callDelay,
            int pageLimit, int vibrateDuration, int chatAlertMs, int alertMillis, String platform,
            String lastPageToken, boolean showAvatars, boolean amrSupported, String pendingSender,
            boolean sendOnEnter, boolean soundEnabled, String pendingAccountName, int loginMode, int fontSize,
            int rowHeight, boolean reconnecting, boolean ignoreNextError, String clientVersion, boolean pendingFlag,
            boolean offlineMode, boolean connectInProgress, String wapUrl, boolean supportsSnapshot,
            boolean exitPending, boolean loadPending, boolean suspended, boolean suspendedApp, boolean loading,
            String pendingStatusText) {
        this.callTimeout = 70;
        this.callDelay = 1600;
        this.pageLimit = 70;
        this.vibrateDuration = 200;
        this.chatAlertMs = 70;
        this.alertMillis = 800;
        this.platform = "";
        this.lastPageToken = "";
        this.showAvatars = true;
        this.pendingSender = "";
        this.soundEnabled = true;
        this.pendingAccountName = "";
        this.fontSize = 1;
        this.clientVersion = "0.0.0";
        this.suspended = true;
        this.wapUrl = "";
        this.loading = true;
        this.pendingStatusText = "";
        this.selectedUrl = "";
        this.providerCode = "";
        this.providerName = "";
        this.sortAlphabetically = sortAlphabetically;
        this.supportsVibration = supportsVibration;
        this.callTimeout = callTimeout;
        this.callDelay = callDelay;
        this.pageLimit = pageLimit;
        this.vibrateDuration = vibrateDuration;
        this.chatAlertMs = chatAlertMs;
        this.alertMillis = alertMillis;
        this.platform = platform;
        this.lastPageToken = lastPageToken;
        this.showAvatars = showAvatars;
        this.amrSupported = amrSupported;
        this.pendingSender = pendingSender;
        this.sendOnEnter = sendOnEnter;
        this.soundEnabled = soundEnabled;
        this.pendingAccountName = pendingAccountName;
        this.loginMode = loginMode;
        this.fontSize = fontSize;
        this.rowHeight = rowHeight;
        this.reconnecting = reconnecting;
        this.ignoreNextError = ignoreNextError;
        this.clientVersion = clientVersion;
        this.pendingFlag = pendingFlag;
        this.offlineMode = offlineMode;
        this.connectInProgress = connectInProgress;
        this.wapUrl = wapUrl;
        this.supportsSnapshot = supportsSnapshot;
        this.exitPending = exitPending;
        this.loadPending = loadPending;
        this.suspended = suspended;
        this.loading = loading;
        this.suspendedApp = suspendedApp;
        this.pendingStatusText = pendingStatusText;
    }

    /**
     * Stops any previous transfer first, then starts a new thread with a fresh queue; loadPending
     * on this instance is cleared for it.
     */
    public void startTransfer(String token, Contact2[] contacts) {
        stopTransfer();
        loadPending = false;
        lastPageToken = token;
        rosterSnapshot = contacts;
        messageQueue = new Vector();
        transferThread = new TransferThread(this);
        transferThread.start();
    }

    public void showContactRequest(int view, Contact2 contact) {
        showContactSettings(view, contact, false);
    }

    public void showProfileScreen(int id, Object context, boolean back, boolean chained) {
        showProfileScreenWithKeys(id, context, back, chained, 0, 0, 0);
    }

    /**
     * paintPending is set before the repaint request.
     */
    public void setNextScreen(BaseScreen2 screen) {
        nextScreen = screen;
        GameCanvas.paintPending = true;
        requestRepaint();
    }

    /**
     * Screen changes go through here or setNextScreen: paintPending tells the canvas the frame is
     * new before the repaint.
     */
    public void setCurrentScreen(BaseScreen2 screen) {
        currentScreen = screen;
        GameCanvas.paintPending = true;
        requestRepaint();
    }

    /**
     * Brings the canvas back after the text box or another displayable had the display.
     */
    public void showCanvas() {
        display.setCurrent(canvas);
        GameCanvas.paintPending = true;
        requestRepaint();
    }

    public void resetCanvas() {
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
    }

    /**
     * The text box takes the display; showCanvas returns to the screens afterwards.
     */
    public void openTextBox(LabelledTextField listener, TextCallback validator, String title, String text,
            int maxSize, int constraints, boolean showAccounts, String type, String pwd, boolean authorize) {
        textBox = new InputTextBox(title, text, maxSize, constraints, this, listener, validator, showAccounts,
                type, pwd, authorize);
        display.setCurrent(textBox);
    }

    /**
     * Replaces the profile screen; requestProfile's progress dialog reports to whichever one is
     * stored.
     */
    public void showProfileScreenWithKeys(int id, Object context, boolean back, boolean chained, int suggestedTextId,
            int leftSoftkeyId, int rightSoftkeyId) {
        if (profileScreen != null) {
            profileScreen = null;
        }
        profileScreen = new ProfileScreen(id, context, chained, suggestedTextId, leftSoftkeyId, rightSoftkeyId);
        profileScreen.init();
        nextScreen = profileScreen;
        setCurrentScreen(profileScreen);
    }

    /**
     * Id 3 sets the third form argument true. With sortAlphabetically on this instance the
     * item-only form opens; otherwise recipients come from contactsSnapshot when set, form type 1,
     * or from the home selection, type 0.
     */
    public void onListReceived(int id, Vector recipients) {
        restoreScreen();
        boolean resume = id == 3;
        if (!resume) {
            if (sortAlphabetically) {
                openMediaFormForItems(0, recipients, false);
                return;
            }
            if (contactsSnapshot == null) {
                openMediaForm(0, recipients, false, mainList.getSelectedContacts(), null, 0L);
                return;
            }
            openMediaForm(1, recipients, false, (Contact2[]) contactsSnapshot, null, 0L);
            return;
        }
        if (sortAlphabetically) {
            openMediaFormForItems(0, recipients, true);
            return;
        }
        if (contactsSnapshot != null) {
            openMediaForm(1, recipients, true, (Contact2[]) contactsSnapshot, null, 0L);
            return;
        }
        openMediaForm(0, recipients, true, mainList.getSelectedContacts(), null, 0L);
    }

    /**
     * getUnreadCount sums these slots without slot 4; getTotalCount includes it.
     */
    public void updateCounters() {
        counters[0] = ChatUtil.countUnread(1);
        counters[1] = ChatUtil.countUnread(3);
        counters[2] = ChatUtil.countUnread(4);
        counters[3] = getPendingContactCount();
        counters[4] = chatVisible ? 1 : 0;
        counters[5] = ChatUtil.countUnread(6);
        counters[6] = ChatUtil.countUnread(7);
    }

    /**
     * A result sets settings.suspended from the answer and offlineMode to its opposite, then
     * saves; a failure changes nothing.
     */
    private void applyOfflineSetting(IqStanza iq, boolean failed) {
        if (!failed) {
            settings.suspended = ChatUtil.isOfflineEnabled(iq);
            settings.offlineMode = !settings.suspended;
            ChatUtil.saveSettings(settings);
        }
    }

    /**
     * Computed once and cached while non-zero: twice the font height, or, when the logo is taller
     * than the font, logo height plus 1 plus font height, raised to the placeholder avatar height
     * if larger. Example: font 12, logo 20, avatar 40 give 24, then 33, then 40.
     */
    public int getRowHeight() {
        if (rowHeight == 0) {
            short fontHeight = (short) BaseScreen2.getFontBySize((short) BaseScreen2.getDefaultFontIndex()).getHeight();
            rowHeight = fontHeight * 2;
            Image logo = resources.loadImage("nimbuzzonline");
            if (logo != null) {
                int height = logo.getHeight();
                if (height > fontHeight) {
                    rowHeight = height + 1 + fontHeight;
                }
            }
            Image img = resources.loadImage("no_avatar");
            if (img != null && img.getHeight() > rowHeight) {
                rowHeight = img.getHeight();
            }
        }
        return rowHeight;
    }

    /**
     * Loaded lazily; when loading gives null the next call tries again.
     */
    public ChatUtil getHistoryStore() {
        if (historyStore == null) {
            historyStore = ChatUtil.loadHistoryStore();
        }
        return historyStore;
    }

    /**
     * While loading, finishLoading picks the chat view or home; otherwise goBack shows home.
     */
    private void afterProfileUpdate(IqStanza iq) {
        if (!loading) {
            if (iq.getId() != null) {
                goBack();
                return;
            }
            goBack();
            return;
        }
        finishLoading();
    }

    /**
     * "NPrflSG" gives 10, "NPrflWG" 9, anything else 2.
     */
    private int getProfileMode(IqStanza iq) {
        String type = iq.getId();
        if (type != null) {
            if (type.equals("NPrflSG")) {
                return 10;
            }
            if (type.equals("NPrflWG")) {
                return 9;
            }
        }
        return 2;
    }

    /**
     * True only for role "moderator" with an affiliation that is neither "admin" nor "owner";
     * missing values give false.
     */
    private boolean isModerator(IncomingMessage msg) {
        String affiliation = ChatUtil.getAffiliation(msg.getChild("x"));
        String role = ChatUtil.getRole(msg.getChild("x"));
        if (affiliation != null && role != null && !affiliation.equals("admin") && !affiliation.equals("owner")
                && role.equals("moderator")) {
            return true;
        }
        return false;
    }

    /**
     * "call" gives 4, "chat" 5, anything else 6; type must not be null.
     */
    public int getRequestType(String type) {
        if (!type.equals("call")) {
            if (!type.equals("chat")) {
                return 6;
            }
            return 5;
        }
        return 4;
    }

    /**
     * Only a five-token list is read: tokens[3] "LSK:21" sets softLeftKey to 21 and tokens[4]
     * "RSK:22" softRightKey to 22; a non-number throws NumberFormatException.
     */
    public void applyKeyMapping(String[] tokens) {
        if (tokens.length == 5) {
            if (tokens[3].startsWith("LSK:")) {
                softLeftKey = Integer.parseInt(tokens[3].substring(4));
            }
            if (tokens[4].startsWith("RSK:")) {
                softRightKey = Integer.parseInt(tokens[4].substring(4));
            }
        }
    }

    /**
     * Failures print the stack trace and give null.
     */
    public static Image loadImage(String fileName) {
        try {
            return resources.loadImage(fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void closeDialog() {
        dialog = null;
        requestRepaint();
    }

    /**
     * mediaSend must have been set by one of the openMediaForm methods first.
     */
    private void showMediaForm() {
        nextScreen = mediaSend;
        mediaSend.init();
        setCurrentScreen(mediaSend);
    }

    public void setPendingFlag() {
        pendingFlag = true;
    }

    public void resume() {
        suspended = false;
    }

    public void onCameraCancelled() {
        connectInProgress = false;
        goBack();
        showMessage(getText(13505), false, false);
    }

    public void showExitDialog() {
        showDialog(Command2.create(3, getText(6076), this, currentScreen, getText(581), null, getText(1007), null));
    }

    public void startSelfTest() {
        new ChatUtil((ResultListener) this).runSelfTest();
    }

    public void loadAvatar(String jid) {
        new ChatUtil((Callback) this).requestAvatarFor(jid, boshChat.getCachedStatus(jid));
    }

    public void onMessage(String text) {
    }

    public void onResult(Command2 cmd) {
    }

    public void onRosterLoaded(UserProfile[] profiles) {
    }

    public void onCaptchaLoaded(Image image) {
    }

    public void onMessage(byte[] data) {
    }

    public void handleCommand(int code) {
    }

    public void handleResult(int code) {
    }

    public void onComplete(boolean complete) {
    }

    public static void setShowAvatars(boolean show) {
    }

    public static void attachMidlet(Nimbuzz midlet) {
    }

    /**
     * The connect callback continues the pending timer step exactly as onTimerExpired does.
     */
    public void onConnected() {
        onTimerExpired();
    }

    public void onDisconnected() {
    }

    public static void setParameters(String params) {
    }

    public void onPacket(int id, BoshChat account) {
    }

    public static void markCall() {
    }

    public static void markConference() {
    }

    public static void markDial() {
    }

    public static void markGroupLoad() {
    }

    public static void markMessageSend() {
    }

    public static void markSending() {
    }

    public static void markUploadStarted() {
    }

    public static void markVoiceStarted() {
    }

    public static void flushCache() {
    }

    public static void unusedHookKappa() {
    }

    public static void unusedHookLambda() {
    }

    public static void unusedHookMu() {
    }

    public static void unusedHookNu() {
    }

    public static void unusedHookXi() {
    }

    public static void unusedHookOmicron() {
    }

    public static void unusedHookPi() {
    }

    public static void unusedHookRho() {
    }

    public static void unusedHookSigma() {
    }

    public static void unusedHookTau() {
    }

    public static void unusedHookUpsilon() {
    }

    public static void unusedHookPhi() {
    }

    public static void unusedHookChi() {
    }

    public void loadStatusLine() {
        statusLine = ChatUtil.defaultStatusLine;
    }

    public void requestRegistration() {
        network.register();
    }

    public String[] getResourceNames() {
        return resources.getResourceNames();
    }

    public int getScreenWidth() {
        return canvas.getScreenWidth();
    }

    public int getScreenHeight() {
        return canvas.getScreenHeight();
    }

    public boolean isChatVisible() {
        return chatVisible;
    }

    public boolean isBusy() {
        return busy;
    }

    public ChatUtil getConnection() {
        return network;
    }

    public ChatUtil getAccount() {
        return accountState;
    }

    public IntroCanvas getOverlay() {
        return overlay;
    }

    public GameCanvas getCanvas() {
        return canvas;
    }

    public MainScreen getMainList() {
        return mainList;
    }

    public StatusScreen getPopup() {
        return popup;
    }

    public RosterScreen getRosterScreen() {
        return rosterView;
    }

    public BoshChat getCurrentAccount() {
        return currentAccount;
    }

    public ContactEntry getActiveRoom() {
        return activeRoom;
    }

    public Vector getGroupPrefixes() {
        return groupPrefixes;
    }

    public BaseScreen2 getCurrentScreen() {
        return currentScreen;
    }

    public BaseScreen2 getResources() {
        return resources;
    }

    public static BaseScreen2 getResourcesStatic() {
        return resources;
    }

    public static BaseScreen2 getCurrentScreenStatic() {
        return currentScreen;
    }

    public static ChatUtil getNetworkStatic() {
        return network;
    }

    public static ChatController getInstance() {
        return self;
    }

    public static boolean needsUtf8Recode() {
        return utf8Supported;
    }

    public static boolean isBusyStatic() {
        return busy;
    }

    public static Vector getPendingContacts() {
        return pendingContacts;
    }

    public static BoshChat getBoshChat() {
        return boshChat;
    }

    public static ChatController currentSettings() {
        return settings;
    }

    public static BaseScreen2 getNextScreen() {
        return nextScreen;
    }

    public static MediaSendForm getMediaSend() {
        return mediaSend;
    }

    public static FakeDisplay getDisplay() {
        return display;
    }

    public static InputTextBox getTextBox() {
        return textBox;
    }

    public BoshChat getEmptyAccount() {
        return emptyAccount;
    }

    public static Contact2[] getRosterSnapshot(ChatController controller) {
        return controller.rosterSnapshot;
    }

    public static short getQueueCounter(ChatController controller) {
        return controller.queueCounter;
    }

    public static int getCallTimeout(ChatController controller) {
        return controller.callTimeout;
    }

    public static boolean isLoadPending(ChatController controller) {
        return controller.loadPending;
    }

    public static String getLastPageToken(ChatController controller) {
        return controller.lastPageToken;
    }

    public static Vector getMessageQueue(ChatController controller) {
        return controller.messageQueue;
    }

    public String getMediaExtension() {
        return mediaExtension;
    }

    public String getLocale() {
        return locale;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public Command2 getDialog() {
        return dialog;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isSnapshotSupported() {
        return supportsSnapshot;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public void markActiveRoom() {
        useActiveRoom = true;
    }

    public void markSessionActive() {
        loginDone = true;
    }

    public static void setChatVisible(boolean visible) {
        chatVisible = visible;
    }

    public void setActiveRoom(ContactEntry room) {
        activeRoom = room;
    }

    public void setPendingRoomPassword(String password) {
        pendingRoomPassword = password;
    }

    public void setPendingRoomName(String name) {
        pendingRoomName = name;
    }

    public void showChatRoomForm(int id) {
        roomForm = new ChatRoomForm(id);
        roomForm.init();
        nextScreen = roomForm;
        setCurrentScreen(roomForm);
    }

    public void addSentBytes(int count) {
        stats.sentBytes += count;
    }

    public void addReceivedBytes(int count) {
        stats.receivedBytes += count;
    }

    public void showMessageScreenFor(int type) {
        showMessageScreen(type, false);
    }

    public static Vector setMessageQueue(ChatController controller, Vector value) {
        controller.messageQueue = value;
        return value;
    }

    // Text keys are grouped by numeric range into separate resource files.
    public static synchronized String getText(int code) {
        String result = null;
        // Codes below 1 give null. A code found neither in the cache nor in its file gives an
        // empty string and is read again next time, since only found texts are cached.
        if (code >= 1) {
            String key = String.valueOf(code);
            if (!textCache.containsKey(key)) {
                textBuffer = new StringBuffer(256);
                // The file follows the 500-wide range of the code: 6082 lies in 6001 to 6500 and
                // is read from /text_info.txt; codes above 16000 fall back to /title.txt.
                String path = "/title.txt";
                if (code >= 1 && code <= 500) {
                    path = "/application.txt";
                } else if (code > 500 && code <= 1000) {
                    path = "/title.txt";
                } else if (code > 1000 && code <= 1500) {
                    path = "/command.txt";
                } else if (code > 1500 && code <= 2000) {
                    path = "/text_authorization.txt";
                } else if (code > 2000 && code <= 2500) {
                    path = "/text_nimbuzz.txt";
                } else if (code > 2500 && code <= 3000) {
                    path = "/text_chatfield.txt";
                } else if (code > 3000 && code <= 3500) {
                    path = "/text_chat.txt";
                } else if (code > 3500 && code <= 4000) {
                    path = "/text_chatrooms.txt";
                } else if (code > 4000 && code <= 4500) {
                    path = "/text_menu.txt";
                } else if (code > 4500 && code <= 5000) {
                    path = "/text_serverconnection.txt";
                } else if (code > 5000 && code <= 5500) {
                    path = "/text_settings.txt";
                } else if (code > 5500 && code <= 6000) {
                    path = "/text_contact.txt";
                } else if (code > 6000 && code <= 6500) {
                    path = "/text_info.txt";
                } else if (code > 6500 && code <= 7000) {
                    path = "/text_sendmessage.txt";
                } else if (code > 7000 && code <= 7500) {
                    path = "/text_buzz.txt";
                } else if (code > 7500 && code <= 8000) {
                    path = "/text_template.txt";
                } else if (code > 8000 && code <= 8500) {
                    path = "/text_templatelist.txt";
                } else if (code > 8500 && code <= 9000) {
                    path = "/text_messagelist.txt";
                } else if (code > 9000 && code <= 9500) {
                    path = "/text_message.txt";
                } else if (code > 9500 && code <= 10000) {
                    path = "/text_error.txt";
                } else if (code > 10000 && code <= 10500) {
                    path = "/text_groups.txt";
                } else if (code > 10500 && code <= 11000) {
                    path = "/text_testconnection.txt";
                } else if (code > 11000 && code <= 11500) {
                    path = "/text_profile.txt";
                } else if (code > 11500 && code <= 12000) {
                    path = "/text_searchcontacts.txt";
                } else if (code > 12000 && code <= 12500) {
                    path = "/text_phonelist.txt";
                } else if (code > 12500 && code <= 13000) {
                    path = "/text_file.txt";
                } else if (code > 13000 && code <= 13500) {
                    path = "/text_voicemail.txt";
                } else if (code > 13500 && code <= 14000) {
                    path = "/text_testaudio.txt";
                } else if (code > 14000 && code <= 14500) {
                    path = "/text_popupnotification.txt";
                } else if (code > 14500 && code <= 15000) {
                    path = "/text_popupdisconnection.txt";
                } else if (code > 15000 && code <= 15500) {
                    path = "/month.txt";
                } else if (code > 15500 && code <= 16000) {
                    path = "/emoticon.txt";
                }
                try {
                    boolean found = false;
                    // Any exception while opening or reading lands in the empty catch below, and
                    // the result then stays null, giving "".
                    InputStream is = Nimbuzz.getResourceStream(path);
                    byte[] buffer = new byte[256];
                    while (true) {
                        // Reads 256 bytes at a time; each chunk is decoded on its own with the
                        // default encoding.
                        int len = is.read(buffer, 0, 256);
                        if (len == -1) {
                            break;
                        }
                        int i = -1;
                        int p = 0;
                        String data = new String(buffer, 0, len);
                        String value = null;
                        // Each complete line, with the fragment carried from the last chunk in
                        // front, is tested against the key; the loop stops at the first match or
                        // when no newline is left in the chunk.
                        do {
                            i = data.indexOf("\n", i + 1);
                            if (i == -1) {
                                break;
                            }
                            textBuffer.append(data.substring(p, i));
                            value = parseEntry(key, textBuffer.toString());
                            p = i + 1;
                            textBuffer = null;
                            textBuffer = new StringBuffer(256);
                        } while (value == null);
                        // The text after the last newline is carried into the next chunk.
                        textBuffer.append(data.substring(p, len));
                        if (value != null) {
                            found = true;
                            result = value;
                            break;
                        }
                        result = value;
                    }
                    String entry;
                    // A last line without a trailing newline is tested once the file has ended.
                    if (!found) {
                        String remaining = textBuffer.toString();
                        if (remaining.length() <= 0) {
                            entry = result;
                        } else {
                            entry = parseEntry(key, remaining);
                        }
                    } else {
                        entry = result;
                    }
                    result = entry;
                    is.close();
                    if (result != null) {
                        String unescaped;
                        try {
                            // A trailing carriage return from CRLF files is dropped, and the two
                            // characters backslash and n become a newline: "Line\nNext" with a
                            // literal backslash ends up as two lines.
                            if (result.charAt(result.length() - 1) == '\r')
                                result = result.substring(0, result.length() - 1);
                            unescaped = replaceAll(result, "\\n", "\n");
                        } catch (Exception ex) {
                            unescaped = result;
                        }
                        result = unescaped;
                        // Stored before toUtf8, so a cached text is recoded the same way on every
                        // read.
                        textCache.putBounded(key, result);
                    }
                } catch (Exception ex) {
                }
                textBuffer = null;
                if (result != null) {
                    return toUtf8(result);
                }
                return "";
            }
            return toUtf8((String) textCache.get(key));
        }
        return null;
    }

    public long getConnectTimeout() {
        return delayMillis;
    }

    public long getPendingTime() {
        return pendingTime;
    }

    /**
     * Full own jid, name@domain/resource; currentAccount must be set.
     */
    public String getOwnFullJid() {
        return currentAccount.name + "@" + network.getDomain() + "/" + ChatUtil.resource;
    }

    public String getOwnBareJid() {
        return currentAccount.name + "@" + network.getDomain();
    }

    /**
     * Sends the history store's limits through requestSyncRecords.
     */
    public static void pushCounters(ChatController controller) {
        int[] data = controller.getHistoryStore().getLimits();
        network.requestSyncRecords(data);
    }

    public static void setSupportsVibration(boolean enabled) {
        backupSettings();
        settings.supportsVibration = enabled;
        applySettings();
    }

    /**
     * Returns the value before decrementing: with queueCounter 10 it returns 10 and leaves 9.
     */
    public static short decrementQueue(ChatController controller) {
        return controller.queueCounter--;
    }

    /**
     * Returns the value before incrementing: with callTimeout 0 it returns 0 and leaves 1.
     */
    public static int incrementCallTimeout(ChatController controller) {
        return controller.callTimeout++;
    }

    public static int getUnreadCount() {
        return counters[0] + counters[1] + counters[2] + counters[3] + counters[5] + counters[6];
    }

    public static int getTotalCount() {
        return counters[0] + counters[1] + counters[2] + counters[3] + counters[4] + counters[5] + counters[6];
    }

    public static boolean isSortAlphaSetting() {
        return settings.sortAlphabetically;
    }

    public static boolean isVibrationEnabledSetting() {
        return settings.supportsVibration;
    }

    public static int getCurrentScreenWidth() {
        return currentScreen.getScreenWidth();
    }

    /**
     * Created on first use; the value is stored as an Integer under "presenceOnlineBuddies".
     */
    public static void setPresenceOnlineBuddies(int value) {
        if (presenceProps == null) {
            presenceProps = new Hashtable();
        }
        presenceProps.put("presenceOnlineBuddies", new Integer(value));
    }

    public void showStatusFor(int id, IntCallback callback) {
        showDialog(id, null, null, callback);
    }

    /**
     * A sign-in or registration from the login form decides afresh whether setup follows the
     * login; a new account sets loginDone again (markSessionActive, or the registration answer).
     */
    public void clearLoginFlag() {
        loginDone = false;
    }

    /**
     * The main screen, which goBack shows, exists once a session has begun.
     */
    public boolean hasPreviousScreen() {
        return mainList != null;
    }

    /**
     * Another user signs in: the settings go back to their defaults and are stored so.
     */
    public void resetSettings() {
        settings = new ChatController();
        ChatUtil.saveSettings(settings);
    }

    /**
     * A room about to be created takes no join password left over from an earlier join.
     */
    public static void resetPending() {
        pendingRoomPassword = null;
    }

    /**
     * The server holds no phone number any more: calls need a number again and buzz is withdrawn.
     */
    public void resetRegistration() {
        accountState.registered = false;
        accountState.number = "";
        statusLine = BaseScreen2.removeSubstring(" ", statusLine, ChatUtil.buzzFeature);
    }

    /**
     * After the canvas changed size the current screen lays out its items again.
     */
    public void updateLayout() {
        if (currentScreen != null) {
            currentScreen.resetAndRedraw();
        }
    }

    /**
     * Each tick of the call alert starts the call sound again if it has ended.
     */
    public void replayCallSound() {
        resources.startPlayer();
    }

    /**
     * A message parked by showMessage while the call alert was up; the alert shows it when it
     * ends, over the screen it returns to.
     */
    public StatusScreen getQueuedMessage() {
        return pendingPopup;
    }

    public void deliverMessage(StatusScreen message, BaseScreen2 returnTo) {
        nextScreen = returnTo;
        showPendingPopup();
    }

    /**
     * Each tick of the call alert redraws the screen.
     */
    public static void scheduleRefresh(ChatController controller) {
        controller.requestRepaint();
    }

    /**
     * The same rule as showMessage: no dialog replaces a status screen that cannot be dismissed.
     */
    public boolean canShowDialog() {
        return !(currentScreen instanceof StatusScreen) || ((StatusScreen) currentScreen).isDismissable();
    }

    /**
     * A background load reports its state and step; the screen showing it is redrawn.
     */
    public void updateProgress(int state, int step) {
        requestRepaint();
    }

    /**
     * Merges the history lists of types 1, 3, 4, 6 and 7 and the pending contact requests wrapped
     * as entries, in that order, and returns them sorted by BoshChat.sortContacts; these are the
     * same sources updateCounters counts.
     */
    public Vector collectVisibleContacts() {
        Vector offlineMessageEntries = ChatUtil.getHistory(1, false);
        Vector callEntries = ChatUtil.getHistory(3, false);
        Vector chatRequestEntries = ChatUtil.getHistory(4, false);
        Vector fileEntries = ChatUtil.getHistory(6, false);
        Vector voiceMessageEntries = ChatUtil.getHistory(7, false);
        Vector contactRequestEntries = BoshChat.wrapContacts(pendingContacts);

        Vector merged = new Vector();
        BoshChat.mergeInto(offlineMessageEntries, merged);
        BoshChat.mergeInto(callEntries, merged);
        BoshChat.mergeInto(chatRequestEntries, merged);
        BoshChat.mergeInto(fileEntries, merged);
        BoshChat.mergeInto(voiceMessageEntries, merged);
        BoshChat.mergeInto(contactRequestEntries, merged);

        return BoshChat.sortContacts(merged);
    }
}
