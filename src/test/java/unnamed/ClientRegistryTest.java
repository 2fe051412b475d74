package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientRegistryTest {

    /** A plain key and a word of a comma list each name the client; an unknown string none. */
    @Test
    public void clientIsNamedFromTheVersionString() {
        ClientRegistry.getInstance();
        Contact contact = new Contact("bob@localhost", "Bob", 0, null);
        ClientRegistry.detectClient(contact, "Psi+ 1.4.554");
        assertEquals("Psi", contact.clientName);
        ClientRegistry.detectClient(contact, "LibPurple 2.14");
        assertEquals("Pidgin", contact.clientName);
        ClientRegistry.detectClient(contact, "Unknown 1.0");
        assertEquals(-1, contact.clientIndex);
        assertEquals("", contact.clientName);
    }
}
