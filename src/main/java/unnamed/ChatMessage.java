package unnamed;

/**
 * One message: a chat line, an archive entry or a logged stanza of the console.
 */
public class ChatMessage {
    public int type;
    public String sender;
    public String subject;
    public String body;
    public long timestamp;

    public ChatMessage(int type, String sender, String subject, String body) {
        this.type = type;
        this.sender = sender;
        this.subject = subject;
        this.body = body;
        timestamp = TimeUtil.currentMillis();
    }

    public String getText() {
        return body;
    }

    /**
     * "dd.MM.yy HH:mm", the layout TimeUtil.parseUtcDate reads back.
     */
    public String getTimeText() {
        return new StringBuffer().append(TimeUtil.formatDate(timestamp)).append(TimeUtil.formatHourMinute(timestamp)).toString();
    }

    /**
     * "[time] sender: subject", then the body on the next line; without a subject the body
     * follows the sender on the first line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("[").append(getTimeText()).append("] ");
        if (sender != null) {
            sb.append(sender).append(": ");
        }
        if (subject != null) {
            sb.append(subject).append("\n");
        }
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }
}
