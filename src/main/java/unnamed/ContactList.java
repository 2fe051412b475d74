package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact list of the second program: the roster its connection asks for at login, each
 * group a GroupListItem with its online and total counts, followed by its members; contacts in no
 * group are under Strings.noGroup. Each session (full JID) of a contact that comes online is asked
 * its software version (jabber:iq:version), from which ClientRegistry names its client. A contact
 * is offline when its last online session ends; until then it shows the client of one still
 * online. The rows are counted again when the list is next painted after a change.
 */
public final class ContactList extends BaseScreen3 implements RequestListener {
    private Connection connection;
    private Vector contacts = new Vector();
    private Vector groups = new Vector();
    private Vector rows = new Vector();
    /** The client name of each online session of the contacts, by full JID. */
    private Hashtable sessions = new Hashtable();
    private boolean changed;

    public ContactList() {
        list = new ElementVector(Strings.contactsEntry, true);
    }

    /**
     * Takes the roster and the presences that connection receives; called before it logs in.
     */
    public void listen(Connection connection) {
        this.connection = connection;
        connection.dispatcher.addHandler(this);
    }

    public int handle(Request request) {
        Request query = request.getChild("query");
        String xmlns = query != null ? query.getAttribute("xmlns") : null;
        boolean result = "result".equals(request.getResultType());
        if (result && "jabber:iq:roster".equals(xmlns)) {
            for (int i = 0; i < query.children.size(); i++) {
                Request item = (Request) query.children.elementAt(i);
                String group = item.getChild("group") != null ? item.getChildText("group") : Strings.noGroup;
                contacts.addElement(new Contact(item.getAttribute("jid"), item.getAttribute("name"), 5, group));
                GroupListItem header = new GroupListItem(group);
                int at = 0;
                while (at < groups.size() && header.compareWith((GroupListItem) groups.elementAt(at)) > 0) {
                    at++;
                }
                if (at == groups.size() || !((GroupListItem) groups.elementAt(at)).title.equals(group)) {
                    groups.insertElementAt(header, at);
                }
            }
        } else {
            String from = request.getAttribute("from");
            String jid = from != null && from.indexOf('/') > 0 ? from.substring(0, from.indexOf('/')) : from;
            Contact contact = null;
            for (int i = 0; i < contacts.size(); i++) {
                if (((Contact) contacts.elementAt(i)).jid.equals(jid)) {
                    contact = (Contact) contacts.elementAt(i);
                }
            }
            if (contact == null) {
                return 0;
            }
            if (result && "jabber:iq:version".equals(xmlns)) {
                ClientRegistry.getInstance();
                ClientRegistry.detectClient(contact, query.getChildText("name") + " " + query.getChildText("version"));
                sessions.put(from, contact.clientName);
            } else if (request.name.equals("presence") && ((Stanza) request).type <= 5) {
                int type = ((Stanza) request).type;
                if (type < 5 && !sessions.containsKey(from)) {
                    sessions.put(from, "");
                    GetRequest version = new GetRequest(from, 1, "version");
                    version.addQuery("query", "jabber:iq:version");
                    connection.send(version);
                } else if (type == 5) {
                    sessions.remove(from);
                    contact.clientName = "";
                    for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
                        String session = (String) e.nextElement();
                        if (session.startsWith(jid + "/")) {
                            contact.clientName = (String) sessions.get(session);
                            type = contact.availability;
                        }
                    }
                }
                contact.notifyChange(type);
            } else {
                return 0;
            }
        }
        changed = true;
        repaint();
        return 1;
    }

    public Paintable getItem(int index) {
        return (Paintable) rows.elementAt(index);
    }

    /**
     * After a change, each group counts its members again and the rows are built anew: a group,
     * then the members it lists, each with the name of its client.
     */
    public int getItemCount() {
        if (changed) {
            changed = false;
            Vector shown = new Vector();
            for (int i = 0; i < groups.size(); i++) {
                GroupListItem group = (GroupListItem) groups.elementAt(i);
                group.reset();
                for (int j = 0; j < contacts.size(); j++) {
                    if (((Contact) contacts.elementAt(j)).group.equals(group.title)) {
                        group.addMember((Contact) contacts.elementAt(j));
                    }
                }
                group.updateCounts();
                shown.addElement(group);
                for (int j = 0; j < group.members.size(); j++) {
                    Contact contact = (Contact) group.members.elementAt(j);
                    shown.addElement(new TextItem("    " + contact.getDisplayName()
                            + (contact.clientName.length() > 0 ? " (" + contact.clientName + ")" : "")));
                }
            }
            rows = shown;
        }
        return rows.size();
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        returnToPrevious();
    }
}
