/*
 * Stand-in for the JSR-75 PIM list (the handset's phone book, see PIM): the members the chat
 * client's phone book reader calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
