/*
 * Stand-in for the JSR-75 PIMException (the handset's phone book, see PIM): a list that cannot
 * be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
