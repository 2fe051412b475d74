/*
 * Runs a background thread that delivers queued Request events, one at a time in arrival order, to
 * registered RequestListener objects. The constructor starts the thread at once. enqueue appends
 * events, and run polls the queue and offers each event to the listeners in registration order,
 * then to errorHandler if none handled it. An unhandled GetRequest whose method is get or set
 * becomes an error reply sent back through the Connection. Every event except an unhandled
 * non-GetRequest is logged to the host; shutdown and onError stop the loop.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class EventDispatcher extends Thread
{
  static
  {
    MultiME.classLoaded("cn");
  }

  public RequestHandler errorHandler = null;

  private Connection host;

  /**
   * Listeners in registration order with no duplicates. Its monitor is held for the whole dispatch
   * of an event, so adding or removing a listener waits until that dispatch ends.
   */
  private Vector handlers = new Vector();

  private Vector queue = new Vector();

  public volatile boolean running;

  public EventDispatcher( Connection host )
  {
    this.host = host;

    start();
  }

  /**
   * indexOf compares with equals, so a listener equal to one already registered is ignored.
   */
  public final void addHandler( RequestListener listener )
  {
    synchronized ( handlers )
    {
      if ( handlers.indexOf( listener ) >= 0 )
      {
        return;
      }

      handlers.addElement( listener );
    }
  }

  public final void removeHandler( RequestListener listener )
  {
    synchronized ( handlers )
    {
      try
      {
        handlers.removeElement( listener );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }
  }

  public final void enqueue( Request event )
  {
    queue.addElement( event );
  }

  public final void run()
  {
    running = true;
    while ( running )
    {
      // Polls every 100 ms; a shutdown while the queue is empty ends the thread.
      while ( queue.size() == 0 )
      {
        if ( !running )
        {
          return;
        }
        try
        {
          Thread.sleep( 100L );
        }
        catch ( InterruptedException e )
        {}
      }

      Request event = (Request)queue.elementAt( 0 );
      queue.removeElementAt( 0 );

      try
      {
        // Only codes 1 and 2 stop the search; any other code moves on, and the last listener's
        // code decides the fallback. E.g. listeners returning 3 then 0 leave result 0, so
        // errorHandler is asked next.
        int result = 0;

        synchronized ( handlers )
        {
          int i;
          for ( i = 0; i < handlers.size(); i++ )
          {
            result = ( (RequestListener)handlers.elementAt( i ) ).handle(
                event );

            // 1: handled, 2: handled and the listener is done
            if ( result == 1 )
            {
              break;
            }

            if ( result == 2 )
            {
              // Code 2 unregisters the listener while the monitor is still held; breaking at once
              // avoids the index shift that the removal causes.
              handlers.removeElementAt( i );
              break;
            }
          }
        }

        if ( result == 0 && errorHandler != null )
        {
          result = errorHandler.handle( event );
        }

        if ( result == 0 )
        {
          if ( !( event instanceof GetRequest ) )
          {
            // An unhandled event of any other Request type is dropped without the log line below.
            continue;
          }
          String method;
          if ( ( method = event.getMethod()).equals(
              "get" ) || method.equals( "set" ) )
          {
            // The reply reuses the event: it is addressed back to the original sender, its from
            // address is cleared, and its payload becomes a Response with code 3 and no body.
            event.setAttribute( "to", event.getAttribute(
                "from" ) );
            event.setAttribute( "from", null );
            event.setType( "error" );
            event.setPayload( ( new Response( 3, null )).toBytes() );
            host.send( event );
          }
        }

        host.log( event.toString(), 10 );
      }
      catch ( Exception e )
      {
        // A failure on one event is printed, and the loop goes on with the next event.
        e.printStackTrace();
      }
    }
  }

  /**
   * Matches the exact runtime class, so subclass instances stay. The index advances only when
   * nothing was removed, so adjacent matches are not skipped.
   */
  public final void removeHandlersOfClass( Class handlerClass )
  {
    synchronized ( handlers )
    {
      int i;
      for ( i = 0; i < handlers.size(); )
      {
        Object handler = handlers.elementAt( i );
        if ( handler.getClass().equals( handlerClass ) )
        {
          handlers.removeElementAt( i );
        }
        else
        {
          i++;
        }
      }

    }
  }

  public final void shutdown()
  {
    // Takes effect after the current event; any events still queued at that point are never
    // dispatched.
    running = false;
  }

  public final void onError( Exception e )
  {
    // Dispatch is stopped before errorHandler is told of the error.
    shutdown();

    if ( errorHandler != null )
    {
      errorHandler.onError( e );
    }
  }

  public final void onFinished()
  {
    // Unlike onError, this leaves the thread running.
    if ( errorHandler != null )
    {
      errorHandler.notifyFinished();
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cn");
  }

  public static void staticSuperCleaningRoutine()
  {}

}
