package unnamed;

import java.util.TimerTask;

import multime.MultiME;

/**
 * Timer task that toggles the ticker's state and records the time of each tick.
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
			// Alternates the ticker: state 1 resets it, any other state advances it.
			if (ChatUtil.getTickState(ticker)==1)
			{				
				ticker.resetState();
			}
			else
			{
				ticker.advanceState();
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
