/*
 * Stand-in for the MultiME runtime's key interface (outside code, not served by any registry).
 * Screens that route their keys through MultiME implement it.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
