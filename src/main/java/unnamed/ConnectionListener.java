package unnamed;

import java.util.Hashtable;

/**
 * ConnectionListener is notified of the start tags, text and end tags the parser reads.
 */
public interface ConnectionListener {
	/**
	 * onMessage delivers a received message.
	 * @param message text of message received.
	 * @param attributes hash table of attributes sent with the message.
	 */
	public void onMessage(String message,Hashtable attributes);
    /**
     * onText delivers the text that precedes the next tag.
     * @param text		the text.
     */
	public void onText(String text);

	/**
	 * onEndElement delivers the end of an element.
	 * @param name the element's tag name.
	 */
	public void onEndElement(String name);

}
