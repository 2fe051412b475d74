/*
 * Builds and runs a screen whose integer mode decides everything it shows and does. releasePlayer
 * adds the items for the current mode and then sets the footer texts. stopPlayer carries out the
 * mode's submit action, while onBackKey and onSpecialKey either leave the screen or switch to
 * another mode. Modes 2 and 3 form an add-account flow that shares the static selectedService and
 * registeredServices. Modes 12 to 15 collect a number, a title and a language, with 13 and 15
 * offering a language list passed in through data. Mode switches inside the class call updatePopup
 * and resetAndRedraw, and most also call updateFooterVisibility; setMode only stores the value.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class AccountSettingsScreen2 extends BaseScreen2
								implements Callback2, ResultListener, IntCallback {

	/**
	 * Set from the syncGroups constructor argument. In mode 1, when no navigator is present, a
	 * true value makes the back key simply go back and skips the pending-contact check.
	 */
	private boolean autoConnect = false;

	/**
	 * Read only in the language modes. Modes 13 and 15 cast it to a Vector of String[] pairs,
	 * where element 0 is the code and element 1 the display name. Mode 14 casts it to a String[]
	 * of entries.
	 */
	private Object data;
	private int mode;
	/**
	 * Passed on to openMediaFormWithFlags. In modes 7 to 9 and 17 to 19 the back key uses it: the
	 * value 1 opens room list mode 2, and any other value goes back.
	 */
	private int choiceIndex = -1;

	/**
	 * The contact the screen is about. Modes 1, 4, 5 and 6 dereference it without a null check,
	 * although mode 4's content building does test it for null first.
	 */
	private Contact2 account;
	/**
	 * Linked contacts used by modes 6, 10 and 11. In modes 6 and 11 the checked flags of
	 * selectionList are matched to this array by index.
	 */
	private Contact2[] accounts;
	private ChatController navigator;

	private LabelledTextField usernameField;
	private LabelledTextField statusField;
	private OptionList selectionList;
	/**
	 * In modes 5, 7, 8, 9 and 17 to 19, element i of this Vector is the contact shown at row i of
	 * selectionList. getSelectedAccounts and stopPlayer depend on that alignment, so filtering has
	 * to finish before the display names are built.
	 */
	private Vector accountList;
	private ToggleItem nimbuzzLink;
	private ToggleItem nimbuzzOption;
	private ToggleItem gtalkOption;
	private ToggleItem icqOption;
	private ToggleItem aimOption;
	private ToggleItem myspaceOption;
	private ToggleItem yahooOption;
	private ToggleItem msnOption;
	private ToggleItem skypeOption;
	private ToggleItem xmppOption;
	private ToggleItem facebookOption;
	/**
	 * Filled from data only once, the first time mode 14 builds its content. The same entries are
	 * then sent in stopPlayer.
	 */
	private String[] languageEntries;
	private LabelledTextField numberField;
	private LabelledTextField titleField;
	/**
	 * Persists across the 12↔13 and 14↔15 switches. addLanguageRow fills this field and
	 * languageName with a platform default only while it is null, so a choice made in mode 13 or
	 * 15 survives later rebuilds.
	 */
	private String languageCode;
	private String languageName;
	private OptionList languageChoice;
	private ToggleItem confirmOption;
	private ToggleItem hyvesOption;
	private ToggleItem giovaniOption;
	private ToggleItem gadugaduOption;
	private ToggleItem schuelervzOption;
	private ToggleItem studivzOption;
	private ToggleItem sonicoOption;
	/**
	 * Screen handed to showMessageScreenFor when mode 1 goes back while pending contacts exist.
	 * The value -1 means unset, and 8 is used in its place.
	 */
	private int returnEntry = -1;
	private ToggleItem mailruOption;
	/**
	 * Cleared each time mode 5 builds its list and set after the link request is sent. setY, setX
	 * and setC read it to decide between going back and restoring the previous screen.
	 */
	private boolean submitted;
	/**
	 * Together with titleText, holds the field contents saved before the language list is
	 * requested, so the rebuilt mode 12 or 14 fields show them again instead of their defaults.
	 */
	private String numberText;
	private String titleText;

	static {
		// Reports the class load to MultiME with the same key that staticClinitSuperClone uses.
		MultiME.classLoaded("ee");
	}

	/**
	 * Used for the account-picker modes, where choiceIndex later steers back navigation and the
	 * media form. Like every constructor, it prepares the popup and the footer visibility for the
	 * starting mode.
	 */
	public AccountSettingsScreen2(int mode, int choiceIndex) {
		this.mode = mode;
		this.choiceIndex = choiceIndex;
		updatePopup();
		updateFooterVisibility();
	}

	/**
	 * Used for the language and entry modes 13 to 15, which read the supplied data object.
	 */
	public AccountSettingsScreen2(int mode, Object data) {
		super();
		this.mode = mode;
		this.data = data;
		updatePopup();
		updateFooterVisibility();
	}

	/**
	 * The full form that the other contact-based constructors delegate to. linked becomes accounts
	 * and syncGroups becomes autoConnect.
	 */
	public AccountSettingsScreen2(int mode, Contact2 account, Contact2[] linked, ChatController navigator, boolean syncGroups) {
		super();
		this.mode = mode;
		this.account = account;
		this.accounts = linked;
		this.navigator = navigator;
		this.autoConnect  = syncGroups;
		updatePopup();
		updateFooterVisibility();
	}

	public AccountSettingsScreen2(int mode, Contact2 account, Contact2[] linked, ChatController navigator) {
		this(mode, account, linked, navigator, false);
	}

	public AccountSettingsScreen2(int mode, Contact2 account, ChatController navigator, boolean syncGroups) {
		this(mode, account, null, navigator, syncGroups);
	}

	public AccountSettingsScreen2(int mode, Contact2 account, ChatController navigator) {
		this(mode, account, null, navigator);
	}

	/**
	 * Adds a returnEntry for mode 1, so its back key can open a specific message screen instead of
	 * the default 8.
	 */
	public AccountSettingsScreen2(int mode, Contact2 account, ChatController navigator, int returnEntry) {
		this(mode, account, navigator);
		this.returnEntry = returnEntry;
	}


	/**
	 * Returns false for every key code, so no key is handled here ahead of the normal key routing.
	 */
	public boolean consumesKey(int keyCode, int repeatCount) {
		return false;
	}

	public void onPopupDismissed(Command2 command) {}

	/**
	 * The first switch adds the items for the current mode and the second sets the right and hint
	 * texts. Modes without a case in a switch get nothing from that switch. Both switches read
	 * mode at call time, so a mode switch followed by resetAndRedraw shows the new layout.
	 */
	public void releasePlayer() {

		switch (mode) {
			case 1:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(537)));
				addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, account.jid, textFont));
				addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5501), currentFont));
				// Only nimbuzz contacts get the underlined profile link. showHint is turned back
				// on here because updateFooterVisibility hides the hint for mode 1 in every other
				// case.
				if (account.serviceType.equals("nimbuzz")) {
					nimbuzzLink = new ToggleItem(0, 20, 6, 0, 4, 2, this, Font.getFont(this.currentFont.getFace(), Font.STYLE_UNDERLINED, this.currentFont.getSize()), null, null, null, ChatController.getText(4063));
					nimbuzzLink.setFocused(true);
					addItem(nimbuzzLink);
					showHint = true;
				}
				break;
			case 2:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(535)));
				// "nimbuzz" and "gtalk" are always offered; the others appear only when
				// app.isBlockedService does not list them. Options that are not created stay null, which is
				// why mode 3 checks each one for null.
				nimbuzzOption = new ToggleItem(0, 20, 4, 0, 2, 2, this, currentFont, app.getResources().loadImage("nimbuzzonline"), null, null, ChatController.getText(1));
				// The order of addItem calls is the order of the rows on screen. Mode 3 tests the
				// options in its own different order.
				addItem(nimbuzzOption);

				if (!app.isBlockedService("live")){
					Image msnOnline = app.getResources().loadImage("msnonline");
					msnOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, msnOnline, null, null, Contact2.serviceDisplayName("live"));
					addItem(msnOption);
				}

				if (!app.isBlockedService("skype")) {
					Image skypeOnline = app.getResources().loadImage("skypeonline");
					skypeOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, skypeOnline, null, null, Contact2.serviceDisplayName("skype"));
					addItem(skypeOption);
				}

				if (!app.isBlockedService("yahoo")) {
					Image yahooOnline = app.getResources().loadImage("yahooonline");
					yahooOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, yahooOnline, null, null, Contact2.serviceDisplayName("yahoo"));
					addItem(yahooOption);
				}

				if (!app.isBlockedService("facebook")) {
					Image faceOnline = app.getResources().loadImage("facebookonline");
					facebookOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, faceOnline, null, null, Contact2.serviceDisplayName("facebook"));
					addItem(facebookOption);
				}
				gtalkOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, app.getResources().loadImage("gtalkonline"), null, null, Contact2.serviceDisplayName("gtalk"));
				addItem(gtalkOption);

				if (!app.isBlockedService("aim")){
					Image aimOnline = app.getResources().loadImage("aimonline");
					aimOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, aimOnline, null, null, Contact2.serviceDisplayName("aim"));
					addItem(aimOption);
				}

				if (!app.isBlockedService("myspace")) {
					Image myspaceOnline = app.getResources().loadImage("myspaceonline");
					myspaceOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont, myspaceOnline, null, null, Contact2.serviceDisplayName("myspace"));
					addItem(myspaceOption);
				}

				if (!app.isBlockedService("icq")) {
					Image icqOnline = app.getResources().loadImage("icqonline");
					icqOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  icqOnline, null, null, Contact2.serviceDisplayName("icq"));
					addItem(icqOption);
				}

				if (!app.isBlockedService("giovani")) {
					Image giovaniOnline = app.getResources().loadImage("giovanionline");
					giovaniOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  giovaniOnline, null, null, Contact2.serviceDisplayName("giovani"));
					addItem(giovaniOption);
				}

				if (!app.isBlockedService("mailru")) {
					Image mailruOnline = app.getResources().loadImage("mailruonline");
					mailruOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  mailruOnline, null, null, Contact2.serviceDisplayName("mailru"));
					addItem(mailruOption);
				}

				if (!app.isBlockedService("sonico")) {
					Image sonicoOnline = app.getResources().loadImage("sonicoonline");
					sonicoOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  sonicoOnline, null, null, Contact2.serviceDisplayName("sonico"));
					addItem(sonicoOption);
				}

				if (!app.isBlockedService("studivz")) {
					Image studivzOnline = app.getResources().loadImage("studivzonline");
					studivzOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  studivzOnline, null, null, Contact2.serviceDisplayName("studivz"));
					addItem(studivzOption);
				}

				if (!app.isBlockedService("schuelervz")) {
					Image schuelervzOnline = app.getResources().loadImage("schuelervzonline");
					schuelervzOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  schuelervzOnline, null, null, Contact2.serviceDisplayName("schuelervz"));
					addItem(schuelervzOption);
				}

				if (!app.isBlockedService("gadugadu")) {
					Image gadugaduOnline = app.getResources().loadImage("gadugaduonline");
					gadugaduOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  gadugaduOnline, null, null, Contact2.serviceDisplayName("gadugadu"));
					addItem(gadugaduOption);
				}

				if (!app.isBlockedService("hyves")) {
					Image hyvesOnline = app.getResources().loadImage("hyvesonline");
					hyvesOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  hyvesOnline, null, null, Contact2.serviceDisplayName("hyves"));
					addItem(hyvesOption);
				}

				if (!app.isBlockedService("xmpp")) {
					Image xmppOnline = app.getResources().loadImage("xmpponline");
					xmppOption = new ToggleItem(0, 20, 0, 0, 2, 2, this, currentFont,  xmppOnline, null, null, Contact2.serviceDisplayName("xmpp"));
					addItem(xmppOption);
				}

				break;
			case 3: {

				// The first checked option in this chain sets both the service key and the icon
				// prefix, so the order of the tests decides which one wins if several are checked.
				// If none is checked, the static selectedService keeps the value it already had.
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(535)));

				// the icon prefix differs from the service key only for "live"
				String iconPrefix = "";
				String domain = null;
				if (nimbuzzOption != null && nimbuzzOption.isChecked()) {
					iconPrefix = "nimbuzz";
					selectedService = "nimbuzz";
				} else if (aimOption != null && aimOption.isChecked()) {
					iconPrefix = "aim";
					selectedService = "aim";
				} else if (gtalkOption != null && gtalkOption.isChecked()) {
					selectedService = "gtalk";
					iconPrefix = "gtalk";
				} else if (icqOption != null && icqOption.isChecked()) {
					iconPrefix = "icq";
					selectedService = "icq";
				} else if (msnOption != null && msnOption.isChecked()) {
					selectedService = "live";
					iconPrefix = "msn";
				} else if (skypeOption != null && skypeOption.isChecked()) {
					iconPrefix = "skype";
					selectedService = "skype";
				} else if (yahooOption != null && yahooOption.isChecked()) {
					iconPrefix = "yahoo";
					selectedService = "yahoo";
				} else if (xmppOption != null && xmppOption.isChecked()) {
					iconPrefix = "xmpp";
					selectedService = "xmpp";
				} else if (myspaceOption != null && myspaceOption.isChecked()) {
					selectedService = "myspace";
					iconPrefix = "myspace";
				} else if (facebookOption != null && facebookOption.isChecked()) {
					selectedService = "facebook";
					iconPrefix = "facebook";
				} else if (studivzOption != null && studivzOption.isChecked()) {
					selectedService = "studivz";
					iconPrefix = "studivz";
				} else if (schuelervzOption != null && schuelervzOption.isChecked()) {
					iconPrefix = "schuelervz";
					selectedService = "schuelervz";
				} else if (gadugaduOption != null && gadugaduOption.isChecked()) {
					selectedService = "gadugadu";
					iconPrefix = "gadugadu";
				} else if (hyvesOption != null && hyvesOption.isChecked()) {
					selectedService = "hyves";
					iconPrefix = "hyves";
				} else if (giovaniOption != null && giovaniOption.isChecked()) {
					selectedService = "giovani";
					iconPrefix = "giovani";
				} else if (mailruOption != null && mailruOption.isChecked()) {
					selectedService = "mailru";
					iconPrefix = "mailru";
				} else if (sonicoOption != null && sonicoOption.isChecked()) {
					iconPrefix = "sonico";
					selectedService = "sonico";
				}
				// serviceIcon is loaded by name as iconPrefix followed by "online". For example,
				// "live" uses the prefix "msn" and therefore loads "msnonline".
				String serviceName = Contact2.serviceDisplayName(selectedService);
				Image serviceIcon = app.getResources().loadImage(iconPrefix + "online");
				// Stored in a static so that stopPlayer and the footer switch can repeat the same
				// registration test. Vector.indexOf compares with equals, so this is an exact
				// match on the service key.
				registeredServices = app.getGroupPrefixes();
				addItem(new IconCaption(2, 20, 4, 0, 0, 0, this, serviceIcon, serviceName, textFont));

				// Services other than nimbuzz and gtalk end up in one of three layouts. A
				// registered chat service gets notice 5518 and a username field. A registered
				// non-chat service gets only notice 5569. An unregistered service gets notice
				// 5541. The break here leaves the case before the nimbuzz and gtalk layout below.
				if (!selectedService.equals("nimbuzz") && !selectedService.equals("gtalk")) {
					if (registeredServices != null && registeredServices.indexOf(selectedService) != -1) {
						if (isChatService()){
							String serviceNotice = ChatController.getFormattedText(5518, serviceName);
							addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, serviceNotice, currentFont));
							usernameField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, 0, 50, ChatController.getText(5506), textFont);
							addItem(usernameField);
						} else {
							String serviceNotice = ChatController.getFormattedText(5569, serviceName);
							addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, serviceNotice, currentFont));
						}
					} else {
						String serviceNotice = ChatController.getFormattedText(5541, serviceName);
						addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, serviceNotice, currentFont));
					}
					break;
				}

				// Only nimbuzz shows its domain under the field. stopPlayer attaches the same
				// domain to whatever name is entered.
				if (nimbuzzOption.isChecked()) {
					domain = ChatController.getDomain();
				}
				String serviceNotice = ChatController.getFormattedText(5518, serviceName);
				addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, serviceNotice, currentFont));

				// gtalk alone gets the extra hint 5519 above the username field. stopPlayer
				// requires an '@' in gtalk names.
				String gtalkHint = null;
				if (selectedService.equals("gtalk")) {
					gtalkHint = ChatController.getText(5519);
				}

				if (gtalkHint != null) {
					TextLabel hintLabel = new TextLabel(0, 20, 0, 0, 2, 2, this, gtalkHint, currentFont);
					addItem(hintLabel);
				}

				usernameField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, 0, 50, ChatController.getText(5506), textFont);
				addItem(usernameField);

				if (domain != null)
					addItem(new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getFormattedText(5520, domain), currentFont));
				break;
			}
			case 4:
				// The contact-details view. The nickname field is editable, and every other row is
				// a read-only label built from the contact's fields.
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(536)));
				if (account != null) {
					Vector resources = account.getResources();
					String accountType;
					// Maps subscriptionType to a label text: 3 gives 5523, 1 gives 5524, 2 gives
					// 5525, and any other value gives 5526.
					if (account.subscriptionType != 3) {
						if (account.subscriptionType == 1) {
							accountType = ChatController.getText(5524);
						} else if (account.subscriptionType == 2) {
							accountType = ChatController.getText(5525);
						} else {
							accountType = ChatController.getText(5526);
						}
					} else {
						accountType = ChatController.getText(5523);
					}

					// Capped at 100 characters and prefilled with the current nickname. stopPlayer
					// compares its text with that nickname to decide whether to send an update.
					statusField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, 0, 100, ChatController.getText(5507), textFont);
					addItem(statusField);
					if (account.getNickname() != null) {
						statusField.updateDisplayText(account.getNickname());
					}

					// A null resource Vector skips this whole section, while an empty one prints
					// the 5532 label. Each element is cast to BaseScreen2, and its captions decide
					// between the mobile label, the web label, or its own connectionText.
					if (resources != null) {
						addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5527) + ":", textFont));
						int online = resources.size();
						if (online == 0) {
							addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5532), currentFont));
						} else {
							for (int i = 0; i < online; i++) {
								String clientLabel;
								BaseScreen2 resource = (BaseScreen2) resources.elementAt(i);
								if (resource.containsCaption(ChatUtil.MOBILE_CLIENT) || resource.containsCaption(ChatUtil.MOBILE_CLIENT_ALT)) {
									clientLabel = ChatController.getText(5528);
								} else if (resource.containsCaption(ChatUtil.WEB_CLIENT) || resource.containsCaption(ChatUtil.WEB_CLIENT_ALT)) {
									clientLabel = ChatController.getText(5529);
								} else {
									clientLabel = resource.connectionText;
								}
								addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, "- " + clientLabel + " (" + getContactTypeLabel(resource) + ")", currentFont));
							}
						}
					}

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5502) + ":", textFont));
					// The alternate jid is preferred whenever it is non-empty. For example,
					// alternateJid "" with jid "a@b" shows "a@b".
					String name = account.alternateJid.length() > 0 ? account.alternateJid : account.jid;

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, name, currentFont));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5505) + ":", textFont));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, account.serviceName, currentFont));

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5534) + ":", textFont));

					// A null groups array shows the 5532 label. An empty array shows no rows at
					// all under the heading.
					if (account.groups != null) {
						for (int i = 0; i < account.groups.length; i++) {
							addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, "- " + account.groups[i], currentFont));
						}
					} else {
						addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5532), currentFont));
					}

					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(537) + ":", textFont));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, accountType, currentFont));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(4079) + ":", textFont));
					addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, getAccountTypeLabel(), currentFont));
				}
				break;
			case 5:
				// Lists the linkable accounts. The contact itself and every account whose
				// serviceType is in the list below are removed, so only the remaining types can be
				// chosen.
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(538)));
				submitted = false;
				accountList = app.getAccountList(false);
				if (accountList != null) {
					selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
					addItem(selectionList);
					selectionList.setTitle(ChatController.getFormattedText(5516, account.getDisplayName()), currentFont);
					int n = 0;
					while (n < accountList.size()) {
						Contact2 account = (Contact2) accountList.elementAt(n);
						// The index is advanced only when nothing is removed, because
						// removeElementAt shifts the next element into slot n. For [A, aimB, C],
						// n=1 removes aimB and C, now at index 1, is tested next.
						if (account.sameContact(this.account) || account.serviceType.equals("aim") || account.serviceType.equals("icq") ||
								account.serviceType.equals("live") || account.serviceType.equals("yahoo") || account.serviceType.equals("skype") 
								|| account.serviceType.equals("hyves") || account.serviceType.equals("studivz") 
								|| account.serviceType.equals("giovani") || account.serviceType.equals("gadugadu") 
								|| account.serviceType.equals("schuelervz") || account.serviceType.equals("myspace") 
								|| account.serviceType.equals("facebook") || account.serviceType.equals("twitter") 
								|| account.serviceType.equals("mailru") || account.serviceType.equals("sonico")) {
							accountList.removeElementAt(n);
							continue;
						}
						++n;
					}
					// displayNames is built after filtering, so row i matches accountList element
					// i.
					String[] displayNames = new String[accountList.size()];
					int accountCount = accountList.size();
					for (int i = 0; i < accountCount; ++i) {
						displayNames[i] = ((Contact2) accountList.elementAt(i)).getDisplayName();
					}
					selectionList.setItems(displayNames);
				} else {
					// With no account list no selection list is created, and the footer hint is
					// hidden. stopPlayer for mode 5 still dereferences selectionList.
					showHint = false;
				}
				break;
			case 6: {

				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(539)));
				selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
				addItem(selectionList);

				selectionList.setTitle(ChatController.getFormattedText(5517, account.getDisplayName()), currentFont);

				// Every linked account appears as "name (jid)" and starts checked, so stopPlayer
				// acts on all of them unless the user unchecks some.
				String[] nimbuzzAccountList = new String[accounts.length];
				for (int i=0; i<accounts.length; i++) {
					nimbuzzAccountList[i] = new StringBuffer().append(accounts[i].getDisplayName()).append(" (").append(accounts[i].jid).append(")").toString();
				}
				selectionList.setItems(nimbuzzAccountList);
				selectionList.setAllChecked(true);
				break;
			}
			case 7:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(540)));
				// Status 0 fills accountList from getAccountList(true), keeping only contacts for
				// which isNimbuzzAway is true. The result is null when nothing was loaded.
				loadAccounts(0);
				if (accountList != null) {
					selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
					addItem(selectionList);
					selectionList.setTitle(ChatController.getText(5535), currentFont);
					int accountCount = accountList.size();
					String[] contacts = new String[accountCount];
					for (int i = 0; i < accountCount; ++i) {
						Contact2 account = (Contact2) accountList.elementAt(i);
						contacts[i] = account.getDisplayName();
						// nimbuzz contacts show only their display name. Every other contact gets
						// " (serviceName)" appended, so that contacts from different services can
						// be told apart.
						if (account.serviceType.equals("nimbuzz"))
							continue;
						contacts[i] = contacts[i] + " (" + account.serviceName + ")";
					}
					selectionList.setItems(contacts);
				} else {
					showHint = false;
				}
				break;
			case 8:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(540)));
				accountList = app.getAccountList(false);
				if (accountList != null) {
					// Keeps only contacts that filterItems matches against the group-chat feature.
					// When none remain, no list is created and no message is shown, although the
					// footer hint is still set.
					accountList = filterItems(accountList, true, new String[]{ChatUtil.groupChatFeature}, true);
					int accountCount = accountList.size();
					if (accountCount > 0) {
						String[] contacts = new String[accountCount];
						for (int i = 0; i < accountCount; ++i) {
							Contact2 account = (Contact2) accountList.elementAt(i);
							contacts[i] = account.getDisplayName();
							if (account.serviceType.equals("nimbuzz"))
								continue;
							contacts[i] = account.getDisplayName() + " (" + account.serviceName + ")";
						}
						selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
						addItem(selectionList);
						selectionList.setTitle(ChatController.getText(5536), currentFont);
						selectionList.setItems(contacts);
					}
				} else {
					showHint = false;
				}
				break;
			case 9:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(540)));
				accountList = app.getAccountList(false);
				if (accountList != null) {
					// Filters on the two voice-client captions. When none match, label 5559 is
					// shown instead of a list, and the footer switch then leaves out the hint.
					accountList = filterItems(accountList, true, new String[]{ChatUtil.VOICE_CLIENT, ChatUtil.VOICE_CLIENT_ALT}, true);
					int accountCount = accountList.size();
					if (accountCount > 0) {
						String[] contacts = new String[accountCount];
						for (int i = 0; i < accountCount; ++i) {
							Contact2 account = (Contact2) accountList.elementAt(i);
							contacts[i] = account.getDisplayName();
							if (account.serviceType.equals("nimbuzz"))
								continue;
							contacts[i] = contacts[i] + " (" + account.serviceName + ")";
						}
						selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
						addItem(selectionList);
						selectionList.setTitle(ChatController.getText(5537), currentFont);
						selectionList.setItems(contacts);
					} else {
						addItem(new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(5559), currentFont));
					}
				} else {
					showHint = false;
				}
				break;
			case 10:
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(541)));
				// Shows either heading 5544 followed by one label per linked account, or the
				// single label 5545 when accounts is null or empty.
				if (accounts != null && accounts.length > 0) {
					addItem(new TextLabel(0, 20, 8, 4, 2, 2, this, ChatController.getText(5544), currentFont));
					for (int i = 0; i < accounts.length; ++i) {
						addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, accounts[i].getDisplayName(), currentFont));
					}
				} else {
					addItem(new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(5545), currentFont));
				}
				break;
			case 11: {
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(540)));
				// Lists every linked account, unfiltered and unchecked. The checked rows are
				// mapped back to accounts by index in stopPlayer.
				String[] contacts = new String[accounts.length];
				for (int i = 0; i < accounts.length; ++i) {
					contacts[i] = accounts[i].getDisplayName();
				}
				selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
				addItem(selectionList);
				selectionList.setTitle(ChatController.getText(5539), currentFont);
				selectionList.setItems(contacts);
				break;
			}
			case 12: {
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(542)));
				String intro = ChatController.getText(5550);
				String prefix = ChatController.getText(5552);
				addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, intro, currentFont));
				// The number field allows 25 characters. It starts with "+" unless an earlier
				// number was saved in numberText before the language list was opened.
				int visibleSlots = getVisibleSlots();

				numberField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, visibleSlots, 25, ChatController.getText(5548), textFont);
				if (numberText == null) {
					numberField.updateDisplayText("+");
				} else {
					numberField.updateDisplayText(numberText);
				}

				addItem(numberField);

				addTitleField();

				addLanguageRow(prefix);
				break;
			}
			case 13:
			case 15: {
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(543)));
				// Each element is a String[] pair, and element 1 becomes the row text.
				// onSpecialKey reads the same index from the same Vector, so data must not change
				// while the list is shown.
				Vector languageList = (Vector)data;
				languageChoice = new OptionList(screenWidth, contentHeight, 4, this, 3, currentFont);
				String[] items = new String[languageList.size()];
				for (int i=0; i<languageList.size(); i++)
					items[i] = ((String[])languageList.elementAt(i))[1];
				languageChoice.setItems(items);
				addItem(languageChoice);
				break;
			}
			case 14:
				// Because mode 15 reads data as a Vector on this same instance, the null check
				// stops mode 14 from casting it again after a return from 15.
				if (languageEntries == null) {
					languageEntries = (String[]) data;
				}
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(544)));
				addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(5563), currentFont));
				addTitleField();
				addLanguageRow(ChatController.getText(5552));
				break;
			case 17:
			case 18:
			case 19: {

				// The title 5535 is only a starting value, since each of the three modes replaces
				// it. Modes 17 and 18 load chattable contacts with status 1, and mode 19 loads
				// contacts with status 2.
				setConnectionText(ellipsize(textFont, screenWidth, ChatController.getText(540)));
				String title = ChatController.getText(5535);
				if (mode == 18){
					title = ChatController.getText(5565);
					loadAccounts(1);
				}

				if (mode == 17) {
					title = ChatController.getText(5564);
					loadAccounts(1);
				}

				if (mode == 19) {
					title = ChatController.getText(5566);
					loadAccounts(2);
				}

				if (accountList != null) {
					selectionList = new OptionList(screenWidth, contentHeight, 4, this, 1, currentFont);
					addItem(selectionList);
					selectionList.setTitle(title, currentFont);
					int accountCount = accountList.size();
					String[] contacts = new String[accountCount];
					for (int i = 0; i < accountCount; ++i) {
						Contact2 account = (Contact2) accountList.elementAt(i);
						contacts[i] = account.getDisplayName();
						if (!account.serviceType.equals("nimbuzz")) {
							contacts[i] = contacts[i] + " (" + account.serviceName + ")";
						}
					}
					selectionList.setItems(contacts);
				}

				break;
			}
			default:
				break;
		}
		// The footer texts depend on the same conditions the first switch used to build the
		// content, so both switches have to be changed together.
		switch (this.mode) {
			case 1:
				setHintText(ChatController.getText(1002));
	 			setRightText(ChatController.getText(1012));
				break;
			case 2:
	 			setRightText(ChatController.getText(1007));
				break;
			case 3:
				// Repeats the registration test from the content switch. An unregistered service
				// gets right text 1029 and hint 1028, a registered non-chat service gets only
				// 1006, and the rest get 1006 with hint 1018.
				if (!selectedService.equals("nimbuzz") && !selectedService.equals("gtalk") && (registeredServices == null || registeredServices.indexOf(selectedService) == -1)) {
					setRightText(ChatController.getText(1029));
					setHintText(ChatController.getText(1028));
					break;
				}
				if (!isChatService() && !selectedService.equals("nimbuzz")) {
					setRightText(ChatController.getText(1006));
					break;
				}
	 			setRightText(ChatController.getText(1006));
	 			setHintText(ChatController.getText(1018));
				break;
			case 4:
			case 5:
			case 6:
			case 8:
			case 11:
				setRightText(ChatController.getText(1007));
	 			setHintText(ChatController.getText(1018));
				break;
			case 7:
				setRightText(ChatController.getText(1007));
				setHintText(ChatController.getText(1079));
				break;
			case 9:
				setRightText(ChatController.getText(1007));
				// The hint 1018 is set only when a voice-capable contact list is actually shown.
				if (accountList != null && accountList.size() > 0) {
					setHintText(ChatController.getText(1018));
				}
				break;
			case 10:
				setHintText(ChatController.getText(1018));
				break;
			case 12:
			case 14:
				setRightText(ChatController.getText(1006));
				setHintText(ChatController.getText(1022));
				break;
			case 13:
			case 15:
				setRightText(ChatController.getText(1006));
				break;
			case 17:
			case 18:
			case 19:
				setRightText(ChatController.getText(1006));
				setHintText(ChatController.getText(1079));
				break;
			default:
				break;
		}
	}

	/**
	 * Runs the current mode's submit action. Most branches return right after showing a dialog or
	 * navigating, so any check that fails stops the action before anything is sent.
	 */
	public void stopPlayer() {
		switch (this.mode) {
			case 1:
				// Three connection requests follow for the contact's jid. Afterwards a navigator,
				// if one exists, receives onRequestHandled(1, returnEntry); otherwise the screen
				// stays as it is.
				app.getConnection().send(7, account.jid, "0", 0);
				app.getConnection().send(account.jid, (String) null, 0, (String[]) null);
				app.getConnection().send(5, account.jid, "0", 0);
				if (navigator != null) {
					navigator.onRequestHandled(1, returnEntry);
					return;
				}
				break;
			case 3: {
				// An unregistered third-party service opens account screen 25 for that service
				// instead of adding a contact.
				if (!selectedService.equals("nimbuzz") && !selectedService.equals("gtalk") && (registeredServices == null || registeredServices.indexOf(selectedService) == -1)) {
					app.showAccountScreenFor(25, selectedService);
					return;
				}
				// A service that is not a chat service shows only its label, and no field to confirm.
				if (!isChatService() && !selectedService.equals("nimbuzz")) {
					return;
				}

				// The empty-name check runs before any jid is built. On failure it focuses the
				// field and shows dialog 5503.
				if (usernameField.getText().trim().length() == 0) {
					selectItem(usernameField);
					app.showDialog(3, null, ChatController.getText(5503), this);
					return;
				}
				String jid = null;
				if (nimbuzzOption.isChecked() == true) {
					String u = usernameField.getText().trim();
					int pos = u.indexOf("@");
					if (pos != -1) {
						u = u.substring(0, pos);
					}
					jid = u + "@" + ChatController.getDomain();
				} else if (gtalkOption.isChecked() == true) {
					if (usernameField.getText().indexOf("@") == -1) {
						selectItem(usernameField);
						app.showDialog(3, null, ChatController.getText(5546), this);
						return;
					}
				}
				// Every service except nimbuzz uses the trimmed text unchanged here. The gtalk
				// branch above has already made sure that it contains an '@'.
				if (jid == null) {
					jid = usernameField.getText().trim();
				}
				if (!isValidEmailChars(jid)) {
					selectItem(usernameField);
					app.showDialog(3, null, ChatController.getText(5504), this);
					return;
				}
				// A transport address is needed for every service except nimbuzz, and for gtalk
				// only when "gtalk" is in registeredServices. An unregistered gtalk name is sent
				// as it was typed.
				boolean needsTransport = (!selectedService.equals("nimbuzz") && (!selectedService.equals("gtalk") || (registeredServices != null && registeredServices.indexOf("gtalk") != -1)));
				if (needsTransport) {
					String suffixedJid = jid.replace('@', '%');
					jid = suffixedJid + "@" + selectedService + "." + ChatController.getDomain();
				}

				// Refuses to add a jid that an existing contact already matches, naming that
				// contact in dialog 5533.
				Contact2[] contacts = app.getContacts();
				for (int i=0; i<contacts.length; i++) {
					if (contacts[i].matchesJid(jid)) {
						String displayName = contacts[i].getDisplayName();
						app.showDialog(3, null, ChatController.getFormattedText(5533, displayName), this);
						return;
					}
				}
				app.getConnection().send(5, jid, null, 0);
				app.goBack();
				return;
			}
			case 4: {
				// Three outcomes are possible. An empty field with an existing nickname clears the
				// nickname. A non-empty field that differs from the nickname sets the new one. In
				// any other case nothing is sent. The screen goes back in all three cases.
				String nickname = account.getNickname();
				if (statusField.getText().length() == 0 && nickname != null) {
					app.getConnection().send(account.jid, null, 0, account.groups);
					account.setNickname(null);
					app.updateContactInGroups(account);
				} else if (statusField.getText().length() > 0 && (nickname == null || (!nickname.equals(statusField.getText())))) {
					app.getConnection().send(account.jid, statusField.getText(), 0, account.groups);
					account.setNickname(statusField.getText());
					app.updateContactInGroups(account);
				}
				app.goBack();
				return;
			}
			case 5: {
				int selectionCount = selectionList.countChecked();
				if (selectionCount == 0) {
					app.showDialog(2, null, ChatController.getText(5530), this);
					return;
				}
				// choices[k] matches accountList element k, so selected collects the checked
				// contacts in list order and its length equals the checked count.
				boolean[] choices = selectionList.getChecked();
				Contact2[] selected = new Contact2[selectionCount];
				int q = 0;
				for (int k = 0; k < choices.length; ++k) {
					if (!choices[k])
						continue;
					selected[q] = (Contact2)accountList.elementAt(k);
					++q;
				}
				// The cache is flushed before the link request is sent. submitted is set before
				// the dialog appears, so the dialog's callback goes back rather than restoring
				// this screen.
				ChatController.flushCache();
				app.getConnection().send(selected, account);
				submitted = true;
				app.showDialog(2, null, ChatController.getText(5522), this);
				return;
			}
			case 6: {
				if (selectionList.countChecked() == 0) {
					app.showDialog(2, null, ChatController.getText(5530), this);
					return;
				}
				boolean[] choices = selectionList.getChecked();
				// Each checked linked account gets two requests for its jid. The index i connects
				// the checked flag to accounts[i].
				for (int i = 0; i < choices.length; ++i) {
					if (choices[i]) {
						app.getConnection().send(accounts[i].jid, null, 0, accounts[i].groups);
						app.getConnection().send(5, accounts[i].jid, "0", 0);
					}
				}
				app.goBack();
				return;
			}
			case 7:
			case 8:
			case 9:
				// With no loaded contacts the key does nothing, which also avoids touching a
				// selectionList that was never created.
				if (accountList != null && accountList.size() > 0) {
					int selectionCount = selectionList.countChecked();
					if (selectionCount == 0) {
						app.showDialog(3, null, ChatController.getText(5530), this);
						return;
					}
					if (mode == 9) {
						// The limit is one less than the account's retryCount. For example, with
						// retryCount 5 up to 4 contacts may be chosen, and a fifth produces dialog
						// 5531 showing "4".
						int groupLimit = app.getAccount().retryCount - 1;
						if (selectionCount > groupLimit) {
							String maxAllowed = String.valueOf(groupLimit);
							app.showDialog(3, null, ChatController.getFormattedText(5531, maxAllowed), this);
							return;
						}
					}
					boolean[] choices = selectionList.getChecked();
					// A temporary group named with text 5538 collects the checked contacts. The
					// mode then decides whether it is opened, loaded or joined.
					ContactGroup cg = new ContactGroup(ChatController.getText(5538));
					for (int i = 0; i < choices.length; ++i) {
						if (!choices[i])
							continue;
						cg.addContact(accountList.elementAt(i));
					}

					if (mode == 7) {
						app.getBoshChat().openGroup(cg);
					} else if (mode == 8) {
						app.getBoshChat().loadGroup(cg);
					} else if (mode == 9) {
						app.getBoshChat().joinGroup(cg, null, false);
					}
				}
				return;
			case 10:
				app.showRosterScreen();
				return;
			case 11: {
				if (selectionList.countChecked() == 0) {
					app.showDialog(2, null, ChatController.getText(5530), this);
					return;
				}
				// Assumes that the roster's current conversation is a group. The jids of the
				// checked linked accounts are sent together with that group's display name.
				ContactGroup cg = (ContactGroup) app.getRosterScreen().getCurrentConversation();
				String[] opts = new String[selectionList.countChecked()];
				int q = 0;
				boolean[] choices = selectionList.getChecked();
				for (int i = 0; i < choices.length; ++i) {
					if (choices[i]) {
						opts[q] = accounts[i].jid;
						++q;
					}
				}
				app.getConnection().send(cg.displayName, opts);
				app.showRosterScreen();
				return;
			}
			case 12:
				// The number is checked first and then the title, so only the first failure is
				// reported. An empty check means isEmpty on the raw field text.
				if (numberField != null && isEmpty(numberField.getText())) {
					app.showMessage(ChatController.getText(5554), true, false);
					return;
				}
				if (titleField != null && isEmpty(titleField.getText())) {
					app.showMessage(ChatController.getText(5556), true, false);
					return;
				}
				// Goes back before showing progress dialog 5557. setListener(app) comes before
				// send so that the reply reaches app and not this screen.
				app.goBack();
				app.showDialog(1, null, null, ChatController.getText(5557), this, null);
				app.getConnection().setListener(app);
				app.getConnection().send(new String[]{numberField.getText().trim()}, titleField.getText().trim(), languageCode);
				return;
			case 14:
				if (titleField != null && isEmpty(titleField.getText())) {
					app.showMessage(ChatController.getText(5556), true, false);
					return;
				}
				app.goBack();
				app.showDialog(1, null, null, ChatController.getText(5557), this, null);
				app.getConnection().setListener(app);
				app.getConnection().send(languageEntries, titleField.getText().trim(), languageCode);
				return;
			// The ChatUtil display for mode 17 leads to onListReceived, which opens the media form
			// with the selected contacts.
			case 17:
				if (selectionList.countChecked() != 0) {
					new ChatUtil(this).display();
					return;
				}
				app.showDialog(2, null, ChatController.getText(5530), this);
				return;
			case 18:
				if (selectionList.countChecked() == 0) {
					app.showDialog(2, null, ChatController.getText(5530), this);
					return;
				}
				app.openMediaFormWithFlags(30, null, false, getSelectedAccounts(), choiceIndex);
				return;
			case 19:
				if (selectionList.countChecked() == 0) {
					app.showDialog(2, null, ChatController.getText(5530), this);
					return;
				}
				app.confirmSnapshotRecipients(getSelectedAccounts());
				return;
			default:
				break;
		}
	}

	/**
	 * Handles the back key for each mode. Leaving the screen and returning to an earlier mode are
	 * handled per case.
	 */
	public void onBackKey() {
		switch (this.mode) {
			case 1:
				// Two connection requests for the contact's jid are sent before any navigation,
				// and they are sent on every path through mode 1.
				app.getConnection().send(8, account.jid, "0", 0);
				app.getConnection().send(6, account.jid, "0", 0);
				if (navigator != null) {
					navigator.onRequestHandled(1, returnEntry);
					return;
				}
				if (autoConnect) {
					app.goBack();
					return;
				}

				// For mode 1, a navigator takes precedence, then autoConnect. When rooms exist,
				// going back uses returnEntry, or 8 when returnEntry is still -1.
				if (ChatController.getPendingContactCount() > 0) {
					if (returnEntry == -1) {
						app.showMessageScreenFor(8);
						return;
					}

					app.showMessageScreenFor(returnEntry);
					return;
				}
				app.goBack();
				return;
			case 2:
			case 4:
			case 5:
			case 6:
			case 12:
			case 14:
				app.goBack();
				return;
			case 3:
				// Returns to the service picker only when right text has been set. The mode 2
				// toggles are rebuilt through updatePopup and resetAndRedraw.
				if (rightText != null) {
					mode = 2;
					updatePopup();
					resetAndRedraw();
				}
				break;
			case 7:
			case 8:
			case 9:
			case 17:
			case 18:
			case 19:

				switch(choiceIndex)
				{
					case 1: app.showRoomListMode(2);break;
					default:
						app.goBack();break;
				}

				return;
			case 11:
				app.showRosterScreen();
				return;
			case 13:
				// Returns from the language list to the entry form without changing languageCode.
				// The number and title saved by onSpecialKey come back when the form is rebuilt.
				mode = 12;
				updatePopup();
				updateFooterVisibility();
				resetAndRedraw();
				return;
			case 15:
				mode = 14;
				updatePopup();
				updateFooterVisibility();
				resetAndRedraw();
				return;
			default:
				break;
		}
	}

	/**
	 * Handles the special key. Modes 2, 12 and 14 move forward to the next step, modes 13 and 15
	 * return with the chosen language, and mode 1 opens the contact's profile when its link is
	 * checked.
	 */
	public void onSpecialKey() {
		switch (mode) {
			case 1:
				if (nimbuzzLink != null && nimbuzzLink.isChecked() && account.serviceType.equals("nimbuzz")) {
					app.requestProfile(account.jid, 3);
					return;
				}
				break;
			case 2:
				mode = 3;
				updatePopup();
				updateFooterVisibility();
				resetAndRedraw();
				return;
			case 12:
			case 14:
				// confirmOption is the underlined language link added by addLanguageRow. The typed
				// number and title are saved before the request because the rebuilt fields would
				// otherwise take their defaults.
				if (confirmOption != null && confirmOption.isChecked() ) {
					if (numberField != null && numberField.getText() != null) {
						numberText =  numberField.getText();
					}
					if (titleField != null && titleField.getText() != null) {
						titleText = titleField.getText();
					}

					app.showDialog(1, null, null, ChatController.getText(6048), this, null);
					app.getConnection().setListener(app);
					// The current mode is passed along with the request, and the list that comes
					// back is shown in mode 13 or 15 on the basis of that value.
					app.getConnection().requestLanguages(mode);
					return;
				}
				break;
			case 13:
			case 15: {
				Vector languageList = (Vector)data;
				if (languageList != null && languageList.size() > 0 && languageChoice != null) {
					// The selected row index is used to read the same Vector that filled the list,
					// so element 0 becomes the code and element 1 the name.
					String[] choice = (String[]) languageList.elementAt(languageChoice.getSelected());
					languageCode = choice[0];
					languageName = choice[1];
				}
				if (mode == 13) {
					mode = 12;
				} else if (mode == 15) {
					mode = 14;
				}
				// Switches back from 13 to 12 or from 15 to 14 and rebuilds the content, which
				// makes addLanguageRow show the newly chosen languageName.
				updateFooterVisibility();
				updatePopup();
				resetAndRedraw();
				break;
			}
			default:
				break;
		}
	}

	public void onPacket(int protocol, BoshChat bc) {}

	private void addTitleField() {
		// The title field allows 18 characters, and the default account name is cut to the same
		// length.
		titleField = new LabelledTextField(0, 20, 4, 4, 2, 2, this, currentFont, 0, 18, ChatController.getText(5549), textFont);
		// A saved title from before the language dialog has priority over the account-name
		// default.
		if (titleText == null) {
			// the own account's name, cut to the field's maximum length, is the default title
			String name = app.getCurrentAccount().name;
			if (name != null && name.length() > 18) {
				// For example, a 20-character account name keeps only its first 18 characters.
				name = name.substring(0, 18);
			}
			titleField.updateDisplayText(name);
		} else {
			titleField.updateDisplayText(titleText);
		}
		addItem(titleField);
	}

	/**
	 * Fills languageCode and languageName from the platform language on first use, then adds a
	 * label showing the language followed by a focused underlined link that onSpecialKey uses to
	 * open the language list.
	 */
	private void addLanguageRow(String text) {

		if (languageCode == null) {
			String platformLanguage = Nimbuzz.getLanguage();

			// Maps the two-letter platform language to a three-letter code and an English name.
			// Any language without a mapping falls back to "eng" and "English".
			if (platformLanguage.equals("en")) {
				languageCode = "eng";
				languageName = "English";
			} else if (platformLanguage.equals("it")) {
				languageCode = "ita";
				languageName = "Italian";
			} else if (platformLanguage.equals("es")) {
				languageCode = "spa";
				languageName = "Spanish";
			} else if (platformLanguage.equals("pt")) {
				languageCode = "por";
				languageName = "Portuguese";
			} else if (platformLanguage.equals("fr")) {
				languageCode = "fra";
				languageName = "French";
			} else if (platformLanguage.equals("nl")) {
				languageCode = "nld";
				languageName = "Dutch";
			} else if (platformLanguage.equals("de")) {
				languageCode = "deu";
				languageName = "German";
			} else {
				languageCode = "eng";
				languageName = "English";
			}
		}

		addItem(new TextLabel(0, 20, 8, 4, 2, 2, this, text + ": " + languageName, currentFont));
		confirmOption = new ToggleItem(0, 20, 4, 0, 2, 2, this,  Font.getFont(this.currentFont.getFace(), Font.STYLE_UNDERLINED, this.currentFont.getSize()), null, null, null, ChatController.getText(5553));  
		confirmOption.setFocused(true);
		addItem(confirmOption);
	}

	/**
	 * Status 0 loads with getAccountList(true) and keeps contacts for which isNimbuzzAway is true.
	 * Status 1 loads with false and keeps chattable contacts. Status 2 loads with false and keeps
	 * contacts for which isNimbuzzAway is true. Any other status leaves an empty Vector.
	 */
	private void loadAccounts(int status) {
		// Cleared first so that a null or empty source leaves accountList null, which is the
		// signal callers use to skip building a selection list.
		accountList = null;
		Vector rosterList;
		boolean flag = false;
		if (status == 0)
			flag = true;

		rosterList = app.getAccountList(flag);
		if (rosterList == null || rosterList.size() <= 0)
			return;

		accountList = new Vector();
		Contact2 account;
		for (Enumeration e = rosterList.elements(); e.hasMoreElements(); ) {
			account = (Contact2) e.nextElement();
			if (account == null)
				continue;

			if ((status == 1) && 
					account.isChattable()) {
				accountList.addElement(account);
			}
			else if ((status == 0) || (status == 2)) {
				if (account.isNimbuzzAway()) {
					accountList.addElement(account);
				}
			}
		}
	}

	/**
	 * Maps the checked rows to contacts through accountList indices. The array length equals
	 * countChecked, so the flags and the count must describe the same list.
	 */
	private Contact2[] getSelectedAccounts() {
		boolean[] choices = selectionList.getChecked();
		Contact2[] selected = new Contact2[selectionList.countChecked()];
		int q = 0;
		for (int i = 0; i < choices.length; ++i) {
			if (!choices[i]) continue;
			selected[q] = (Contact2)accountList.elementAt(i);
			++q;
		}
		return selected;
	}

	public void setY(int position) {
		switch (mode) {
			case 5:
				// After a successful link request in mode 5, the screen goes back instead of
				// showing the previous view. setX and setC repeat this rule and must stay
				// consistent.
				if (submitted) {
					app.goBack();
					return;
				}
				app.restoreScreen();
				return;
		}
		app.restoreScreen();
	}

	/**
	 * The same rule as setY for mode 5. For modes 17 to 19 nothing happens, so the current screen
	 * stays in place.
	 */
	public void setX(int x) {
		switch (mode) {
			case 5:
				if (submitted) {
					app.goBack();
					return;
				}
				app.restoreScreen();
				return;
			case 17:
			case 18:
			case 19:
				return;
		}
		app.restoreScreen();
	}

	/**
	 * Only statuses 2 and 3 have any effect. Every other status returns immediately without
	 * navigating.
	 */
	public void setC(int status) {
		if (status != 2 && status != 3) {
			return;
		}
		switch (mode) {
			case 5:
				if (submitted) {
					app.goBack();
					return;
				}
				app.restoreScreen();
				return;
		}
		app.restoreScreen();
	}

	/**
	 * The screen is restored first. Only mode 17 goes on to open the media form, passing true for
	 * list type 3 and false for any other type.
	 */
	public void onListReceived(int type, Vector list) {
		this.app.restoreScreen();
		if (this.mode == 17) {
			boolean isRootList;
			if (type == 3) {
				isRootList = true;
			} else {
				isRootList = false;
			}
			this.app.openMediaFormWithFlags(0, list, isRootList, getSelectedAccounts(), choiceIndex);
		}
	}

	public void onRosterLoaded(UserProfile[] items) {}

	/**
	 * Jumps the selection to the first row that indexOfPrefix matches for the given text. Nothing
	 * happens when there is no list, no rows, or no match, and a repaint is requested only after a
	 * match.
	 */
	public synchronized void onMessage(String ch) {
		if (selectionList == null) {
			return;
		}
		String[] text = selectionList.getRotatedItems();
		if (text == null) {
			return;
		}
		int match = indexOfPrefix(text, ch);
		if (match != -1) {
			selectionList.setIndex(match);
			selectionList.ensureSelectionVisible();
			app.requestRepaint();
		}
	}

	public void onMessage(byte[] bytes) {}

	public void onDataReceived(byte[] data, long totalBytes) {}

	/**
	 * Adds the popup level back to contentHeight, reversing onStart, then resizes the list and
	 * scrolls it to the top. The two methods must run in pairs or the height drifts.
	 */
	public synchronized void onStop() {
		contentHeight += this.popup.getLevel();
		if (selectionList != null) {
			selectionList.setHeight(contentHeight);
			selectionList.setScrollOffset(0);
			selectionList.ensureSelectionVisible();
		}
	}

	public synchronized void onStart() {
		contentHeight -= this.popup.getLevel();
		if (selectionList != null) {
			selectionList.setHeight(contentHeight);
		}
	}

	/**
	 * Only a SecurityException produces a message, 12515. All other exceptions are ignored.
	 */
	public void onError(Exception exception) {
		if (exception instanceof SecurityException) {
			this.app.showMessage(ChatController.getText(12515), false, false);
		}
	}

	public void onErrorWithFlag(Exception ex, boolean safe) {}

	public void onConnected() {}

	public void onDisconnected() {}

	public void paintOverlay(Graphics g) {}

	/**
	 * Modes 1 and 10 hide the footer hint and all other modes show it. releasePlayer may override
	 * this later for mode 1 and for the list modes whose list is missing.
	 */
	private void updateFooterVisibility() {
		switch (mode) {
			case 1:
			case 10:
				showHint = false;
				break;
			default:
				showHint = true;
				break;
		}
	}

	/**
	 * List modes get a new, enabled Command2 on every call. For other modes an existing popup is
	 * only disabled and stays in place, so onStart and onStop can still read its level.
	 */
	private void updatePopup() {
		switch (mode) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 17:
			case 18:
			case 19:
				popup = new Command2(1, currentFont, bottomHeight, this);
				popup.setEnabled(true);
				break;
			default:
				if (popup == null) {
					break;
				}
				popup.setEnabled(false);
		}
	}

	/**
	 * When a selection list exists, it alone decides the total height and the scroll offset,
	 * through getMax and getPhase.
	 */
	public int getTotalHeight() {
		if (selectionList != null) {
			return selectionList.getMax();
		}
		return super.getTotalHeight();
	}

	public int getScrollOffset() {
		if (selectionList == null) {
			return super.getScrollOffset();
		}
		return selectionList.getPhase();
	}

	/**
	 * Non-localized "unknown" is returned unless subscriptionType is 3 or 1. Otherwise
	 * lastFocusable 2 or 7 is refined by firstFocusable 2, 3 or 4 into 5510, 5511 or 5512 (else
	 * 5509), lastFocusable 3 gives 5508, and any other value gives 5515.
	 */
	private String getContactTypeLabel(BaseScreen2 clientResource) {
		if (account.subscriptionType != 3 && account.subscriptionType != 1) {
			return "unknown";
		}
		switch (clientResource.lastFocusable) {
			case 2:
			case 7:
				if (clientResource.firstFocusable == 2)
					return ChatController.getText(5510);

				if (clientResource.firstFocusable == 3)
					return ChatController.getText(5511);

				if (clientResource.firstFocusable == 4)
					return ChatController.getText(5512);

				return ChatController.getText(5509);

			case 3:
				return ChatController.getText(5508);
		}
		return ChatController.getText(5515);
	}

	/**
	 * For subscription types 3 and 1, presence codes 1 to 5 map to 5509, 5510, 5511, 5512 and
	 * 5508. Code 0 and every other value give 5515, as do all other subscription types.
	 */
	private String getAccountTypeLabel() {
		String unknownLabel = ChatController.getText(5515);
		if (account.subscriptionType != 3 && account.subscriptionType != 1) {
			return unknownLabel;
		}
		switch (account.getPresenceCode()) {
			case 0:
				return ChatController.getText(5515);

			case 1:
				return ChatController.getText(5509);

			case 2:
				return ChatController.getText(5510);

			case 3:
				return ChatController.getText(5511);

			case 4:
				return ChatController.getText(5512);

			case 5:
				return ChatController.getText(5508);
		}
		return unknownLabel;
	}

	public int getMode() {
		return mode;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Only stores the mode. The caller must refresh the popup and footer and rebuild the content
	 * for the new mode to show.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * These services get a username field in mode 3 when present in registeredServices. Other
	 * non-"nimbuzz" services only get an explanatory label.
	 */
	private boolean isChatService() {
		if (selectedService.equals("yahoo") || selectedService.equals("live") || selectedService.equals("gtalk")
			|| selectedService.equals("icq") || selectedService.equals("aim") || selectedService.equals("myspace")
			|| selectedService.equals("xmpp")) {
			return true;
		}
		return false;
	}

	/**
	 * Repeats the MultiME registration made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ee");
	}

	/**
	 * Clears the mode 3 state shared by all instances. Mode 3 then needs a checked service option
	 * before selectedService is usable again.
	 */
	public static void staticSuperCleaningRoutine() {
		registeredServices = null;
		selectedService = null;
	}

	/**
	 * Static, so a value set while one instance builds mode 3 is also seen by that instance's key
	 * handlers and by every other instance until staticSuperCleaningRoutine clears it.
	 */
	private static Vector registeredServices;
	private static String selectedService;
}
