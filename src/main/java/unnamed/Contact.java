package unnamed;

import java.util.Vector;

/**
 * An entry of the contact list: a contact, a conference room (kind 4) or a room occupant (kind 5).
 * availability holds the presence code of Stanza.type: below 5 online, 5 offline, 17 error.
 */
public class Contact
{
  public String jid;

  public String name;

  public String nick;

  public String fullJid;

  public String group;

  public int kind;

  public int availability;

  public int clientIndex = -1;

  public String clientName = "";

  public int visibility;

  public int priority;

  /** The item whose address this one is reached through: a room for its occupants. */
  public Contact account;

  /** The room an occupant is in. */
  public Contact room;

  /** Messages and event lines received for this item, and how many of them are unread. */
  public Vector messages = new Vector();

  public int unread;

  public Contact( String jid, String name, int availability, String group )
  {
    this.jid = jid;
    this.name = name;
    this.nick = name;
    this.fullJid = jid;
    this.availability = availability;
    this.group = group;
  }

  public final String getDisplayName()
  {
    return name != null ? name : jid;
  }

  public final String getJid()
  {
    return jid;
  }

  public final void setNickname( String name )
  {
    this.name = name;
  }

  public final String getConnectionJid()
  {
    return fullJid;
  }

  public final void setConnectionJid( String jid )
  {
    fullJid = jid;
  }

  /** Unread messages: an offline contact that has some stays listed. */
  public final int getWeight()
  {
    return unread;
  }

  public final int getLevel()
  {
    return messages.size();
  }

  /** A new presence code. */
  public void notifyChange( int availability )
  {
    this.availability = availability;
  }

  public void onEvent( ChatMessage message )
  {
    messages.addElement( message );
    unread++;
    if ( Settings2.getInstance().saveHistory )
    {
      HistoryWriter.getInstance().saveMessage( message, Settings2.getInstance().taggedFormat, getJid() );
    }
  }
}
