package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Needs the Prosody of .ci/run on localhost:5222 (rooms at conference.localhost). */
public class MucInviteFormTest {
    private static Connection login(String name) throws Exception {
        RegistrationControllerTest.register(name);
        Connection connection = new AccountSettings(name, "secret").createConnection();
        connection.login();
        return connection;
    }

    private static void waitFor(Vector lines, int count) throws Exception {
        for (int i = 0; i < 100 && lines.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    private static String line(ChatRoom room, int i) {
        return ((ChatMessage) room.messages.elementAt(i)).body;
    }

    @Test
    public void inviteReachesTheContact() throws Exception {
        String id = "" + System.currentTimeMillis();
        ScreenHost home = Emulator.start();
        home.connection = login("host" + id);
        Connection guest = login("guest" + id);
        final Vector inbox = new Vector();
        guest.dispatcher.addHandler(new RequestListener() {
            public int handle(Request request) {
                if (!request.name.equals("message")) {
                    return 0;
                }
                inbox.addElement(request);
                return 1;
            }
        });
        AppContext.getInstance().roomManager = new MucHandler(home.connection);
        ChatRoom room = AppContext.getInstance().roomManager.join("inv" + id + "@conference.localhost", "host");
        home.currentGroup.addElement(room);
        waitFor(room.messages, 1);
        TextBox jid = (TextBox) Emulator.open(8);
        jid.setString("guest" + id + "@localhost");
        home.commandAction((Command) Client.field(home, "inviteOk"), jid);
        MucInviteForm form = (MucInviteForm) Emulator.current();
        form.contactList.selectedIndex = form.candidates.indexOf(room.jid);
        form.reasonField.setText("talk");
        assertEquals(home, Emulator.press(-6));
        waitFor(inbox, 1);
        Request invite = ((Request) inbox.elementAt(0)).getChild("x").getChild("invite");
        assertEquals(room.jid, ((Request) inbox.elementAt(0)).getAttribute("from"));
        assertEquals("talk", invite.getChildText("reason"));
    }

    @Test
    public void roomPresenceBecomesEventLines() throws Exception {
        String id = "" + System.currentTimeMillis();
        Emulator.start();
        Connection owner = login("own" + id), guest = login("gst" + id);
        AppContext.getInstance().roomManager = new MucHandler(owner);
        String jid = "ev" + id + "@conference.localhost";
        ChatRoom room = AppContext.getInstance().roomManager.join(jid, "owner");
        waitFor(room.messages, 1);
        assertEquals(0, room.availability);
        new MucHandler(guest).join(jid, "guest");
        waitFor(room.messages, 2);
        Request nick = new Request("presence");
        nick.setAttribute("to", jid + "/guest2");
        guest.send(nick);
        waitFor(room.messages, 4);
        GetRequest kick = new GetRequest(jid, 0, "kick");
        Request item = kick.addQuery("query", "http://jabber.org/protocol/muc#admin").addChild("item", null);
        item.setAttribute("nick", "guest2");
        item.setAttribute("role", "none");
        item.addChild("reason", "bye");
        owner.send(kick);
        waitFor(room.messages, 5);
        assertEquals(Texts.roomCreated, line(room, 0));
        assertTrue(line(room, 1).startsWith("\u0001guest\u0002 (gst" + id + "@localhost/"));
        assertTrue(line(room, 1).endsWith(Texts.joined + RoomOccupant.roleLabel(0)));
        assertEquals("\u0001guest\u0002" + Texts.nickChanged + "\u0001guest2\u0002", line(room, 2));
        assertEquals("\u0001guest2\u0002" + Texts.kicked + "(bye)", line(room, 4));
    }

    /**
     * With history on, what is said in a joined room is a line of the room and of its file; what
     * was said before the join is not.
     */
    @Test
    public void roomMessagesAreKeptInTheHistory() throws Exception {
        String id = "" + System.currentTimeMillis();
        String jid = "talk" + id + "@conference.localhost";
        RegistrationControllerTest.register("hear" + id);
        Peer guest = new Peer("hear" + id, "secret", "p");
        guest.send("<presence to='" + jid + "/guest'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        guest.send("<message to='" + jid + "' type='groupchat'><body>before</body></message>");
        guest.await("before</body>");
        Settings2 settings = Settings2.getInstance();
        settings.saveHistory = true;
        settings.historyPath = "/root1/";
        try {
            AppContext.getInstance().roomManager = new MucHandler(login("say" + id));
            ChatRoom room = AppContext.getInstance().roomManager.join(jid, "owner");
            waitFor(room.messages, 2);
            guest.send("<message to='" + jid + "' type='groupchat'><body>hello all</body></message>");
            waitFor(room.messages, 3);
            assertEquals("hello all", line(room, 2));
            String text = new String(Files.readAllBytes(new File(LocalFiles.root(), jid + ".txt").toPath()), "UTF-8");
            assertTrue(text, text.endsWith("] guest:\r\nhello all\r\n\r\n") && text.indexOf("before") < 0);
        } finally {
            settings.saveHistory = false;
        }
    }
}
