package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Reads the handset's phone book (JSR-75 PIM, there when Nimbuzz.hasPhoneBook): each contact with
 * a name becomes a phone book entry as ChatUtil stores them, its given and family name with its
 * numbers and their Contact attributes.
 */
public class PhoneBookReader {

    /** The contacts; none when the phone book cannot be read. */
    public static UserProfile[] read() {
        Vector entries = new Vector();
        try {
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration items = list.items();
            while (items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                if (contact.countValues(Contact.NAME) == 0) {
                    continue;
                }
                String[] name = contact.getStringArray(Contact.NAME, 0);
                UserProfile entry = new UserProfile(text(name[Contact.NAME_GIVEN]), text(name[Contact.NAME_FAMILY]), null, null);
                for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
                    entry.addAttribute(contact.getString(Contact.TEL, i), contact.getAttributes(Contact.TEL, i));
                }
                entries.addElement(entry);
            }
            list.close();
        } catch (Exception e) {
            // PIMException, or SecurityException when the user does not allow the access
        }
        UserProfile[] profiles = new UserProfile[entries.size()];
        entries.copyInto(profiles);
        return profiles;
    }

    private static String text(String part) {
        return part != null ? part : "";
    }
}
