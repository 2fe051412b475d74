package unnamed;

/**
 * An iq stanza. The type is given by index: 0 set, 1 get, 2 result, 3 error.
 */
public class GetRequest extends Request
{
  private static final String[] TYPES = { "set", "get", "result", "error" };

  public GetRequest( String to, int type, String id )
  {
    super( "iq" );
    setAttribute( "to", to );
    setAttribute( "type", TYPES[type] );
    setAttribute( "id", id );
  }

  /** Adds the query child in its namespace and returns it. */
  public final Request addQuery( String name, String xmlns )
  {
    Request query = addChild( name, null );
    query.setAttribute( "xmlns", xmlns );
    return query;
  }
}
