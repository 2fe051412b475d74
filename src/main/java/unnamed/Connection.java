/*
 * Speaks the XMPP client protocol over a plain socket. connect() opens the stream. When login()
 * has set the flag, it also authenticates with SASL PLAIN, binds a resource, opens a session if
 * one is offered, then asks for the roster and sends the initial presence, reading each answer
 * synchronously on the caller's thread. Only after that does run() take over the reader on a new
 * thread, parsing each top-level element and queueing it on the dispatcher until the stream ends
 * or fails. Writes from every thread go through synchronized write(), which also logs each sent
 * text to the console, and disconnect() sets closed so that the read failure that follows is not
 * reported.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * An XMPP client stream over a socket to port 5222 of the account's host. Received stanzas go to
 * the dispatcher; everything sent or received is logged to the console.
 */
public class Connection implements Runnable
{
  /**
   * Namespace of the SASL auth element sent in connect().
   */
  private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

  /**
   * Receives each stanza the reader thread parses, and the errors of send() and run().
   */
  public EventDispatcher dispatcher;

  /** The full JID the server bound, after login(). */
  public String jid;

  private AccountSettings account;

  private StreamConnection socket;

  private Reader reader;

  private OutputStream out;

  /**
   * Set only by login(); decides whether connect() authenticates or only opens the stream.
   */
  private boolean login;

  private boolean closed;

  public Connection( AccountSettings account )
  {
    this.account = account;
    dispatcher = new EventDispatcher( this );
  }

  public final void setListener( RequestHandler listener )
  {
    // The listener is stored as the dispatcher's errorHandler.
    dispatcher.errorHandler = listener;
  }

  /** Opens the socket and the stream, then reads on its own thread; notifies the listener. */
  public final void connect() throws IOException
  {
    // The port is fixed; only the host comes from the account.
    socket = (StreamConnection)Connector.open( "socket://" + account.host + ":5222" );
    out = socket.openOutputStream();
    // The parser below works on characters, so the byte stream is decoded as UTF-8 here, once.
    reader = new InputStreamReader( socket.openInputStream(), "UTF-8" );
    Request features = openStream();
    if ( login )
    {
      Request auth = new Request( "auth" );
      auth.setAttribute( "xmlns", SASL );
      auth.setAttribute( "mechanism", "PLAIN" );
      // SASL PLAIN message: a NUL byte, the user name, another NUL and the password, encoded as
      // UTF-8 and then Base64.
      auth.text = base64( ( "\0" + account.username + "\0" + account.password ).getBytes( "UTF-8" ) );
      send( auth );
      // Read on this thread because the reader thread is not running yet; any answer but a success
      // element aborts with its text.
      Request answer = read( true );
      if ( !answer.name.equals( "success" ) )
      {
        throw new IOException( answer.toString() );
      }
      // After a successful authentication the stream restarts, and the new features are kept to
      // check for session support.
      features = openStream();
      GetRequest bind = new GetRequest( null, 0, "bind" );
      bind.addQuery( "bind", "urn:ietf:params:xml:ns:xmpp-bind" );
      send( bind );
      answer = read( true );
      if ( !"result".equals( answer.getResultType() ) )
      {
        throw new IOException( answer.toString() );
      }
      // The full JID the server assigned is taken from the bind child of the result.
      jid = answer.getChild( "bind" ).getChildText( "jid" );
      // A session is requested only when the features offer one; its answer is read and discarded.
      if ( features.getChild( "session" ) != null )
      {
        GetRequest session = new GetRequest( null, 0, "sess" );
        session.addQuery( "session", "urn:ietf:params:xml:ns:xmpp-session" );
        send( session );
        read( true );
      }
      // the roster before the initial presence (RFC 6121 2.2), so it is known when presences come
      GetRequest roster = new GetRequest( null, 1, "roster" );
      roster.addQuery( "query", "jabber:iq:roster" );
      send( roster );
      // Neither the roster result nor anything answering the presence is read here; both arrive
      // through the reader thread started next.
      send( new Request( "presence" ) );
    }
    // Started last, so no other thread reads the socket during the synchronous handshake above.
    new Thread( this ).start();
    dispatcher.onFinished();
  }

