/*
 * Relays session events to every ChatUtil listener in the order they were added; each of the four
 * event methods walks the same Vector and makes the matching call on each listener.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands the events of an XMPP session (BoshChat or XmppSession) on to its listeners.
 */
public class SessionEventDispatcher {

    private Vector listeners = new Vector();

    public void addListener(ChatUtil listener) {
        // Duplicates are not checked, so a listener added twice receives every event twice.
        listeners.addElement(listener);
    }

    public void onSessionCreated(Hashtable attributes) {
        // A listener that throws ends the loop, so the listeners after it miss that event.
        for (int i = 0; i < listeners.size(); i++) {
            ((ChatUtil) listeners.elementAt(i)).onSessionCreated(attributes);
        }
    }

    public void onElement(XmlElement element) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChatUtil) listeners.elementAt(i)).onElement(element);
        }
    }

    public void onError(Exception e) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChatUtil) listeners.elementAt(i)).onError(e);
        }
    }

    public void onFatalError(Exception e) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChatUtil) listeners.elementAt(i)).onFatalError(e);
        }
    }
}
