/*
 * Declares three hooks: start, stop, and a message notice carrying the sender string.
 */
package unnamed;

public interface Callback2 {

    void onStart();
    void onStop();

    void onMessage(String sender);
}