  /** connect() with SASL PLAIN, resource binding and session, then the roster and the initial presence. */
  public final void login() throws IOException
  {
    login = true;
    connect();
  }

  public final void disconnect()
  {
    // Set before anything is closed, so the failing read in run() is not passed to onError.
    closed = true;
    dispatcher.shutdown();
    try
    {
      // Errors while closing the stream or the socket are ignored.
      write( "</stream:stream>" );
      socket.close();
    }
    catch ( Exception e )
    {}
  }

  public final synchronized void send( Request request )
  {
    try
    {
      write( request.toString() );
    }
    catch ( IOException e )
    {
      // Write failures reach the dispatcher instead of the caller; the stanza is not retried.
      dispatcher.onError( e );
    }
  }

  /**
   * Adds a console entry: kind 10 for what was received (from the host), 1 for what was sent
   * (from the user).
   */
  public final void log( String text, int kind )
  {
    PluginManager console = PluginManager.getInstance();
    if ( console.enabled )
    {
      console.entries.addElement( new ChatMessage( kind, kind == 1 ? account.username
          : account.host, null, text ) );
    }
  }

  public final void run()
  {
    try
    {
      // With read(false), stanzas taken here are queued but not logged by this class.
      for ( Request stanza; ( stanza = read( false ) ) != null; )
      {
        dispatcher.enqueue( stanza );
      }
      // A closing stream tag (read returns null) is turned into an error, so both kinds of ending
      // reach onError alike.
      throw new IOException( "end of stream" );
    }
    catch ( Exception e )
    {
      if ( !closed )
      {
        dispatcher.onError( e );
      }
    }
  }

  /**
   * Synchronized so that text from the handshake and from send() on other threads does not
   * interleave.
   */
  private synchronized void write( String text ) throws IOException
  {
    out.write( text.getBytes( "UTF-8" ) );
    out.flush();
    log( text, 1 );
  }

  /** Sends the stream header, reads the server's and returns its features. */
  private Request openStream() throws IOException
  {
    write( "<?xml version='1.0'?><stream:stream to='" + account.host
        + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" );
    // The first read returns the server's stream header without content; the second returns its
    // features element.
    read( true );
    return read( true );
  }

  /**
   * Reads the next element of the stream; null at its end. The server's stream header is
   * returned without content.
   */
  private Request read( boolean log ) throws IOException
  {
    int c = next();
    while ( true )
    {
      // Character data between top-level elements, such as whitespace, is skipped.
      while ( c != '<' )
      {
        c = next();
      }
      // A '?' after '<' marks an XML declaration, which is skipped before the search goes on to
      // the next tag.
      if ( ( c = next() ) != '?' )
      {
        break;
      }
      // the XML declaration
      while ( next() != '>' )
      {}
    }
    // A "</" at top level can only be the server closing the stream.
    if ( c == '/' )
    {
      return null;
    }
    Request stanza = parse( c, 0 );
    if ( stanza instanceof Stanza )
    {
      ( (Stanza)stanza ).readType();
    }
    if ( log )
    {
      log( stanza.toString(), 10 );
    }
    return stanza;
  }

  /** Parses an element whose '<' was read; c is the first letter of its name. */
  private Request parse( int c, int depth ) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    while ( c > ' ' && c != '>' && c != '/' )
    {
      sb.append( (char)c );
      c = next();
    }
    String name = sb.toString();
    // Only top-level elements get stanza classes: iq becomes a GetRequest, message and presence a
    // Stanza, and everything else and every child a plain Request. The name is set afterwards
    // because these constructors are given none.
    Request node = depth > 0 ? new Request( name ) : name.equals( "iq" ) ? new GetRequest( null, 0,
        null ) : name.equals( "message" ) || name.equals( "presence" ) ? new Stanza( null )
        : new Request( name );
    node.name = name;
    while ( true )
    {
      while ( c <= ' ' )
      {
        c = next();
      }
      if ( c == '/' )
      {
        // Consumes the '>' of a self-closing tag such as <success/>.
        next();
        return node;
      }
      if ( c == '>' )
      {
        break;
      }
      sb.setLength( 0 );
      // The attribute name is everything up to '=' and is trimmed later, so spaces around '=' are
      // allowed.
      while ( c != '=' )
      {
        sb.append( (char)c );
        c = next();
      }
      int quote;
      // Skips to the opening quote; the value ends at the same quote character, so the other kind
      // may appear inside it.
      do
      {
        quote = next();
      }
      while ( quote != '\'' && quote != '"' );
      StringBuffer value = new StringBuffer();
      while ( ( c = next() ) != quote )
      {
        value.append( (char)c );
      }
      node.setAttribute( sb.toString().trim(), unescape( value ) );
      c = next();
    }
    // The stream header is not closed until the stream ends, so its content is not read here.
    if ( name.equals( "stream:stream" ) )
    {
      return node;
    }
    sb.setLength( 0 );
    while ( true )
    {
      c = next();
      // All character data of the element, including whitespace between children, is joined into
      // one text.
      if ( c != '<' )
      {
        sb.append( (char)c );
        continue;
      }
      c = next();
      // Any closing tag ends this element; its name is not compared.
      if ( c == '/' )
      {
        while ( next() != '>' )
        {}
        break;
      }
      node.children.addElement( parse( c, depth + 1 ) );
    }
    if ( sb.length() > 0 )
    {
      node.text = unescape( sb );
    }
    return node;
  }

