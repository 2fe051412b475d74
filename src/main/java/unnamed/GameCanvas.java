/*
 * Provides a full-screen canvas that keeps the screen size in static fields shared by every
 * instance. Platform key callbacks go first to MultiME's global handlers, while the
 * double-underscore methods pass keys on to the ChatController, which also does all painting.
 * Static state is reset by staticSuperCleaningRoutine and set again by staticClinitSuperClone.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

public class GameCanvas extends Canvas implements PublicKeys {
	/**
	 * Default arrow key codes are looked up from the platform's game actions when the canvas is
	 * built.
	 */
	public int upKey = getKeyCode (UP);
	public int downKey = getKeyCode (DOWN);
	public int leftKey = getKeyCode (LEFT);
	public int rightKey = getKeyCode (RIGHT);
	// Key codes that are never taken as soft keys and that clear a soft-key setting equal to
	// one of them; none by default.
	public int leftSoftKeyCode, rightSoftKeyCode, altLeftSoftKeyCode, altRightSoftKeyCode;
	public ChatController screenManager;

	public static int screenWidth, screenHeight;
	public static boolean paintPending = false;

	static {
		MultiME.classLoaded("s");
		paintPending = false;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public GameCanvas(ChatController screenMgr) {
		setFullScreenMode(true);

		screenManager = screenMgr;

		// Each new canvas overwrites the static size, so getScreenWidth and getScreenHeight report
		// the latest one.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void sizeChanged(int width, int height) {
		// apply the new size unless only the height shrank
		if (screenWidth != width || height >= screenHeight) {
			screenWidth = width;
			screenHeight = height;

			BaseScreen2.setScreenSize(width, height);
			BaseScreen2 shownScreen = ChatController.getInstance().getCurrentScreen();

			if (shownScreen != null)
				shownScreen.setFocused(false);

			ChatController.getInstance().updateLayout();
			repaint();
		}
	}

	public void paint(Graphics g) {
		if (paintPending)
			paintPending = false;

		setFullScreenMode(true);

		if (screenManager != null)
			screenManager.paint(g);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("s");
		paintPending = false;
	}

	public void __keyPressed(int keyCode) {
		try {
			if (screenManager != null) {
				// A matching soft-key setting is cleared before the controller handles the press.
				screenManager.clearSoftKey(keyCode);
				screenManager.keyPressed(keyCode);
			}
		} catch (Exception e) {
			// errors from key handling are ignored
		}
	}

	public void __keyRepeated(int keyCode) {
		if (screenManager != null)
			screenManager.keyReleased(keyCode);
	}

	public void __keyReleased(int keyCode) {}

	public static void staticSuperCleaningRoutine() {
		paintPending = false;
		// The size stays zero until another canvas is constructed or sizeChanged applies a new
		// one.
		screenWidth = 0;
		screenHeight = 0;
	}
}
