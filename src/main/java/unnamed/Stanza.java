package unnamed;

/**
 * A message or presence stanza. type is a code for the presence shown, or for the type attribute:
 * 0 available, 1 chat, 2 away, 3 xa, 4 dnd, 5 unavailable, 6 subscribe, 7 subscribed,
 * 8 unsubscribe, 9 unsubscribed, 10 probe, 11 normal, 12 groupchat, 13 headline, 17 error.
 */
public class Stanza extends Request
{
  private static final String[] TYPES = { null, "chat", "away", "xa", "dnd", "unavailable",
      "subscribe", "subscribed", "unsubscribe", "unsubscribed", "probe", "normal", "groupchat",
      "headline" };

  public int type;

  /** A message to that address. */
  public Stanza( String to )
  {
    super( "message" );
    setAttribute( "to", to );
  }

  /**
   * Sets type from the type attribute; a message without one is normal, an available presence
   * takes its show child.
   */
  public final void readType()
  {
    String t = getAttribute( "type" );
    if ( "error".equals( t ) )
    {
      type = 17;
      return;
    }
    if ( t == null )
    {
      t = !name.equals( "presence" ) ? "normal"
          : getChild( "show" ) == null ? null : getChildText( "show" );
    }
    type = 0;
    for ( int i = 1; i < TYPES.length; i++ )
    {
      if ( TYPES[i].equals( t ) )
      {
        type = i;
      }
    }
  }

  public final String getBody()
  {
    return getChildText( "body" );
  }

  /** Adds a child in its own namespace and returns it. */
  public final Request addNamespacedChild( String name, String xmlns )
  {
    Request child = addChild( name, null );
    child.setAttribute( "xmlns", xmlns );
    return child;
  }
}
