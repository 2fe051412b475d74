/*
 * Stand-in for the JSR-75 PIM contact (the handset's phone book, see PIM): the fields and
 * members the chat client's phone book reader calls (the members are PIMItem's in the API).
 */
package javax.microedition.pim;

public interface Contact {
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int countValues(int field);

    String[] getStringArray(int field, int index);

    String getString(int field, int index);

    int getAttributes(int field, int index);
}
