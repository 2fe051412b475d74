package unnamed;

import java.util.TimerTask;

import multime.MultiME;

/**
 * Timer task that pings the server, or closes the connection when the last ping went unanswered,
 * and records the time of each tick.
 */
public class TickTask extends TimerTask
{
	static
	{
		MultiME.classLoaded("dm");
	}

	public void run() 
	{
		try
		{
			// A ping still unanswered (state 1) closes the connection; otherwise a ping goes out.
			if (ChatUtil.getTickState(ticker)==1)
			{				
				ticker.closeStaleConnection();
			}
			else
			{
				ticker.sendPing();
			}
			
			ChatUtil.setLastTick(System.currentTimeMillis());
		}
		catch (OutOfMemoryError ome)
		{
			// Catching the error here keeps it from escaping run and stopping the Timer.
			ChatController.collectGarbageAndShowStatus();
		}
	}

	public TickTask(final ChatUtil t, final Contact2 ignored)
	{
		this(t);
	}

	private TickTask(final ChatUtil t) 
	{
		ticker = t;
	}

	final private ChatUtil ticker;

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dm");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
