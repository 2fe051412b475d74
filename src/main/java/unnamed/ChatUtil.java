package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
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
public class ChatUtil implements IndexFilter {

    // ==== network side: session, stanza helpers, account state, tag filter, constants ====

    // The server host and XMPP domain, read in this one place: system property "server.host",
    // localhost when it is unset. Every domain the client builds derives from it.
    private static final String domain = System.getProperty("server.host") != null
            ? System.getProperty("server.host") : "localhost";

    // Feature tokens of a resource's capability list (sent as the caps "ext" of presence).
    public static final String VOICE_CLIENT = "voice";
    public static final String VOICE_CLIENT_ALT = "voip";
    public static final String MOBILE_CLIENT = "mobile";
    public static final String MOBILE_CLIENT_ALT = "handset";
    public static final String PC_CLIENT = "pc";
    public static final String PC_CLIENT_ALT = "desktop";
    public static final String WEB_CLIENT = "web";
    public static final String WEB_CLIENT_ALT = "browser";
    public static final String voiceFeature = "voicemessage";
    public static final String callFeature = "call";
    public static final String callFeatureAlt = "dialout";
    // Added to the own features once a phone number is registered: contacts can then call.
    public static final String buzzFeature = callFeature;
    public static final String statusOnline = "online";
    public static final String statusAway = "away";
    // The own client's group chat feature (sent in defaultStatusLine): group chats are for them.
    public static final String groupChatFeature = "groupchat";
    public static final String STATUS_OFFLINE = groupChatFeature;
    public static final String STATUS_UNAVAILABLE = "unavailable";
    // The login's answer names the phone number registered: the own features then offer calls.
    public static final String noticeToken = callFeature;
    public static final String defaultStatusLine = "mobile online voicemessage groupchat";
    public static final String resource = "mobile";

    // Namespaces of the standard requests, and of the server stand-in's own requests.
    private static final String NS_CLIENT = "jabber:client";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final String NS_PRIVATE = "jabber:iq:private";
    private static final String NS_VCARD = "vcard-temp";
    private static final String NS_MUC = "http://jabber.org/protocol/muc";
    private static final String NS_INFO = "http://jabber.org/protocol/disco#info";
    private static final String NS_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String NS_SERVICES = "urn:x-client:services";
    private static final String NS_STORE = "urn:x-client:";

    // Request ids; a reply carries the id of its request, and the predicates below test it.
    private static final String ID_SESSION = "NSssn";
    private static final String ID_SETTINGS = "NSttngs";
    private static final String ID_REGISTER = "NRgstr";
    private static final String ID_ROSTER = "NRstr";
    private static final String ID_ROSTER_GET = "NRstrGt";
    private static final String ID_ROSTER_VER = "NRstrVr";
    private static final String ID_ROSTER_SET = "NRstrSt";
    private static final String ID_NOTICE = "NNtc";
    private static final String ID_BLOCKS = "NBlck";
    private static final String ID_PROFILE_SET = "NSvPrfl";
    private static final String ID_AVATAR = "NAvtr";
    private static final String ID_ROOM_JOIN = "NRmJn";
    private static final String ID_ROOM_PASSWORD = "NRmPwd";
    private static final String ID_ROOM_CREATE = "NRmCrt";
    private static final String ID_ROOM_LIST = "NRmLst";
    private static final String ID_ROOM_INFO = "NRmInf";
    private static final String ID_ROOM_CHOICE = "NRmChc";
    private static final String ID_ROOM_MEMBERS = "NRmMmbr";
    private static final String ID_OFFLINE = "NOffln";
    private static final String ID_SYNC = "NSync";
    private static final String ID_CALL = "NCll";
    private static final String ID_GROUP = "NGrp";
    private static final String ID_STATUS = "NBzz";
    private static final String ID_INVITE = "NInvt";
    private static final String ID_SET = "NSt";
    private static final String ID_GET = "NGt";
    private static final String ID_LIST = "NLst";
    private static final String ID_COMMUNITY = "NCmmnty";
    private static final String ID_EMAIL = "NEml";
    private static final String ID_EMAIL_SET = "NEmlSt";
    private static final String ID_UPDATE = "NUpdt";
    private static final String ID_MEDIA = "NMd";
    private static final String ID_FOLDER = "NMdFldr";
    private static final String ID_FILES = "NMdFls";
    private static final String ID_PLAYBACK = "NMdChnk";
    private static final String ID_DONE = "NMdDn";

    // Stanza error conditions, by the small code the callers compare (7 bad credentials, 8
    // conflict, 10 not found ...).
    private static final String[] CONDITIONS = { "", " bad-request ", " forbidden ",
            " feature-not-implemented ", " service-unavailable ", " gone ", " internal-server-error ",
            " not-authorized registration-required ", " conflict ", " not-acceptable ",
            " item-not-found ", " not-allowed ", " remote-server-not-found ", " recipient-unavailable ",
            " remote-server-timeout ", " resource-constraint ", " undefined-condition ",
            " jid-malformed ", " redirect ", " policy-violation ", " subscription-required ",
            " unexpected-request ", " payment-required " };
    private static final String[] ERROR_TYPES = { "", "auth", "cancel", "continue", "modify", "wait" };

    private static boolean connecting;
    private static int boshSessions;
    private static long lastTick;
    private static String askedVersion;
    private static boolean versioned;
    private static String roomSearch = "";
    private static int roomOffset;
    private static int roomPageSize = 10;
    private static boolean roomsOccupied;
    /** The info each room of the list gave (people, limit, password), by room name. */
    private static Hashtable roomInfo = new Hashtable();

    private ChatController controller;
    private ElementListener listener;
    private IndexListener historyListener;
    private ChatRoomForm roomForm;
    /** The room list while the rooms it names are asked their info. */
    private IqStanza roomList;
    private Vector roomsAsked;
    private BoshChat bosh;
    private XmppSession socket;
    // The transport while no login mode is chosen is HTTP's (2): only mode 1 uses the socket.
    private int loginMode = 2;
    private int state;
    private boolean authenticated;
    private boolean bound;
    private String user;
    private String password;
    private String pushId;
    private String pushFrom;
    private int tickState;
    private java.util.Timer ticker;
    // The contacts linked with another in this session (send(Contact2[], Contact2)): jid -> the
    // jid of the contact it is linked with.
    private static final Hashtable links = new Hashtable();

    // Account state (new ChatUtil()).
    public int retryCount;
    public String number;
    public boolean registered;
    public String allowBuzz;

    public ChatUtil() {
    }

    public ChatUtil(ChatController controller, ChatController callbacks) {
        this.controller = callbacks;
    }

    // The owner of a room entry (ContactEntry); it has no member of its own.
    public ChatUtil(ContactEntry room) {
    }

    // The tag-mode filter of BoshChat's parser: a tag token ends at a space or '>'.
    public ChatUtil(BoshChat parser) {
    }

    public boolean accepts(int c) {
        return c == ' ' || c == '>';
    }

    // ---- connection: the connector thread (UserProfile) and the session events ----

    public static boolean isConnecting() {
        return connecting;
    }

    public static void setConnecting(boolean flag) {
        connecting = flag;
    }

    public static void setConnected(ChatUtil session, boolean connected) {
        session.state = connected ? 2 : 1;
    }

    public static XmppSession getSession(ChatUtil session) {
        return session.socket;
    }

    public static void setSession(ChatUtil session, XmppSession socket) {
        session.socket = socket;
    }

    public static void setSession(ChatUtil session, BoshChat bosh) {
        session.bosh = bosh;
    }

    public static String getServerHost(ChatUtil session) {
        return domain;
    }

    public static int getConnectionType(ChatUtil session) {
        return session.loginMode;
    }

    public static int getBoshSessionCount() {
        return boshSessions;
    }

    public static void initBoshSession() {
        boshSessions++;
    }

    public static ChatUtil getListener(ChatUtil session) {
        return session;
    }

    public static ChatController getAppController() {
        return ChatController.getInstance();
    }

    public String getDomain() {
        return domain;
    }

    public String getServerDomain() {
        return domain;
    }

    public void setLoginMode(int mode) {
        loginMode = mode;
    }

    public int getTransport() {
        return loginMode;
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == 2;
    }

    public void setListener(ElementListener listener) {
        this.listener = listener;
    }

    // The message list told when network events add to the history (onSelect(1)).
    public void addListener(IndexListener listener) {
        historyListener = listener;
    }

    public void addSentBytes(int count) {
        controller.addSentBytes(count);
    }

    // An attempt still open (timed out, or left by a failed or refused step) is closed first.
    public void connect() {
        if (state == 1) {
            closeConnection();
        }
        if (state == 0) {
            state = 1;
            authenticated = false;
            bound = false;
            new UserProfile(this, null).connect(this);
        }
    }

    public void login(BoshChat account) {
        resumeSession(account.name, account.jid, account.nickname);
    }

    public void resumeSession(String id, String token, String displayName) {
        user = id;
        password = token;
        if (state == 0) {
            connect();
        } else if (!authenticated) {
            sendSaslAuth();
        }
    }

    public void resume() {
        BoshChat account = controller.getCurrentAccount();
        if (state == 0 && account != null) {
            login(account);
        }
    }

