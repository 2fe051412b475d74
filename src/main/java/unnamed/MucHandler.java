package unnamed;

import java.util.Vector;

/**
 * The conference rooms of a connection: joins them, turns the presences of their occupants into
 * event lines of the room and hands the room its messages.
 */
public class MucHandler implements RequestListener
{
  private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

  public Vector rooms = new Vector();

  private Connection connection;

  public MucHandler( Connection connection )
  {
    this.connection = connection;
    connection.dispatcher.addHandler( this );
  }

  /**
   * Sends the own presence to the room under that nick, asking for none of its earlier messages;
   * the room is online once it answers.
   */
  public final ChatRoom join( String roomJid, String nick )
  {
    ChatRoom room = new ChatRoom( roomJid, nick );
    rooms.addElement( room );
    Request presence = new Request( "presence" );
    presence.setAttribute( "to", room.fullJid );
    Request x = presence.addChild( "x", null );
    x.setAttribute( "xmlns", "http://jabber.org/protocol/muc" );
    // none of the room's earlier messages: each one goes to the history once, as it is said
    x.addChild( "history", null ).setAttribute( "maxchars", "0" );
    connection.send( presence );
    return room;
  }

  public final void removeRoom( ChatRoom room )
  {
    rooms.removeElement( room );
  }

  public final int handle( Request request )
  {
    String from = request.getAttribute( "from" );
    if ( !( request instanceof Stanza ) || from == null || from.indexOf( '/' ) < 0 )
    {
      return 0;
    }
    String nick = from.substring( from.indexOf( '/' ) + 1 );
    ChatRoom room = null;
    for ( int i = 0; i < rooms.size(); i++ )
    {
      if ( from.startsWith( ( (ChatRoom)rooms.elementAt( i ) ).jid + "/" ) )
      {
        room = (ChatRoom)rooms.elementAt( i );
      }
    }
    Stanza stanza = (Stanza)request;
    // a message of the room: a line of the room from that nick (a message received: type 2)
    if ( room != null && stanza.type == 12 )
    {
      room.onEvent( new ChatMessage( 2, nick, null, stanza.getBody() ) );
      return 1;
    }
    Request x = null;
    for ( int i = 0; i < request.children.size(); i++ )
    {
      Request child = (Request)request.children.elementAt( i );
      if ( MUC_USER.equals( child.getAttribute( "xmlns" ) ) )
      {
        x = child;
      }
    }
    if ( room == null || !request.name.equals( "presence" ) || x == null && stanza.type != 17 )
    {
      return 0;
    }
    RoomOccupant occupant = null;
    for ( int i = 0; i < room.occupants.size(); i++ )
    {
      if ( ( (RoomOccupant)room.occupants.elementAt( i ) ).nick.equals( nick ) )
      {
        occupant = (RoomOccupant)room.occupants.elementAt( i );
      }
    }
    if ( occupant == null )
    {
      occupant = new RoomOccupant( from, nick );
      occupant.account = room;
      occupant.room = room;
      room.occupants.addElement( occupant );
    }
    // status 110: the presence is the own one
    for ( int i = 0; x != null && i < x.children.size(); i++ )
    {
      if ( "110".equals( ( (Request)x.children.elementAt( i ) ).getAttribute( "code" ) ) )
      {
        room.occupant = occupant;
      }
    }
    room.onEvent( new ChatMessage( 10, nick, null, occupant.parsePresence( x, stanza ) ) );
    if ( room.occupant == occupant )
    {
      room.notifyChange( stanza.type );
    }
    return 1;
  }

  /**
   * A JID or room name made fit for a file name: characters other than letters, digits, '.', '-',
   * '_' and '@' become '_'.
   */
  public static String toFileName( String jid )
  {
    StringBuffer sb = new StringBuffer( jid );
    for ( int i = 0; i < sb.length(); i++ )
    {
      char c = sb.charAt( i );
      if ( !( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' ) && ".-_@".indexOf( c ) < 0 )
      {
        sb.setCharAt( i, '_' );
      }
    }
    return sb.toString();
  }

  /** An error presence from the room: the occupant takes the error code; returns its line. */
  public static String handle( Stanza stanza, int type, ChatRoom room, RoomOccupant occupant )
  {
    occupant.notifyChange( type );
    return Response.describe( stanza ).toString();
  }
}
