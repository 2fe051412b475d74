/*
 * Stand-in for the handset's phone book, the JSR-75 PIM API (MicroEmulator 2.0.4 has none), with
 * the members the chat client's phone book reader calls. Its one list, the contact list, holds
 * the contacts of the vCard file named by the system property pim.contacts, given at launch:
 * each BEGIN:VCARD .. END:VCARD a contact, its N the name (family;given;other;prefix;suffix, as
 * Contact.NAME), each TEL a number, whose CELL, HOME, WORK or FAX type is the number's Contact
 * attribute. The emulator creates it at launch (--impl javax.microedition.pim.PIM), and when the
 * file is given it sets microedition.pim.version, by which a MIDlet knows the handset has the API.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String FILE = System.getProperty("pim.contacts", "");

    /** vCard TEL types and the Contact attributes they are (ATTR_MOBILE, ATTR_HOME, ATTR_WORK, ATTR_FAX). */
    private static final String[] TYPES = { "CELL", "HOME", "WORK", "FAX" };
    private static final int[] ATTRIBUTES = { 16, 8, 512, 4 };

    static {
        if (FILE.length() > 0) {
            System.setProperty("microedition.pim.version", "1.0");
        }
    }

    public static PIM getInstance() {
        return new PIM();
    }

    /** The contact list, read from the file now; the mode is not looked at, as it only reads. */
    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST || FILE.length() == 0) {
            throw new PIMException("no such list");
        }
        final Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FILE), "UTF-8"));
            Card card = null;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int colon = line.indexOf(':');
                String key = line.substring(0, Math.max(colon, 0)).toUpperCase();
                String value = line.substring(colon + 1);
                if (key.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    card = new Card();
                } else if (card == null) {
                    continue;
                } else if (key.equals("END")) {
                    contacts.addElement(card);
                    card = null;
                } else if (key.equals("N") || key.startsWith("N;")) {
                    String[] parts = value.split(";", 5);
                    card.name = new String[5];
                    System.arraycopy(parts, 0, card.name, 0, parts.length);
                } else if (key.equals("TEL") || key.startsWith("TEL;")) {
                    int attributes = 0;
                    for (int i = 0; i < TYPES.length; i++) {
                        if (key.indexOf(TYPES[i]) > 0) {
                            attributes |= ATTRIBUTES[i];
                        }
                    }
                    card.numbers.addElement(value);
                    card.attributes.addElement(new Integer(attributes));
                }
            }
            in.close();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return new PIMList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public void close() {
            }
        };
    }

    /**
     * A contact of the file, for the fields the reader asks: NAME (null without an N line), and
     * TEL's numbers and their attributes.
     */
    private static final class Card implements Contact {
        String[] name;
        final Vector numbers = new Vector();
        final Vector attributes = new Vector();

        public int countValues(int field) {
            if (field == NAME) {
                return name == null ? 0 : 1;
            }
            return field == TEL ? numbers.size() : 0;
        }

        public String[] getStringArray(int field, int index) {
            return name;
        }

        public String getString(int field, int index) {
            return (String) numbers.elementAt(index);
        }

        public int getAttributes(int field, int index) {
            return ((Integer) attributes.elementAt(index)).intValue();
        }
    }
}