    // Without an account: a new one, through the CAPTCHA. With one (the intro's Retry): it signs
    // in again, as its Sign in does.
    public void register() {
        BoshChat account = controller.getCurrentAccount();
        if (account == null) {
            new ChatUtil((Callback) new AccountFormScreen(2)).requestCaptcha(120, 50);
            return;
        }
        controller.connect(controller, true);
    }

    public void logout() {
        closeSession();
    }

    public void closeSession() {
        if (bosh != null) {
            bosh.sendTerminate();
        } else if (socket != null) {
            Presence p = new Presence(null, null);
            p.setAttribute("type", "unavailable");
            send(p);
            socket.disconnect();
        }
    }

    public void closeConnection() {
        if (bosh != null) {
            bosh.clearBusy();
        }
        XmppSession closed = socket;
        dropSession();
        if (closed != null) {
            closed.disconnect();
        }
    }

    // Connector failure (UserProfile.run) or a connection that never came up.
    public void onConnectionFailed() {
        onError(new IOException());
    }

    public void onSessionCreated(Hashtable attributes) {
        connecting = false;
        if (ticker == null) {
            ticker = new java.util.Timer();
            ticker.schedule(new TickTask(this, null), 60000L, 60000L);
        }
    }

    // A session the client already dropped (closeConnection) is not reported again. A sign-in
    // that fails or ends (e null: the stream closed) at the intro ends as the intro's own time-out
    // would.
    public void onError(Exception e) {
        if (state == 0) {
            return;
        }
        boolean online = state == 2 && authenticated;
        dropSession();
        if (online) {
            controller.onDisconnected(e != null);
        } else if (ChatController.overlay != null) {
            new CommandTask(ChatController.overlay, this).run();
        } else {
            controller.setDisconnected(true);
        }
    }

    public void onFatalError(Exception e) {
        onError(new IOException());
    }

    private void dropSession() {
        connecting = false;
        boshSessions = 0;
        bosh = null;
        socket = null;
        state = 0;
        authenticated = false;
        bound = false;
        user = null;
        password = null;
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    // The ticker checks every minute that the server still answers: a ping goes out, and a
    // ping still unanswered at the next tick means the connection is lost.
    public static int getTickState(ChatUtil session) {
        return session.tickState;
    }

    public void closeStaleConnection() {
        tickState = 0;
        closeConnection();
        controller.onDisconnected(true);
    }

    public void sendPing() {
        if (state == 2) {
            tickState = 1;
            IqStanza iq = iq("get", null, "NPng");
            child(iq, "ping", "urn:xmpp:ping");
            send(iq);
        }
    }

    public static void setLastTick(long time) {
        lastTick = time;
    }

    public void onElement(XmlElement el) {
        tickState = 0;
        if (isStreamFeatures(el)) {
            if (el.getChild("mechanisms") != null && !authenticated) {
                BoshChat account = controller.getCurrentAccount();
                if (user != null || account != null) {
                    if (user == null) {
                        user = account.name;
                        password = account.jid;
                    }
                    sendSaslAuth();
                }
            } else if (el.getChild("bind") != null && authenticated && !bound) {
                sendBind();
            }
            return;
        }
        if (isAuthResult(el)) {
            if (el.getTagName().equals("success")) {
                authenticated = true;
                if (socket != null) {
                    socket.reconnect();
                } else {
                    sendBind();
                }
                return;
            }
            // A refused login ends the session (the next attempt opens a new one) and reaches the
            // listener as an error reply of the auth step.
            closeConnection();
            IqStanza iq = new IqStanza(null, new Hashtable());
            iq.setAttribute("type", "error");
            iq.setAttribute("id", ID_SESSION);
            XmlElement error = new XmlElement("error", iq, null);
            error.children = el.getChildren();
            iq.addChild(error);
            deliver(iq);
            return;
        }
        if (el instanceof IqStanza) {
            onIq((IqStanza) el);
        } else if (el instanceof Message) {
            onMessage((Message) el);
        } else if (el instanceof IncomingMessage) {
            controller.onPacketReceived((IncomingMessage) el);
        }
    }

    private void onIq(IqStanza iq) {
        String id = iq.getId();
        int type = iq.getType();
        if ("NBnd".equals(id) && type == 3) {
            IqStanza session = iq("set", null, ID_SESSION);
            child(session, "session", "urn:ietf:params:xml:ns:xmpp-session");
            send(session);
            return;
        }
        if (ID_SESSION.equals(id) && type == 3) {
            state = 2;
            controller.setDisconnected(false);
        }
        XmlElement query = iq.getQuery();
        // A call to this account while it is online comes as its missed-list entry: the controller
        // shows it whatever screen listens now, and the phone rings.
        if (type == 2 && query != null && "missed".equals(query.getAttribute("name"))) {
            iq.setAttribute("id", ID_OFFLINE);
            controller.accept(iq, type);
            controller.playAlert(4);
            return;
        }
        if (query != null && NS_ROSTER.equals(query.getAttribute("xmlns")) && type != 4) {
            if (ID_ROSTER.equals(id)) {
                controller.updateRosterFromServer(readRoster(query));
            } else if (ID_ROSTER_GET.equals(id) || type == 2) {
                pushId = type == 2 ? id : null;
                pushFrom = iq.getFrom();
                controller.updateRoster(readRoster(query));
            }
        }
        if (ID_AVATAR.equals(id)) {
            XmlElement photo = iq.getChild("vcard") == null ? null : iq.getChild("vcard").getChild("photo");
            if (type == 3 && photo != null && photo.getChild("binval") != null) {
                byte[] data = decodeBase64(photo.getChild("binval").getText());
                String jid = iq.getFrom() == null ? controller.getOwnBareJid() : iq.getFrom();
                try {
                    controller.onPromptResult(javax.microedition.lcdui.Image.createImage(data, 0, data.length),
                            jid, String.valueOf(photo.getChild("binval").getText().hashCode()));
                } catch (IllegalArgumentException e) {
                }
            }
            return;
        }
        // A contact's new picture, told by the server, is fetched as the contacts' are at sign-in
        // (when pictures are shown); its answer is read here, whichever screen listens.
        if (isAvatarNotification(iq) && controller.offlineMode) {
            fetchAvatar(iq.getChild("avatar").getAttribute("jid"));
        }
        // A room that does not exist yet answers its info with item-not-found: joining creates it.
        if (ID_ROOM_JOIN.equals(id) && type == 4 && getErrorCode(iq) == 10) {
            iq.setAttribute("type", "result");
            type = 3;
        }
        if (roomForm != null && (ID_ROOM_CREATE.equals(id) || ID_ROOM_PASSWORD.equals(id))) {
            roomForm.accept(iq, type);
            return;
        }
        // The room list is handed on once each room it names has given its info (disco#info).
        if (ID_ROOM_LIST.equals(id) && type == 3) {
            roomList = iq;
            roomInfo = new Hashtable();
            roomsAsked = namedRooms(iq);
            for (int i = 0; i < roomsAsked.size(); i++) {
                query("get", roomJid((String) roomsAsked.elementAt(i)), ID_ROOM_INFO, NS_INFO);
            }
            if (roomsAsked.size() > 0) {
                return;
            }
        }
        if (ID_ROOM_INFO.equals(id)) {
            String room = roomOf(iq.getFrom());
            roomInfo.put(room, iq);
            if (roomsAsked.removeElement(room) && roomsAsked.isEmpty()) {
                deliver(roomList);
            }
            return;
        }
        deliver(iq);
    }

    private void deliver(IqStanza iq) {
        if (listener != null) {
            listener.accept(iq, iq.getType());
        }
        if (isOfflineMessages(iq)) {
            historyChanged();
        }
    }

    private void historyChanged() {
        if (historyListener != null) {
            historyListener.onSelect(1);
        }
    }

    private void onMessage(Message msg) {
        String from = msg.getFrom();
        if (from == null) {
            return;
        }
        // The server's notice of a file or a voice message sent to this account.
        String kind = msg.getExtType();
        if ("file".equals(kind) || "voicemessage".equals(kind)) {
            if (kind.equals("file")) {
                controller.onFileReceived(msg);
            } else {
                controller.onVoiceMessageReceived(msg);
            }
            historyChanged();
            return;
        }
        String text = msg.getChild("body") == null ? null : msg.getBody();
        String time = delayOf(msg);
        int type = msg.getMessageType();
        if (type == 5) {
            return;
        }
        XmlElement invite = msg.getChild("x") == null ? null : msg.getChild("x").getChild("invite");
        if (invite != null) {
            // An invitation to a room: its group chat is shown and the room joined.
            ContactGroup group = new ContactGroup(ChatController.getText(5538));
            group.setDisplayName(roomOf(from));
            // The room names the inviter by its occupant JID, whose nick is the user name, or, to an
            // invitee that may see real JIDs (the room's owner), by its own JID, user name before '@'.
            String inviter = invite.getAttribute("from");
            controller.notifyGroupMessage(group, roomSender(inviter.startsWith(Contact2.getBareJid(from) + "/")
                    ? Contact2.getResourcePart(inviter) : roomOf(inviter)));
            joinRoom(group.displayName, user, false, null);
            return;
        }
        if (type == 3) {
            String nick = Contact2.getResourcePart(from);
            if (nick == null || nick.equals(user) || text == null) {
                return;
            }
            String room = roomOf(from);
            Object chat = controller.getRosterScreen() == null ? null : controller.getRosterScreen().findItemByName(room);
            if (chat != null) {
                controller.appendChatMessage(chat, roomSender(nick), text, time);
                chatAlert(text, time);
            }
            return;
        }
        Contact2 c = controller.findContact(from);
        if (c == null) {
            c = new Contact2(from, null, null, null, 0, null);
        }
        // A message the server kept while the account was offline: an offline message (type 1).
        if (time != null && text != null && text.length() > 0) {
            addHistoryEntry(1, new BoshChat(0, c.jid, c.getDisplayName(), time, false), text);
            controller.showNotificationSummary(true);
        }
        controller.appendContactMessage(c, text, time, msg.getChatState());
        chatAlert(text, time);
    }

    // The contact a room names by its nick, the user name (a new one when it is none of the contacts).
    private Contact2 roomSender(String nick) {
        Contact2 sender = controller.findContact(nick + "@" + domain);
        return sender != null ? sender : new Contact2(nick + "@" + domain, nick, null, null, 0, null);
    }

    // A message that arrives now (not one kept while offline or a room's history, which carry
    // their delay) plays the chat sound and vibration of the settings.
    private void chatAlert(String text, String time) {
        if (text != null && text.length() > 0 && time == null) {
            controller.playAlert(2);
        }
    }

    // Prosody stamps delayed messages the XEP-0203 way; the old jabber:x:delay way is read too.
    private static String delayOf(Message msg) {
        XmlElement delay = msg.getChild("delay");
        return delay != null ? delay.getAttribute("stamp") : msg.getDelayStamp();
    }

    private static Contact2[] readRoster(XmlElement query) {
        Vector items = query.getChildrenByName("item");
        Contact2[] contacts = new Contact2[items == null ? 0 : items.size()];
        for (int i = 0; i < contacts.length; i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            Vector groups = item.getChildrenByName("group");
            String[] names = null;
            if (groups != null) {
                names = new String[groups.size()];
                for (int j = 0; j < names.length; j++) {
                    names[j] = ((XmlElement) groups.elementAt(j)).getText();
                }
            }
            contacts[i] = new Contact2(item.getAttribute("jid"), item.getAttribute("name"),
                    item.getAttribute("subscription"), item.getAttribute("ask"), 0, names);
        }
        return contacts;
    }

    // ---- building and sending stanzas ----

    private static XmlElement child(XmlElement parent, String name, String xmlns) {
        XmlElement el = new XmlElement(name, parent, null);
        el.setAttribute("xmlns", xmlns);
        parent.addChild(el);
        return el;
    }

    private static XmlElement text(XmlElement parent, String name, String value) {
        XmlElement el = new XmlElement(name, parent, null);
        if (value != null) {
            el.appendText(BaseScreen2.escapeXml(value));
        }
        parent.addChild(el);
        return el;
    }

    private static IqStanza iq(String type, String to, String id) {
        IqStanza iq = new IqStanza(null, null);
        iq.setAttribute("type", type);
        iq.setAttribute("to", to);
        iq.setAttribute("id", id);
        return iq;
    }

    private void send(XmlElement el) {
        if (el instanceof IqStanza || el instanceof Message || el instanceof IncomingMessage) {
            el.setAttribute("xmlns", NS_CLIENT);
        }
        if (bosh != null) {
            bosh.sendBlock(el);
        } else if (socket != null) {
            socket.send(el);
        }
    }

    // A query of the given namespace, to the server's stand-in when to is null.
    private void query(String type, String to, String id, String xmlns) {
        IqStanza iq = iq(type, to, id);
        child(iq, "query", xmlns);
        send(iq);
    }

    // A request to the server's stand-in for the service's own features: a named feature with
    // key/value items; it stores what a set sends and answers with what it holds.
    private void service(String type, String id, String name, String[] keys, String[] values) {
        IqStanza iq = iq(type, domain, id);
        XmlElement q = child(iq, "query", NS_SERVICES);
        q.setAttribute("name", name);
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (values[i] != null) {
                text(q, "item", values[i]).setAttribute("key", keys[i]);
            }
        }
        send(iq);
    }

