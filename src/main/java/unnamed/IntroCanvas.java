/*
 * Shows a full-screen status page during loading and login: an orange background, a centred splash
 * image, a status line with an animated throbber, wrapped detail text in the lower third, and
 * soft-key labels in a bottom bar. setState picks the texts and soft-key labels for a numeric
 * state, then starts or cancels a shared Timer whose task is a CommandTask. paint starts a
 * PollThread whenever animation is on and no thread exists, and setAnimating(false) stops it. Key
 * presses go to the MultiME global handlers, and __keyPressed turns soft keys into navigation that
 * depends on the current state.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public class IntroCanvas extends GameCanvas implements PublicKeys {
	private PollThread animationThread;
	/**
	 * Static, so every instance shares one pending timeout; startTimeout cancels it before
	 * replacing it.
	 */
	private static Timer timer;
	private String statusText = null;
	private String detailText = null;
	private String[] introLines = null;
	private Image splashImage;
	/**
	 * Each frame stays null if its image fails to load, so paint checks the current frame before
	 * drawing the throbber.
	 */
	private Image[] throbberFrames = new Image[6];
	/**
	 * statusY and throbberY are top offsets that both start at 2, and the shorter item is pushed
	 * down to centre it. bottomTextY is the text baseline measured inside the bottom bar.
	 */
	private int bottomTextY = 0, statusY = 0, throbberY = 0;
	private int state;
	private boolean animating = true;
	private String rightSoftLabel = ChatController.getText(1007);
	private String leftSoftLabel = null;
	private Font font = null;
	private int fontSize = 0;
	private int bottomBarHeight = 0;
	private int throbberHeight = 0;
	private int throbberIndex = 0;

	static {
		MultiME.classLoaded("ca");
	}

	public int getState() {
		return state;
	}
	
	/**
	 * Turning animation on does not start a thread here; paint creates one on its next call while
	 * animating is true and animationThread is null.
	 */
	public void setAnimating(boolean animating) {
		this.animating = animating;
		if (!animating && animationThread != null) {
			animationThread.stopPolling();
			animationThread = null;
		}
	}
	
	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	
	public void setState(int state) {
		this.state = state;

		ChatUtil.getPendingRecords();
		
		// States 1, 2, 6 and 7 start a timeout, 4 and 5 cancel it, and 8, 9, 10 and 9999 also stop
		// the animation. Any other value keeps the previous texts but still rewraps them below.
		switch (state) {
		// States 6 and 7 leave detailText untouched, so any detail from the previous state stays
		// on screen.
		case 6: {
			statusText = "Loading data.";
			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			startTimeout();
			break;
		}
		case 7: {
			statusText = "verifying new user info.";
			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			startTimeout();
			break;
		}
		case 1: {
			statusText = ChatController.getText(582);

			// Cleared first so that, with no pending record, no detail line is shown; states 4 and
			// 5 instead fall back to a fixed text.
			detailText = null;
			Vector records = ChatUtil.getPendingRecords();

			if (records != null && records.size() > 0) {
				detailText = ((Record) records.firstElement()).text;
			}

			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			startTimeout();
			break;
		}
		case 2: {
			statusText = ChatController.getText(6035);

			detailText = null;
			Vector records = ChatUtil.getPendingRecords();

			if (records != null && records.size() > 0) {
				detailText = ((Record) records.firstElement()).text;
			}

			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			startTimeout();
			break;
		}
		case 4: {
			statusText = ChatController.getText(585);
			Vector records = ChatUtil.getPendingRecords();
			if (records != null && records.size() > 0) {
				detailText = ((Record) records.firstElement()).text;
			} else {
				detailText = ChatController.getText(2004);
			}
			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			cancelTimeout();
			break;
		}
		case 5: {
			statusText = ChatController.getText(586);
			Vector records = ChatUtil.getPendingRecords();
			if (records != null && records.size() > 0) {
				detailText = ((Record) records.firstElement()).text;
			} else {
				detailText = ChatController.getText(2005);
			}
			leftSoftLabel = null;
			rightSoftLabel = ChatController.getText(1007);
			cancelTimeout();
			break;
		}
		case 8: {
			statusText = ChatController.getText(1531);

			detailText = ChatController.getText(1525);

			// With animation off, paint centres the status text alone, without the throbber.
			setAnimating(false);
			rightSoftLabel = ChatController.getText(1006);
			cancelTimeout();
			break;
		}
		// States 8, 9 and 10 never reset leftSoftLabel, so a left label set by state 9999 stays
		// visible.
		case 9:
		case 10: {
			statusText = ChatController.getText(1531);

			detailText = ChatController.getText(6001);

			setAnimating(false);
			rightSoftLabel = ChatController.getText(1006);
			cancelTimeout();
			break;
		}
		case 9999: {
			statusText = ChatController.getText(1531);
			detailText = ChatController.getText(1532);
			setAnimating(false);
			// The only state with a left label, and the only one __keyPressed handles for the left
			// key.
			leftSoftLabel = ChatController.getText(1030);
			rightSoftLabel = ChatController.getText(1019);
			cancelTimeout();
			break;
		}
		}

		// The wrap width is the screen width minus 6, minus 6 again; for example a 240-pixel
		// screen gives 228 for both width arguments. When detailText is null, introLines keeps its
		// old value, but paint skips it because it also checks detailText.
		if (detailText != null) {
			int screenWidth = getScreenWidth();
			screenWidth = screenWidth - 5 - 1;
			introLines = BaseScreen2.wrapTextLines(detailText, this.font,
					screenWidth - 6, screenWidth - 6, true);
		}
	}
	
	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}
	
	public IntroCanvas(ChatController screenManager) {
		super(screenManager);
		this.font = BaseScreen2.getBoldFont(BaseScreen2.getDefaultFontIndex());
		// setState(2) wraps text with this.font, so the font must be assigned before this call.
		setState(2);
		int iconHeight = 0;

		this.fontSize = BaseScreen2.getDefaultFontIndex();
		this.font = BaseScreen2.getFontBySize(this.fontSize);
		// The bar is the font height plus 2, grown to the icon height plus 4 if the notification
		// icon is taller; for example, font 16 with icon 20 gives 24.
		this.bottomBarHeight = this.font.getHeight() + 2;
		Image notif = super.screenManager.getResources().loadImage("notificationmessage");
		if (notif != null) {
			iconHeight = notif.getHeight();
			if ((iconHeight + 4) > this.bottomBarHeight) {
				this.bottomBarHeight = iconHeight + 4;
			}
		}
		this.bottomTextY = BaseScreen2.getBaselineForFont(this.font);
		// When the icon sets the bar height, the baseline moves down by half the extra space: (24
		// - 16) / 2 = 4.
		if (iconHeight > 0 && (this.bottomBarHeight == (iconHeight + 4))) {
			this.bottomTextY += (this.bottomBarHeight - this.font.getHeight()) / 2;
		}

		// A failed image load is ignored and leaves null frames, which paint tolerates.
		try {
			if (throbberFrames != null) {
				throbberFrames[0] = super.screenManager.getResources().loadImage("throbber-1");
				throbberFrames[1] = super.screenManager.getResources().loadImage("throbber-2");
				throbberFrames[2] = super.screenManager.getResources().loadImage("throbber-3");
				throbberFrames[3] = super.screenManager.getResources().loadImage("throbber-4");
				throbberFrames[4] = super.screenManager.getResources().loadImage("throbber-5");
				throbberFrames[5] = super.screenManager.getResources().loadImage("throbber-6");
			}
			if (throbberFrames != null && throbberFrames[0] != null) {
				this.throbberHeight = throbberFrames[0].getHeight();
				this.throbberY = this.statusY = 2;
				// For example, with a 20-pixel throbber and a 16-pixel font, statusY becomes 4 and
				// throbberY stays 2.
				if (this.font.getHeight() <= this.throbberHeight) {
					this.statusY += (this.throbberHeight - this.font.getHeight()) / 2;
				} else {
					this.throbberY += (this.font.getHeight() - this.throbberHeight) / 2;
				}
			}
		} catch (Exception e) {
		}

		try {
			splashImage = super.screenManager.getResources().loadImage("splash");
		} catch (Exception e) {

		}
	}

	public void paint(Graphics g) {
		if (paintPending && this.isShown()) {
			paintPending = false;
			MultiME.out.println("introCanvas");
		}
		// animating starts as true, so the first paint starts the throbber thread.
		if (animating && animationThread == null) {
			animationThread = new PollThread(this);
			animationThread.start();
		}
		g.setColor(0xFF6600);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		if(splashImage != null ){
			g.drawImage(splashImage, super.screenManager.getScreenWidth()/2, super.screenManager.getScreenHeight()/2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		
		if (statusText != null) {
			// ensure the text is centered when combined with the spinner and
			// will fit within the space of the screen
			String status = statusText;
			// The status is shortened to fit the full screen width. With the throbber, the width w
			// + tileSize + 1 is centred; for example, screen 240, w 100 and tileSize 16 put the
			// throbber at x 61 and the text at 78.
			status = BaseScreen2.ellipsize(font, super.screenManager.getScreenWidth(), status);
			int w = font.stringWidth(status);
			int offsetX;
			if (throbberFrames[throbberIndex] != null && animating) {
				offsetX = ((super.screenManager.getScreenWidth() - (w + BaseScreen2.tileSize + 1)) / 2);
				g.drawImage(throbberFrames[throbberIndex], offsetX, throbberY,
						Graphics.TOP | Graphics.LEFT);
				offsetX += BaseScreen2.tileSize + 1;
			}
			else
			{
				offsetX = ((super.screenManager.getScreenWidth() - w) / 2);
			}
			g.setColor(0xFFFFFF);
			g.setFont(font);
			g.drawString(status, offsetX, statusY, Graphics.TOP
					| Graphics.LEFT);
		}

		if (null != detailText && introLines != null) {
			int maxY = super.screenManager.getScreenHeight() - this.bottomBarHeight ;
			// Detail lines start two-thirds of the way down and must end before the bottom bar.
			int y = (super.screenManager.getScreenHeight()/3)*2 ;
			int centerX = super.screenManager.getScreenWidth()/2;
			int fontHeight = font.getHeight();

			for (int i = 0; i < introLines.length; ++i) {
				String text = introLines[i];

				// The first line that would reach the bar is the last one drawn. If more lines
				// follow, it gets "..." appended and is shortened, and setting i to the length
				// ends the loop.
				if ((y + fontHeight) >= (maxY)) {
					if (i < (introLines.length - 1)) {
						// ellipsize the current line
						text = BaseScreen2.ellipsize(font, super.screenManager.getScreenWidth() - 4, introLines[i] + "...");
					}
					i = introLines.length; // quit loop
				}
				g.drawString(text, centerX, y, Graphics.TOP
						| Graphics.HCENTER);
				y += fontHeight;
			}
		}

		// Both labels sit on the bar baseline, 3 pixels in from the screen edges.
		if (null != rightSoftLabel) {
			g.drawString(rightSoftLabel, super.screenManager.getScreenWidth()
					- 3, super.screenManager.getScreenHeight() - this.bottomBarHeight
					+ this.bottomTextY + 1, Graphics.RIGHT | Graphics.BASELINE);
		}
		if (null != leftSoftLabel) {
			g.drawString(leftSoftLabel, 3,
					super.screenManager.getScreenHeight() - this.bottomBarHeight
					+ this.bottomTextY + 1, Graphics.LEFT
					| Graphics.BASELINE);
		}

	}

	/**
	 * Starts the timeout task for the current state, if that state has one
	 */
	public void startTimeout() {
		// Timeouts in milliseconds: 300000 for states 4 and 5, 120000 for state 1, and 60000 for
		// states 2, 6 and 7. Zero or -1 creates no timer.
		long timeout = 0;
		cancelTimeout();
		timer = null;
		switch (this.state) {
		case 4: {
			timeout = 5 * 60 * 1000;
			break;
		}
		case 1: {
			timeout = 60 * 2 * 1000;
			break;
		}
		case 2: {
			timeout = 60 * 1000;
			break;
		}
		case 5: {
			timeout = 5 * 60 * 1000;
			break;
		}
		case 6:
		case 7: {
			timeout = 60 * 1000;
			break;
		}

		case 9999:
		case 8:
		case 9:
		case 10: {
			timeout = -1;
			break;
		}
		}
		if (timeout > 0) {
			timer = new Timer();
			// Fires once after the delay, running a CommandTask on this canvas with a null
			// command.
			timer.schedule(new CommandTask(this, null), timeout);
		}
	}

	/**
	 * Cancels the timeout task
	 */
	public void cancelTimeout() {
		// The cancelled Timer stays referenced until startTimeout replaces it.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Stops any running animation with the splash screen
	 *
	 */
	public void stopAnimation() {
		this.setAnimating(false);
	}

	/**
	 * Leaving the intro stops its animation and its timeout, which would otherwise still fire.
	 */
	public void stop() {
		stopAnimation();
		cancelTimeout();
	}

	/**
	 * These five accessors all return the same screenManager.
	 */
	public static ChatController getAppContext(IntroCanvas inst) {
		return inst.screenManager;
	}

	public static ChatController getApp(IntroCanvas inst) {
		return inst.screenManager;
	}

	public static ChatController getAppHost(IntroCanvas inst) {
		return inst.screenManager;
	}

	public static ChatController getAppOwner(IntroCanvas inst) {
		return inst.screenManager;
	}

	public static ChatController getAppRoot(IntroCanvas inst) {
		return inst.screenManager;
	}

	public static int getStateOf(IntroCanvas inst) {
		return inst.state;
	}

	/**
	 * Repeats the classLoaded call made by the static initialiser.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ca");
	}

	public static int setThrobberIndex(IntroCanvas inst, int index) {
		inst.throbberIndex = index;
		return index;
	}

	public static int getThrobberIndexOf(IntroCanvas inst) {
		return inst.throbberIndex;
	}

	public static void staticSuperCleaningRoutine() {
		timer = null;
	}

	public void __keyPressed(int keyCode) {

		int action = 0;

		// The soft-key state is cleared before the key is examined.
		super.screenManager.clearSoftKey(keyCode);

		try {
			// An invalid key code makes getGameAction throw; it is then treated as no game action.
			action = this.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			action = 0;
		}

		// Besides the real left soft key, a non-soft key whose game action maps to the left soft
		// action also counts.
		if ((keyCode == (BaseScreen2.leftSoftKey)) || (!super.screenManager.isSoftKeyCode(keyCode) && BaseScreen2
				.isSoftKeyAction(keyCode, action, true))) {
			switch (this.state) {
			case 9999:
				// Stopping the thread and then setting animating back to true makes the next paint
				// start a fresh thread from frame 0.
				setAnimating(false);
				animating = true;
				throbberIndex = 0;
				super.screenManager.showIntro(2, true);
				super.screenManager.requestRegistration();
				return;
			}
		} else if ((keyCode == (BaseScreen2.rightSoftKey)) || (!super.screenManager.isSoftKeyCode(keyCode)
				&& BaseScreen2.isSoftKeyAction(keyCode, action, false))) {
			// Cleared for every state before the switch, including states that end in the default
			// branch.
			ChatUtil.setCallback(null);	
			switch (this.state) {
				case 7:
					super.screenManager.showLoginForm(2);
					return;
				case 6:
					super.screenManager.showLoginForm(3);
					return;
				case 8:
				case 9:
					this.setAnimating(false);
					animating = true;
					throbberIndex = 0;
					super.screenManager.showLoginForm(3);
					return;
				case 10:
					this.setAnimating(false);
					animating = true;
					throbberIndex = 0;
					super.screenManager.showLoginForm(2);
					return;
				// States 1, 2, 4, 5 and 9999 have no right-key action here and land in this
				// branch.
				default: {
					Nimbuzz.showUnknownState();
				}
			}
		}
	}

	public void __keyRepeated(int keyCode) {
		super.__keyRepeated(keyCode);
	}

	public void __keyReleased(int keyCode) {
		super.__keyReleased(keyCode);
	}
}
