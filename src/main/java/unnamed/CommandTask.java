/*
 * Timer task that acts on the owning IntroCanvas's current state when it fires. In states 1, 2, 8
 * and 9999 it acts on the ChatController only while no dialog is shown. In states 6 and 7 it
 * cancels the owner's timeout, clears the ChatUtil callback and shows intro 9 or 10. Other states
 * do nothing.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

public class CommandTask extends TimerTask
{
	static
	{
		MultiME.classLoaded("ds");
	}

	public void run()
	{
		switch (IntroCanvas.getStateOf(owner))
		{
			case 1:
			{
				final Command2 shownDialog = ChatController.getInstance().getDialog();

				if (shownDialog == null)
				{
					ChatController.getInstance().cancelConnect();
				}

				break;
			}

			case 2:
			{
				final Command2 shownDialog = ChatController.getInstance().getDialog();

				if (shownDialog == null)
				{
					ChatController.getInstance().setY(1);
				}

				break;
			}

			case 8:
			case 9999:
			{
				final Command2 shownDialog = ChatController.getInstance().getDialog();

				if (shownDialog == null)
				{
					ChatController.getInstance().setY(1);
				}

				break;
			}

			case 6:
			{
				// States 6 and 7 differ only in which app object is asked and which intro number
				// is shown.
				owner.cancelTimeout();
				ChatUtil.setCallback(null);
				IntroCanvas.getAppContext(owner).showIntro(9, false);
				break;
			}

			case 7:
			{
				owner.cancelTimeout();
				ChatUtil.setCallback(null);
				IntroCanvas.getAppHost(owner).showIntro(10, false);
				break;
			}
		}
	}

	final private IntroCanvas owner;

	private CommandTask(final IntroCanvas owner)
	{
		this.owner = owner;
	}

	/**
	 * The second argument is not used; this constructor only forwards the owner.
	 */
	public CommandTask(final IntroCanvas owner, final ChatUtil ignored)
	{
		this(owner);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ds");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