    private void privateStore(String id, String name) {
        IqStanza iq = iq("get", null, id);
        child(child(iq, "query", NS_PRIVATE), name, NS_STORE + name);
        send(iq);
    }

    private static String roomJid(String room) {
        return room.indexOf('@') != -1 ? room : room.toLowerCase() + "@conference." + domain;
    }

    private static String roomOf(String jid) {
        int at = jid.indexOf('@');
        return at == -1 ? jid : jid.substring(0, at);
    }

    private void sendSaslAuth() {
        XmlElement auth = new XmlElement("auth", null, null);
        auth.setAttribute("xmlns", NS_SASL);
        auth.setAttribute("mechanism", "PLAIN");
        try {
            byte[] u = user.getBytes("UTF-8");
            byte[] p = password.getBytes("UTF-8");
            byte[] plain = new byte[u.length + p.length + 2];
            System.arraycopy(u, 0, plain, 1, u.length);
            System.arraycopy(p, 0, plain, u.length + 2, p.length);
            auth.appendText(encodeBase64(plain));
        } catch (java.io.UnsupportedEncodingException e) {
        }
        send(auth);
    }

    private void sendBind() {
        bound = true;
        IqStanza iq = iq("set", null, "NBnd");
        text(child(iq, "bind", "urn:ietf:params:xml:ns:xmpp-bind"), "resource", resource);
        send(iq);
    }

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static String encodeBase64(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            sb.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    // ---- the requests the login waits on ----

    // The settings kept for the account in private XML storage.
    public void requestStoredSettings() {
        privateStore(ID_SETTINGS, "settings");
    }

    // The phone number registered for the account (as My account asks it); its reply brings
    // presence and the main screen. The group size limit (the account state's retryCount) is asked
    // with it.
    public void requestServerInfo() {
        service("get", ID_NOTICE, "number", null, null);
        service("get", "NRtry", "limits", null, null);
    }

    public void requestNotices() {
        privateStore(ID_NOTICE + "s", "notice");
    }

    public void requestPrivacyLists() {
        IqStanza iq = iq("get", null, ID_BLOCKS);
        child(iq, "blocklist", "urn:xmpp:blocking");
        send(iq);
    }

    // ---- roster ----

    public void requestRoster() {
        query("get", null, ID_ROSTER, NS_ROSTER);
    }

    public void sendRosterRequest(String type, String jid, String name, String[] groups) {
        rosterItem(type, ID_ROSTER_GET, jid, name, null, groups);
    }

    // The stored roster version is asked with a versioned roster get; the server answers with
    // nothing when it is unchanged.
    public void requestRosterVersion() {
        versioned = true;
        askedVersion = ChatController.getSharedInstance().pendingAccountName;
        IqStanza iq = iq("get", null, ID_ROSTER_VER);
        child(iq, "query", NS_ROSTER).setAttribute("ver", askedVersion == null ? "" : askedVersion);
        send(iq);
    }

    public void requestRosterVersioning() {
        versioned = true;
        IqStanza iq = iq("get", null, ID_ROSTER_SET);
        child(iq, "query", NS_ROSTER).setAttribute("ver", "");
        send(iq);
    }

    // Acknowledges the roster push being applied.
    public void processRosterUpdate() {
        if (pushId != null) {
            send(iq("result", pushFrom, pushId));
            pushId = null;
        }
    }

    public void send(String jid, String name, int subscription, String[] groups) {
        rosterItem("set", ID_ROSTER_SET + "I", jid, name, subscription == 4 ? "remove" : null, groups);
    }

    public void updateRoster(String[] jids, String[] names, String[][] groups) {
        for (int i = 0; i < jids.length; i++) {
            send(jids[i], names[i], 0, groups[i]);
        }
    }

    // Adds members to a group chat: they are invited to its room.
    public void send(String group, String[] jids) {
        inviteToRoom(group, jids, null);
    }

    // Links a contact with others: each is suggested the contact (XEP-0144 roster item exchange)
    // and counts as linked with it until it is asked for a subscription of its own, as the Unlink
    // screen asks.
    public void send(Contact2[] to, Contact2 contact) {
        for (int i = 0; i < to.length; i++) {
            links.put(to[i].jid, contact.jid);
            Message m = new Message(to[i].jid, null);
            XmlElement x = child(m, "x", "http://jabber.org/protocol/rosterx");
            XmlElement item = new XmlElement("item", x, null);
            item.setAttribute("action", "add");
            item.setAttribute("jid", contact.jid);
            item.setAttribute("name", BaseScreen2.escapeXml(contact.getDisplayName()));
            x.addChild(item);
            send(m);
        }
    }

    // The contacts linked with c, for its Unlink screen.
    public Contact2[] getLinked(Contact2 c) {
        Vector linked = new Vector();
        for (Enumeration e = links.keys(); e.hasMoreElements();) {
            String jid = (String) e.nextElement();
            Contact2 other = controller.findContact(jid);
            if (c.jid.equals(links.get(jid)) && other != null) {
                linked.addElement(other);
            }
        }
        Contact2[] result = new Contact2[linked.size()];
        linked.copyInto(result);
        return result;
    }

    private void rosterItem(String type, String id, String jid, String name, String subscription,
            String[] groups) {
        IqStanza iq = iq(type, null, id);
        XmlElement q = child(iq, "query", NS_ROSTER);
        if (jid != null) {
            XmlElement item = new XmlElement("item", q, null);
            item.setAttribute("jid", jid);
            item.setAttribute("name", BaseScreen2.escapeXml(name));
            item.setAttribute("subscription", subscription);
            for (int i = 0; groups != null && i < groups.length; i++) {
                text(item, "group", groups[i]);
            }
            q.addChild(item);
        }
        send(iq);
    }

    // ---- presence and subscriptions ----

    public void send(int type, String jid, String unused, int flags) {
        if (type == 5) {
            links.remove(jid);
        }
        Presence p = new Presence(null, null);
        p.setAttribute("type", IncomingMessage.TYPES[type]);
        p.setAttribute("to", jid);
        send(p);
    }

    public void sendPresence(int type, String to, String priority, int show, String status, String extra) {
        send(presence(type, to, priority, show, status, extra));
    }

    // Invisible: the stand-in keeps presence marked this way from the contacts.
    public void sendInvisiblePresence(String to, String priority, String status, String extra) {
        Presence p = presence(2, to, priority, 0, status, extra);
        child(p, "invisible", NS_STORE + "invisible");
        send(p);
    }

    private Presence presence(int type, String to, String priority, int show, String status, String extra) {
        Presence p = new Presence(null, null);
        p.setAttribute("type", IncomingMessage.TYPES[type]);
        p.setAttribute("to", to);
        if (show == 2 || show == 3 || show == 4) {
            text(p, "show", show == 2 ? "away" : show == 3 ? "xa" : "dnd");
        }
        if (status != null && status.length() > 0) {
            text(p, "status", status);
        }
        if (extra != null && extra.length() > 0) {
            child(p, "extra", NS_STORE + "extra").appendText(BaseScreen2.escapeXml(extra));
        }
        if (priority != null) {
            text(p, "priority", priority);
        }
        XmlElement caps = child(p, "c", "http://jabber.org/protocol/caps");
        caps.setAttribute("node", NS_STORE + resource);
        caps.setAttribute("ext", ChatController.statusLine);
        return p;
    }

    // ---- messages and chat states ----

    // A name without '@' is a room: the text goes to the room.
    public void sendMessage(String to, String text) {
        Message m = new Message(to.indexOf('@') == -1 ? roomJid(to) : to, null);
        m.setMessageType(to.indexOf('@') == -1 ? 3 : 2);
        text(m, "body", text);
        send(m);
    }

    public void sendGroupMessage(String[] to, String text) {
        for (int i = 0; i < to.length; i++) {
            sendMessage(to[i], text);
        }
    }

    public void sendChatMessage(Contact2 c, String text, int chatState, boolean unused) {
        Message m = new Message(c.getFullJid(), null);
        m.setMessageType(2);
        if (text != null) {
            text(m, "body", text);
        }
        m.setChatState(chatState);
        send(m);
    }

    // ---- rooms ----

    public void setRoomForm(ChatRoomForm form) {
        roomForm = form;
    }

    // The room's info is asked before joining.
    public void requestJoinInfo(String room) {
        query("get", roomJid(room), ID_ROOM_JOIN, NS_INFO);
    }

    // Configures the room just created, protected by the password when there is one.
    public void configureRoom(String room, String password) {
        IqStanza iq = iq("set", roomJid(room), ID_ROOM_PASSWORD);
        XmlElement form = dataForm(child(iq, "query", NS_MUC + "#owner"), NS_MUC + "#roomconfig");
        if (password != null && password.length() > 0) {
            field(form, "muc#roomconfig_passwordprotectedroom", "1");
            field(form, "muc#roomconfig_roomsecret", password);
        }
        send(iq);
    }

    // Lists the rooms of the room service (disco#items), one page of a search at a time, only
    // those with people in them when occupied is set.
    public void searchRooms(String search, int pageSize, int offset, boolean occupied) {
        roomSearch = search == null ? "" : search.toLowerCase();
        roomPageSize = pageSize;
        roomOffset = offset;
        roomsOccupied = occupied;
        query("get", "conference." + domain, ID_ROOM_LIST, NS_ITEMS);
    }

    public void joinRoom(String room, String nick, boolean unused, String password) {
        Presence p = new Presence(null, null);
        p.setAttribute("to", roomJid(room) + "/" + nick);
        XmlElement x = child(p, "x", NS_MUC);
        if (password != null && password.length() > 0) {
            text(x, "password", password);
        }
        send(p);
    }

    public void leaveRoom(String room) {
        Presence p = new Presence(null, null);
        p.setAttribute("to", roomJid(room) + "/" + user);
        p.setAttribute("type", "unavailable");
        send(p);
    }

    // The room just created is opened with its default configuration (an instant room).
    public void createRoom(String room) {
        instantRoom(room, ID_ROOM_CREATE);
    }

    public void acceptRoomDefaults(String room) {
        instantRoom(room, "NRmDflt");
    }

    private void instantRoom(String room, String id) {
        IqStanza iq = iq("set", roomJid(room), id);
        child(child(iq, "query", NS_MUC + "#owner"), "x", "jabber:x:data").setAttribute("type", "submit");
        send(iq);
    }

    private static XmlElement dataForm(XmlElement parent, String formType) {
        XmlElement form = child(parent, "x", "jabber:x:data");
        form.setAttribute("type", "submit");
        field(form, "FORM_TYPE", formType);
        return form;
    }

    private static void field(XmlElement form, String var, String value) {
        XmlElement field = new XmlElement("field", form, null);
        field.setAttribute("var", var);
        text(field, "value", value);
        form.addChild(field);
    }

    // The people in a room.
    public void loadMembers(String room) {
        query("get", roomJid(room), ID_ROOM_MEMBERS, NS_ITEMS);
    }

    // The occupants to choose from for a kick, a ban or a grant, and the moderators for a revoke.
    public void kickMember(String room) {
        roomAdmin(room, ID_ROOM_CHOICE, "role", "participant", null, null);
    }

    public void banMember(String room) {
        roomAdmin(room, ID_ROOM_CHOICE, "role", "participant", null, null);
    }

    public void revokeRole(String room) {
        roomAdmin(room, ID_ROOM_CHOICE, "role", "moderator", null, null);
    }

    public void grantRole(String room) {
        roomAdmin(room, ID_ROOM_CHOICE, "role", "participant", null, null);
    }

    // Kicks an occupant.
    public void changeNickname(String room, String nick) {
        roomAdmin(room, "NRmKck", "role", "none", "nick", nick);
    }

    // Bans a user.
    public void inviteToRoom(String room, String jid) {
        roomAdmin(room, "NRmBn", "affiliation", "outcast", "jid", jid);
    }

    // Takes the moderator role back from the occupant named before the '@' of jid.
    public void changeAffiliation(String room, String jid) {
        roomAdmin(room, "NRmRvk", "role", "participant", "nick", roomOf(jid));
    }

    // Makes an occupant moderator.
    public void changeRole(String room, String nick) {
        roomAdmin(room, "NRmGrnt", "role", "moderator", "nick", nick);
    }

    private void roomAdmin(String room, String id, String attr, String value, String whoAttr, String who) {
        IqStanza iq = iq(who == null ? "get" : "set", roomJid(room), id);
        XmlElement item = new XmlElement("item", null, null);
        item.setAttribute(attr, value);
        item.setAttribute(whoAttr, who);
        child(iq, "query", NS_MUC + "#admin").addChild(item);
        send(iq);
    }

    // Invites a contact to the room open in the chat screen (mediated invitation).
    public void sendInvite(String jid, String reason) {
        Object chat = controller.getRosterScreen() == null ? null : controller.getRosterScreen().getCurrentConversation();
        String room = chat instanceof ContactEntry ? ((ContactEntry) chat).name
                : chat instanceof ContactGroup ? ((ContactGroup) chat).displayName : null;
        if (room != null) {
            inviteToRoom(room, new String[] { jid }, reason);
        }
    }

    // One message for each contact: the room acts on the first invite of a message.
    private void inviteToRoom(String room, String[] jids, String reason) {
        for (int i = 0; i < jids.length; i++) {
            Message m = new Message(roomJid(room), null);
            XmlElement x = child(m, "x", NS_MUC + "#user");
            XmlElement invite = new XmlElement("invite", x, null);
            invite.setAttribute("to", jids[i]);
            if (reason != null) {
                text(invite, "reason", reason);
            }
            x.addChild(invite);
            send(m);
        }
    }

    // An ad-hoc group chat is a room: it is joined, then opened with its defaults.
    public void createGroupChat(String name, String ownJid, boolean unused, Object unused2) {
        joinRoom(name, user, false, null);
        instantRoom(name, ID_GROUP);
    }

    public void inviteToGroup(String name, String[] jids) {
        inviteToRoom(name, jids, null);
    }

    // ---- profiles and avatars (vcard-temp) ----

    public void requestProfile(String jid, int mode) {
        String id;
        if (jid == null) {
            id = mode == 8 ? "NPrflLG" : mode == 9 ? "NPrflWG" : mode == 10 ? "NPrflSG" : "NPrflG";
        } else {
            id = mode == 6 ? "NOthrPrflFS" : mode == 7 ? "NOthrPrflFR" : mode == 8 ? "NOthrPrflFCR" : "NOthrPrfl";
        }
        IqStanza iq = iq("get", jid == null ? null : Contact2.getBareJid(jid), id);
        child(iq, "vCard", NS_VCARD);
        send(iq);
    }

    public void saveProfile(UserProfile profile, int mode) {
        IqStanza iq = iq("set", null, ID_PROFILE_SET);
        XmlElement v = child(iq, "vCard", NS_VCARD);
        text(v, "NICKNAME", profile.nickname);
        if (profile.birthYear.length() > 0) {
            // vCard's BDAY is YYYY-MM-DD
            text(v, "BDAY", profile.birthYear + (profile.birthMonth.length() < 2 ? "-0" : "-") + profile.birthMonth
                    + (profile.birthDay.length() < 2 ? "-0" : "-") + profile.birthDay);
        }
        text(v, "GENDER", profile.gender);
        XmlElement adr = text(v, "ADR", null);
        text(adr, "LOCALITY", profile.locality);
        text(adr, "REGION", profile.region);
        text(adr, "CTRY", profile.country);
        text(v, "DESC", profile.statusText);
        send(iq);
    }

    public void requestAvatar(String jid, String hash) {
        fetchAvatar(jid);
    }

    public void fetchAvatar(String jid) {
        IqStanza iq = iq("get", Contact2.getBareJid(jid), ID_AVATAR);
        child(iq, "vCard", NS_VCARD);
        send(iq);
    }

    // The own avatar and those of the contacts known so far.
    public void requestAvatars() {
        fetchAvatar(controller.getOwnBareJid());
        Contact2[] contacts = controller.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            fetchAvatar(contacts[i].jid);
        }
    }

