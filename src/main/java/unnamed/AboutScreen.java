/*
 * A BaseScreen that shows a title and text on a FakeDisplay and passes the previous Displayable to
 * the base class. Key presses, repeats and releases are first sent to MultiME's global key routing
 * along with this screen. The __ methods go straight to BaseScreen's own handlers. onShow and
 * onHide do nothing. Loading the class reports "ak" to MultiME.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class AboutScreen
	extends BaseScreen
	implements PublicKeys
{

	public AboutScreen(ScreenHost host, String title, String text, FakeDisplay display, Displayable previous)
	{
		super(title, text, display, previous);
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ak");
	}

	static 
	{
		MultiME.classLoaded("ak");
	}

	public void keyPressed(int keyCode)
	{
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int keyCode)
	{
		super.__keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode)
	{
		super.__keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode)
	{
		super.__keyReleased(keyCode);
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
