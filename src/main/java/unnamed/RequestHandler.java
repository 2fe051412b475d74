package unnamed;

/**
 * The connection's own listener: stanzas no RequestListener took, the end of connecting, and
 * failures.
 */
public interface RequestHandler
{
  int handle( Request request );

  /** The stream is open (and the session up, after a login). */
  void notifyFinished();

  void onError( Exception e );
}
