package unnamed;

/**
 * Receives the stanzas of a connection in turn.
 */
public interface RequestListener
{
  /** @return 0 not handled, 1 handled, 2 handled and this listener is done */
  int handle( Request request );
}
