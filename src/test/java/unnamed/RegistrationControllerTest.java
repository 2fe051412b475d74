/*
 * Registers accounts on a local XMPP server through the emulated app and checks the results.
 * register starts the emulator, puts the account in AppContext, opens screen 9 and polls its
 * gauge. registersNewAccount then logs in with a fresh Connection. takenNameFails registers one
 * name twice. consoleShowsTheExchange reads the console's entries for the registration request and
 * its reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** Needs the Prosody of .ci/run on localhost:5222. */
public class RegistrationControllerTest {
    /** Registers name from the home screen's entry and returns the wait screen's gauge at the end. */
    static Gauge register(String name) throws Exception {
        Emulator.start();
        AppContext.getInstance().account = new AccountSettings(name, "secret");
        Gauge gauge = (Gauge) ((WaitScreen) Emulator.open(9)).get(0);
        // Polls at most 100 times at 50 ms, about 5 s, and stops once the gauge reads 100 or 0.
        // The tests treat 0 as failure. A gauge still between the two is returned as is, so a
        // later assertion fails.
        for (int i = 0; i < 100 && gauge.getValue() != 100 && gauge.getValue() != 0; i++) {
            Thread.sleep(50);
        }
        return gauge;
    }

    @Test
    public void registersNewAccount() throws Exception {
        // The millisecond suffix gives a name the server has not seen, so each run registers a new
        // account.
        String name = "reg" + System.currentTimeMillis();
        Gauge gauge = register(name);
        assertEquals(Strings.registrationOk, gauge.getLabel());
        Connection connection = new AccountSettings(name, "secret").createConnection();
        connection.login();
        assertTrue(connection.jid.startsWith(name + "@localhost/"));
        connection.disconnect();
        // Waits up to 2 s for the dispatcher thread, so that isAlive shows disconnect ended it.
        connection.dispatcher.join(2000);
        assertFalse(connection.dispatcher.isAlive());
    }

    @Test
    public void takenNameFails() throws Exception {
        String name = "twice" + System.currentTimeMillis();
        // The first call takes the name. The second must end at 0 with a label of
        // registrationFailed followed by "conflict".
        register(name);
        Gauge gauge = register(name);
        assertEquals(0, gauge.getValue());
        assertTrue(gauge.getLabel().startsWith(Strings.registrationFailed + "conflict"));
    }

    @Test
    public void consoleShowsTheExchange() throws Exception {
        String name = "log" + System.currentTimeMillis();
        register(name);
        ConsoleScreen console = new ConsoleScreen(Emulator.start().display, Emulator.current());
        String sent = null, received = null;
        for (int i = 0; i < console.getCount(); i++) {
            ChatMessage entry = console.getPluginAt(i);
            // Only type-1 entries carrying the username count as the request. Only type-10 iq
            // entries after that request can be the reply, and the last such entry wins.
            if (entry.body.indexOf("<username>" + name + "</username>") > 0 && entry.type == 1) {
                sent = entry.body;
            }
            if (sent != null && entry.body.startsWith("<iq ") && entry.type == 10) {
                received = entry.body;
            }
        }
        assertTrue(sent, sent.startsWith("<iq type='set' id='regac'><query xmlns='jabber:iq:register'>"));
        assertTrue(received, received.indexOf("type='result'") > 0 && received.indexOf("id='regac'") > 0);
    }
}
