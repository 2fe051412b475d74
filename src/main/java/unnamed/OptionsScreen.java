/*
 * A settings screen that serves one page per instance, chosen by the screen mode given to its
 * constructor: list display toggles, three slider pages, traffic statistics, about, connection
 * type, font and row size, snapshot size and style. releasePlayer must run first; it builds the
 * page's items and soft-key texts from the shared ChatController settings object, and the item
 * fields stay null until it does. stopPlayer reads the items back into those settings, moves to
 * another screen, and calls applySettings when a value changed. onSpecialKey keeps the radio
 * groups exclusive, opens a link on the about page, and on the snapshot page starts camera
 * capture, whose "started" event launches a SnapshotThread. accept and the int callbacks handle
 * the roster versioning reply and dialog results, and static accessors give other classes the
 * player, video control, selected size and app.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

/**
 * One instance serves a single page chosen by screenMode. Only the ToggleItem, slider and camera
 * fields used by that page are ever set, so the rest stay null.
 */
public class OptionsScreen extends BaseScreen2 implements ElementListener, PlayerListener, IntCallback {
	/**
	 * The shared ChatController instance from getSharedInstance. Pages read it when they are built
	 * and write it back in stopPlayer.
	 */
	private ChatController settings;

	/**
	 * Page number: 1 display toggles, 2 to 4 sliders, 5 traffic, 6 about, 7 connection, 8 font and
	 * rows, 10 snapshot size, 13 style. Every switch in the class branches on it.
	 */
	private int screenMode;

	/**
	 * Read only by onBackKey on page 5, where 1 returns to the account screen. It stays -1 when
	 * the one-argument constructor is used.
	 */
	private int subMode = -1;

	/**
	 * The slider value times 10 gives the stored setting on pages 2 to 4, and consumesKey uses it
	 * as the preview volume.
	 */
	private InputBox volumeSlider;

	/**
	 * The slider value times 200 gives a stored millisecond setting, and consumesKey uses it as
	 * the vibration time.
	 */
	private InputBox vibrationSlider;

	/**
	 * Set from app.getStats() on page 5 and kept so that setC can reset the same object.
	 */
	private MessageQueueWorker trafficStats;

	/**
	 * Parallel to sizeParams by index. Index 0 is always the default entry, and an entry stays
	 * null when its size string lacks a width or a height.
	 */
	private ToggleItem[] sizeOptions;

	private String[] sizeParams;

	/**
	 * The camera player created by onSpecialKey on page 10. It is closed and cleared if creation
	 * fails.
	 */
	private Player capturePlayer;

	private VideoControl videoControl;

	// various toggle buttons
	private ToggleItem hideOfflineOption;

	private ToggleItem groupByNetworkOption;

	private ToggleItem avatarOption;

	private ToggleItem timestampOption;

	private ToggleItem keepContactsOption;

	private ToggleItem compactOption;

	private ToggleItem sortOrderOption;

	private ToggleItem autoOption;

	private ToggleItem httpOption;

	private ToggleItem wapOption;

	private ToggleItem smallFontOption;

	private ToggleItem defaultFontOption;

	private ToggleItem largeFontOption;

	private ToggleItem enabledOption;

	private ToggleItem disabledOption;

	private ToggleItem smallRowOption;

	private ToggleItem defaultRowOption;

	private ToggleItem largeRowOption;

	private ToggleItem contactUsLink;

	private ToggleItem tryCameraLink;

	static {
		// Reports the class as loaded under the name "em". staticClinitSuperClone repeats the same
		// call.
		MultiME.classLoaded("em");
	}

	/**
	 * Does nothing on this screen.
	 */
	public void onPopupDismissed(Command2 popup) {

	}

	/**
	 * Draws nothing extra on this screen.
	 */
	public void paintOverlay(Graphics g) {

	}

	/**
	 * Builds the current page. Each case sets the title through setConnectionText and adds items
	 * in display order, then sets the checked state from the stored settings. The second switch
	 * sets the soft-key and hint texts.
	 */
	public void releasePlayer() {
		{
			// The x position for the centred labels on pages 5 and 6. The other pages place items
			// at x 0 or 1.
			int centerX = BaseScreen2.screenWidth / 2;
			switch (screenMode) {
				// options
				case 1: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(523)));

					// The argument 1 after the font is used only on this page; the pages whose
					// items onSpecialKey makes exclusive pass 2.
					hideOfflineOption = new ToggleItem(0, 20, 1, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5007));
					addItem(hideOfflineOption);

					groupByNetworkOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5011));
					addItem(groupByNetworkOption);

					avatarOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5059));
					addItem(avatarOption);

					timestampOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5060));
					addItem(timestampOption);

					keepContactsOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5061));
					addItem(keepContactsOption);

					// Always created, even when not shown, because the lines below and stopPlayer
					// call it unconditionally.
					compactOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							currentFont, 1, ChatController
									.getText(5062));
					if (settings.showHidden) {
						addItem(compactOption);
					}

					// Created only under the extended-options check. The same check guards its use
					// here and in stopPlayer, where it would otherwise be null.
					if (Nimbuzz.hasExtendedOptions()) {
						sortOrderOption = new ToggleItem(0, 20, 0, 0, 2, 2,
								this, currentFont, 1, ChatController
										.getText(5063));
						addItem(sortOrderOption);
					}

					// Each toggle mirrors one settings field, matched by position rather than by
					// name. stopPlayer compares and writes the same pairs.
					hideOfflineOption.setChecked(settings.sortAlphabetically);
					groupByNetworkOption.setChecked(settings.supportsVibration);
					avatarOption.setChecked(settings.showAvatars);
					timestampOption.setChecked(settings.showTimestamps);
					keepContactsOption.setChecked(settings.soundEnabled);
					compactOption.setChecked(settings.compactList);

					if (Nimbuzz.hasExtendedOptions()) {
						sortOrderOption.setChecked(settings.sortOrder);
					}
					break;
				}
				// slider settings
				case 2:
				case 3:
				case 4: {
					String soundLabel = "";
					int volumeValue = 0;
					int vibrationValue = 0;

					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(524)));

					// Stored values are scaled down to slider steps. A timeout of 70 gives 7, and
					// a delay of 1000 gives 5. stopPlayer multiplies back, so a stored 75 comes
					// back as 70.
					switch (screenMode) {
						case 2: {
							soundLabel = ChatController.getText(5008);
							volumeValue = settings.callTimeout / 10;
							vibrationValue = settings.callDelay
									/ 200;
							break;
						}
						case 3: {
							soundLabel = ChatController.getText(5009);
							volumeValue = settings.pageLimit / 10;
							vibrationValue = settings.vibrateDuration
									/ 200;
							break;
						}
						case 4: {
							soundLabel = ChatController.getText(5010);
							volumeValue = settings.chatAlertMs / 10;
							vibrationValue = settings.alertMillis
									/ 200;
							break;
						}
					}

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this,
							soundLabel + ":", currentFont));

					// The volume slider. It differs from the vibration slider below only in its
					// label and in the final true argument.
					volumeSlider = new InputBox(0, 20, 4, 2, 2, 2,
							this, currentFont, ChatController
									.getText(5056), currentFont
									.getHeight(), 10, true);
					addItem(volumeSlider);
					// The value is set after addItem, so the item is already part of the page when
					// its value is set.
					volumeSlider.setValue(volumeValue);

					vibrationSlider = new InputBox(0, 20, 4, 2, 2, 2,
							this, currentFont, ChatController
									.getText(5057), currentFont
									.getHeight(), 10, false);
					addItem(vibrationSlider);
					vibrationSlider.setValue(vibrationValue);
					break;
				}
				// traffic statistics
				case 5: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(529)));

					// The same object is kept in the field so that a reset in setC changes the
					// counters the app keeps.
					trafficStats = app.getStats();

					addItem(new TextLabel(centerX, 17, 4, 0, 2, 2,
							this, ChatController.getText(5053),
							currentFont));
					addItem(new TextLabel(centerX, 17, 4, 0, 2, 2,
							this, BaseScreen2.formatDate(trafficStats.lastActivity)
									+ " "
									+ BaseScreen2.formatTime(trafficStats.lastActivity),
							textFont));
					// The byte counters are passed through formatVersion and shown with a " kB"
					// suffix.
					String value = BaseScreen2
							.formatVersion(trafficStats.receivedBytes);
					addItem(new TextLabel(0, 20, 16, 0, 2, 2, this,
							ChatController.getFormattedText(5054, value)
									+ " kB", currentFont));
					value = BaseScreen2.formatVersion(trafficStats.sentBytes);
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this,
							ChatController.getFormattedText(5055, value) + " kB",
							currentFont));
					break;
				}
				// about
				case 6: {
					String value = ChatController.getText(1);
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(527)
									+ " " + value));

					// The scaled wait image is added only when scaling returns an image. A null
					// result just leaves the icon out.
					Image ico = BaseScreen2.scaleImageWidth(app.getResources()
							.getDialogWaitImage(), 6);
					if (ico != null) {
						addItem(new IconCaption(centerX, 17, 10, 4, 0, 0, this, ico));
					}

					addItem(new TextLabel(centerX, 17, 4, 0, 2, 2,
							this, ChatController.getText(5002) + ":",
							textFont));
					value = "1.5";
					addItem(new TextLabel(centerX, 17, 2, 0, 2, 2,
							this, value, currentFont));
					value = "" + "revision: " + 2828;
					addItem(new TextLabel(centerX, 17, 2, 0, 2, 2,
							this, value, currentFont));

					addItem(new TextLabel(centerX, 17, 4, 0, 2, 2,
							this, ChatController.getText(5001) + ":",
							textFont));
					value = Nimbuzz.getInstance().getAppProperty("Copyright");
					addItem(new TextLabel(centerX, 17, 2, 0, 2, 2,
							this, value, currentFont));

					addItem(new TextLabel(centerX, 17, 4, 0, 2, 2,
							this, ChatController.getText(531) + ":",
							textFont));

					// A transport of 2 is shown as HTTP, and any other value as TCP.
					if (app.getConnection().getTransport() != 2) {
						value = "TCP";
					} else {
						value = "HTTP";
					}
					addItem(new TextLabel(centerX, 17, 2, 0, 2,
							2, this, value, currentFont));

					// An underlined link item that starts focused. onSpecialKey opens it only
					// while it is active.
					contactUsLink = new ToggleItem(0, 65, 12,
							0, 4, 2, this, Font.getFont(
									currentFont.getFace(),
									Font.STYLE_UNDERLINED, currentFont
											.getSize()), null, null, null,
							ChatController.getText(5080));
					contactUsLink.setFocused(true);
					addItem(contactUsLink);
					break;
				}
				// connection type settings
				case 7: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(531)));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this,
							ChatController.getText(5067),
							currentFont));
					autoOption = new ToggleItem(0, 20, 4, 0, 2, 2,
							this, currentFont, 2, ChatController
									.getText(5068));
					addItem(autoOption);
					httpOption = new ToggleItem(0, 20, 2, 0, 2, 2,
							this, currentFont, 2, ChatController
									.getText(5069));
					addItem(httpOption);
					wapOption = new ToggleItem(0, 20, 2, 2, 2, 2,
							this, currentFont, 2, ChatController
									.getText(5070));
					addItem(wapOption);

					// Transport 2 checks HTTP, 1 checks auto, and any other value checks the third
					// option. stopPlayer stores these choices as login mode 2, 1 and 3.
					switch (app.getConnection().getTransport()) {
						case 2: {
							httpOption.setChecked(true);
							break;
						}
						case 1: {
							autoOption.setChecked(true);
							break;
						}
						default: {
							wapOption.setChecked(true);
							break;
						}
					}
					break;
				}
				// font size and row height settings
				case 8: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(532)));

					// Both settings use 1 for small, 2 for default and 3 for large. Any other
					// value leaves its group with nothing checked.
					int fontSizeMode = BaseScreen2.getDefaultFontIndex();
					int rowHeightMode = BaseScreen2.getRowHeightSetting();

					// font size
					addItem(new TextLabel(1, 20, 4, 0, 2, 2, this,
							ChatController.getText(5071),
							currentFont));
					smallFontOption = new ToggleItem(0, 20, 1, 0, 2, 2, this,
							BaseScreen2.smallFont, 2, ChatController
									.getText(5073));
					addItem(smallFontOption);
					if (fontSizeMode == 1) {
						smallFontOption.setChecked(true);
					}

					defaultFontOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							BaseScreen2.defaultFont, 2, ChatController
									.getText(5074));
					addItem(defaultFontOption);
					if (fontSizeMode == 2) {
						defaultFontOption.setChecked(true);
					}

					largeFontOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							BaseScreen2.largeFont, 2, ChatController
									.getText(5075));
					addItem(largeFontOption);
					if (fontSizeMode == 3) {
						largeFontOption.setChecked(true);
					}

					// row height
					addItem(new TextLabel(1, 20, 4, 0, 2, 2, this,
							ChatController.getText(5072),
							currentFont));
					// The row-height group reuses the font labels and fonts, so each row choice is
					// drawn in its matching font size.
					smallRowOption = new ToggleItem(0, 20, 1, 0, 2, 2, this,
							BaseScreen2.smallFont, 2, ChatController
									.getText(5073));
					addItem(smallRowOption);
					if (rowHeightMode == 1) {
						smallRowOption.setChecked(true);
					}

					defaultRowOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							BaseScreen2.defaultFont, 2, ChatController
									.getText(5074));
					addItem(defaultRowOption);
					if (rowHeightMode == 2) {
						defaultRowOption.setChecked(true);
					}

					largeRowOption = new ToggleItem(0, 20, 0, 0, 2, 2, this,
							BaseScreen2.largeFont, 2, ChatController
									.getText(5075));
					addItem(largeRowOption);
					if (rowHeightMode == 3) {
						largeRowOption.setChecked(true);
					}
					break;
				}
				// snapshot size settings
				case 10: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(533)));

					// When no sizes are available, a single null entry lets only the default item
					// appear, and it maps to an empty string in getSelectedUrl.
					String[] values = BaseScreen2.getSnapshotSizes(app);
					if (values == null) {
						values = new String[1];
						values[0] = null;
					}
					sizeParams = values;

					String[] itemLabels = new String[values.length];
					sizeOptions = new ToggleItem[values.length];
					// Index 0 always gets the default label, whatever values[0] holds. Other
					// entries need both keys. For example, "width=160&height=120" reads digits
					// after the 6 and 7 character keys and gives "160 x 120".
					for (int i = 0; i < values.length; i++) {
						if (i == 0) {
							itemLabels[0] = ChatController.getText(5082);

							sizeOptions[0] = new ToggleItem(0, 20, 2,
									0, 4, 2, this,
									currentFont, 2, itemLabels[0]);
							addItem(sizeOptions[0]);
						} else {
							int widthPos = values[i].indexOf("width=");
							int heightPos = values[i].indexOf("height=");
							if (widthPos != -1 && heightPos != -1) {
								String widthStr = BaseScreen2.readDigits(
										values[i], widthPos + 6);
								String heightStr = BaseScreen2.readDigits(
										values[i], heightPos + 7);
								itemLabels[i] = widthStr + " x " + heightStr;

								sizeOptions[i] = new ToggleItem(0, 20,
										2, 0, 4, 2, this,
										currentFont, 2,
										itemLabels[i]);
								addItem(sizeOptions[i]);
							}
						}
					}

					// This is the same shared object as settings. When no entry matches the stored
					// string, selected stays 0 and the default item is checked.
					if (!ChatController.getSharedInstance().selectedUrl.equals(
							"")) {
						int selected = 0;
						for (int i = 0; i < values.length; i++) {
							if (values[i] != null
									&& values[i]
											.equals(ChatController
													.getSharedInstance().selectedUrl)) {
								selected = i;
								break;
							}
						}
						sizeOptions[selected].setChecked(true);
					} else {
						sizeOptions[0].setChecked(true);
					}

					// A focused link below the size list. When it is active, onSpecialKey starts
					// the camera instead of changing the selection.
					tryCameraLink = new ToggleItem(0, 20, 2, 0,
							4, 2, this, Font.getFont(
									currentFont.getFace(),
									Font.STYLE_UNDERLINED, currentFont
											.getSize()), null, null, null,
							ChatController.getText(5084));
					tryCameraLink.setFocused(true);
					addItem(tryCameraLink);

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this,
							ChatController.getText(5083),
							currentFont));
					break;
				}
				// style settings
				case 13: {
					setConnectionText(BaseScreen2.ellipsize(
							textFont, BaseScreen2.screenWidth, ChatController
									.getText(614)));
					addItem(new TextLabel(1, 20, 4, 0, 2, 2, this,
							ChatController.getText(5099),
							currentFont));
					enabledOption = new ToggleItem(0, 20, 4, 0, 2,
							2, this, currentFont, 2, ChatController
									.getText(5100));
					addItem(enabledOption);
					disabledOption = new ToggleItem(0, 20, 2, 0, 2, 2,
							this, currentFont, 2, ChatController
									.getText(5101));
					addItem(disabledOption);

					// A false loading flag checks the second option, and true checks the first.
					if (!settings.loading) {
						disabledOption.setChecked(true);
					} else {
						enabledOption.setChecked(true);
					}
					break;
				}
			}
		}

		// Pages 1 to 4 and 8 use right text 1007, and the rest use 1006. Page 6 clears the hint
		// entirely.
		switch (screenMode) {
			case 2:
			case 3:
			case 4: {
				setHintText(ChatController.getText(1018));
				setRightText(ChatController.getText(1007));
				break;
			}
			case 7:
			case 13: {
				setRightText(ChatController.getText(1006));
				setHintText(ChatController.getText(1018));
				break;
			}
			case 1: {
				setRightText(ChatController.getText(1007));
				setHintText(ChatController.getText(1018));
				break;
			}
			case 5: {
				setRightText(ChatController.getText(1006));
				setHintText(ChatController.getText(1034));
				break;
			}
			case 6: {
				setRightText(ChatController.getText(1006));
				setHintText(null);
				break;
			}
			case 10: {
				setRightText(ChatController.getText(1006));
				setHintText(ChatController.getText(1018));
				break;
			}
			case 8: {
				setRightText(ChatController.getText(1007));
				setHintText(ChatController.getText(1018));
				break;
			}
		}
	}

	/**
	 * Commits the current page. changed collects whether a value differs from before, and only
	 * then is applySettings called once at the end. The page's items must already exist, since
	 * they are read without null checks.
	 */
	public void stopPlayer() {
		boolean changed = false;
		switch (screenMode) {
			case 1: {
				// Stays false without extended options, so a missing sortOrderOption never takes
				// part in the comparison.
				boolean sortOrderChanged = false;
				if (Nimbuzz.hasExtendedOptions()) {
					if (settings.sortOrder == sortOrderOption.isChecked()) {
						sortOrderChanged = false;
					} else {
						sortOrderChanged = true;
					}
				}

				// If any one toggle differs, all of them are written back together. The
				// keep-contacts toggle is handled separately below because turning it on needs a
				// server round trip.
				if (settings.sortAlphabetically != hideOfflineOption.isChecked()
						|| settings.supportsVibration != groupByNetworkOption
								.isChecked()
						|| settings.showAvatars != avatarOption.isChecked()
						|| settings.showTimestamps != timestampOption
								.isChecked()
						|| settings.compactList != compactOption.isChecked()
						|| sortOrderChanged) {
					changed = true;

					settings.sortAlphabetically = hideOfflineOption.isChecked();
					settings.supportsVibration = groupByNetworkOption.isChecked();
					settings.showAvatars = avatarOption.isChecked();
					settings.showTimestamps = timestampOption.isChecked();
					settings.compactList = compactOption.isChecked();

					if (Nimbuzz.hasExtendedOptions()) {
						settings.sortOrder = sortOrderOption.isChecked();
					}
				}

				// Turning it on does not set soundEnabled here. A wait dialog is shown and roster
				// versioning is requested with this screen as listener, and accept later sets the
				// flag and saves it.
				if (settings.soundEnabled != keepContactsOption.isChecked()) {
					if (keepContactsOption.isChecked()) {
						// Called here because the early return below skips the call at the end of
						// the method.
						ChatController.applySettings();

						app.showDialog(1, null, null, ChatController
								.getText(2006), this, null);
						app.getConnection().setListener(this);
						app.getConnection().requestRosterVersioning();
						return;
					} else {
						// Turning it off calls saveRoster with null and clears the flag at once.
						ChatUtil.saveRoster(null);
						settings.soundEnabled = false;
						changed = true;
					}
				}

				app.goBack();
				break;
			}
			case 2: {
				int prevTimeout = settings.callTimeout;
				int prevCallDelay = settings.callDelay;
				// Slider steps are converted back to stored units. A volume of 7 gives 70, and a
				// vibration of 5 gives 1000 ms.
				settings.callTimeout = volumeSlider.getValue() * 10;
				settings.callDelay = vibrationSlider.getValue()
						* 200;

				if (prevTimeout != settings.callTimeout
						|| prevCallDelay != settings.callDelay) {
					changed = true;
				}

				// Releases the resources' player, which consumesKey may have started for a
				// preview.
				app.getResources().releasePlayer();
				app.showAccountScreen(27);
				break;
			}
			case 3: {
				int prevPageLimit = settings.pageLimit;
				int prevVibrateDuration = settings.vibrateDuration;
				settings.pageLimit = volumeSlider.getValue() * 10;
				settings.vibrateDuration = vibrationSlider.getValue()
						* 200;

				if (prevPageLimit != settings.pageLimit
						|| prevVibrateDuration != settings.vibrateDuration) {
					changed = true;
				}

				app.getResources().releasePlayer();
				app.showAccountScreen(27);
				break;
			}
			case 4: {
				int prevChatAlert = settings.chatAlertMs;
				int prevAlertMillis = settings.alertMillis;
				settings.chatAlertMs = volumeSlider.getValue() * 10;
				settings.alertMillis = vibrationSlider.getValue()
						* 200;

				if (prevChatAlert != settings.chatAlertMs
						|| prevAlertMillis != settings.alertMillis) {
					changed = true;
				}

				app.getResources().releasePlayer();
				app.showAccountScreen(27);
				break;
			}
			case 13: {
				// A checked first option stores true in loading, and anything else stores false.
				if (!enabledOption.isChecked()) {
					settings.loading = false;
				} else {
					settings.loading = true;
				}
				ChatUtil.saveSettings(settings);
				app.getMainList().resetState();
				app.updateAvatarSetting();
				app.showAccountScreen(27);
				break;
			}
			case 5: {
				// Asks for confirmation with dialog 7. The counter reset itself happens in setC.
				app.showDialog(7, null, ChatController.getText(5058), this);
				break;
			}
			case 7: {
				// Auto is stored as 1, HTTP as 2, and the third option as 3.
				settings.loginMode = 0;
				if (autoOption.isChecked()) {
					settings.loginMode = 1;
				} else if (httpOption.isChecked()) {
					settings.loginMode = 2;
				} else {
					settings.loginMode = 3;
				}
				ChatUtil.saveSettings(settings);

				app.showAccountScreen(27);
				break;
			}
			case 8: {
				int prevFonts = BaseScreen2.getDefaultFontIndex();
				int prevRows = BaseScreen2.getRowHeightSetting();

				// If no font option is checked this stays 0, which differs from any stored 1 to 3,
				// so the change path runs. Rows default to 2 instead.
				int selectedFontSize = 0;
				if (smallFontOption.isChecked()) {
					selectedFontSize = 1;
				}
				if (defaultFontOption.isChecked()) {
					selectedFontSize = 2;
				}
				if (largeFontOption.isChecked()) {
					selectedFontSize = 3;
				}

				int selectedRows = 2;
				if (smallRowOption.isChecked()) {
					selectedRows = 1;
				}
				if (defaultRowOption.isChecked()) {
					selectedRows = 2;
				}
				if (largeRowOption.isChecked()) {
					selectedRows = 3;
				}

				boolean revalidate = false;
				if (prevFonts != selectedFontSize || prevRows != selectedRows) {
					revalidate = true;

					settings.rowHeight = selectedRows;
					settings.fontSize = selectedFontSize;
					// The layout is marked invalid so that the menu is laid out again with the new
					// font and row sizes.
					BaseScreen2.setUseDefaultFontSize(false);
					Menu.setLayoutValid(false);
					changed = true;
				}

				// applySettings runs here and changed is reset, so the call at the end of the
				// method does not run it a second time.
				if (revalidate) {
					ChatController.applySettings();
					changed = false;
				}

				app.showAccountScreen(27);
				break;
			}
			case 10: {
				// equals is called on the old value, so the stored string must be non-null. The
				// page build compares it the same way.
				String oldSelectedUrl = settings.selectedUrl;
				String selectedUrl = getSelectedUrl();
				settings.selectedUrl = selectedUrl;
				if (oldSelectedUrl.equals(selectedUrl) == false) {
					changed = true;
				}

				app.goBack();
				break;
			}
		}
		if (changed) {
			ChatController.applySettings();
		}
	}

	/**
	 * Runs when the select key acts on the focused item. It enforces one checked option per group
	 * on pages 7, 8 and 13, opens the contact link on page 6, and handles size choice or camera
	 * start on page 10.
	 */
	public void onSpecialKey() {
		if (screenMode == 13) {
			if (getSelectedItem() == enabledOption) {
				disabledOption.setChecked(false);
			} else if (getSelectedItem() == disabledOption) {
				enabledOption.setChecked(false);
			}
		} else if (screenMode == 7) {
			if (getSelectedItem() == autoOption) {
				httpOption.setChecked(false);
				wapOption.setChecked(false);
			} else if (getSelectedItem() == httpOption) {
				autoOption.setChecked(false);
				wapOption.setChecked(false);
			} else if (getSelectedItem() == wapOption) {
				autoOption.setChecked(false);
				httpOption.setChecked(false);
			}
		} else if (screenMode == 8) {
			// font size and row height each behave like a radio group
			if (getSelectedItem() == smallFontOption) {
				largeFontOption.setChecked(false);
				defaultFontOption.setChecked(false);
			} else if (getSelectedItem() == defaultFontOption) {
				largeFontOption.setChecked(false);
				smallFontOption.setChecked(false);
			} else if (getSelectedItem() == largeFontOption) {
				smallFontOption.setChecked(false);
				defaultFontOption.setChecked(false);
			} else if (getSelectedItem() == smallRowOption) {
				largeRowOption.setChecked(false);
				defaultRowOption.setChecked(false);
			} else if (getSelectedItem() == defaultRowOption) {
				largeRowOption.setChecked(false);
				smallRowOption.setChecked(false);
			} else if (getSelectedItem() == largeRowOption) {
				smallRowOption.setChecked(false);
				defaultRowOption.setChecked(false);
			}
		} else if (screenMode == 6) {
			// Sets a fixed redirect address on the app and shows status 54.
			if (contactUsLink != null && contactUsLink.isActive()) {
				app.redirectUrl = "http://services.messenger.example/redir/mobile/contact_us";
				app.showStatusFor(54, app);
			}
		} else if (screenMode == 10) {
			// True when one of the size items holds the focus.
			boolean enabled = false;
			for (int i = 0; i < sizeOptions.length; i++) {
				if (sizeOptions[i].isActive()) {
					enabled = true;
					break;
				}
			}
			// If no size item has the focus, the screen tries camera capture instead and returns
			// before the uncheck loop below.
			if (!enabled) {
				boolean createFailed = false;
				// The wait dialog 38 is shown even when the camera link is not active. setX closes
				// it for status 38.
				app.showDialog(38, null, ChatController.getText(12517), this);
				if (tryCameraLink != null && tryCameraLink.isActive()) {
					capturePlayer = null;
					videoControl = null;

					try {
						try {
							// Tries the image capture locator first and falls back to video
							// capture on any exception.
							capturePlayer = Manager.createPlayer("capture://image");
						} catch (Exception e) { // fall back to video capture
							capturePlayer = Manager.createPlayer("capture://video");
						}

						if (capturePlayer != null) {
							capturePlayer.realize();
							videoControl = (VideoControl) capturePlayer
									.getControl("VideoControl");
							if (videoControl != null) {
								// USE_DIRECT_VIDEO draws onto the Canvas passed as the container,
								// here the app's overlay.
								videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
										app.getOverlay());
								if (capturePlayer != null) {
									// The listener is added before start so that the "started"
									// event reaches playerUpdate, which begins the snapshot.
									capturePlayer.addPlayerListener(this);
									capturePlayer.start();
								}
								// Keeps the live preview hidden while the capture runs.
								videoControl.setVisible(false);
							}
						}
					} catch (IOException ioe) { // failed
						createFailed = true;

						app.showDialog(40, null, ChatController
								.getText(12519), this);
					} catch (MediaException me) { // failed
						createFailed = true;

						app.showDialog(40, null, ChatController
								.getText(12519), this);
					}
					finally {
						// Cleanup happens only on failure. On success the player and control stay
						// in the fields for the snapshot thread.
						if (createFailed) {
							if (capturePlayer != null) {
								capturePlayer.close();
							}

							capturePlayer = null;
							videoControl = null;
						}
					}
				}
				return;
			}
			// Only the focused size item stays checked.
			for (int i = 0; i < sizeOptions.length; i++) {
				if (!sizeOptions[i].isActive()) {
					if (sizeOptions[i].isChecked()) {
						sizeOptions[i].setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * While a slider page is shown, left or right (but not from the 4 and 6 number keys) previews
	 * the slider. The volume slider plays a preview at a volume of the value times 10, and
	 * the vibration slider vibrates for the value times 200 ms. Returns false on every path.
	 */
	public boolean consumesKey(int code, int action) {
		// preview the slider value when it is adjusted
		if (screenMode == 2
				|| screenMode == 3
				|| screenMode == 4) {
			if ((action == Canvas.LEFT && code != Canvas.KEY_NUM4)
					|| (action == Canvas.RIGHT && code != Canvas.KEY_NUM6)) {
				if (getSelectedItem() == volumeSlider) {
					// No sound is loaded yet, so one is prepared first: "call" for page 2, and
					// "chat" for pages 3 and 4.
					if (app.getResources().getCaption() == null) {
						String type = null;
						switch (screenMode) {
							case 2: {
								type = "call";
								break;
							}
							case 3:
							case 4: {
								type = "chat";
								break;
							}
						}
						app.getResources().onMessage(type);
					}
					// The slider step is scaled to a volume, so a value of 7 plays at 70.
					app.getResources().setVolume(volumeSlider.getValue() * 10);
					app.getResources().startPlayer();
				} else if (getSelectedItem() == vibrationSlider) {
					int time = vibrationSlider.getValue();
					// A zero value skips vibration. Either path still returns false.
					if (time > 0) {
						app.vibrate(time * 200);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Receives the server reply to the roster versioning request started in stopPlayer.
	 */
	public void accept(XmlElement el, int eventMode) {
		String url;

		if (el instanceof IqStanza) {
			IqStanza iq = (IqStanza) el;
			// Stanzas that ChatUtil classes as controller stanzas are passed to the app unchanged,
			// and this screen stays open.
			if (ChatUtil.isControllerStanza(iq)) {
				app.accept(el, eventMode);
				return;
			} else if (ChatUtil.isRosterVersionSet(iq)) {
				url = ChatUtil.getRosterVersion(iq);
				if (url != null && ChatUtil.saveRoster(app.getContacts())) {
					settings.pendingAccountName = url;
					settings.soundEnabled = true;
					if (ChatUtil.saveSettings(settings) == false) {
						app.showDialog(3, null, "Failed to write settings.", this);
						return;
					}
				}
			}
		}

		// Any other element, and a successful or skipped save, closes the screen. Only a failed
		// settings write stays here with an error dialog.
		app.goBack();
		app.requestRepaint();
	}

	/**
	 * Only the traffic page acts: it restarts the counters from now with zero bytes and redraws.
	 * trafficStats is set only by releasePlayer in mode 5, so it must have run first.
	 */
	public void setC(int event) {
		switch (screenMode) {
			case 5:
				trafficStats.lastActivity = System.currentTimeMillis();
				trafficStats.sentBytes = 0;
				trafficStats.receivedBytes = 0;
				ChatUtil.saveSettings(settings);
				resetAndRedraw();
				break;
		}

		// Runs on every page, including those where the switch above does nothing.
		app.restoreScreen();
	}

	/**
	 * Restores the previous screen for dialogs on pages 5 and 1, and for status 38, the camera
	 * wait dialog from onSpecialKey.
	 */
	public void setX(int status) {
		if (screenMode == 5 || screenMode == 1 || status == 38) {
			app.restoreScreen();
		}
	}

	/**
	 * Only page 1 sends a roster request, so only there does this report that contact list
	 * synchronization failed.
	 */
	public void setY(int value) {
		if (screenMode == 1) {
			app.showDialog(3, null, "Failed to synchronize contact list.", this);
		}
	}

	/**
	 * Returns false only on the about page and true on every other page.
	 */
	public boolean isActive() {
		if (screenMode != 6) {
			return true;
		}
		return false;
	}

	/**
	 * Most pages return to account screen 27. Page 5 does so only when subMode is 1, and pages 10,
	 * 1 and any unknown mode go back instead.
	 */
	public void onBackKey() {
		switch (screenMode) {
			case 6:
			case 7:
			case 8:
			case 13:
			case 2:
			case 3:
			case 4: {
				app.showAccountScreen(27);
				break;
			}
			case 5: {
				switch (subMode) {
					case 1: {
						app.showAccountScreen(27);
						break;
					}
					default:
						app.goBack();
						break;
				}
				break;
			}
			case 10: {
				app.goBack();
				break;
			}
			default:
				app.goBack();
				break;
		}
	}

	/**
	 * Hides the hint on the slider pages and shows it on all others. Both constructors call it.
	 */
	private void updateHintVisibility() {
		switch (screenMode) {
			case 2:
			case 3:
			case 4: {
				showHint = false;
				break;
			}
			default: {
				showHint = true;
				break;
			}
		}
	}

	/**
	 * "started" is the value of PlayerListener.STARTED. Each start event launches a new
	 * SnapshotThread, with this screen passed as both arguments.
	 */
	public void playerUpdate(Player player, java.lang.String event,
			java.lang.Object eventData) {
		// once started, take snapshot
		if (event.equals("started")) {
			final Thread thr = new SnapshotThread(this, this);
			thr.start();
		}
	}

	/**
	 * The first checked item wins. With none checked, index 0 is used. sizeOptions and sizeParams
	 * share indexes, and a null name is returned as an empty string.
	 */
	private String getSelectedUrl() {
		String selectedUrl = "";
		int index = 0;
		for (int i = 0; i < sizeOptions.length; i++) {
			if (sizeOptions[i].isChecked()) {
				index = i;
				break;
			}
		}
		// For example, if only item 2 is checked this returns sizeParams[2].
		selectedUrl = sizeParams[index];
		if (selectedUrl == null) {
			selectedUrl = "";
		}
		return selectedUrl;
	}

	/**
	 * Sets the page and the back-key variant. It does not build the items; releasePlayer does
	 * that.
	 */
	public OptionsScreen(int type, int subMode) {
		screenMode = type;
		this.subMode = subMode;
		settings = ChatController.getSharedInstance();

		updateHintVisibility();
	}

	/**
	 * Leaves subMode at -1, so on page 5 the back key goes back instead of opening the account
	 * screen.
	 */
	public OptionsScreen(int type) {
		screenMode = type;
		settings = ChatController.getSharedInstance();

		updateHintVisibility();
	}

	/**
	 * Stores the control on the given screen and returns the same reference.
	 */
	public static VideoControl setVideoControl(OptionsScreen screen, VideoControl videoControl) {
		screen.videoControl = videoControl;
		return videoControl;
	}

	/**
	 * Stores the player on the given screen and returns the same reference.
	 */
	public static Player setPlayer(OptionsScreen screen, Player player) {
		screen.capturePlayer = player;
		return player;
	}

	public static String selectedUrlOf(OptionsScreen screen) {
		return screen.getSelectedUrl();
	}

	public static VideoControl getVideoControl(OptionsScreen screen) {
		return screen.videoControl;
	}

	/**
	 * getApp, getController and getOwnerApp all return the same app field.
	 */
	public static ChatController getApp(OptionsScreen screen) {
		return screen.app;
	}

	public static ChatController getController(OptionsScreen screen) {
		return screen.app;
	}

	public static ChatController getOwnerApp(OptionsScreen screen) {
		return screen.app;
	}

	public static Player getPlayer(OptionsScreen screen) {
		return screen.capturePlayer;
	}

	/**
	 * Repeats the static initializer's call that reports the class as loaded under "em".
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("em");
	}

	/**
	 * Has an empty body.
	 */
	public static void staticSuperCleaningRoutine() {
	}
}
