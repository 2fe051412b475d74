package unnamed;

import java.util.Hashtable;

/**
 * ConnectionListener is notified of the start tags, text and end tags the parser reads.
 */
public interface ConnectionListener {
	/**
	 * onStartElement delivers the start of an element.
	 * @param name the element's tag name.
	 * @param attributes hash table of the element's attributes.
	 */
	public void onStartElement(String name,Hashtable attributes);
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
