package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Chat rooms, Join chat room: a search lists the matching rooms with the people in each and the
 * most it holds, a room with a password shows its lock, and the box "Only rooms with people in
 * them" leaves out the empty ones. A Peer makes the rooms.
 */
public class ChatRoomSearchTest {
    private static final String ROOMS = "@conference.localhost";

    /** The peer makes the room and configures it with the given fields. */
    private static void room(Peer peer, String room, String fields) throws Exception {
        peer.send("<presence to='" + room + ROOMS + "/peer'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        peer.send("<iq type='set' id='" + room + "' to='" + room + ROOMS + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig"
                + "</value></field>" + fields + "</x></query></iq>");
        peer.await("'" + room + "'");
    }

    /** Search (left soft key) on the form shown, then the rows of the list, " locked" added to a locked one, in order. */
    private static List<String> search() throws Exception {
        Client.press(-6);
        Client.waitFor(() -> Client.start().getCurrentScreen().items[0] instanceof OptionList);
        OptionList list = (OptionList) Client.start().getCurrentScreen().items[0];
        List<String> rows = new ArrayList<>();
        for (String row : list.getRotatedItems()) {
            int i = Integer.parseInt(row.substring(0, row.indexOf(' ')));
            rows.add(row.substring(row.indexOf(' ') + 1) + (list.getChecked()[i] ? " locked" : ""));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void roomsShowPeopleAndLocks() throws Exception {
        String id = String.valueOf(System.currentTimeMillis() % 1000000);
        Peer peer = new Peer(Client.newAccount("secret"), "secret", "peer");
        room(peer, "talk" + id, "");
        room(peer, "safe" + id, "<field var='muc#roomconfig_passwordprotectedroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_roomsecret'><value>pw</value></field>");
        room(peer, "still" + id, "<field var='muc#roomconfig_persistentroom'><value>1</value></field>");
        peer.send("<presence type='unavailable' to='still" + id + ROOMS + "/peer'/>");
        Client.signIn(Client.newAccount("secret"), "secret");
        Client.menu(1); // Chat rooms
        Client.press(-5); // Join chat room
        Client.await(ChatRoomForm.class);
        Client.press(-5);
        Client.type(id);
        assertEquals(Arrays.asList("safe" + id + " (1/20) locked", "still" + id + " (0/20)", "talk" + id + " (1/20)"), search());
        Client.press(-7); // back to the search form
        Client.press(-5);
        Client.type(id);
        Client.await(ChatRoomForm.class);
        Client.press(-2);
        Client.press(-5); // Only rooms with people in them
        assertEquals(Arrays.asList("safe" + id + " (1/20) locked", "talk" + id + " (1/20)"), search());
        peer.send("<iq type='set' to='still" + id + ROOMS + "'><query xmlns='http://jabber.org/protocol/muc#owner'><destroy/></query></iq>");
    }
}
