package unnamed;

import java.util.Vector;

/**
 * One XML element of the stream: name, attributes in the order they were set, children, text, and
 * a payload of ready-made XML written after the children.
 */
public class Request
{
  public String name;

  private Vector keys = new Vector();

  private Vector values = new Vector();

  public Vector children = new Vector();

  public String text;

  private byte[] payload;

  public Request( String name )
  {
    this.name = name;
  }

  /** The iq type: get, set, result or error. */
  public final String getMethod()
  {
    return getAttribute( "type" );
  }

  public final String getResultType()
  {
    return getAttribute( "type" );
  }

  public final String getAttribute( String key )
  {
    int i = keys.indexOf( key );
    return i < 0 ? null : (String)values.elementAt( i );
  }

  /** A null value removes the attribute. */
  public final void setAttribute( String key, String value )
  {
    int i = keys.indexOf( key );
    if ( i >= 0 )
    {
      keys.removeElementAt( i );
      values.removeElementAt( i );
    }
    if ( value != null )
    {
      keys.addElement( key );
      values.addElement( value );
    }
  }

  public final void setType( String type )
  {
    setAttribute( "type", type );
  }

  public final void setPayload( byte[] payload )
  {
    this.payload = payload;
  }

  /** The first child of that name, or null. */
  public final Request getChild( String name )
  {
    for ( int i = 0; i < children.size(); i++ )
    {
      Request child = (Request)children.elementAt( i );
      if ( child.name.equals( name ) )
      {
        return child;
      }
    }
    return null;
  }

  /** The text of the first child of that name; "" when there is none. */
  public final String getChildText( String name )
  {
    Request child = getChild( name );
    return child == null || child.text == null ? "" : child.text;
  }

  public final Request addChild( String name, String text )
  {
    Request child = new Request( name );
    child.text = text;
    children.addElement( child );
    return child;
  }

  /** Sets the text of the child of that name, adding the child if it is missing. */
  public final void setField( String name, String value )
  {
    Request child = getChild( name );
    if ( child == null )
    {
      addChild( name, value );
    }
    else
    {
      child.text = value;
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer( "<" ).append( name );
    for ( int i = 0; i < keys.size(); i++ )
    {
      sb.append( ' ' ).append( keys.elementAt( i ) ).append( "='" );
      escape( sb, (String)values.elementAt( i ) );
      sb.append( '\'' );
    }
    if ( text == null && children.size() == 0 && payload == null )
    {
      return sb.append( "/>" ).toString();
    }
    sb.append( '>' );
    if ( text != null )
    {
      escape( sb, text );
    }
    for ( int i = 0; i < children.size(); i++ )
    {
      sb.append( children.elementAt( i ) );
    }
    if ( payload != null )
    {
      try
      {
        sb.append( new String( payload, "UTF-8" ) );
      }
      catch ( java.io.UnsupportedEncodingException e )
      {}
    }
    return sb.append( "</" ).append( name ).append( '>' ).toString();
  }

  private static void escape( StringBuffer sb, String s )
  {
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      switch ( c )
      {
        case '<':
          sb.append( "&lt;" );
          break;
        case '>':
          sb.append( "&gt;" );
          break;
        case '&':
          sb.append( "&amp;" );
          break;
        case '\'':
          sb.append( "&apos;" );
          break;
        case '"':
          sb.append( "&quot;" );
          break;
        default:
          sb.append( c );
      }
    }
  }
}
