/*
 * Converts a stanza error to and from its XML form. toBytes builds an error element of type cancel
 * holding the condition CONDITIONS[code] and an optional text child, both in the stanzas
 * namespace. describe reads the code and text back from a stanza's error child. Code 0 is
 * undefined-condition, which stays the result when no known condition is found.
 */
package unnamed;

/**
 * A stanza error (RFC 6120, 8.3): code indexes the defined conditions, text is the optional
 * description.
 */
public class Response
{
  private static final String NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

  private static final String[] CONDITIONS = { "undefined-condition", "bad-request", "conflict",
      "feature-not-implemented", "forbidden", "gone", "internal-server-error", "item-not-found",
      "jid-malformed", "not-acceptable", "not-allowed", "not-authorized", "policy-violation",
      "recipient-unavailable", "redirect", "registration-required", "remote-server-not-found",
      "remote-server-timeout", "resource-constraint", "service-unavailable",
      "subscription-required", "unexpected-request" };

  public int code;

  public String text;

  public Response( int code, String text )
  {
    this.code = code;
    this.text = text;
  }

  /** The error element, to be the payload of an error reply. */
  public final byte[] toBytes()
  {
    Request error = new Request( "error" );
    error.setAttribute( "type", "cancel" );
    // code must be between 0 and 21, or the CONDITIONS lookup throws
    // ArrayIndexOutOfBoundsException.
    error.addChild( CONDITIONS[code], null ).setAttribute( "xmlns", NS );
    if ( text != null )
    {
      error.addChild( "text", text ).setAttribute( "xmlns", NS );
    }
    try
    {
      return error.toString().getBytes( "UTF-8" );
    }
    catch ( java.io.UnsupportedEncodingException e )
    {
      // Falls back to the platform's default encoding when UTF-8 is not supported.
      return error.toString().getBytes();
    }
  }

  /** The error a stanza carries. */
  public static Object describe( Request stanza )
  {
    Response response = new Response( 0, null );
    Request error = stanza.getChild( "error" );
    for ( int i = 0; error != null && i < error.children.size(); i++ )
    {
      Request child = (Request)error.children.elementAt( i );
      if ( child.name.equals( "text" ) )
      {
        response.text = child.text;
      }
      // The loop starts at 1, so undefined-condition stays the default, and when several children
      // name conditions the last one wins.
      for ( int j = 1; j < CONDITIONS.length; j++ )
      {
        if ( CONDITIONS[j].equals( child.name ) )
        {
          response.code = j;
        }
      }
    }
    return response;
  }

  public String toString()
  {
    return text == null ? CONDITIONS[code] : CONDITIONS[code] + " (" + text + ")";
  }
}
