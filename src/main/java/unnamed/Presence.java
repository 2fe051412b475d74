/*
 * A presence element; its parent and attributes go unchanged to IncomingMessage.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The presence element.
 */
public class Presence extends IncomingMessage {

    public Presence(XmlElement parent, Hashtable attributes) {
        super(parent, attributes);
    }
}
