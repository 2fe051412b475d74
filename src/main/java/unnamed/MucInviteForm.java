/*
 * Invites the target contact by sending an invitation stanza to a JID the user picks, together
 * with a typed reason. The constructor fills the choice from the controller's current group. It
 * adds each JID to candidates in the same loop, so the chosen index maps straight back to a JID.
 * save() builds and sends the stanza through the controller's canvas, then shows the controller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

public final class MucInviteForm
    extends ListScreen
{
    private FakeDisplay display;
    public Vector candidates;
    public TextInputItem reasonField;
    public ChoiceSetting contactList;
    public Contact target;

    public MucInviteForm(FakeDisplay display, Displayable previous, Contact target)
    {
        super(display, previous, FormLabels.inviteTitle);
        candidates = new Vector();
        this.display = display;
        this.target = target;
        super.items.addElement(new SectionHeader(target.getDisplayName(), true));
        contactList = new ChoiceSetting(display, FormLabels.selectContactTitle);
        for(Enumeration e = AppContext.getInstance().controller.currentGroup.elements(); e.hasMoreElements();)
        {
            Contact contact;
            try
            {
                // Only contacts whose kind is 4 and whose availability is 0 are offered. Any
                // element that throws while being read is skipped.
                if((contact = (Contact)e.nextElement()).kind != 4 || contact.availability != 0)
                    continue;
                contactList.append(contact.getJid());
                candidates.addElement(contact.getJid());
            }
            catch(Exception badElement) { }
        }

        super.items.addElement(contactList);
        reasonField = new TextInputItem(display, FormLabels.reasonLabel, null, "", 0);
        super.items.addElement(reasonField);
        // Focus starts at the first item that nextFocusIndex accepts after -1.
        setSelectedIndex(nextFocusIndex(-1));
        setDisplay(display);
        super.previous = previous;
    }

    public final void save()
    {
        // This lookup relies on candidates and the choice having been filled in step by the
        // constructor loop.
        String jid = (String)candidates.elementAt(contactList.selectedIndex);
        String reason = reasonField.getText();
        Stanza stanza = new Stanza(jid);
        // The invite sits inside an x child in the multi-user chat user namespace, and the reason
        // becomes a child of the invite.
        Request xNode = stanza.addNamespacedChild("x", "http://jabber.org/protocol/muc#user");
        Request inviteNode = xNode.addChild("invite", null);
        // A RoomOccupant target is addressed by its lastJid, any other contact by its jid.
        inviteNode.setAttribute("to", target instanceof RoomOccupant? ((RoomOccupant)target).lastJid: target.jid);
        inviteNode.addChild("reason", reason);
        AppContext.getInstance().controller.canvas.send(stanza);
        display.setCurrent(AppContext.getInstance().controller);
    }

    static 
    {
        MultiME.classLoaded("ja");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ja");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