    // The chat the MIDlet was started for.
    public void openLaunchChat(String jid) {
        controller.startChatWith(jid, "widget");
    }

    // ---- file transfer (SI offer with in-band bytestreams) ----

    public void acceptFileOffer(String id, String from) {
        IqStanza iq = iq("result", from, id);
        XmlElement form = child(child(child(iq, "si", "http://jabber.org/protocol/si"), "feature",
                "http://jabber.org/protocol/feature-neg"), "x", "jabber:x:data");
        form.setAttribute("type", "submit");
        field(form, "stream-method", "http://jabber.org/protocol/ibb");
        send(iq);
    }

    public void sendAck(String id, String from) {
        send(iq("result", from, id));
    }

    // ---- the service's own features, answered by the server's stand-in ----

    // The sync records kept for the account in private XML storage; the client keeps as many
    // as its limits say.
    public void requestSyncRecords(int[] limits) {
        privateStore(ID_SYNC, "sync");
    }

    public void requestOfflineMessages() {
        service("get", ID_OFFLINE, "missed", null, null);
    }

    public void ackOffline(String id) {
        service("set", ID_OFFLINE + "Ack", "missed", new String[] { "remove" }, new String[] { id });
    }

    public void sendFeatureRequest(String type) {
        service("get", "NFtr", "feature", new String[] { "type" }, new String[] { type });
    }

