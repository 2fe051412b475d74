package unnamed;

/**
 * An account on an XMPP server. The server host is the system property xmpp.host, by default
 * localhost.
 */
public class AccountSettings
{
  public String host = System.getProperty( "xmpp.host" ) != null ? System.getProperty( "xmpp.host" )
      : "localhost";

  public String username;

  public String password;

  public AccountSettings( String username, String password )
  {
    this.username = username;
    this.password = password;
  }

  public final Connection createConnection()
  {
    return new Connection( this );
  }
}
