package unnamed;

import java.util.Vector;

/**
 * A conference room in the contact list (kind 4): online once its own occupant has joined. Its
 * full JID is the room JID with the own nick.
 */
public class ChatRoom extends Contact
{
  /** The own occupant, after the room has confirmed it. */
  public RoomOccupant occupant;

  public Vector occupants = new Vector();

  public ChatRoom( String jid, String nick )
  {
    super( jid, null, 5, "muc" );
    kind = 4;
    this.nick = nick;
    fullJid = jid + "/" + nick;
  }
}