  private int next() throws IOException
  {
    int c = reader.read();
    // End of input always throws, so read() returns null only for a closing tag.
    if ( c < 0 )
    {
      throw new IOException( "end of stream" );
    }
    return c;
  }

  private static String unescape( StringBuffer s )
  {
    StringBuffer sb = new StringBuffer();
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      // An '&' with no later ';' is kept as it is.
      int end = c == '&' ? s.toString().indexOf( ';', i ) : -1;
      if ( end < 0 )
      {
        sb.append( c );
        continue;
      }
      String entity = s.toString().substring( i + 1, end );
      i = end;
      if ( entity.startsWith( "#x" ) )
      {
        // Hexadecimal and decimal character references: "&#x41;" and "&#65;" both give 'A'.
        sb.append( (char)Integer.parseInt( entity.substring( 2 ), 16 ) );
      }
      else if ( entity.startsWith( "#" ) )
      {
        sb.append( (char)Integer.parseInt( entity.substring( 1 ) ) );
      }
      else
      {
        // Named entities other than lt, gt, quot and apos, including amp, give '&'.
        sb.append( "lt".equals( entity ) ? '<' : "gt".equals( entity ) ? '>' : "quot".equals(
            entity ) ? '"' : "apos".equals( entity ) ? '\'' : '&' );
      }
    }
    return sb.toString();
  }

  private static String base64( byte[] b )
  {
    String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuffer sb = new StringBuffer();
    for ( int i = 0; i < b.length; i += 3 )
    {
      // Three bytes form a 24-bit number; bytes missing at the end count as zero.
      int n = ( b[i] & 255 ) << 16 | ( i + 1 < b.length ? ( b[i + 1] & 255 ) << 8 : 0 )
          | ( i + 2 < b.length ? b[i + 2] & 255 : 0 );
      for ( int j = 0; j < 4; j++ )
      {
        // Six bits per digit, highest first. A digit is emitted only while i + j <= length. A
        // final group of one byte (i = 3 of 4 bytes) gives two digits and "==", and a final group
        // of two bytes gives three digits and "=".
        sb.append( i + j <= b.length ? digits.charAt( n >> 18 - 6 * j & 63 ) : '=' );
      }
    }
    return sb.toString();
  }
}