    // The language list; the iq id tells the two lists apart.
    public void requestLanguages(int mode) {
        service("get", mode == 14 ? "NILangPL" : "NILang", "languages", null, null);
    }

    // An invitation by SMS to phone numbers.
    public void send(String[] numbers, String name, String language) {
        for (int i = 0; i < numbers.length; i++) {
            service("set", ID_INVITE, "invite", new String[] { "number", "name", "language" },
                    new String[] { numbers[i], name, language });
        }
    }

    public void sendBuzz(String jid, String text, String kind) {
        service("set", ID_STATUS, "buzz", new String[] { "jid", "text", "kind" }, new String[] { jid, text, kind });
    }

    public void requestCall(String jid, String transport) {
        service("get", ID_CALL, "call", new String[] { "jid", "transport" }, new String[] { jid, transport });
    }

    public void acceptCall(String url, String method, String id, String name, String jid) {
        service("set", ID_CALL + "Ok", "call", new String[] { "action", "id", "jid" },
                new String[] { "accept", id, jid });
    }

    public void inviteToConference(String[] jids, String[] transports) {
        service("get", ID_CALL, "call", new String[] { "jid", "group" }, new String[] { join(jids), "true" });
    }

    public void acceptConference(String url, String method, String id, String[] jids, String[] transports) {
        service("set", ID_CALL + "Ok", "call", new String[] { "action", "id", "jid" },
                new String[] { "accept", id, join(jids) });
    }

