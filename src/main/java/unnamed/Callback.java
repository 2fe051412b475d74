package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives the results of the HTTP side requests (captcha, registration, number check, avatar
 * download) from the request thread.
 */
public interface Callback {

    /** The captcha image arrived. */
    void onCaptchaLoaded(Image image);

    /** A request failed with this code. */
    void handleCommand(int code);

    /** A request succeeded with this code. */
    void handleResult(int code);

    /** An avatar image arrived for a JID, with the hash the server gave for it. */
    void onPromptResult(Image image, String jid, String hash);

    /** The connection failed; the text is the HTTP status message or null. */
    void onMessage(String message);
}
