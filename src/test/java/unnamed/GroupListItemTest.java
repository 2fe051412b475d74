package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Needs the Prosody of stubs/prosody/start.sh on localhost:5222. */
public class GroupListItemTest {

    /** Waits up to 30 seconds for the contact list to show these rows. */
    private static void awaitRows(ContactList list, String... expected) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int t = 0; t < 300 && !rows.equals(Arrays.asList(expected)); t++) {
            Thread.sleep(100);
            rows.clear();
            for (int i = 0; i < list.getItemCount(); i++) {
                rows.add(list.getItem(i).getLabel());
            }
        }
        assertEquals(Arrays.asList(expected), rows);
    }

    /**
     * The program signs in with xmpp.user: its contact list has a header for each group with its
     * online/total counts, kept with the presences, and the client each online contact answers, until
     * it signs out: a contact signed in twice stays online with the other session's client when one
     * ends. Exit ends the program's session.
     */
    @Test
    public void contactListCountsGroupsAndNamesClients() throws Exception {
        String me = Client.newAccount("secret"), pal = Client.newAccount("secret"), loner = Client.newAccount("secret");
        Peer desk = new Peer(me, "secret", "desk"), palPeer = new Peer(pal, "secret", "p");
        desk.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + pal + "@localhost' name='Pal'>"
                + "<group>Friends</group></item></query></iq>");
        desk.send("<iq type='set' id='r2'><query xmlns='jabber:iq:roster'><item jid='" + loner + "@localhost'/></query></iq>");
        desk.await("id='r2'");
        desk.send("<presence type='subscribe' to='" + pal + "@localhost'/>");
        palPeer.await("type='subscribe'");
        palPeer.send("<presence type='subscribed' to='" + me + "@localhost'/>");
        desk.await("from='" + pal + "@localhost/p'");

        System.setProperty("xmpp.user", me);
        System.setProperty("xmpp.password", "secret");
        ScreenHost home = Emulator.start();
        palPeer.await("jabber:iq:version");
        while (home.connection == null) {
            Thread.sleep(50);
        }
        palPeer.send("<iq type='result' id='version' to='" + home.connection.jid + "'><query xmlns='jabber:iq:version'>"
                + "<name>libpurple</name><version>2.14</version></query></iq>");
        ContactList list = (ContactList) Emulator.open(12);
        String lonerRow = "    " + loner + "@localhost";
        awaitRows(list, "Friends (1/1)", "    Pal (Pidgin)", Strings.noGroup + " (0/1)", lonerRow);
        Peer second = new Peer(pal, "secret", "q");
        second.await("jabber:iq:version");
        second.send("<iq type='result' id='version' to='" + home.connection.jid + "'><query xmlns='jabber:iq:version'>"
                + "<name>Gajim</name><version>1.8</version></query></iq>");
        awaitRows(list, "Friends (1/1)", "    Pal (Gajim)", Strings.noGroup + " (0/1)", lonerRow);
        second.send("<presence type='unavailable'/>");
        awaitRows(list, "Friends (1/1)", "    Pal (Pidgin)", Strings.noGroup + " (0/1)", lonerRow);
        palPeer.send("<presence type='unavailable'/>");
        awaitRows(list, "Friends (0/1)", "    Pal", Strings.noGroup + " (0/1)", lonerRow);
        assertEquals(home, Emulator.press(-7));
        desk.await(home.connection.jid); // the account's other session got the program's presence
        Emulator.press(-7); // Exit
        desk.await(home.connection.jid); // and now its unavailable presence
    }
}
