/*
 * Checks that history entries added through ChatUtil appear in the notifications screen, and that
 * deleting one there removes it from the stored history of that type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Needs the Prosody of stubs/prosody/start.sh. */
public class MessageScreenTest {
    /**
     * Joins the nicknames of the stored entries of one type, each followed by ';', so two entries
     * give "Bob;Ann;"; a null history gives an empty string.
     */
    static String listed(int type) {
        Vector entries = ChatUtil.getHistory(type, false);
        String names = "";
        for (int i = 0; entries != null && i < entries.size(); i++) {
            names += ((BoshChat) entries.elementAt(i)).nickname + ";";
        }
        return names;
    }

    @Test
    public void entryListedAndDeleted() throws Exception {
        String user = Client.newAccount("secret1");
        Client.signIn(user, "secret1");
        // two buzzes received, stored as the missed list stores them
        ChatUtil.addHistoryEntry(3, new BoshChat(0, "ann@localhost", "Ann", null, true), "see you");
        ChatUtil.addHistoryEntry(3, new BoshChat(0, "bob@localhost", "Bob", null, true), "call me");
        Client.menu(3); // Notifications
        Client.await(MessageScreen.class);
        Client.press(-2); // newest first: Bob, Ann
        Client.menu(2); // delete
        Client.press(-6); // yes
        Client.await(MessageScreen.class);
        // The down press moved off Bob to Ann, so Ann is the one deleted; the check reads the
        // stored history, not the screen.
        assertEquals("Bob;", listed(3));
    }
}
