package unnamed;

import java.util.Hashtable;

/**
 * A received presence as the controller reads it.
 */
public class IncomingMessage extends XmlElement {

    /** Presence types by the codes getType gives: 2 is available, which has no type attribute. */
    public static final String[] TYPES = { null, "error", null, "unavailable", "probe", "subscribe",
            "unsubscribe", "subscribed", "unsubscribed" };

    public IncomingMessage(XmlElement parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public String getTagName() {
        return "presence";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public String getTo() {
        return getAttribute("to");
    }

    public int getType() {
        String type = getAttribute("type");
        for (int i = 1; type != null && i < TYPES.length; i++) {
            if (type.equals(TYPES[i])) {
                return i;
            }
        }
        return 2;
    }

    /** The show value (away, xa, dnd, chat), null when there is none. */
    public String getPresenceMode() {
        return childText("show");
    }

    /** The priority, 0 when there is none. */
    public int getPresencePriority() {
        String priority = childText("priority");
        try {
            return priority == null ? 0 : Integer.parseInt(priority.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The feature tokens the sender's client announces (caps ext). */
    public String getCapabilities() {
        XmlElement caps = getChild("c");
        return caps == null ? null : caps.getAttribute("ext");
    }

    public String getStatusMessage() {
        return childText("status");
    }

    public String getStatusExtra() {
        return childText("extra");
    }

    private String childText(String name) {
        XmlElement child = getChild(name);
        return child == null ? null : child.getText();
    }
}
