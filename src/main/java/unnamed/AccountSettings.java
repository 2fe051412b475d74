package unnamed;

/**
 * An account on an XMPP server. The server host is the system property server.host, by default
 * localhost.
 */
public class AccountSettings
{
  public String host = System.getProperty( "server.host" ) != null ? System.getProperty( "server.host" )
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
