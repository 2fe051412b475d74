/*
 * Runs one multi-purpose screen for choosing, sending, receiving and playing media files and voice
 * messages, and for taking a picture with the camera. The int field state picks the screen:
 * releasePlayer builds the items for it, and onSpecialKey, stopPlayer, onBackKey, setC, setX and
 * setY pick their actions by it. applyState only switches the popup, so callers follow it with
 * resetAndRedraw to rebuild the items. Each connection request is preceded by setListener(this),
 * so the server replies come back to accept. A voicemail download fills chunkBuffer one chunk at a
 * time. resetDownloadState then turns the buffer into mediaData, which playback and upload both
 * read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public class MediaSendForm extends BaseScreen2 implements IntCallback, PlayerListener, ResultListener, ResultListener2, ElementListener, Callback2 {

	static {
		// Reports this class to MultiME when it is initialised. staticClinitSuperClone makes the
		// same call.
		MultiME.classLoaded("dp");
	}

	/**
	 * Entries shown by the current list. In state 0 outside group mode they sit one row below
	 * their list index, because row 0 is the ".." item.
	 */
	private Vector listEntries;

	/**
	 * Recipients. Their order matches the rows of recipientList, so sendToSelected can map a
	 * checked row i straight to contacts[i].
	 */
	private Contact2[] contacts;

	/** selected event */
	private BoshChat selected;

	/**
	 * List of received entries shown in states 20 and 21. Its selected index indexes listEntries
	 * directly.
	 */
	private OptionList listView;

	private ToggleItem sendButton;
	private ToggleItem retryButton;
	private ToggleItem playButton;
	private ToggleItem acceptButton;
	private ToggleItem saveButton;
	private ToggleItem cancelButton;
	private ToggleItem forwardButton;

	/**
	 * Checkbox list of the contacts in state 50, with one row per element of contacts.
	 */
	private OptionList recipientList;
	private LabelledTextField nameField;
	private LabelledTextField descriptionField;

	/**
	 * Menu of media kinds in state 51. Its five rows map to the pendingType values in
	 * onSpecialKey.
	 */
	private OptionList mediaList;

	/**
	 * Current screen. It selects the layout built by releasePlayer and the meaning of every key
	 * and dialog callback.
	 */
	private int state;
	/**
	 * Set to the detail state 13, 14 or 15 when that screen is built. finishPlayback returns to it
	 * after voicemail playback in state 42.
	 */
	private int savedState;
	/**
	 * Detail state to return to from the recipient list (state 50). It also tells stopPlayer which
	 * entry to forward.
	 */
	private int nextState;
	/**
	 * List state 20 or 21 that returnToList and setX go back to from a detail screen.
	 */
	private int returnState;
	/**
	 * Index of the opened entry in savedItems. setC removes that element when the request is
	 * cancelled.
	 */
	private int entryIndex;
	/**
	 * Message screen index for returnToList in states 11 and 14. At -1, screen 8 is used instead.
	 */
	private int pendingIndex = -1;

	/**
	 * True when the list shows groups. It removes the ".." row in state 0 and disables browseUp on
	 * confirm.
	 */
	private boolean groupMode = false;
	/**
	 * Set when the form was opened with state 1 or 32. Back and error paths then go to the roster
	 * screen instead of the previous one.
	 */
	private boolean restored = false;

	/**
	 * At 1, back from states 0, 2, 3, 30, 31, 40 and 41 opens the room list in mode 2 instead of
	 * going back.
	 */
	private int mode = -1;

	/**
	 * List saved when a detail screen is opened, so that returnToList can show it again.
	 */
	private Vector savedItems;

	/**
	 * Icons indexed by the type codes used by the lists: 0 image, 1 sound, 2 video, 3 voice
	 * message.
	 */
	private Image[] icons;
	private Image image;
	/**
	 * Helper that browses folders, uploads through app and takes the camera snapshot. It is
	 * created on demand and replaced by openCamera.
	 */
	private ChatUtil browser;

	/**
	 * Length of the recorded voice message. stopPlayer and submitMedia send it as the upload size,
	 * and state 40 shows it as a duration.
	 */
	private long mediaLength = 0;
	/**
	 * Raw media bytes: the captured picture, the recorded audio, or the downloaded voicemail once
	 * resetDownloadState has finished.
	 */
	private byte[] mediaData;

	/**
	 * Holds the last accepted chunk number. 65535 makes the char wrap so that chunk 0 is expected
	 * first; resetDownloadState restores this value for the next transfer.
	 */
	private char expectedChunk = 65535;
	/**
	 * Text built from the decoded chunks in arrival order. It is null until the first accepted
	 * chunk arrives.
	 */
	private StringBuffer chunkBuffer = null;
	/**
	 * Transfer length announced by the start-of-transmission reply. The memory check on each chunk
	 * compares free memory against it.
	 */
	private long bufferedBytes = 0;
	private int offset = 0;

	/**
	 * Folder id of the current upload, taken from the clock in submitMedia. accept acts on
	 * listings only when their path equals it. Resetting it to "0" makes later listings of an
	 * abandoned upload miss.
	 */
	private String currentFolder;

	/**
	 * Thread started on the start-of-transmission reply and woken through its monitor after each
	 * accepted chunk. A non-null value lets resetDownloadState keep the buffered data.
	 */
	private ChunkReceiver downloadThread = null;
	/**
	 * One player serves all three uses: AMR playback, the camera viewfinder in state 30, and the
	 * voicemail player. Each path closes it and sets it to null.
	 */
	private Player mediaPlayer;
	private VideoControl videoControl;

	/**
	 * This flag is static, so it is shared by every instance. It is set when a voicemail download
	 * starts and cleared by resetDownloadState and staticSuperCleaningRoutine.
	 */
	private static boolean transferring;

	private boolean audioPlaying = false;

	/**
	 * Set when the user cancels, on a memory shortage or on a chunk out of order. While it is
	 * true, accept ignores further type 2 replies and resetDownloadState drops the buffered data.
	 */
	private boolean cancelled;

	/**
	 * Id of the most recent type 2 reply, which setX(67) passes to nextChunkOrCancel to stop the
	 * download.
	 */
	private String lastReplyId = "NFTGIBBF";

	/**
	 * Copied from selected.requestId when voicemail playback starts, and read by ProgressThread
	 * through getTotalTicks.
	 */
	private int totalSize = 0;

	/**
	 * Progress thread started by playVoicemail. It polls isPlaying to follow playback.
	 */
	private ProgressThread worker = null;

	/**
	 * Static access to the screen width of BaseScreen2 for callers outside the class hierarchy.
	 */
	public static int screenWidth() {
		return BaseScreen2.screenWidth;
	}

	/**
	 * Reads the static download flag shared by all instances.
	 */
	public static boolean isTransferring() {
		return transferring;
	}

	/**
	 * Read by the playback ProgressThread: the playback flag and the clip length in seconds. Its
	 * progress gauge is the app's popup (dialog 66).
	 */
	public static boolean isPlaying(MediaSendForm form) {
		return form.audioPlaying;
	}

	public static int getTotalTicks(MediaSendForm form) {
		return form.totalSize;
	}

	public void setMediaData(byte[] mediaBytes) {
		mediaData = mediaBytes;
	}

	public void setMediaLength(long mediaDuration) {
		mediaLength = mediaDuration;
	}

	/**
	 * Opens the form on one entry. States 32 and 1 are aliases: they open states 30 and 0 and set
	 * restored, so back leads to the roster.
	 */
	public MediaSendForm(int state, BoshChat entry) {
		this.state = state;
		selected = entry;

		if (this.state == 32) {
			this.state = 30;
			restored = true;
		}

		if (this.state == 1) {
			this.state = 0;
			restored = true;
		}

		applyState();

		showHint = true;
	}

	/**
	 * Same as the two-argument constructor. The index picks the message screen that returnToList
	 * opens from states 11 and 14.
	 */
	public MediaSendForm(int state, BoshChat entry, int index) {
		this(state, entry);
		pendingIndex = index;
	}

	/**
	 * List constructor. Unlike the contacts variants, it does not map states 1 and 32.
	 */
	public MediaSendForm(int state, Vector items, boolean groupMode) {
		this.state = state;
		listEntries = items;
		this.groupMode = groupMode;

		applyState();

		showHint = true;
	}

	/**
	 * Same as the list constructor with a recipient array, and it maps states 32 and 1 the same
	 * way as the entry constructor.
	 */
	public MediaSendForm(int state, Vector items, boolean groupMode, Contact2[] contacts) {
		this.state = state;
		listEntries = items;
		this.groupMode = groupMode;
		this.contacts = contacts;

		if (this.state == 32) {
			this.state = 30;
			restored = true;
		}

		if (this.state == 1) {
			this.state = 0;
			restored = true;
		}

		applyState();

		showHint = true;
	}

	/**
	 * The mode variant takes the state as given, with no alias mapping, and stores mode for back
	 * navigation.
	 */
	public MediaSendForm(int state, Vector items, boolean groupMode, Contact2[] contacts, int mode) {
		this.state = state;
		listEntries = items;
		this.groupMode = groupMode;
		this.contacts = contacts;
		this.mode = mode;

		applyState();

		showHint = true;
	}

	/**
	 * Only the recipient screen (state 50) uses the popup. It is created once, on first need, and
	 * kept. Every other state deactivates it without freeing it, so onStart and onStop still find
	 * it.
	 */
	private void applyState() {
		switch (state) {
			case 50: {
				if ( super.popup == null ) {
					super.popup = new Command2(1, currentFont, bottomHeight, this);
				}
				super.popup.setActive(true);
				break;
			}

			default: {
				if ( super.popup != null ) {
					super.popup.setActive(false);
				}
				break;
			}
		}
	}

	/**
	 * At the root, goBack leaves the browser. Anywhere else, it enters ".." and reloads the
	 * listing.
	 */
	private void browseUp() {
		if ( browser.isAtRoot() ) {
			browser.goUp();
		}
		else {
			browser.enterFolder("..");
			browser.refreshList();
		}
	}

	/**
	 * Shows the canvas again when the form is hidden and closes any open browser.
	 */
	public void onHide() {
		super.app.showCanvas();

		if ( browser != null ) {
			browser.close();
		}
	}

	/**
	 * Stops the transfer, sets currentFolder back to "0" so that pending listing replies no longer
	 * match, and deactivates the browser.
	 */
	private void resetBrowser() {
		super.app.stopTransfer();
		currentFolder = "0";

		if ( browser != null ) {
			browser.setActive(false);
		}
	}

	/**
	 * Loads image used for item icons
	 */
	private void loadIcons() {
		// Icons are loaded once. The array order sets the type codes used by the list views.
		if ( icons == null ) {
			icons = new Image[4];
			icons[0] = super.app.getResources().loadImage("filesimage"); // Image
			icons[1] = super.app.getResources().loadImage("filessound"); // Sound
			icons[2] = super.app.getResources().loadImage("filesvideo"); // Video
			icons[3] = super.app.getResources().loadImage("filesvoice"); // Voicemessage
		}
	}

	/**
	 * Plays the received voice message and starts the progress display.
	 */
	private void playVoicemail() {
		// A second call while audio is playing does nothing.
		if ( !audioPlaying ) {
			// State 42 marks playback started from the accept screen. The end of media and a
			// cancel through setX both leave it via finishPlayback.
			state = 42;

			// No downloaded data: playback is skipped and the detail screen comes back at once.
			if ( mediaData == null ) {
				finishPlayback();
				super.app.requestRepaint();
				return;
			}

			startPlayback();

			// The playback dialog 66 shows the sender's resolved name. setX with command 66 in
			// state 42 closes it.
			Contact2 c = new Contact2(null, selected.resolveName(), null, null, 0, null);
			super.app.showDialog(66, c, null, this);

			// The worker is started after the dialog, so it reads the clip length set just before.
			totalSize = selected.requestId;
			worker = new ProgressThread(this);
			worker.start();
		}
	}

	/**
	 * Callback-method for PlayerListener
	 * 
	 * @param player
	 *            {@inheritDoc}
	 * @param event
	 *            {@inheritDoc}
	 * @param data
	 *            {@inheritDoc}
	 */
	public void playerUpdate(Player player, String event, Object data) {
		// Only end of media is handled. The player is closed and cleared before the state-specific
		// follow-up, so a later startPlayback creates a new one.
		if ( event.equals(PlayerListener.END_OF_MEDIA) ) {
			if (mediaPlayer != null) {
				mediaPlayer.close();
				mediaPlayer = null;
			}
			audioPlaying = false;

			// State 41 asks again through dialog 7, state 42 goes back to the voicemail details,
			// and state 40 only repaints.
			if ( state == 41 ) {
				super.app.showDialog(7, null, ChatController.getText(13504), this);
			}

			else if ( state == 42 ) {
				finishPlayback();
				super.app.restoreScreen();
			}

			else if ( state == 40 ) {
				super.app.requestRepaint();
			}
		}
	}

	/**
	 * Starts Player to play the recorded audio message contained in {@link #mediaData}
	 * 
	 * @see #stopPlayback()
	 */
	private void startPlayback() {
		// Plays the whole of mediaData from memory as AMR audio. This requires mediaData to be
		// non-null.
		final ByteArrayInputStream input = new ByteArrayInputStream(mediaData);

		try {
			mediaPlayer = Manager.createPlayer(input, "audio/amr");
			mediaPlayer.realize();
			mediaPlayer.addPlayerListener(this);
			mediaPlayer.start();

			// Set only after start succeeds. On an exception the flag stays false and
			// showMediaError reports the error according to the state.
			audioPlaying = true;
		}
		catch ( IOException e ) {
			showMediaError(e);
		}
		catch ( MediaException e ) {
			showMediaError(e);
		}
	}

	/**
	 * Plays the recorded message and shows the playback dialogue
	 */
	private void playAndConfirm() {
		// Plays the recording, fixes the pending time at 5000, and opens dialog 64. setX and setY
		// with command 64 in state 41 stop playback again.
		startPlayback();
		super.app.setPendingTime(5000);
		super.app.showDialog(64, null, null, this);
	}

	/**
	 * Stops playback of an audio message or voicemail
	 * 
	 * @see #startPlayback()
	 */
	private void stopPlayback() {
		// If stop throws, the player is not closed and audioPlaying stays true.
		try {
			// Callers check mediaPlayer for null first, since stop is called on it directly.
			mediaPlayer.stop();
			mediaPlayer.close();
			mediaPlayer = null;
			audioPlaying = false;
		}
		catch ( MediaException e ) {
			return;
		}
	}

	/**
	 * Sends the selected media to the chosen recipients
	 */
	private void submitMedia() {
		// Stays 0 and false except for a voice message upload in state 40, which sends mediaLength
		// as the size and flags an upload request.
		long uploadSize = 0;

		super.app.startTime = selected.sequence;

		boolean uploadRequest = false;

		// Status 52 for voice messages in state 40, 77 for state 3, and 51 with markUploadStarted
		// for the other states.
		if ( state != 40 ) {
			if ( state != 3 ) {
				super.app.showStatusFor(51, this);
				ChatController.markUploadStarted();
			}
			else {
				super.app.showStatusFor(77, this);
			}
		}
		else {
			ChatController.markSending();
			uploadSize = mediaLength;
			uploadRequest = true;
			super.app.showStatusFor(52, this);
		}

		String descriptionText = null;

		// A new folder id from the clock marks this upload. accept compares returned listing paths
		// with it, so replies from an earlier upload are ignored.
		currentFolder = new StringBuffer().append("").append(System.currentTimeMillis()).toString();

		super.app.getConnection().setListener(this);

		if ( descriptionField != null ) {
			descriptionText = descriptionField.getText();
		}

		// Set sortAlphabetically marks the avatar upload. That path sends an update without
		// recipients or description; the normal path sends to contacts with the description.
		if ( !super.app.sortAlphabetically ) {
			super.app.getConnection().sendMedia(contacts, selected.host,
			new StringBuffer().append("").append(selected.sequence).toString(), descriptionText, currentFolder, uploadRequest,
			uploadSize);
		}
		else {
			super.app.getConnection().sendMediaUpdate(selected.host,
			new StringBuffer().append("").append(selected.sequence).toString(), currentFolder);
		}
	}

	/**
	 * Handles a stanza addressed to this form
	 */
	public void accept(XmlElement element, int type) {
		// Only IQ stanzas are handled. File requests go to the application unless an avatar upload
		// is running.
		if ( element instanceof IqStanza ) {
			IqStanza answer = (IqStanza) element;

			if ( ChatUtil.isFileRequest(answer) && !super.app.sortAlphabetically ) {
				super.app.accept(element, type);
				return;
			}

			// Type 2 carries the chunked voicemail download, type 3 results of uploads and
			// requests, and type 4 errors.
			switch (type) {
				case 2: {
					// Each reply of this type overwrites lastReplyId. setX(67) later flags this id
					// when the user cancels the download.
					lastReplyId = answer.getAttribute("id");

					if ( !cancelled ) {
						// The start reply gives the total length used by the memory checks, starts
						// the receiving thread and asks for the first chunk.
						if ( ChatUtil.isChunkStart(answer) ) { // start of transmission received
							bufferedBytes = ChatUtil.getChunkLength(answer);

							downloadThread.start();

							super.app.getConnection().setListener(this);

							super.app.getConnection().requestFirstChunk(answer.getAttribute("id"));

							return;
						}

						else if ( ChatUtil.isChunkEnd(answer) ) { // end of transmission received
							super.app.getConnection().setListener(this);

							// End of transmission is acknowledged with endDownload and the false
							// flag. The data is kept until the abort reply below finishes the
							// download.
							super.app.getConnection().endDownload(answer.getAttribute("id"), false);
						}

						else if ( ChatUtil.isChunkData(answer) ) { // data received
							char seqId = ChatUtil.getChunkSeq(answer);

							// Collects garbage before reading free memory, so the check sees what
							// is really available.
							Runtime.getRuntime().gc();

							// Requires free memory of more than twice the announced length. For
							// example, 300000 announced bytes need over 600000 bytes free, or the
							// download is cancelled.
							boolean enoughMemory = (Runtime.getRuntime().freeMemory() * 100) > (2 * 100 * bufferedBytes);

							/*
							 * not enough free memory for the transfer: cancel it and free up memory.
							 */
							if ( !enoughMemory ) {
								cancelled = true;
								resetDownloadState();
								super.app.showStatusFor(69, this);
								super.app.getConnection().nextChunkOrCancel(answer.getAttribute("id"), true);
								return;
							}

							super.app.getConnection().setListener(this);

							// A chunk is accepted only if its number follows the last one. The
							// char cast wraps 65535 to 0 for the first chunk. A gap or repeat
							// cancels the whole transfer with status 68.
							if ( seqId == (char) (expectedChunk + 1) ) {
								expectedChunk = seqId;

								if ( chunkBuffer == null ) {
									chunkBuffer = new StringBuffer(new String(ChatUtil.decodeBase64(ChatUtil.getPayload(answer))));
								}
								else {
									chunkBuffer.append(new String(ChatUtil.decodeBase64(ChatUtil.getPayload(answer))));
								}

							}
							else {
								cancelled = true;
								resetDownloadState();
								super.app.showStatusFor(68, this);
								super.app.getConnection().nextChunkOrCancel(answer.getAttribute("id"), true);
							}

							// After a cancel, resetDownloadState has cleared transferring, so no
							// further chunk is requested. The notify must run inside the
							// synchronized block, because the thread has to own the monitor of
							// downloadThread.
							if ( transferring ) {
								synchronized (downloadThread) {
									downloadThread.notify();
									super.app.getConnection().nextChunkOrCancel(answer.getAttribute("id"), false);
								}
							}
						}

						else if ( ChatUtil.isTransferAbort(answer) ) {
							// This reply ends the download: resetDownloadState turns the accepted
							// chunks into mediaData and clears audioPlaying, then playback starts
							// and the reply is acknowledged.
							resetDownloadState();
							playVoicemail();
							super.app.getConnection().setListener(this);
							super.app.getConnection().sendCancel(answer.getAttribute("id"), false);
						}
					}
					break;
				}

				case 3: {
					// First answer to submitMedia: once the folder matches the current upload, the
					// picker type is sent, "avatar" for an avatar upload and "saf" otherwise.
					if ( ChatUtil.isFolderListing(answer) ) {
						String path = ChatUtil.getFolderPath(answer);
						if ( currentFolder.equals(path) ) {
							super.app.getConnection().setListener(this);

							String acceptedType = "saf";
							if ( super.app.sortAlphabetically ) // avatar upload
								acceptedType = "avatar";

							super.app.getConnection().sendPickerType(acceptedType, currentFolder);
							return;
						}
					}

					else if ( ChatUtil.isFileListing(answer) ) {
						// Second answer: the upload starts. The browser reloads its listing in
						// states 2 and 3, and gets the captured picture (31) or recorded audio
						// (40) to send.
						String folder = ChatUtil.getFolderPath(answer);
						if ( currentFolder.equals(folder) ) {
							super.app.startTransfer(currentFolder, contacts);

							if ( browser == null ) {
								browser = new ChatUtil(this);
							}

							browser.attachController(super.app);

							if ( state == 2 || state == 3 ) {
								browser.reload();
							}

							if ( state == 31 ) {
								browser.setMediaData(mediaData);
							}

							if ( state == 40 ) {
								browser.setMediaData(mediaData);
							}
						}
					}

					else {
						if ( ChatUtil.isPlaybackRequest(answer) ) {
							super.app.wakeTransfer();
							return;
						}

						else if ( ChatUtil.isGroupAction(answer) ) {
							// Completion of the send: navigation first, then a history entry under
							// the recipient. One contact makes the entry use their jid and name,
							// several make it use "group" and text 5538.
							if ( !restored ) {
								super.app.goBack();
							}
							else {
								super.app.showRosterScreen();
							}

							super.app.requestRepaint();

							if ( !super.app.sortAlphabetically ) {
								String eventId = "group";
								String contTitle;

								if ( contacts.length <= 1 ) {
									eventId = contacts[0].jid;
									contTitle = contacts[0].getDisplayName();
								}
								else {
									contTitle = ChatController.getText(5538);
								}
								BoshChat evt = new BoshChat(0, eventId, contTitle, null, true);
								String msg;

								// File uploads log the file name and, if given, the trimmed
								// description. Voice messages in state 40 log their formatted
								// duration instead.
								if ( state != 40 ) {
									msg = ChatController.getFormattedText(9004, selected.host);
									if ( descriptionField != null && descriptionField.getText() != null && descriptionField.getText().trim().length() > 0 ) {
										String desc = descriptionField.getText().trim();
										msg = new StringBuffer().append(msg).append("\n\n").append(ChatController.getFormattedText(9006, desc)).toString();
									}
									ChatUtil.addHistoryEntry(2, evt, msg);
									super.app.showMessage(ChatController.getText(12509), false, false);
								}
								else {
									msg = ChatController.getFormattedText(9007, BaseScreen2.formatSeconds(mediaLength));
									ChatUtil.addHistoryEntry(2, evt, msg);
									super.app.showMessage(ChatController.getText(13008), false, false);
								}
							}
							else {
								// At the end of an avatar upload the flag is cleared and the own
								// avatar is loaded again.
								super.app.sortAlphabetically = false;
								super.app.loadAvatar(super.app.getOwnBareJid());
							}

							return;
						}

						else if ( ChatUtil.isAvatarRequest(answer) ) {
							String pJid = ChatUtil.getAvatarJid(answer);
							super.app.redirectUrl = pJid;
							super.app.showStatusFor(53, super.app);
						}

						else if ( ChatUtil.isRejection(answer) ) {
							super.app.showMessage(ChatController.getText(6058), false, false);
						}

						else if ( ChatUtil.isVoiceRequest(answer) ) {
							// A voice request reply in a voice detail state leaves the detail
							// screen before the message is shown.
							if ( isVoiceState() ) {
								returnToList();
							}

							super.app.showMessage(ChatController.getText(6063), false, false);
						}
					}

					break;
				}

				case 4: { /* error */
					// Every error reply ends a pending avatar upload mode.
					super.app.sortAlphabetically = false;

					if ( ChatUtil.isErrorReply(answer) ) {
						String errorMessage = ChatUtil.getErrorText(answer);

						// Upload states leave to the roster or the previous screen, and state 40
						// goes back, before the error text is shown. Fallback text 9501 is used
						// when the reply has none.
						if ( state == 2 || state == 3 ) {
							if ( restored ) {
								super.app.showRosterScreen();
							}
							else {
								super.app.goBack();
							}
						}

						if ( state == 40 ) {
							super.app.goBack();
						}

						if ( errorMessage == null ) {
							errorMessage = ChatController.getText(9501);
						}

						super.app.showMessage(errorMessage, true, false);
						super.app.stopTransfer();
					}
					else if ( ChatUtil.getErrorCode(answer) == 10 || ChatUtil.getErrorCode(answer) == 1 ) {
						resetDownloadState();
						returnToList();
						String errorTxt = ChatUtil.getErrorText(answer);

						if ( errorTxt == null ) {
							errorTxt = ChatController.getText(9501);
						}

						super.app.showMessage(errorTxt, true, false);
					}

					break;
				}

				default: {
					break;
				}
			}
		}
	}

	/**
	 * Selects the first recipient whose entry starts with the given prefix
	 */
	public synchronized void selectByPrefix(String prefix) {
		// Does nothing until the recipient list exists or when no display string starts with the
		// prefix.
		if ( recipientList != null ) {
			String[] formattedEntries = recipientList.getRotatedItems();

			if ( formattedEntries != null ) {
				final int index = BaseScreen2.indexOfPrefix(formattedEntries, prefix);

				if ( index != -1 ) {
					recipientList.setIndex(index);
					recipientList.ensureSelectionVisible();
					super.app.requestRepaint();
				}
			}
		}
	}

	/**
	 * Must be paired with onStop so contentHeight returns to its value before the popup.
	 */
	public synchronized void onStart() {
		// Takes the popup height from the content area while the popup shows, and resizes the
		// recipient list to match. This requires super.popup, which only applyState in state 50
		// creates.
		super.contentHeight -= super.popup.getHeight();

		if ( recipientList != null ) {
			recipientList.setHeight(super.contentHeight);
		}
	}

	public synchronized void onStop() {
		// Gives back the height taken in onStart and scrolls the recipient list to the top with
		// the selection in view.
		super.contentHeight += super.popup.getHeight();

		if ( recipientList != null ) {
			recipientList.setHeight(super.contentHeight);
			recipientList.setScrollOffset(0);
			recipientList.ensureSelectionVisible();
		}
	}

	/**
	 * Detail screens for ordinary files.
	 */
	private boolean isVoiceState() {
		return state == 10 || state == 11 || state == 12;
	}

	/**
	 * Detail screens for voice messages.
	 */
	private boolean isSendState() {
		return state == 13 || state == 14 || state == 15;
	}

	/**
	 * Only command 3 turns on group mode, and any other command turns it off. The list is shown in
	 * state 0 either way.
	 */
	public void onListReceived(int command, Vector data) {
		boolean isGroupMode = true;

		if ( command != 3 )
		{
			isGroupMode = false;
		}

		state = 0;
		applyState();

		listEntries = data;

		if ( isGroupMode == false ) {
			groupMode = false;
		}
		else {
			groupMode = true;
		}

		resetAndRedraw();
		super.app.restoreScreen();
	}

	public void onPacket(int eventType, BoshChat event) {
		selected = event;

		// The pending avatar flag decides between the avatar confirmation (3) and the file upload
		// confirmation (2).
		if ( super.app.sortAlphabetically ) {
			state = 3;
		}
		else {
			state = 2;
		}

		applyState();
		resetAndRedraw();
		super.app.restoreScreen();
	}

	public boolean isActive() {
		// Returns false only in state 31, the captured picture preview.
		if ( state != 31 )
		{
			return true;
		}

		return false;
	}

	public int getTotalHeight() {
		// List screens report the height of their list, or 0 while it does not exist yet. All
		// other states use the base class value.
		if ( state == 20 || state == 21 ) {
			if ( listView != null ) {
				return listView.getMax();
			}
		}
		else if ( state == 50 ) {
			if ( recipientList != null ) {
				return recipientList.getMax();
			}
		}
		else if ( state == 51 ) {
			if ( mediaList != null ) {
				return mediaList.getMax();
			}
		}
		else {
			return super.getTotalHeight();
		}

		return 0;
	}

	public int getScrollOffset() {
		// Like getTotalHeight: the list phase for the list states, 0 without a list, and the base
		// value otherwise.
		if ( state == 20 || state == 21 ) {
			if ( listView != null ) {
				return listView.getPhase();
			}
		}
		else if ( state == 50 ) {
			if ( recipientList != null ) {
				return recipientList.getPhase();
			}
		}
		else if ( state == 51 ) {
			if ( mediaList != null ) {
				return mediaList.getPhase();
			}
		}
		else {
			return super.getScrollOffset();
		}

		return 0;
	}

	public void paintOverlay(Graphics dummyParam) {
	}

	public boolean consumesKey(int dummy1, int dummy2) {
		return false;
	}

	public void releasePlayer() {
		// The first switch sets the hint and right soft key texts for the state. The second adds
		// the items of that state's screen.
		switch (state) {
			case 0: {
				if ( !groupMode ) {
					setHintText(ChatController.getText(1006));
				}
				else {
					setHintText(null);
				}

				setRightText(ChatController.getText(1007));
				break;
			}

			case 2: {
				setHintText(ChatController.getText(1022));
				setRightText(ChatController.getText(1007));
				break;
			}

			case 3: {
				setHintText(ChatController.getText(1079));
				setRightText(ChatController.getText(1007));
				break;
			}

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				setHintText(null);
				setRightText(ChatController.getText(1006));
				break;
			}

			case 20:
			case 21: {
				// The selection hint appears only when there is something to select.
				if ( listEntries != null && listEntries.size() > 0 ) {
					setHintText(ChatController.getText(1009));
				}

				setRightText(ChatController.getText(1006));
				break;
			}

			case 30: {
				setHintText(ChatController.getText(1089));
				setRightText(ChatController.getText(1006));
				break;
			}

			case 31: {
				if ( !super.app.sortAlphabetically ) {
					setHintText(ChatController.getText(1022));
				}
				else {
					setHintText(ChatController.getText(1079));
				}

				setRightText(ChatController.getText(1006));
				break;
			}

			case 40: {
				setHintText(ChatController.getText(1022));
				setRightText(ChatController.getText(1007));
				break;
			}

			case 41: {
				setHintText(ChatController.getText(1099));
				setRightText(ChatController.getText(1007));
				break;
			}

			case 50: {
				setHintText(ChatController.getText(1022));
				setRightText(ChatController.getText(1006));
				break;
			}

			case 51: {
				setHintText(null);
				setRightText(ChatController.getText(1006));
				break;
			}
		}

		switch (state) {
			case 0: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(4046)));

				// Remove the branch upwards if in group mode
				if ( !groupMode ) {
					addItem( new ToggleItem(0, 20, 1, 0, 2, 2, this, currentFont, null, null, null, "..") );
				}

				if ( listEntries != null ) {
					for ( int i = 0; i < listEntries.size(); i++ ) {
						BoshChat elem = (BoshChat)listEntries.elementAt(i);
						addItem( new ToggleItem(0, 20, 1, 0, 2, 2, this, currentFont, null, null, null, elem.host) );
					}
				}

				break;
			}

			case 2: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(600)));

				addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, ChatController.getFormattedText(12502, selected.host), currentFont) );

				// The size is shown in whole kilobytes, rounded down: 5000 bytes show as 4.
				String sizeTxt = Long.toString(selected.sequence / 1024);
				addItem( new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getFormattedText(12501, sizeTxt), currentFont) );

				// add optional description field
				addItem( new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(12506), currentFont) );
				descriptionField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, 0, 200, ChatController.getText(12505), textFont);
				addItem(descriptionField);

				addItem( new TextLabel(0, 20, 8, 2, 2, 2, this, ChatController.getText(12513), currentFont) );
				break;
			}

			case 3: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(612)));
				addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, ChatController.getFormattedText(12502, selected.host), currentFont) );

				String sizeTxt = Long.toString(selected.sequence / 1024);
				addItem( new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getFormattedText(12501, sizeTxt), currentFont) );
				break;
			}

			case 10:
			case 11:
			case 12: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(601)));
				String pSender = "";
				if ( !BaseScreen2.isEmpty(selected.jid) ) {
					pSender = selected.resolveName();
				}

				if ( pSender == null ) {
					pSender = "";
				}
				else if ( pSender.equals("") ) {
					pSender = "";
				}

				// When there is no sender line, the spacing value 6 that the sender label would
				// use passes to the file name label.
				int anchor = 0;
				// States 11 and 12 always show formatted text 12510 with the name, even when it is
				// empty.
				if ( state == 11 || state == 12 ) {
					String labelTxt = ChatController.getFormattedText(12510, pSender);
					addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, labelTxt, currentFont) );
				}
				else if ( !pSender.equals("") ) {
					String labelTxt = new StringBuffer().append(ChatController.getText(12512)).append(" ").append(pSender).toString();
					addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, labelTxt, currentFont) );
				}
				else {
					anchor = 6;
				}

				addItem( new TextLabel(0, 20, anchor, 0, 2, 2, this, ChatController.getFormattedText(12502, selected.host), currentFont) );

				String sizeTxt = Long.toString(selected.sequence / 1024);
				addItem( new TextLabel(0, 20, 0, 0, 2, 2, this, ChatController.getFormattedText(12501, sizeTxt), currentFont) );

				// add sid if any
				if ( selected.sid != null && !selected.sid.equals("") ) {
					addItem( new TextLabel(0, 20, 0, 0, 2, 2, this, new StringBuffer().append(ChatController.getText(12505)).append(": ").append(selected.sid).toString(), currentFont) );
				}

				// The three buttons use the current face and size with style 4. onSpecialKey
				// checks which one is checked.
				saveButton = new ToggleItem(0, 20, 4, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4085));
				saveButton.setFocused(true);
				addItem(saveButton);

				forwardButton = new ToggleItem(0, 20, 0, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4089));
				forwardButton.setFocused(true);
				addItem(forwardButton);

				cancelButton = new ToggleItem(0, 20, 0, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4088));
				cancelButton.setFocused(true);
				addItem(cancelButton);

				// add hint text shortcuts
				addItem( new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(12514), currentFont) );

				break;
			}

			case 13:
			case 14:
			case 15: {
				String sender = "";
				// Stores the detail state so that finishPlayback can return here after playback in
				// state 42.
				savedState = state;

				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(602)));
				if ( !BaseScreen2.isEmpty(selected.jid) ) {
					sender = selected.resolveName();
				}

				if ( sender == null ) {
					sender = "";
				}
				else if ( sender.equals("") ) {
					sender = "";
				}

				int dAnchor = 0;
				if ( !sender.equals("") ) {
					String labelTxt = new StringBuffer().append(ChatController.getText(12512)).append(" ").append(sender).toString();
					addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, labelTxt, currentFont) );
				}
				else {
					dAnchor = 6;
				}

				// For voice messages, requestId is shown as the length, and playVoicemail copies
				// it to totalSize.
				String sizeTxt = String.valueOf(selected.requestId);
				addItem( new TextLabel(0, 20, dAnchor, 0, 2, 2, this, ChatController.getFormattedText(12503, sizeTxt), currentFont) );
				addItem( new TextLabel(0, 20, 0, 0, 2, 2, this, ChatController.getFormattedText(12504, selected.method), currentFont) );

				if ( selected.sid != null && !selected.sid.equals("") ) {
					addItem( new TextLabel(0, 20, 0, 0, 2, 2, this, new StringBuffer().append(ChatController.getText(12505)).append(": ").append(selected.sid).toString(), currentFont) );
				}

				// Text 4087 when the message is already downloaded, otherwise 4086. The accept
				// button then either plays it or starts the download.
				String type = ChatController.getText(4086);
				if ( mediaData != null ) {
					type = ChatController.getText(4087);
				}
				acceptButton = new ToggleItem(0, 20, 4, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, type);
				acceptButton.setFocused(true);
				addItem(acceptButton);

				retryButton = new ToggleItem(0, 20, 0, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4088));
				retryButton.setFocused(true);
				addItem(retryButton);

				// add hint text shortcuts
				addItem( new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(12514), currentFont) );

				break;
			}

			case 20:
			case 21: {
				// Any downloaded or captured data is dropped when the list is shown.
				mediaData = null; // free some memory

				if ( listEntries != null ) {
					setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(604)));

					if ( icons == null ) {
						loadIcons();
					}

					String[] itemlist = new String[listEntries.size()];
					String[] details = new String[listEntries.size()];
					int[] types = new int[listEntries.size()];

					// Builds three parallel arrays from the entries: display text, an optional
					// detail with the sid (null without one), and the icon code from the url kind.
					// Unknown kinds get -1.
					for ( int i = 0; i < listEntries.size(); i++ ) {
						BoshChat friend = (BoshChat)listEntries.elementAt(i);

						if ( friend != null ) {
							itemlist[i] = friend.getDisplayText();
							if ( friend.sid != null ) {
								details[i] = new StringBuffer().append(ChatController.getText(12505)).append(": ").append(friend.sid).toString();
							}

							int type = -1;

							String t = friend.url;

							if ( t.equals("audio") ) {
								type = 1;
							}
							else if ( t.equals("image") ) {
								type = 0;
							}
							else if ( t.equals("video") ) {
								type = 2;
							}
							else if ( t.equals("voicemessage") ) {
								type = 3;
							}

							types[i] = type;
						}
					}

					listView = new OptionList(BaseScreen2.screenWidth, contentHeight, 2, this, super.app.getResources().loadImage("file"), icons, types, currentFont);
					listView.setItemDetails(details);
					listView.setItems(itemlist);
					addItem(listView);
					break;
				}

				break;
			}

			case 30: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(605)));

				// Tries picture capture first and falls back to video capture if creating that
				// player throws.
				try {
					try {
						mediaPlayer = Manager.createPlayer("capture://image");
					}
					catch ( Exception e ) {
						mediaPlayer = Manager.createPlayer("capture://video");
					}

					mediaPlayer.realize();

					videoControl = (VideoControl)mediaPlayer.getControl("VideoControl");

					if ( videoControl != null ) {
						super.app.showCanvas();
						videoControl.initDisplayMode(1, super.app.getCanvas());
						final int videoWidth = videoControl.getSourceWidth();
						final int videoHeight = videoControl.getSourceHeight();

						try {
							// Scale factors in thousandths. They only shrink, by the smaller
							// factor. For example, a 320x240 source on a 240-wide screen with 280
							// content height gives 224000/320 = 700 and 264000/240 = 1100, so the
							// size becomes 224x168.
							int widthFactor = ( (BaseScreen2.screenWidth - 16) * 1000) / videoWidth;
							int heightFactor = ( (contentHeight - 16) * 1000) / videoHeight;
							int newVideoWidth, newVideoHeight;

							if ( widthFactor < 1000 || heightFactor < 1000 ) {
								if ( widthFactor < heightFactor ) {
									newVideoWidth = videoWidth * widthFactor / 1000;
									newVideoHeight = videoHeight * widthFactor / 1000;
									videoControl.setDisplaySize(newVideoWidth, newVideoHeight);
								}
								else {
									newVideoWidth = videoWidth * heightFactor / 1000;
									newVideoHeight = videoHeight * heightFactor / 1000;
									videoControl.setDisplaySize(newVideoWidth, newVideoHeight);
								}
							}
						}
						catch ( MediaException me ) {
							// ignore
						}

						// Centres the viewfinder. With the example above, x = (240-224)/2 = 8 and
						// y = topY + (280-168)/2 = topY + 56.
						final int displayWidth = videoControl.getDisplayWidth();
						final int displayHeight = videoControl.getDisplayHeight();
						final int displayX = (BaseScreen2.screenWidth - displayWidth) / 2;
						final int displayY = topY + (contentHeight - displayHeight) / 2;

						videoControl.setDisplayLocation(displayX, displayY);

						if ( mediaPlayer != null ) {
							mediaPlayer.start();
						}

						videoControl.setVisible(true);
					}
					else {
						super.app.showDialog(40, null, ChatController.getText(12520), this);
					}
				}
				catch ( OutOfMemoryError e ) {
					ChatController.collectGarbageAndShowStatus();
				}
				catch ( Exception e ) {
					// Any other failure, including a zero source width, shows the error label.
					// Clearing the hint keeps stopPlayer in state 30 from opening the camera.
					this.addItem( new TextLabel(1, 20, 4, 0, 2, 2, this, ChatController.getText(12520), currentFont) );
					this.setHintText(null);
				}

				break;
			}

			case 31: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(606)));

				if ( image != null ) {
					final int centerX = BaseScreen2.screenWidth / 2;
					addItem( new IconCaption(centerX, 17, 6, 4, 2, 0, this, image) );
					// mediaData holds the captured bytes here, set by onMessage together with
					// image.
					String sizeTxt = Long.toString(mediaData.length / 1024);
					addItem( new TextLabel(0, 20, 6, 0, 2, 2, this, ChatController.getFormattedText(12501, sizeTxt), currentFont) );

					// Name and description fields exist only for normal uploads. In avatar mode,
					// stopPlayer builds the name itself.
					if ( !super.app.sortAlphabetically ) {
						String name = new StringBuffer().append("NIM").append(System.currentTimeMillis()).toString();
						nameField = new LabelledTextField(0, 20, 6, 0, 2, 2, this, currentFont, 0, 200, ChatController.getText(12516), textFont);
						nameField.updateDisplayText(name);
						addItem(nameField);

						// add optional description field
						addItem( new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(12506), currentFont) );
						descriptionField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, 0, 200, ChatController.getText(12505), textFont);
						addItem(descriptionField);

						addItem( new TextLabel(0, 20, 8, 2, 2, 2, this, ChatController.getText(12513), currentFont) );
					}
				}

				break;
			}

			case 40: {
				String nickName = ChatController.getText(5538);
				// One recipient is named. Several use the shared group text 5538.
				if ( contacts.length == 1 ) {
					nickName = contacts[0].getDisplayName();
				}

				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(567, nickName)));

				String sizeTxt = BaseScreen2.formatVersion(mediaData.length);
				String durationTxt = BaseScreen2.formatSeconds(mediaLength);

				// Text 13004 is filled with the recipient, duration and size, in that order.
				String[] args = new String[] { nickName, durationTxt, sizeTxt };

				addItem( new TextLabel(0, 20, 10, 0, 2, 2, this, ChatController.formatText(13004, args), currentFont) );

				playButton = new ToggleItem(0, 20, 0, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4105));
				playButton.setFocused(true);
				addItem(playButton);

				sendButton = new ToggleItem(0, 20, 0, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, ChatController.getText(4104));
				sendButton.setFocused(true);
				addItem(sendButton);
				break;
			}

			case 41: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(608)));

				String type = ChatController.getText(1099);
				addItem( new TextLabel(0, 20, 10, 0, 2, 2, this, ChatController.getFormattedText(13503, type), currentFont) );

				playButton = new ToggleItem(0, 20, 6, 0, 4, 2, this, Font.getFont(currentFont.getFace(), 4, currentFont.getSize()), null, null, null, type);
				playButton.setFocused(true);
				addItem(playButton);
				break;
			}

			case 50: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(607)));

				if ( contacts != null ) {
					recipientList = new OptionList(BaseScreen2.screenWidth, contentHeight, 4, this, 1, currentFont);
					addItem(recipientList);

					recipientList.setTitle(ChatController.getText(12523), currentFont);
					final int contactsCount = contacts.length;
					int index = 0;

					// Each row is the contact's display name. Contacts whose service type is not
					// the built-in one get their service name in parentheses.
					String[] ownItems = new String[contactsCount];

					while (index < contactsCount) {
						Contact2 curr = contacts[index];

						ownItems[index] = curr.getDisplayName();

						if ( !curr.serviceType.equals("nimbuzz") ) {
							ownItems[index] = new StringBuffer().append(ownItems[index]).append(" (").append(curr.serviceName).append(")").toString();
						}

						index++;
					}

					recipientList.setItems(ownItems);
					break;
				}

				break;
			}

			case 51: {
				setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(604)));

				loadIcons();

				// Icon codes for the five menu rows: no icon for "all", then voice, sound, video
				// and image, matching the rows mapped in onSpecialKey.
				int[] types = { -1, 3, 1, 2, 0 };

				mediaList = new OptionList(BaseScreen2.screenWidth, contentHeight,
				2, this, super.app.getResources().loadImage("file"), icons, types, currentFont);
				addItem(mediaList);

				String[] ownItems = { ChatController.getText(10004),
				                      ChatController.getText(1095),
				                      ChatController.getText(12526),
				                      ChatController.getText(12527),
				                      ChatController.getText(12525),
				};

				mediaList.setItems(ownItems);
				break;
			}
		}
	}

	/**
	 * Handles the selection key for the current state
	 */
	public void onSpecialKey() {
		// Any exception from a key action replaces the display with a form showing the exception
		// text.
		try {
			switch (state) {
				case 0: {
					// Dialog 38 is shown before the folder change runs.
					super.app.showDialog(38, null, ChatController.getText(6055), super.app);

					final int chosenRow = super.selectedIndex;

					// Outside group mode, row 0 is the ".." entry. Item rows are therefore shifted
					// by one, and chosenRow - 1 indexes listEntries. In group mode there is no ".."
					// row, so the index maps directly.
					if ( groupMode || chosenRow != 0 ) {
						String folderPath;
						if ( !groupMode ) {
							// Example: outside group mode, row 3 takes listEntries element 2 and
							// opens the folder nickname plus host. In group mode only the nickname
							// is used.
							BoshChat pEvent = (BoshChat)listEntries.elementAt(chosenRow - 1);
							String entryName = pEvent.host;
							folderPath = new StringBuffer().append(pEvent.nickname).append(entryName).toString();
						}
						else {
							BoshChat pEvent = (BoshChat)listEntries.elementAt(chosenRow);
							folderPath = pEvent.nickname;
						}

						if ( browser == null ) {
							browser = new ChatUtil(this);
						}

						browser.enterFolder(folderPath);
						browser.refreshList();
						break;
					}

					browseUp();
					break;
				}

				case 20:
				case 21: {
					if ( listView != null && listEntries != null && listEntries.size() > 0 ) {
						entryIndex = listView.getSelected();
						// The entry is marked read, the list is kept for returnToList, and voice
						// messages open state 13 while other files open state 10.
						selected = (BoshChat)listEntries.elementAt(entryIndex);

						ChatUtil.markRead(6, selected.requestType, true);

						returnState = state;
						savedItems = listEntries;

						if ( selected.url != null && selected.url.equals("voicemessage") ) {
							this.state = 13;
						}
						else {
							this.state = 10;
						}
						applyState();

						resetAndRedraw();
					}
					break;
				}

				case 30: {
					openCamera();
					break;
				}

				case 40: {
					// Play opens dialog 60 for the recipients, with the clip length as pending
					// time. Send goes through stopPlayer, which builds the file name and uploads.
					if ( playButton != null && playButton.isChecked() ) {
						startPlayback();
						Contact2 receiver = Contact2.merge(contacts);
						super.app.setPendingTime(mediaLength);
						super.app.showDialog(60, receiver, null, this);
						break;
					}

					if ( sendButton != null && sendButton.isChecked() ) {
						stopPlayer();
					}
					break;
				}

				case 41: {
					if ( playButton != null && playButton.isChecked() ) {
						playAndConfirm();
					}
					break;
				}

				case 51: {
					if ( mediaList != null ) {
						// Each row sets the kind of entry to request and asks the application for
						// the feature, with this form as callback.
						final int mediaType = mediaList.getSelected();

						switch (mediaType) {
							case 0: {
								super.app.pendingType = "all";
								super.app.requestFeature(this);
								break;
							}

							case 1: {
								super.app.pendingType = "voicemessage";
								super.app.requestFeature(this);
								break;
							}

							case 2: {
								super.app.pendingType = "audio";
								super.app.requestFeature(this);
								break;
							}

							case 3: {
								super.app.pendingType = "video";
								super.app.requestFeature(this);
								break;
							}

							case 4: {
								super.app.pendingType = "image";
								super.app.requestFeature(this);
								break;
							}
						}
					}
					break;
				}

				default: {
					if ( isVoiceState() ) {
						if ( saveButton != null && saveButton.isChecked() ) {
							// Keeps the entry, because returnToList may clear selected before the
							// accept request goes out.
							final BoshChat params = selected;
							returnToList();
							super.app.showDialog(1, null, ChatController.getText(6061), this);
							super.app.getConnection().setListener(this);
							super.app.getConnection().acceptRequest(params.host);
							break;
						}

						if ( cancelButton != null && cancelButton.isChecked() ) {
							super.app.showDialog(7, null, ChatController.getFormattedText(6056, selected.host), this);
							break;
						}

						if ( forwardButton != null && forwardButton.isChecked() ) {
							// Forwarding offers the available contacts of the group named by text
							// 10004 as recipients.
							contacts = ChatController.findGroup(ChatController.getText(10004)).getAvailableContacts();
							// nextState remembers the detail screen so that back from the
							// recipient list (state 50) returns to it. stopPlayer also uses it
							// to decide which entry to forward.
							nextState = this.state;
							this.state = 50;
							applyState();
							resetAndRedraw();
							break;
						}
					}
					else if ( isSendState() ) {
						if ( acceptButton != null && acceptButton.isChecked() ) {
							// Without data, the voicemail is fetched first. The flags and a new
							// receiving thread are set before the request, so accept finds them
							// when the first reply arrives.
							if ( mediaData == null ) {
								// download the voice message first
								resetDownloadState();
								super.app.showStatusFor(67, this);
								transferring = true;
								cancelled = false;
								downloadThread = new ChunkReceiver(this);
								super.app.getConnection().setListener(this);
								super.app.getConnection().requestVoicemail(selected.host);
								break;
							}

							playVoicemail();
							break;
						}

						if ( retryButton != null && retryButton.isChecked() ) {
							String[] args = new String[] { selected.jid, selected.method };
							super.app.showDialog(7, null, ChatController.formatText(13015, args), this);
							break;
						}
					}
					break;
				}
			}
		}
		catch ( Exception e ) {
			ChatController.getDisplay().setCurrent(new Form("select " + e.toString()));
		}
	}

	/**
	 * Handles the back key for the current state
	 */
	public void onBackKey() {
		// Going back always leaves avatar mode.
		super.app.sortAlphabetically = false;

		switch (state) {
			case 0:
			case 2:
			case 3: {
				if ( browser != null ) {
					browser.close();
				}

				if ( !restored ) {
					if ( mode == 1 ) {
						super.app.showRoomListMode(2);
					}
					else {
						super.app.goBack();
					}
					return;
				}

				super.app.showRosterScreen();
				return;
			}

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				returnToList();
				return;
			}

			case 20:
			case 21: {
				if ( restored ) {
					super.app.showRosterScreen();
					return;
				}

				// Back from the received list goes to the media kind menu (51) unless the form was
				// restored.
				state = 51;
				applyState();
				resetAndRedraw();
				break;
			}

			case 30:
			case 31: {
				// The camera player is released before any navigation in both camera states.
				releaseVideo();

				if ( restored ) {
					super.app.showRosterScreen();
					return;
				}

				if ( mode == 1 ) {
					super.app.showRoomListMode(2);
				}
				else {
					super.app.goBack();
				}
				return;
			}

			case 40:
			case 41: {
				if ( mode == 1 ) {
					super.app.showRoomListMode(2);
				}
				else {
					super.app.goBack();
				}
				return;
			}

			case 50: {
				// Back from the recipient list returns to the detail screen that opened it.
				state = nextState;
				applyState();
				resetAndRedraw();
				return;
			}

			case 51: {
				super.app.goBack();
				return;
			}

			default: {
				break;
			}
		}
	}

	private void resetDownloadState() {
		try {
			// The buffered chunks are kept as mediaData only if the download was not cancelled and
			// both a thread and a buffer exist. A cancel drops mediaData.
			if ( !cancelled ) {
				if ( downloadThread != null ) {
					if ( chunkBuffer != null ) {
						mediaData = (chunkBuffer.toString()).getBytes();
					}
				}
			}
			else {
				mediaData = null;
			}

			// Clears all transfer state, including the shared static flag, so the next download
			// starts again with chunk 0.
			expectedChunk = 65535;
			transferring = false;
			chunkBuffer = null;
			bufferedBytes = 0;
			offset = 0;
			downloadThread = null;
			audioPlaying = false;
		}
		catch ( OutOfMemoryError e ) {
			ChatController.collectGarbageAndShowStatus();
		}
	}

	/**
	 * Finishes playback of an audio file or voicemail message
	 */
	private void finishPlayback() {
		// Goes back to the voice detail screen stored by releasePlayer.
		state = savedState;
		applyState();
		resetAndRedraw();
	}

	/**
	 * Handles the confirm key for the current state
	 */
	public void stopPlayer() {
		String fileName;

		// Confirm-key actions by state. States without a case do nothing.
		switch (state) {
			case 0: {
				if ( !groupMode ) {
					browseUp();
				}
				break;
			}

			case 2:
			case 3: {
				submitMedia();
				break;
			}

			case 20:
			case 21: {
				if ( listView != null ) {
					final int index = listView.getSelected();
					if ( listEntries != null && listEntries.size() > 0 ) {
						BoshChat pEvent = (BoshChat) listEntries.elementAt(index);

						// Voice messages ask for confirmation with text 13015 (sender and method),
						// and other files with text 6056 (file name). setC with command 7 then
						// removes the entry.
						if ( pEvent.url.equals("voicemessage") ) {
							String[] args = new String[] { pEvent.jid, pEvent.method };
							super.app.showDialog(7, null, ChatController.formatText(13015, args), this);
						}
						else {
							super.app.showDialog(7, null, ChatController.getFormattedText(6056, pEvent.host), this);
						}
					}
				}
				break;
			}

			case 30: {
				// Opens the camera only while a hint text is set. The camera setup in
				// releasePlayer clears the hint with setHintText(null) when it fails.
				if ( super.hintText != null ) {
					openCamera();
				}

				break;
			}

			case 31: {
				fileName = new StringBuffer().append("NIM").append(System.currentTimeMillis()).toString();
				String descriptionText = null;

				// Normal uploads require a non-empty name without reserved characters. Avatar
				// uploads use the generated "NIM" name and no description.
				if ( !super.app.sortAlphabetically ) {
					if ( BaseScreen2.isEmpty(nameField.getText()) ) {
						super.app.showMessage(ChatController.getText(12518), true, false);
						break;
					}

					if ( !BaseScreen2.hasNoReservedChars(nameField.getText()) ) {
						super.app.showMessage(ChatController.getText(12521), true, false);
						break;
					}

					fileName = nameField.getText();
					descriptionText = descriptionField.getText();
				}

				// Uses the encoding stored on the controller, or the default snapshot encoding
				// when it is empty, and adds the extension for it to the name.
				String enc = ChatController.getSharedInstance().selectedUrl;
				if ( enc == null || enc.equals("") ) {
					enc = BaseScreen2.getSnapshotEncoding();
				}
				String extension = BaseScreen2.getImageExtension(enc);

				fileName = new StringBuffer().append(fileName).append(".").append(extension).toString();
				// selected is replaced by an entry describing the new file, with its byte count as
				// text. submitMedia reads its host and sequence.
				selected = new BoshChat(fileName, false, null, new StringBuffer().append("").append(mediaData.length).toString(),
				descriptionText);

				ChatController.markVoiceStarted();
				submitMedia();
				break;
			}

			case 40: {
				// Voice messages get a generated name ending in J.amr, and their byte count as the
				// size.
				fileName = new StringBuffer().append("VM").append(System.currentTimeMillis()).append("J.amr").toString();
				selected = new BoshChat(fileName, false, null, new StringBuffer().append("").append(mediaData.length).toString(), null);

				submitMedia();
				break;
			}

			case 41: {
				playAndConfirm();
				break;
			}

			case 50: {
				if ( recipientList != null ) {
					final int selectedCount = recipientList.countChecked();
					BoshChat eventContents;

					if ( selectedCount != 0 ) {
						// Forwarding from a detail screen sends the opened entry. Otherwise the
						// entry selected in the received list is sent.
						if ( nextState == 10 || nextState == 11 || nextState == 12 ) {
							sendToSelected(selectedCount, selected);
						}
						else if ( listView != null ) {
							int index = listView.getSelected();
							if ( listEntries != null && listEntries.size() > 0 ) {
								eventContents = (BoshChat)listEntries.elementAt(index);
								sendToSelected(selectedCount, eventContents);
							}
						}
					}
					else {
						super.app.showMessage(ChatController.getText(5530), true, false);
					}
				}

				break;
			}
		}
	}

	/**
	 * Sends data buffered to checked users.
	 * 
	 * @param selectedCount
	 *            number of checked users
	 * @param eventContents
	 *            entry used to store data
	 */
	private void sendToSelected(int selectedCount, BoshChat eventContents) {
		// Copies the checked contacts in row order. For example, checks false, true, true with a
		// count of 2 give contacts[1] and contacts[2]. The local array shadows the field selected.
		boolean[] selItems = recipientList.getChecked();
		final Contact2[] selected = new Contact2[selectedCount];
		int count = 0;

		for ( int i = 0; i < selItems.length; i++ ) {
			if ( selItems[i] ) {
				selected[count] = contacts[i];
				count++;
			}
		}

		// The previous screen is rebuilt before the progress dialog opens and the send request
		// goes out.
		if ( eventContents != null ) {
			state = nextState;
			applyState();
			resetAndRedraw();
			super.app.showDialog(1, null, ChatController.getText(6062), this);

			super.app.getConnection().setListener(this);
			super.app.getConnection().sendTo(selected, eventContents.host);
		}
	}

	/**
	 * Leaves the accept screen
	 */
	private void returnToList() {
		// Detail screens for listed entries go back to the list, or leave the form once the list
		// is empty. The 11/14 screens open a message screen, and the 12/15 screens go back. Other
		// states do nothing.
		switch (state) {
			case 10:
			case 13: {
				listEntries = savedItems;

				if ( listEntries != null && listEntries.size() > 0 ) {
					state = returnState;
					applyState();
					resetAndRedraw();
				}
				else {
					selected = null;
					listEntries = null;
					super.app.goBack();
				}

				break;
			}

			case 11:
			case 14: {
				if ( pendingIndex != -1 ) {
					super.app.showMessageScreenFor(pendingIndex);
				}
				else {
					super.app.showMessageScreenFor(8);
				}

				break;
			}

			case 12:
			case 15: {
				super.app.goBack();
				break;
			}
		}
	}

	/**
	 * Handles a confirmed command; cancels the selected request where asked to.
	 */
	public void setC(int command) {
		// Command 1 is ignored. The other commands act by state, mostly on confirmation dialog 7.
		switch (command) {
			case 1: {
				break;
			}

			default: {
				if ( !isVoiceState() && !isSendState() ) {
					if ( ( state == 20 || state == 21 ) && command == 7 ) {
						if ( listView != null ) {
							final int selectedIndex = listView.getSelected();
							BoshChat item;

							if ( listEntries != null ) {
								// The entry is removed from the list before the cancel request is
								// sent, so the rebuilt list no longer shows it.
								item = (BoshChat)listEntries.elementAt(selectedIndex);
								listEntries.removeElementAt(selectedIndex);

								super.app.getConnection().setListener(this);
								super.app.getConnection().cancelRequest(item.host); // aborts the request

								super.app.showDialog(1, null, ChatController.getText(6060), this);
								resetAndRedraw();
							}
						}
					}
					else if ( state == 30 && command == 40 ) {
						if ( restored ) {
							super.app.showRosterScreen();
						}
						else {
							super.app.goBack();
						}
					}
					else if ( state == 41 && command == 7 ) {
						super.app.finishCameraSetup(true, true);
					}
				}
				else {
					if ( state == 10 || state == 13 ) {
						// Keeps the entry before returnToList runs. Removing it from savedItems
						// first means the list shown again lacks it, and an emptied list makes
						// returnToList leave the form.
						final BoshChat params = selected;
						if ( savedItems != null ) {
							savedItems.removeElementAt(entryIndex);
						}

						returnToList();
						super.app.showDialog(1, null, ChatController.getText(6060), this);
						super.app.getConnection().setListener(this);
						super.app.getConnection().cancelRequest(params.host); // aborts the request
					}
					else {
						returnToList();
						super.app.showDialog(1, null, ChatController.getText(6060), this);
						super.app.getConnection().setListener(this);
						super.app.getConnection().cancelRequest(selected.host); // aborts the request
					}
				}

				break;
			}
		}
	}

	/**
	 * @param exception
	 *            {@inheritDoc}
	 */
	public void onError(Exception exception) {
		// A security exception on the camera screen releases the camera, leaves the screen and
		// explains in dialog 40. Other security exceptions show message 12515.
		if ( exception instanceof SecurityException && state == 30 ) {
			releaseVideo();

			if ( restored ) {
				super.app.showRosterScreen();
			}
			else {
				super.app.goBack();
			}

			super.app.showDialog(40, null, ChatController.getText(12522), this);
			return;
		}

		if ( exception instanceof SecurityException ) {
			super.app.showMessage(ChatController.getText(12515), false, false);
			return;
		}

		// During an upload the transfer stops and the browser closes, with no message shown.
		if ( state == 2 || state == 3 ) {
			super.app.stopTransfer();

			if ( browser != null ) {
				browser.close();
			}

			super.app.requestRepaint();
			return;
		}

		if ( state == 30 ) {
			releaseVideo();
			super.app.showDialog(40, null, ChatController.getText(12519), this);
			return;
		}

		super.app.showMessage(exception.getMessage(), true, false);
	}

	public void onErrorWithFlag(Exception exception, boolean flag) {
	}

	private void showMediaError(Exception e) {
		// Playback states 40 and 42 show a message by exception type. State 41 asks again through
		// dialog 7, and other states stay silent.
		switch (state) {
			case 40:
			case 42: {
				if ( e instanceof IOException ) {
					super.app.showMessage(ChatController.getText(13009), true, false);
				}
				else if ( e instanceof MediaException ) {
					super.app.showMessage(ChatController.getText(13010), true, false);
				}
				break;
			}

			case 41: {
				if ( state == 41 ) {
					super.app.showDialog(7, null, ChatController.getText(13504), this);
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	private void openCamera() {
		// Each call replaces the browser with a new one bound to the current viewfinder control.
		super.app.showDialog(38, null, ChatController.getText(12517), this);

		browser = new ChatUtil(this);
		browser.attachController(super.app);
		browser.setVideoControl(videoControl);
	}

	/**
	 * Handles a dismissed command.
	 */
	public void setY(int command) {
		// Dismissing the dialog stops any upload in states 2, 3, 31 and 40.
		if ( state == 2 || state == 3 ) {
			resetBrowser();
		}

		if ( state == 31 ) {
			resetBrowser();
		}

		if ( state != 40 ) {
			// In state 41, dismissing the playback dialog 64 stops the audio and asks again
			// through dialog 7 without a repaint.
			if ( state == 41 && command == 64 && audioPlaying && mediaPlayer != null ) {
				stopPlayback();
				super.app.showDialog(7, null, ChatController.getText(13504), this);
				return;
			}
		}
		else {
			resetBrowser();
		}

		super.app.requestRepaint();
	}

	/**
	 * Cancels running operations and frees memory.
	 */
	public void setX(int command) {
		// Command 67 cancels the voicemail download. cancelled makes resetDownloadState drop any
		// partial data, and the last reply id is flagged.
		if ( command != 67 ) {
			switch (state) {
				case 2:
				case 3: {
					super.app.stopTransfer();
					currentFolder = "0";

					if ( browser != null ) {
						browser.setActive(false);
					}
					break;
				}

				case 10:
				case 13: {
					// Cancelling a list entry's detail screen goes back to the list without
					// contacting the server.
					state = returnState;
					applyState();
					resetAndRedraw();
					break;
				}

				case 11:
				case 12:
				case 14:
				case 15: {
					returnToList();
					break;
				}

				case 31: {
					resetBrowser();
					break;
				}

				default: {
					// Closing a playback dialog stops the player if it is running. Dialog 66 goes
					// back to the voice details, dialog 64 asks again, and dialog 60 only restores
					// the screen.
					if ( ( state == 42 && command == 66 ) || ( state == 40 && command == 60 )
					|| ( state == 41 && command == 64 ) ) {
						if ( mediaPlayer != null && mediaPlayer.getState() == Player.STARTED ) {
							stopPlayback();
						}

						if ( state == 42 && command == 66 ) {
							finishPlayback();
						}
						else if ( state == 41 && command == 64 ) {
							super.app.showDialog(7, null, ChatController.getText(13504), this);
							return;
						}
						super.app.restoreScreen();
					}
					else if ( state == 41 && command == 7 ) {
						super.app.onCameraCancelled();
						return;
					}
					break;
				}
			}
		}
		else {
			// The cancel flag is set before the reset, so the partial data is dropped. The last
			// reply id tells the server which transfer to stop.
			cancelled = true;
			super.app.getConnection().nextChunkOrCancel(lastReplyId, true);
			resetDownloadState();
		}

		// Command 1 also detaches this form from the connection, so later replies no longer reach
		// accept.
		if ( command == 1 ) {
			super.app.getConnection().setListener(null);
		}

		super.app.requestRepaint();
	}

	public void onDataReceived(byte[] data, long offset) {
	}

	public void onRosterLoaded(UserProfile[] roster) {
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	/**
	 * Called with the captured picture.
	 * 
	 * @param byteVector
	 *            image data
	 */
	public void onMessage(byte[] byteVector) {
		// Freezes the viewfinder before switching to the preview state 31.
		videoControl.setVisible(false);
		if ( mediaPlayer.getState() == Player.STARTED ) {
			try {
				mediaPlayer.stop();
			}
			catch ( MediaException e ) {
				;
			}
		}

		state = 31;
		applyState();
		mediaData = byteVector;

		// With bytes, the image is decoded and the snapshot task runs. Without bytes, the screen
		// is only rebuilt. The camera player is released either way.
		if ( mediaData != null ) {
			image = Image.createImage(mediaData, 0, mediaData.length);
			new SnapshotTask(this).start();
		}
		else {
			resetAndRedraw();
			super.app.requestRepaint();
		}

		releaseVideo();
	}

	/**
	 * Synchronized, so camera release from key handling and from the capture callback cannot
	 * overlap. Stopping errors are ignored, and the player is always closed once present.
	 */
	private synchronized void releaseVideo() {
		if ( mediaPlayer != null ) {
			if ( mediaPlayer.getState() == Player.STARTED ) {
				try {
					mediaPlayer.stop();
				}
				catch ( MediaException e ) {
					;
				}
			}

			mediaPlayer.close();
			mediaPlayer = null;
		}

		videoControl = null;
	}

	public void onPopupDismissed(Command2 key) {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dp");
	}

	/**
	 * Clears the static download flag for all instances.
	 */
	public static void staticSuperCleaningRoutine() {
		transferring = false;
	}
}