    private static String join(String[] items) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : " ").append(items[i]);
        }
        return sb.toString();
    }

    public void registerNumber(String network, String number) {
        service("set", ID_LIST, "pending-number", new String[] { "network", "number" },
                new String[] { network, number });
    }

    public void requestNumber(String type, String number, String code, String network) {
        service(type, type.equals("set") ? ID_SET : ID_GET, "number", new String[] { "number", "code", "network" },
                new String[] { number, code, network });
    }

    // The preferences (allowbuzz), asked under the id of the set requests: that answer is what
    // the settings list takes to open its Allow buzzes page (AccountSettingsScreen.accept).
    public void requestAccountDetails() {
        service("get", ID_SET, "preferences", null, null);
    }

    public void requestEmail() {
        service("get", ID_EMAIL, "email", null, null);
    }

    public void setEmail(String email) {
        service("set", ID_EMAIL_SET, "email", new String[] { "email" }, new String[] { email });
    }

    public void setPreference(String key, String value) {
        service("set", ID_SET, "preferences", new String[] { key }, new String[] { value });
    }

    public void requestNetworks(String filter) {
        service("get", ID_LIST, "networks", new String[] { "filter" }, new String[] { filter });
    }

    public void checkForUpdate() {
        service("get", ID_UPDATE, "update", null, null);
    }

    // Accounts of other IM communities, kept under the community's "<service>.<domain>" name.
    public void addAccount(String service, String username, String password) {
        service("set", ID_COMMUNITY, service, new String[] { "username", "password" },
                new String[] { username, password });
    }

    public void queryAccount(String service) {
        service("get", ID_COMMUNITY, service, null, null);
    }

    public void removeAccount(String service) {
        service("set", ID_COMMUNITY, service, new String[] { "remove" }, new String[] { "true" });
    }

    // ---- media and voice messages, kept by the stand-in ----

    public void sendMedia(Contact2[] to, String type, String sequence, String description, String folder,
            boolean upload, long size) {
        String[] jids = new String[to == null ? 0 : to.length];
        for (int i = 0; i < jids.length; i++) {
            jids[i] = to[i].jid;
        }
        service("set", ID_FOLDER, "media", new String[] { "folder", "name", "sequence", "description", "to", "length" },
                new String[] { folder, type, sequence, description, join(jids), upload ? String.valueOf(size) : null });
    }

    public void sendMediaUpdate(String type, String sequence, String folder) {
        service("set", ID_FOLDER, "media", new String[] { "folder", "name", "sequence", "to" },
                new String[] { folder, type, sequence, "avatar" });
    }

    public void sendPickerType(String type, String folder) {
        service("set", ID_FILES, "media", new String[] { "folder", "picker" }, new String[] { folder, type });
    }

    // One chunk of the file being sent (TransferThread); the answer asks for the next one.
    public void sendChunk(String folder, int sequence, String data) {
        service("set", data == null ? ID_DONE : ID_PLAYBACK, "media", new String[] { "folder", "seq", "data" },
                new String[] { folder, String.valueOf(sequence), data == null ? "" : data });
    }

    // The file to upload, queued in chunks (no more than the 15 the queue holds) for TransferThread.
    public void sendMediaData(byte[] data) {
        int size = Math.max(4096, (data.length + 14) / 15);
        for (int i = 0; i < data.length; i += size) {
            byte[] chunk = new byte[Math.min(size, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            controller.enqueueMessage(encodeBase64(chunk));
        }
        controller.setLoadPending(true);
    }

    public void sendTo(Contact2[] to, String id) {
        String[] jids = new String[to.length];
        for (int i = 0; i < jids.length; i++) {
            jids[i] = to[i].jid;
        }
        service("set", ID_MEDIA + "Fwd", "media", new String[] { "forward", "to" }, new String[] { id, join(jids) });
    }

    public void requestVoicemail(String id) {
        service("get", ID_MEDIA + "Get", "media", new String[] { "fetch" }, new String[] { id });
    }

    public void requestFirstChunk(String id) {
        service("set", ID_MEDIA + "Nxt", "media", new String[] { "next" }, new String[] { id });
    }

    public void nextChunkOrCancel(String id, boolean cancel) {
        service("set", ID_MEDIA + "Nxt", "media", new String[] { cancel ? "cancel" : "next" }, new String[] { id });
    }

    public void endDownload(String id, boolean cancel) {
        service("set", ID_MEDIA + "End", "media", new String[] { cancel ? "cancel" : "done" }, new String[] { id });
    }

    public void sendCancel(String id, boolean unused) {
        service("set", ID_MEDIA + "End", "media", new String[] { "cancel" }, new String[] { id });
    }

    public void acceptRequest(String id) {
        service("set", ID_MEDIA + "Kp", "media", new String[] { "keep" }, new String[] { id });
    }

    public void cancelRequest(String id) {
        service("set", ID_MEDIA + "Dl", "media", new String[] { "delete" }, new String[] { id });
    }

    // ---- stanza helpers ----

    public static boolean isStreamFeatures(XmlElement el) {
        return el.getTagName().equals("stream:features");
    }

    public static boolean isAuthResult(XmlElement el) {
        return NS_SASL.equals(el.getAttribute("xmlns"));
    }

    private static boolean idIs(IqStanza iq, String id) {
        return id.equals(iq.getId());
    }

    private static boolean idStarts(IqStanza iq, String prefix) {
        return iq.getId() != null && iq.getId().startsWith(prefix);
    }

    // A push or request from the server or another client, not the reply a screen waits for.
    public static boolean isControllerStanza(IqStanza iq) {
        return iq.getType() == 1 || iq.getType() == 2;
    }

    public static boolean isFileRequest(IqStanza iq) {
        return hasChild(iq, "si") || hasChild(iq, "open") || hasChild(iq, "data") || hasChild(iq, "close");
    }

    public static boolean hasChild(IqStanza iq, String name) {
        return iq.getChild(name) != null;
    }

    public static boolean isAuthResult(IqStanza iq) {
        return idIs(iq, ID_SESSION);
    }

    public static boolean isRegistrationResult(IqStanza iq) {
        return idIs(iq, ID_REGISTER);
    }

    public static boolean isSettingsResult(IqStanza iq) {
        return idIs(iq, ID_SETTINGS);
    }

    // Offline use is on unless the stored settings turn it off.
    public static boolean isOfflineEnabled(IqStanza iq) {
        return !"false".equals(stored(iq, "settings").getAttribute("offline"));
    }

    private static XmlElement stored(IqStanza iq, String name) {
        XmlElement q = iq.getQuery();
        XmlElement el = q == null ? null : q.getChild(name);
        return el == null ? new XmlElement(name, null, null) : el;
    }

    public static boolean isRosterVersionResult(IqStanza iq) {
        return idIs(iq, ID_ROSTER_VER);
    }

    public static boolean isRosterVersionSet(IqStanza iq) {
        return idIs(iq, ID_ROSTER_SET) || versioned && iq.getType() == 2 && getRosterVersion(iq) != null;
    }

    // An unchanged roster comes back empty: its version is the one asked with.
    public static String getRosterVersion(IqStanza iq) {
        XmlElement q = iq.getQuery();
        if (q == null) {
            return idIs(iq, ID_ROSTER_VER) ? askedVersion : null;
        }
        return q.getAttribute("ver");
    }

    public static boolean isNoticeResult(IqStanza iq) {
        return idIs(iq, ID_NOTICE);
    }

    public static String getStatusNotice(IqStanza iq) {
        return item(iq, "number");
    }

    public static boolean isRetryResult(IqStanza iq) {
        return idIs(iq, "NRtry");
    }

    public static int getRetryCount(IqStanza iq) {
        String count = item(iq, "group");
        return count == null ? -1 : Integer.parseInt(count);
    }

    public static boolean isDownloadOffer(IqStanza iq) {
        return idIs(iq, "NDwnld");
    }

    public static String getDownloadName(IqStanza iq) {
        return item(iq, "name");
    }

    public static String getDownloadUrl(IqStanza iq) {
        return item(iq, "url");
    }

    public static boolean isOfflineMessages(IqStanza iq) {
        return idIs(iq, ID_OFFLINE);
    }

    // One entry per missed call or message (items keyed "id", with jid and kind attributes).
    public static BoshChat[] getOfflineMessages(IqStanza iq) {
        Vector items = items(iq);
        if (iq.getQuery() == null) {
            return null;
        }
        BoshChat[] entries = new BoshChat[items == null ? 0 : items.size()];
        for (int i = 0; i < entries.length; i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            entries[i] = new BoshChat(0, item.getAttribute("jid"), null, item.getAttribute("stamp"), false);
            entries[i].name = item.getAttribute("id");
            entries[i].jid = item.getAttribute("jid");
            if (item.getAttribute("media") != null) {
                entries[i].host = item.getAttribute("media");
            }
        }
        return entries;
    }

    public static String getOfflineText(IqStanza iq, int i) {
        return ((XmlElement) items(iq).elementAt(i)).getText();
    }

    public static String getOfflineType(IqStanza iq, int i) {
        return ((XmlElement) items(iq).elementAt(i)).getAttribute("kind");
    }

    private static Vector items(IqStanza iq) {
        XmlElement q = iq.getQuery();
        return q == null ? null : q.getChildrenByName("item");
    }

    // The value of a stand-in item, by key.
    private static String item(IqStanza iq, String key) {
        Vector items = items(iq);
        for (int i = 0; items != null && i < items.size(); i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            if (key.equals(item.getAttribute("key"))) {
                return item.getText() == null ? "" : item.getText();
            }
        }
        return null;
    }

    public static boolean isSyncResult(IqStanza iq) {
        return idIs(iq, ID_SYNC);
    }

    public Vector items;

    // The sync records of the reply: <record type sequence label>text</record>.
    public static ChatUtil getSyncSet(IqStanza iq) {
        ChatUtil set = new ChatUtil();
        set.items = new Vector();
        Vector records = stored(iq, "sync").getChildrenByName("record");
        for (int i = 0; records != null && i < records.size(); i++) {
            XmlElement r = (XmlElement) records.elementAt(i);
            set.items.addElement(new Record(Integer.parseInt(r.getAttribute("type")),
                    Integer.parseInt(r.getAttribute("sequence")), r.getAttribute("label"), r.getText(), null));
        }
        return set;
    }

    public static boolean isBlockListResult(IqStanza iq) {
        return idIs(iq, ID_BLOCKS);
    }

    public static Vector getBlockList(IqStanza iq) {
        Vector list = new Vector();
        XmlElement blocks = iq.getChild("blocklist");
        Vector items = blocks == null ? null : blocks.getChildrenByName("item");
        for (int i = 0; items != null && i < items.size(); i++) {
            list.addElement(((XmlElement) items.elementAt(i)).getAttribute("jid"));
        }
        return list;
    }

    public static boolean isOwnProfileResult(IqStanza iq) {
        return idStarts(iq, "NPrfl");
    }

    public static boolean isProfileUpdateResult(IqStanza iq) {
        return idIs(iq, ID_PROFILE_SET);
    }

    public static boolean isOtherProfileResult(IqStanza iq) {
        return idStarts(iq, "NOthrPrfl");
    }

    public static UserProfile getProfile(IqStanza iq) {
        UserProfile profile = new UserProfile();
        XmlElement v = iq.getChild("vcard");
        if (v != null) {
            XmlElement adr = v.getChild("adr") == null ? v : v.getChild("adr");
            String bday = value(v, "bday");
            int dash = bday.indexOf('-');
            if (dash != -1 && bday.indexOf('-', dash + 1) != -1) {
                profile.setProfileField("birth_year", bday.substring(0, dash));
                profile.setProfileField("birth_month", bday.substring(dash + 1, bday.indexOf('-', dash + 1)));
                profile.setProfileField("birth_dayofmonth", bday.substring(bday.indexOf('-', dash + 1) + 1));
            }
            profile.setProfileField("gender", value(v, "gender"));
            profile.setProfileField("country", value(adr, "ctry"));
            profile.setProfileField("region", value(adr, "region"));
            profile.setProfileField("locality", value(adr, "locality"));
            profile.setProfileField("nickname", value(v, "nickname"));
            profile.setProfileField("status", value(v, "desc"));
        }
        return profile;
    }

    private static String value(XmlElement parent, String name) {
        XmlElement el = parent.getChild(name);
        return el == null || el.getText() == null ? "" : el.getText();
    }

    public static boolean isRoomJoinInfo(IqStanza iq) {
        return idIs(iq, ID_ROOM_JOIN);
    }

    // The fields of a room's info form (muc#roominfo).
    private static Vector infoFields(IqStanza iq) {
        XmlElement q = iq == null ? null : iq.getQuery();
        XmlElement form = q == null ? null : q.getChild("x");
        return form == null ? null : form.getChildrenByName("field");
    }

    // The room's description and subject from its info, when it has them.
    public static String[] getRoomNames(IqStanza iq) {
        Vector names = new Vector();
        Vector fields = infoFields(iq);
        for (int i = 0; fields != null && i < fields.size(); i++) {
            XmlElement f = (XmlElement) fields.elementAt(i);
            String var = f.getAttribute("var");
            String v = value(f, "value");
            if (("muc#roominfo_description".equals(var) || "muc#roominfo_subject".equals(var)) && v.length() > 0) {
                names.addElement(v);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public static boolean isLanguageList(IqStanza iq) {
        return idStarts(iq, "NILang");
    }

    public static Vector getLanguages(IqStanza iq) {
        Vector languages = new Vector();
        Vector items = items(iq);
        for (int i = 0; items != null && i < items.size(); i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            languages.addElement(new String[] { item.getAttribute("key"), item.getText() });
        }
        return languages;
    }

    public static boolean isSearchAck(IqStanza iq) {
        return idIs(iq, ID_INVITE);
    }

    public static boolean isAvatarChanged(IqStanza iq) {
        return iq.getType() == 2 && iq.getChild("avatar") != null && iq.getChild("avatar").getAttribute("jid") == null;
    }

    public static boolean isAvatarNotification(IqStanza iq) {
        return iq.getType() == 2 && iq.getChild("avatar") != null && iq.getChild("avatar").getAttribute("jid") != null;
    }

    public static boolean isAvatarUpdate(IqStanza iq) {
        return iq.getType() == 1 && iq.getChild("avatar") != null;
    }

    public static String getQueryTitle(IqStanza iq) {
        return item(iq, "title");
    }

    public static String[] getQueryFields(IqStanza iq) {
        return new String[] { nonNull(item(iq, "name")), nonNull(item(iq, "number")), nonNull(item(iq, "text")) };
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // ---- errors ----

    private static String condition(XmlElement stanza) {
        XmlElement error = stanza.getChild("error");
        Vector children = error == null ? null : error.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            String name = ((XmlElement) children.elementAt(i)).getTagName();
            if (!name.equals("text")) {
                return name;
            }
        }
        return null;
    }

    private static int conditionCode(XmlElement stanza) {
        String condition = condition(stanza);
        for (int i = 1; condition != null && i < CONDITIONS.length; i++) {
            if (CONDITIONS[i].indexOf(" " + condition + " ") != -1) {
                return i;
            }
        }
        return 0;
    }

    public static int getErrorCode(IqStanza iq) {
        return conditionCode(iq);
    }

    // The legacy numeric code of an error, when the server gives one.
    public static int getErrorCode(XmlElement el) {
        XmlElement error = el.getChild("error");
        String code = error == null ? null : error.getAttribute("code");
        return code == null ? 0 : Integer.parseInt(code);
    }

    public static int getErrorType(IqStanza iq) {
        XmlElement error = iq.getChild("error");
        String type = error == null ? null : error.getAttribute("type");
        for (int i = 1; type != null && i < ERROR_TYPES.length; i++) {
            if (ERROR_TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    public static String getErrorText(IqStanza iq) {
        XmlElement error = iq.getChild("error");
        XmlElement text = error == null ? null : error.getChild("text");
        return text == null ? null : text.getText();
    }

    public static boolean isErrorReply(IqStanza iq) {
        return idStarts(iq, ID_MEDIA);
    }

    // ---- presence helpers ----

    public static boolean isRoomPresence(IncomingMessage msg) {
        String from = msg.getFrom();
        return from != null && Contact2.getBareJid(from).endsWith("@conference." + domain);
    }

    public static String getRoomJid(IncomingMessage msg) {
        return roomOf(msg.getFrom());
    }

    // The first MUC status code that is not informational (1xx), -1 when there is none.
    public static int getStatusCode(IncomingMessage msg) {
        XmlElement x = msg.getChild("x");
        Vector codes = x == null ? null : x.getChildrenByName("status");
        for (int i = 0; codes != null && i < codes.size(); i++) {
            String code = ((XmlElement) codes.elementAt(i)).getAttribute("code");
            if (code != null && Integer.parseInt(code) >= 200) {
                return Integer.parseInt(code);
            }
        }
        return -1;
    }

    public static int getPresenceErrorCode(IncomingMessage msg) {
        return conditionCode(msg);
    }

    public static boolean isMembersOnly(IncomingMessage msg) {
        return "registration-required".equals(condition(msg));
    }

    public static boolean matchesSender(IncomingMessage msg, String jid) {
        return Contact2.getBareJid(msg.getFrom()).toLowerCase().equals(Contact2.getBareJid(jid).toLowerCase());
    }

    public static String getPresenceReason(IncomingMessage msg) {
        XmlElement error = msg.getChild("error");
        XmlElement text = error == null ? null : error.getChild("text");
        return text != null ? text.getText() : msg.getStatusMessage();
    }

    public static String getRole(XmlElement x) {
        XmlElement item = x == null ? null : x.getChild("item");
        return item == null ? null : item.getAttribute("role");
    }

    public static String getAffiliation(XmlElement x) {
        XmlElement item = x == null ? null : x.getChild("item");
        return item == null ? null : item.getAttribute("affiliation");
    }

    // A file or voice message notice: its media id, size in bytes, text, sender, length in seconds
    // and the time it was sent (none when it comes at once).
    public static String[] parseMediaNotice(Message msg, boolean voiceMessage) {
        XmlElement x = msg.getChild("x");
        return new String[] { msg.getId(), x.getAttribute("size"), msg.getBody(), Contact2.getBareJid(msg.getFrom()),
                x.getAttribute("length"), delayOf(msg) };
    }

    // ---- replies of the account screen (numbers, e-mail, communities, updates) ----

    public static boolean isSetResult(IqStanza iq) {
        return idIs(iq, ID_SET);
    }

    public static boolean isGetResult(IqStanza iq) {
        return idIs(iq, ID_GET);
    }

    public static boolean isListResult(IqStanza iq) {
        return idIs(iq, ID_LIST);
    }

    public static String getAttribute(IqStanza iq, String key) {
        return item(iq, key);
    }

    public static String getValue(IqStanza iq) {
        return item(iq, "number");
    }

    public static String getNumber(IqStanza iq) {
        return item(iq, "number");
    }

    // The list of networks: the screen lists the first vector and sends the second, so item texts
    // (the networks' names) go to labels and item keys (their codes) to codes.
    public static void parseList(IqStanza iq, Vector labels, Vector codes) {
        Vector items = items(iq);
        for (int i = 0; items != null && i < items.size(); i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            if (!"filter".equals(item.getAttribute("key"))) {
                labels.addElement(item.getText());
                codes.addElement(item.getAttribute("key"));
            }
        }
    }

    public static boolean isCommunityResult(IqStanza iq) {
        return idIs(iq, ID_COMMUNITY);
    }

    public static boolean hasAccount(IqStanza iq) {
        return item(iq, "username") != null;
    }

    public static String getField(IqStanza iq, String key) {
        return item(iq, key);
    }

    public static boolean isEmailQueryResult(IqStanza iq) {
        return idIs(iq, ID_EMAIL);
    }

    public static String getEmail(IqStanza iq) {
        return item(iq, "email");
    }

    public static boolean isEmailSetResult(IqStanza iq) {
        return idIs(iq, ID_EMAIL_SET);
    }

    public static boolean isUpdateResult(IqStanza iq) {
        return idIs(iq, ID_UPDATE);
    }

    public static String getUpdateUrl(IqStanza iq) {
        return item(iq, "url");
    }

    public static boolean isStatusStanza(IqStanza iq) {
        return idIs(iq, ID_STATUS);
    }

    // ---- replies of the room screens ----

    public static boolean isMemberListReply(IqStanza iq) {
        return idIs(iq, ID_ROOM_CREATE);
    }

    public static boolean isRoomInfoReply(IqStanza iq) {
        return idIs(iq, ID_ROOM_PASSWORD);
    }

    public static boolean isRoomListReply(IqStanza iq) {
        return idIs(iq, ID_ROOM_LIST);
    }

    // One page of the rooms matching the search: 1 names, 2 people, 3 limits, 4 locks (from
    // each room's info).
    public static String[] getStringList(IqStanza iq, int n) {
        Vector rooms = matchingRooms(iq);
        int count = Math.max(0, Math.min(roomPageSize, rooms.size() - roomOffset));
        if (count == 0 && n == 1) {
            return null;
        }
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            String room = (String) rooms.elementAt(roomOffset + i);
            list[i] = n == 1 ? room : n == 2 ? roomField(room, "muc#roominfo_occupants")
                    : n == 3 ? roomField(room, "muc#roomconfig_maxusers") : String.valueOf(isLocked(room));
        }
        return list;
    }

    public static int getIntValue(IqStanza iq) {
        return matchingRooms(iq).size();
    }

    // The rooms whose name holds the search.
    private static Vector namedRooms(IqStanza iq) {
        Vector rooms = new Vector();
        Vector items = items(iq);
        for (int i = 0; items != null && i < items.size(); i++) {
            String room = roomOf(((XmlElement) items.elementAt(i)).getAttribute("jid"));
            if (room.indexOf(roomSearch) != -1) {
                rooms.addElement(room);
            }
        }
        return rooms;
    }

    // The rooms named by the search, without the empty ones when only those with people count.
    private static Vector matchingRooms(IqStanza iq) {
        Vector rooms = namedRooms(iq);
        for (int i = rooms.size() - 1; roomsOccupied && i >= 0; i--) {
            String people = roomField((String) rooms.elementAt(i), "muc#roominfo_occupants");
            if (people.length() == 0 || people.equals("0")) {
                rooms.removeElementAt(i);
            }
        }
        return rooms;
    }

    // A field of the info the room gave, "" when it gave none.
    private static String roomField(String room, String var) {
        Vector fields = infoFields((IqStanza) roomInfo.get(room));
        for (int i = 0; fields != null && i < fields.size(); i++) {
            XmlElement f = (XmlElement) fields.elementAt(i);
            if (var.equals(f.getAttribute("var"))) {
                return value(f, "value");
            }
        }
        return "";
    }

    // A room that needs a password says so among the features of its info.
    private static boolean isLocked(String room) {
        IqStanza info = (IqStanza) roomInfo.get(room);
        Vector features = info == null || info.getQuery() == null ? null : info.getQuery().getChildrenByName("feature");
        for (int i = 0; features != null && i < features.size(); i++) {
            if ("muc_passwordprotected".equals(((XmlElement) features.elementAt(i)).getAttribute("var"))) {
                return true;
            }
        }
        return false;
    }

    // The people in a room: the chat screen lists them, each with its own popup (add, profile).
    public static boolean isChoiceQuery(IqStanza iq) {
        return idIs(iq, ID_ROOM_MEMBERS);
    }

    // Nicks of the listed occupants, or user names of the listed members.
    public static String[] getChoices(IqStanza iq) {
        Vector items = items(iq);
        if (items == null) {
            return null;
        }
        String[] choices = new String[items.size()];
        for (int i = 0; i < choices.length; i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            choices[i] = item.getAttribute("nick") != null ? item.getAttribute("nick")
                    : item.getAttribute("name") != null ? item.getAttribute("name") : roomOf(item.getAttribute("jid"));
        }
        return choices;
    }

    // Those a moderator can act on: the chat screen offers them for the kick, ban, grant or revoke.
    public static boolean isBuddyMenu(IqStanza iq) {
        return idIs(iq, ID_ROOM_CHOICE);
    }

    public static String[] getBuddyOptions(IqStanza iq) {
        return getChoices(iq);
    }

    public static boolean isAvatarMenu(IqStanza iq) {
        return false;
    }

    public static String[] getAvatarOptions(IqStanza iq) {
        return getChoices(iq);
    }

    public static boolean isGroupMenu(IqStanza iq) {
        return false;
    }

    public static String[] getGroupOptions(IqStanza iq) {
        return getChoices(iq);
    }

    public static boolean isStatusMenu(IqStanza iq) {
        return false;
    }

    public static String[] getStatusOptions(IqStanza iq) {
        return getChoices(iq);
    }

    // ---- calls ----

    public static boolean isCallStanza(IqStanza iq) {
        return idIs(iq, ID_CALL);
    }

    public static String getPhoneNumber(IqStanza iq) {
        return item(iq, "number");
    }

    public static String getCallAction(IqStanza iq) {
        return item(iq, "action");
    }

    public static String getCallUrl(IqStanza iq) {
        return item(iq, "url");
    }

    public static String getCallMethod(IqStanza iq) {
        return item(iq, "method");
    }

    public static String getCallerName(IqStanza iq) {
        return item(iq, "name");
    }

    public static String getCallerJid(IqStanza iq) {
        return item(iq, "jid");
    }

    public static boolean isGroupCall(IqStanza iq) {
        return "true".equals(item(iq, "group"));
    }

    public static boolean isCallBlocked(IqStanza iq) {
        return "true".equals(item(iq, "blocked"));
    }

    public static boolean isCallAccepted(IqStanza iq) {
        return "accept".equals(item(iq, "action"));
    }

    public static boolean isGroupCreated(IqStanza iq) {
        return idIs(iq, ID_GROUP) && iq.getType() == 3;
    }

    // ---- media transfers (pushes of a file being received, replies while sending) ----

    public static boolean isChunkStart(IqStanza iq) {
        return item(iq, "length") != null;
    }

    public static long getChunkLength(IqStanza iq) {
        return Long.parseLong(item(iq, "length"));
    }

    public static boolean isChunkData(IqStanza iq) {
        return item(iq, "seq") != null;
    }

    public static char getChunkSeq(IqStanza iq) {
        return (char) Integer.parseInt(item(iq, "seq"));
    }

    public static String getPayload(IqStanza iq) {
        return item(iq, "data");
    }

    public static boolean isChunkEnd(IqStanza iq) {
        return item(iq, "end") != null;
    }

    // The last push of a download, once its end was taken (endDownload): the bytes are all there.
    public static boolean isTransferAbort(IqStanza iq) {
        return item(iq, "complete") != null;
    }

    public static boolean isFolderListing(IqStanza iq) {
        return idIs(iq, ID_FOLDER);
    }

    public static boolean isFileListing(IqStanza iq) {
        return idIs(iq, ID_FILES);
    }

    public static String getFolderPath(IqStanza iq) {
        return item(iq, "folder");
    }

    public static boolean isPlaybackRequest(IqStanza iq) {
        return idIs(iq, ID_PLAYBACK);
    }

    // The end of an upload or a forward (one that names no avatar): the file was sent.
    public static boolean isGroupAction(IqStanza iq) {
        return idIs(iq, ID_DONE) || idIs(iq, ID_MEDIA + "Fwd") && !isAvatarRequest(iq);
    }

    public static boolean isAvatarRequest(IqStanza iq) {
        return idIs(iq, ID_MEDIA + "Fwd") && item(iq, "avatar") != null;
    }

    public static String getAvatarJid(IqStanza iq) {
        return item(iq, "avatar");
    }

    public static boolean isRejection(IqStanza iq) {
        return idIs(iq, ID_MEDIA + "Dl");
    }

    public static boolean isVoiceRequest(IqStanza iq) {
        return idIs(iq, ID_MEDIA + "Kp");
    }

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

    /** The one record writeStore keeps (record 1 of the store) as a stream, or null when there is none. */
    private static DataInputStream readStore(String name) {
        byte[] data = readRecord(name, 1);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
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
            s.showTimestamps = in.readBoolean();
            s.compactList = in.readBoolean();
            s.sortOrder = in.readBoolean();
            s.detailsEnabledCache = in.readBoolean();
            s.detailsSettingEnabled = in.readBoolean();
            s.reconnectRequested = in.readBoolean();
            s.selectedUrl = in.readUTF();
            s.providerCode = in.readUTF();
            s.providerName = in.readUTF();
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
            out.writeBoolean(s.showTimestamps);
            out.writeBoolean(s.compactList);
            out.writeBoolean(s.sortOrder);
            out.writeBoolean(s.detailsEnabledCache);
            out.writeBoolean(s.detailsSettingEnabled);
            out.writeBoolean(s.reconnectRequested);
            writeText(out, s.selectedUrl);
            writeText(out, s.providerCode);
            writeText(out, s.providerName);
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
            out.writeInt(stats.sentBytes);
            out.writeInt(stats.receivedBytes);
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
            stats.sentBytes = in.readInt();
            stats.receivedBytes = in.readInt();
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

    /** Entry entryId of a type with its body text in text[0], or null when it cannot be read. */
    private static BoshChat readEntry(int type, int entryId, String[] text) {
        byte[] data = readRecord(historyStoreName(type), entryId);
        try {
            return data == null ? null : historyEntry(data, type, entryId, text);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores an entry read by readEntry back under its id, with its body text. */
    private static void rewriteEntry(BoshChat e, String text) {
        try {
            putRecord(historyStoreName(e.messageType), e.requestId, historyRecord(e, text));
        } catch (IOException ex) {
        }
    }

    /** Sets the read flag and the request kind of an entry (the last flag is not used). */
    public static void updateHistoryEntry(int type, int entryId, boolean read, int requestType, boolean unused) {
        String[] text = new String[1];
        BoshChat e = readEntry(type, entryId, text);
        if (e != null) {
            e.needsLogin = read;
            e.requestType = requestType;
            rewriteEntry(e, text[0]);
        }
    }

    public static void markRead(int type, int entryId, boolean read) {
        String[] text = new String[1];
        BoshChat e = readEntry(type, entryId, text);
        if (e != null) {
            e.needsLogin = read;
            rewriteEntry(e, text[0]);
        }
    }

    /** The body text of an entry, or null. */
    public static String getLabel(int type, int entryId) {
        String[] text = new String[1];
        return readEntry(type, entryId, text) == null ? null : text[0];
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
        Vector stored = getRecordsStored();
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

    private static Vector getRecordsStored() {
        Vector records = readRecords(SYNC_STORE, null);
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
        Vector stored = getRecordsStored();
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
        stop();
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
                    String encoding = ChatController.getSharedInstance().selectedUrl;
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
                    ChatUtil.this.cancel();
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

    /** Ends the recording and delivers it (the user's Stop, or the time limit). */
    public synchronized void cancel() {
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

    /** Ends the recording without delivering it (the microphone test cancelled). */
    public synchronized void stop() {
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = BASE64.indexOf(text.charAt(i));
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

    /** The body text of entry value of that type (a received file's description), or "". */
    public static String formatNumber(int type, int value) {
        String text = getLabel(type, value);
        return text == null ? "" : text;
    }

    // ==== end of storage, text, HTTP and media side ====
}
