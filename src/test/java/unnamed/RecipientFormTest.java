/*
 * Drives the quick message list under Settings: two messages are added, the first is renamed and
 * the second deleted. After each change the stored records are read back through
 * ChatUtil.getRecords, so the checks cover storage, not just the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Needs the Prosody of stubs/prosody/start.sh. */
public class RecipientFormTest {
    /**
     * Joins the labels of all stored records, each followed by ';', so two records give "On my
     * way;Call me;" and an empty store gives "".
     */
    static String labels() {
        Vector records = ChatUtil.getRecords();
        String labels = "";
        for (int i = 0; i < records.size(); i++) {
            labels += ((ChatUtil) records.elementAt(i)).label + ";";
        }
        return labels;
    }

    @Test
    public void quickMessagesAddedRenamedDeleted() throws Exception {
        String user = Client.newAccount("secret1");
        Client.signIn(user, "secret1");
        Client.menu(6); // Settings
        Client.await(AccountSettingsScreen.class);
        // Five steps down reach the Quick messages row.
        for (int i = 0; i < 5; i++) {
            Client.press(-2);
        }
        Client.press(-5); // Quick messages
        Client.await(RecipientForm.class);
        Client.press(-6); // new (no menu while the list is empty)
        Client.type("On my way");
        Client.await(RecipientForm.class);
        Client.menu(0); // new
        Client.type("Call me");
        Client.await(RecipientForm.class);
        assertEquals("On my way;Call me;", labels());
        // Fire on the first row edits it, so the typed text replaces its label and adds no record.
        Client.press(-5); // the first one, renamed
        Client.type("On my way home");
        Client.await(RecipientForm.class);
        // One step down selects the second record, Call me, so the delete leaves only the renamed
        // one.
        Client.press(-2);
        Client.menu(1); // delete the second
        Client.press(-6); // yes
        Client.await(RecipientForm.class);
        assertEquals("On my way home;", labels());
    }
}
