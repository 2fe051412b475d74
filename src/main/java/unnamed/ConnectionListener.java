package unnamed;

import java.util.Hashtable;

/**
 * ConnectionListener is notified of messages, errors and
 * status changes.
 */
public interface ConnectionListener {
	/**
	 * onMessage delivers a received message.
	 * @param message text of message received.
	 * @param attributes hash table of attributes sent with the message.
	 */
	public void onMessage(String message,Hashtable attributes);
    /**
     * onError delivers an error notice.
     * @param error		text of the error.
     */
	public void onError(String error);

	/**
	 * onStatus delivers a status change.
	 * @param status Current status.
	 */
	public void onStatus(String status);

}
