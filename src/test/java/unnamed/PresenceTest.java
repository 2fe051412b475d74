package unnamed;

import org.junit.Test;

/**
 * Presence both ways against the Prosody of stubs/prosody/start.sh: the status chosen at sign-in
 * reaches a contact as XMPP's show, and a contact's show and sign-out are labelled as the home
 * screen shows them. The contact is a Peer.
 */
public class PresenceTest {
    @Test
    public void statusIsSentAndContactsStatusIsShown() throws Exception {
        String user = Client.newAccount("secret123");
        String other = Client.newAccount("secret123");
        Peer desk = new Peer(user, "secret123", "desk");
        Peer peer = new Peer(other, "secret123", "peer");
        desk.send("<presence type='subscribe' to='" + other + "@localhost'/>");
        peer.await("'subscribe'");
        peer.send("<presence type='subscribed' to='" + user + "@localhost'/>");
        peer.send("<presence type='subscribe' to='" + user + "@localhost'/>");
        desk.await("'subscribe'");
        desk.send("<presence type='subscribed' to='" + other + "@localhost'/></stream:stream>");

        Client.start();
        Client.await(AccountFormScreen.class);
        Client.press(-7); // from registration to sign-in
        Client.await(AccountFormScreen.class);
        Client.fillSignIn(user, "secret123");
        for (int i = 0; i < 4; i++) {
            Client.press(-2);
        }
        Client.press(-5); // Sign in as: Busy
        Client.press(-6);
        peer.await("<show>dnd</show>");
        Client.await(MainScreen.class);

        Contact2 c = Client.start().findContact(other + "@localhost");
        peer.send("<presence><show>away</show></presence>");
        Client.waitFor(() -> "Away".equals(c.getMenuLabel(c.getPresenceCode())));
        peer.send("<presence><show>dnd</show></presence>");
        Client.waitFor(() -> "Busy".equals(c.getMenuLabel(c.getPresenceCode())));
        peer.send("<presence><show>away</show><priority>-1</priority></presence>");
        Client.waitFor(() -> "Away".equals(c.getMenuLabel(c.getPresenceCode())));
        peer.send("<presence type='unavailable'/>");
        Client.waitFor(() -> "Offline".equals(c.getMenuLabel(c.getPresenceCode())));
    }
}
