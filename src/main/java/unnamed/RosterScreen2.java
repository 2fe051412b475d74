/*
 * Shows the roster's contact groups as a sorted list with per-group counts and action popups, and
 * in a second mode shows a checklist for editing one group's members. The field mode chooses the
 * behaviour: 2 is the group list and 1 is the member editor. releasePlayer builds the items for
 * the current mode, stopPlayer commits the checklist, and both ways out of mode 1 switch back to
 * mode 2 and call resetAndRedraw. Creating, renaming and deleting a group go through text-box and
 * dialog callbacks (onText, setC), with pendingCommand recording which flow is waiting. Every
 * membership change rewrites each affected Contact2's groups array and sends jids, nicknames and
 * group arrays in one updateRoster call.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Most of the connection callbacks are empty here; only onListReceived, onMessage(String),
 * onPopupDismissed, onText and setC act.
 */
public class RosterScreen2 extends BaseScreen2 implements TextCallback, Callback2, IntCallback, ResultListener {

	
	/**
	 * Static, so icons loaded by one mode-2 instance are shared by every instance. Collapsed
	 * default groups use allIcon and other collapsed groups use groupChatIcon.
	 */
	private static Image allIcon, groupChatIcon;
	/**
	 * Only the values 1 (member editor) and 2 (group list) are handled; every switch on mode
	 * ignores any other value.
	 */
	private int mode;
	/**
	 * The group being edited or acted on. onPopupDismissed replaces it with the highlighted group
	 * before it dispatches.
	 */
	private ContactGroup contact;
	/**
	 * Parallel to the rows added by loadContacts: element i is the ContactGroup behind row i, so
	 * selectedIndex indexes it directly.
	 */
	private Vector rosterItems;
	/**
	 * Stays null until releasePlayer runs in mode 1, which is why onStart, onStop, onMessage and
	 * the height getters check for null.
	 */
	private OptionList rosterList;
	// contacts offered for selection while editing the members of a group
	private Vector allContacts;
	
	/**
	 * Maps a group name to its service icon. The capacity of 18 matches the 18 service names
	 * tested in loadContacts.
	 */
	private static Hashtable imageCache;

	static {
		// staticClinitSuperClone repeats these two steps to rebuild the state that
		// staticSuperCleaningRoutine clears.
		MultiME.classLoaded("t");
		imageCache = new Hashtable(18);
	}
	
	/**
	 * Mode 1 needs a contact, because releasePlayer and stopPlayer read it. The other constructor
	 * leaves contact null.
	 */
	public RosterScreen2(int mode, ContactGroup contact) {
		this.mode = mode;
		this.contact = contact;
		setup();
		
	}
	
	public RosterScreen2(int mode) {
		this.mode = mode;
		setup();
	}

	/**
	 * The popup is chosen before the icons load. The icons load only when the screen is built in
	 * mode 2.
	 */
	private void setup() {
		initMenu();
		super.showHint = true;
		switch(mode) {
			case 2:
				allIcon = ChatController.loadImage("all");
				groupChatIcon = ChatController.loadImage("groupchat");
			break;
			
		}
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Must be set before releasePlayer runs in mode 1, which reads contact.name and its members.
	 */
	public void setContact(ContactGroup contact) {
		this.contact = contact;
	}

	/**
	 * Synchronized with onMessage, onStart and onStop, so the items are not rebuilt while those
	 * touch the list.
	 */
	public synchronized void reload() {
		super.clearItems();
		loadContacts();
		super.updateFocus();
	}

	/**
	 * Builds one ToggleItem per group in sorted order and hides empty non-default groups. Those
	 * empty groups are deleted from ChatController.groups only after every row is built.
	 */
	private void loadContacts() {
			setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getText(5534)));
			
			Vector groups = ChatController.groups;
			Vector toBeRemoved = new Vector(groups.size());
			rosterItems = new Vector(groups.size());

			if(groups.size() > 0) {
				// keep the groups sorted by inserting each one at its binary-searched position
				Vector list = new Vector(groups.size());
				for(int i=0; i<groups.size(); i++) {
					Component c = (Component)groups.elementAt(i);
					// Components that are not ContactGroup are skipped and get no row.
					if(c instanceof ContactGroup) {
						ContactGroup g = (ContactGroup) c;
						if(list.size() == 0) {
							list.addElement(g);
						} else {
				            int low = 0;
				            int high = list.size() - 1;
				            int index = 0;

				            while (low <= high) {
				                index = (low + high)/2;
				                ContactGroup midVal = (ContactGroup) list.elementAt(index);
								if ( (g.compareGroups(midVal)) <= 0) {
									high = index-1;
								} else {
									low = index+1;
								}
				            }
				            list.insertElementAt(g, low);
						}
					}
				}
				
				for(int i=0;i<list.size();i++) {
					ContactGroup contact = (ContactGroup)list.elementAt(i);
					int membersCount = contact.getContactCount();
					// The default group stays even with zero members. Any other empty group is
					// queued for deletion and gets no row.
					if(!contact.isDefaultGroup() && membersCount == 0 ) {
						toBeRemoved.addElement(contact);
						continue;
					}
					StringBuffer line = new StringBuffer(100);
					Image icon = null;
					// When isExpanded() is true, the row shows a service icon and
					// Contact2.serviceDisplayName. Otherwise it shows allIcon or groupChatIcon and
					// the raw name.
					if(contact.isExpanded()) {						
						String group = contact.name;
						java.lang.Object obj = imageCache.get(group);
						// On a cache miss the icon is loaded by exact group name. A name matching
						// none of the listed services leaves icon null, so nothing is cached and
						// the lookup repeats on every load.
						if (obj == null) {
							if (group.equals("nimbuzz")) {
								icon = app.getResources().loadImage("nimbuzzonline");
							} else if (group.equals("aim")) {
								icon = app.getResources().loadImage("aimonline");
							} else if (group.equals("icq")) {
								icon = app.getResources().loadImage("icqonline");
							} else if (group.equals("live")) {
								icon = app.getResources().loadImage("msn-network");
							} else if (group.equals("gtalk")) {
								icon = app.getResources().loadImage("gtalkonline");
							} else if (group.equals("yahoo")) {
								icon = app.getResources().loadImage("yahooonline");
							} else if (group.equals("skype")) {
								icon = app.getResources().loadImage("skypeonline");
							} else if (group.equals("hyves")) {
								icon = app.getResources().loadImage("hyvesonline");
							} else if (group.equals("xmpp")) {
								icon = app.getResources().loadImage("xmpponline");
							} else if (group.equals("studivz")) {
								icon = app.getResources().loadImage("studivzonline");
							} else if (group.equals("gadugadu")) {
								icon = app.getResources().loadImage("gadugaduonline");
							} else if (group.equals("schuelervz")) {
								icon = app.getResources().loadImage("schuelervzonline");
							} else if (group.equals("myspace")) {
								icon = app.getResources().loadImage("myspaceonline");
							} else if (group.equals("facebook")) {
								icon = app.getResources().loadImage("facebookonline");
							} else if (group.equals("twitter")) {
								icon = app.getResources().loadImage("twitteronline");
							} else if (group.equals("giovani")) {
								icon = app.getResources().loadImage("giovanionline");
							} else if (group.equals("mailru")) {
								icon = app.getResources().loadImage("mailruonline");
							} else if (group.equals("sonico")) {
								icon = app.getResources().loadImage("sonicoonline");
							}
							// Hashtable rejects null values
							if (icon != null) {
								imageCache.put(group, icon);
							}
						} else {
							icon = (Image)obj;
						}
						line.append(Contact2.serviceDisplayName(contact.name));
					} else {
						if(contact.isDefaultGroup()) {
							icon = allIcon;
						} else {
							icon = groupChatIcon;
						}
						line.append(contact.name);
					}
					// The label becomes "name (pending/members)". For example, 2 pending contacts
					// among 5 members gives "Work (2/5)".
					line.append(" (").append(contact.countPendingContacts());
					line.append("/").append(membersCount).append(")");
					
					ToggleItem item = new ToggleItem(0, 20, 1, 0, 2, 2, this, currentFont, icon, null , null, line.toString());
					addItem(item);
					// Appended together with addItem so that row indices and rosterItems indices
					// stay aligned.
					rosterItems.addElement(contact);
				}
							
				
			}
			// Recomputed on every load. It controls whether the account-dependent menu entries are
			// enabled.
			hasAccounts = app.getContacts().length >0;
			// Deferred until after the loops, so the rows already built and the vector being
			// scanned are unaffected.
			if(toBeRemoved.size() != 0) {
				for(int i=0; i<toBeRemoved.size(); i++) {
					groups.removeElement(toBeRemoved.elementAt(i));
				}
			}
			
	}
	
	public boolean consumesKey(int keyCode, int action) {
		return false;
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * These connection and roster events are ignored by this screen.
	 */
	public void onMessage(byte[] message) {
	}
	
	public void onDataReceived(byte[] message, long total) {
	}
	
	public void onConnected() {
	}
	
	public void onDisconnected() {
	}
	
	public void onError(Exception e) {
	}
	
	public void onErrorWithFlag(Exception e, boolean flag) {
		
	}
	
	public void onRosterLoaded(UserProfile[] contacts) {	
	}
	
	public void onPacket(int type, BoshChat packet) {
	}
	
	
	/**
	 * Acts only while pendingCommand is 9, set by the Members action. A list type of 3 passes
	 * removeCompletely as true, together with the group's available contacts as targets.
	 */
	public void onListReceived(int type, java.util.Vector list) {
		app.requestRepaint();
		switch(pendingCommand) {
			case 9: {
				boolean removeCompletely = type == 3;
				Contact2[] targets = contact.getAvailableContacts();
				app.openMediaFormWithFlags(0, list, removeCompletely, targets, 1);
			}
			break;
		}

	}
	/**
	 * Starts true, so account-gated entries are enabled until the first loadContacts checks the
	 * accounts.
	 */
	private boolean hasAccounts = true;
	/**
	 * Moves the checklist selection to the entry that BaseScreen2.indexOfPrefix finds for the
	 * received text and scrolls it into view. A result of -1 leaves the selection as it is.
	 */
	public synchronized void onMessage(String message) {
		if( rosterList != null) {
			String[] rosterItems = rosterList.getRotatedItems();
			if( rosterItems != null) {
				int index = BaseScreen2.indexOfPrefix(rosterItems, message);
				if ( index != -1) {
					rosterList.setIndex(index);
					rosterList.ensureSelectionVisible();
					app.requestRepaint();
				}
			}
		}
	}
	
	/**
	 * Shrinks the list by the popup bar height so the bar does not cover the last rows.
	 */
	public synchronized void onStart() {
		// Must be paired with onStop, which adds back the same bar height.
		contentHeight -= popup.getBarHeight();
		if( rosterList != null) {
			rosterList.setHeight(contentHeight);
		}
	}
	
	/**
	 * Also resets the scroll to the top and then re-reveals the selection, since the taller list
	 * can show more rows.
	 */
	public synchronized void onStop() {
		contentHeight += popup.getBarHeight();
		if( rosterList != null) {
			rosterList.setHeight(contentHeight);
			rosterList.setScrollOffset(0);
			rosterList.ensureSelectionVisible();
		}
	}
	
	/**
	 * In mode 1 the scrollable extent comes from the checklist's getMax instead of the base
	 * screen.
	 */
	public int getTotalHeight() {
		switch(mode){
			case 1:{
				if (rosterList == null) {
					return super.getTotalHeight();
				}
				return rosterList.getMax();
			}
		}
		return super.getTotalHeight();
	}
	/**
	 * In mode 1 the offset comes from the checklist's getPhase, so it stays consistent with
	 * getTotalHeight.
	 */
	public int getScrollOffset() {
		switch(mode){
			case 1:{
				if (rosterList != null) {
					return rosterList.getPhase();
				}
				return super.getScrollOffset();
			}
		}
		return super.getScrollOffset();
	}

	/**
	 * popup exists only in mode 1. releasePlayer calls this again so the popup follows mode
	 * changes.
	 */
	private void initMenu() {

		switch(mode) {
			case 1: {
				popup = new Command2(1, currentFont, bottomHeight, this);
				popup.setVisible(true);
			} break;
			default: {
				popup = null;
			} break;
		}
		
	}
	
	/**
	 * The oldX argument is not read; any call just restores the previous screen.
	 */
	public void setX(int oldX) {
		app.restoreScreen();
	}
	public void setY(int oldY) {
		
	}
	public  void paintOverlay(Graphics g) {
	}
	
	/**
	 * In mode 1, unconfirmed check changes are discarded, since membership changes only in
	 * stopPlayer. A group still empty is dropped before returning to the list.
	 */
	public void onBackKey() {
		switch(mode) {
			case 1: {
				//remove group with no members
				if(contact.getContactCount() == 0) {
					ChatController.groups.removeElement(contact);
				}

				// Switches to the group list before resetAndRedraw, so the redraw runs in mode 2.
				mode = 2;
				resetAndRedraw();
				break;
			}
			case 2: {
				// In mode 2, Back leaves this screen.
				app.goBack();
				return;
			}
		}
	}

	/**
	 * In mode 2, opens the popup for the highlighted group: select it (type 1), a separator, Group
	 * actions (type 4) and Manage group (type 5).
	 */
	public void onSpecialKey() {
		switch(mode) {
			case 2: {
				Component obj = (Component)rosterItems.elementAt(selectedIndex);
				if(obj instanceof ContactGroup) {
					Command2[] actionItems = new Command2[4];
					//Entries->Members
					ContactGroup cg = (ContactGroup)obj;
					// The BoshChat target is set here because cases 6 to 8 in onPopupDismissed
					// only set a state and call open, so they act on this group.
					app.getBoshChat().setTarget(obj);
					app.getBoshChat().clearSelection();	
					// The default group is recognized by its localized name, text 10004, rather
					// than by isDefaultGroup.
					boolean isDefaultGroup = obj.name.equals(ChatController.getText(10004));
					actionItems[0] = new Command2(1, ChatController.getFormattedText(4078, obj.name),null, true, false);
					int index =1;
					actionItems[index++] = new Command2(false);
					// Group actions gets !cg.isExpanded(). Manage group also requires that the
					// group is not the default group.
					actionItems[index++] = new Command2(4, "@#Group actions", null, !cg.isExpanded(), true);
					actionItems[index++] = new Command2(5, "@#Manage group",null, !isDefaultGroup && !cg.isExpanded(), true);
					pushPopupStack(Command2.buildPopup(actionItems, this, this, obj.name));
				}
			}
			break;
		}
	}
	

	/**
	 * Re-reads the highlighted group into contact first, so each action below applies to the row
	 * the user chose, then dispatches on the command type.
	 */
	public void onPopupDismissed(Command2 result) {
		if( rosterItems.elementAt(selectedIndex) instanceof ContactGroup ) {
			contact = (ContactGroup)rosterItems.elementAt(selectedIndex);
		}
		switch(result.type) {
			case 1:	{
				contact.enabled = true;
				// Makes this group the current one for ChatController before leaving the screen.
				ChatController.currentGroup = contact;
				app.goBack();
			} break;
			case 2:	{
				pendingCommand = 2;
				// The typed name comes back through onText with pendingCommand 2.
				app.openTextBox(null, this, ChatController.getText(551), null, 25, 0, false, null, null, false);
			} break;
			
			case 3: {
				// Builds the submenu for the default group, found again by its localized name.
				// Nothing opens if that group is missing.
				ContactGroup defaultGroup = ChatController.findGroup(ChatController.getText(10004));
				if (defaultGroup != null) {
					app.getBoshChat().setTarget(defaultGroup);
					app.getBoshChat().clearSelection();
					boolean activatePopupItem = defaultGroup.hasOnlineContacts();
					boolean activatePopupMessage = defaultGroup.hasFilteredContacts();
					boolean activatePopupMail = defaultGroup.hasUnreadMessages();
					RosterScreen screen = app.getRosterScreen();
					String group_menu_label = ChatController.getText(4016);
					if (screen != null) {
						// The label switches from text 4016 to 4017 when the group's name is
						// already an item on the roster screen.
						boolean inFav = screen.findItemById(defaultGroup.name) != null;
						if (inFav) {
							group_menu_label = ChatController.getText(4017);
						}
					}
					// Items 7 and 8 are always present; item 6 is added only when Nimbuzz is
					// enabled. That gives 2 or 3 slots.
					int size = 2;
					if(Nimbuzz.isEnabled()) {
						size++;
					}
					Command2[] actionItems = new Command2[size];
					int index = 0;
					if(Nimbuzz.isEnabled()) {
						actionItems[index++] = new Command2(6, ChatController.getText(4010), null, hasAccounts && activatePopupItem, false);	
					}
					actionItems[index++] = new Command2(7, group_menu_label, null, hasAccounts && activatePopupMessage, false);	
					actionItems[index++] = new Command2(8, ChatController.getText(4012), null, hasAccounts && activatePopupMail, false);
					openNestedPopup(actionItems, result, null);
				}
			} break;
			case 4: {
				boolean activatePopupItem = contact.hasOnlineContacts();
				boolean activatePopupMessage = contact.hasFilteredContacts();
				boolean activatePopupMail = contact.hasUnreadMessages();
				// size counts the optional Nimbuzz item, item 7, and the optional vibration and
				// AMR items, and the array adds 2 more slots for items 8 and 9. Example: Nimbuzz
				// enabled, vibration supported, no AMR gives size 3 and 5 slots: items 6, 7, 8, 9
				// and 10.
				int size = 0;
				if(Nimbuzz.isEnabled()) {
					size++;
				}
				size++;
				boolean active = false;
				if(app.supportsVibration) {
					size++;
					active = true;
				}
				boolean muted = false;
				if(app.amrSupported) {
					size++;
					muted = true;
				}
				// Items 9, 10 and 11 are enabled only when the group has visible contacts.
				boolean options = contact.hasVisibleContacts();
				RosterScreen screen = app.getRosterScreen();
				String group_menu_label = ChatController.getText(4016);
				if (screen != null) {
					boolean inFav = screen.findItemById(contact.name) != null;
					if (inFav) {
						group_menu_label = ChatController.getText(4017);
					}
				}
				int index = 0;
				Command2[] actionItems = new Command2[2 + size];
				if(Nimbuzz.isEnabled()) {
					actionItems[index++] = new Command2(6, ChatController.getText(4010), null, activatePopupItem, false);	
				}
				actionItems[index++] = new Command2(7, group_menu_label, null, activatePopupMessage, false);	
				actionItems[index++] = new Command2(8, ChatController.getText(4012), null, activatePopupMail, false);
				actionItems[index++] = new Command2(9, ChatController.getText(600), null, options, false);
				if(active){
					actionItems[index++] = new Command2(10, ChatController.getText(4090), null, options, false);	
				}
				
				if(muted) {
					actionItems[index++] = new Command2(11, ChatController.getText(4095), null, options, false);	
				}
				pushPopup(actionItems, result, null);
			} break;
			case 5: {
				int index = 0;
				Command2[] actionItems = new Command2[3];

	            // Item 12 needs accounts; rename (13) and delete (14) are always enabled.
	            actionItems[index++] =  new Command2(12, ChatController.getText(1051), null, hasAccounts, false);
	            actionItems[index++] =  new Command2(13, ChatController.getText(549), null, true, false);
	            actionItems[index++] =  new Command2(14, ChatController.getText(4038), null, true, false);
	            pushPopup(actionItems, result,null);
			} break;
			case 6:
				if( Nimbuzz.isEnabled() ) {
					BoshChat.setState(3);
					app.getBoshChat().open();
				}
			break;
			case 7:
				BoshChat.setState(1);
				app.getBoshChat().open();
			break;
			case 8:
				BoshChat.setState(2);
				app.getBoshChat().setRequestId(1);
				app.getBoshChat().open();
			break;
			case 9:
				// pendingCommand records which flow is waiting. onListReceived, setC and
				// onText branch on it.
				pendingCommand = 9;
				app.setContactsSnapshot(null);
				if(contact.isDefaultGroup()) {
					// The default group goes to a settings page; any other group opens a ChatUtil
					// for this screen.
					app.showSettingsPage(17, 1);
				} else {
					new ChatUtil(this).display();
				}
			break;
			case 10:{
				// Item 10 branches the same way: settings page 18 for the default group, otherwise
				// a media form of kind 30 aimed at the group's available contacts.
				if(contact.isDefaultGroup()) {
					app.showSettingsPage(18, 1);
				} else {
					Contact2[] target = contact.getAvailableContacts();
					app.openMediaFormWithFlags(30, null, false, target, 1);
				}
			} break;
			case 11: {
				
				if(!contact.isDefaultGroup()) {
					
					Contact2[] selected = contact.getAvailableContacts();
					// The selection is stored as the pending roster list before the camera check;
					// recipients are confirmed only when the check passes.
					app.setPendingRosterList(selected);
					if(app.checkCameraAccess(false)) {
						app.confirmSnapshotRecipients(selected);
						
					}
					
				} else {
					if(app.checkCameraAccess(true)) {
						app.showSettingsPage(19, 1);	
					}
				}
			} break;
			case 12: {
				app.showGroupList(1, contact);
			} break;
			case 13: {
				pendingCommand = 13;
				// The text box is pre-filled with the current name, and onText handles the answer
				// as a rename.
				app.openTextBox(null, this, ChatController.getText(549), contact.name,
						25, 0, false, null, null, false);
				} break;
			case 14: {
				pendingCommand = 14;
				// The confirmation result arrives in setC with pendingCommand 14.
				app.showDialog(7, null, ChatController.getFormattedText(10003, contact.name), this);
				} break;
		}
		
	}

	/**
	 * Builds the screen for the current mode: in mode 1 a checklist of every account with current
	 * members pre-checked, in mode 2 the group rows and their menu.
	 */
	public void releasePlayer() {
		// Resets progress to -1 before building.
		super.progress = -1;
		switch(mode) {
			case 1: {
				setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(550, contact.name)));
				rosterList = new OptionList(BaseScreen2.screenWidth, contentHeight, 4, this, 1, currentFont);
				addItem(rosterList);
				rosterList.setTitle(ChatController.getText(10002), currentFont);
				// The order of allContacts defines the list indices. stopPlayer maps checked
				// states back through this same vector, so it must stay unchanged until confirm.
				allContacts = app.getAccountList(false);
				int size = allContacts.size();
				String[] labels = new String[size];
				for(int i=0; i<size; i++) {
					Contact2 c = (Contact2)allContacts.elementAt(i);
					labels[i] = c.getDisplayName();
					// Contacts from other services get their service name appended, "displayName
					// (serviceName)", so same-named accounts stay distinguishable.
					if(!c.serviceType.equals("nimbuzz")) {
						labels[i] = new StringBuffer().append(c.getDisplayName()).append(" (").append(c.serviceName).append(")").toString();
					}
				}
				rosterList.setItems(labels);
				Vector members = contact.getContacts();
				int membersCount = members.size();
				for(int i=0; i<membersCount; i++) {
					Contact2 c = (Contact2)members.elementAt(i);
					// Members missing from allContacts get no entry, so stopPlayer never sees them
					// as unchecked.
					int index = allContacts.indexOf(c);
					if(index != -1) {
						rosterList.setChecked(index, true);
					}
				}
			} break;
			case 2:
				loadContacts();
			break;
		}
		switch(mode) {
			case 1:
				setHintText(ChatController.getText(1018));
				setRightText(ChatController.getText(1007));
			break;
			case 2: {
				int index = 0;
				Command2[] menuItems = new Command2[3];
				// New group (type 2) is enabled only when accounts exist; type 3 opens the
				// default-group submenu in onPopupDismissed.
				menuItems[index++] = new Command2(2, ChatController.getText(4003), null, hasAccounts, false);
				menuItems[index++] = new Command2(false);
				menuItems[index++] = new Command2(3, ChatController.getText(1005), null, true, true);
				setPopups(menuItems);
				setHintText(ChatController.getText(1001));
				setRightText(ChatController.getText(1006));
			} break;
		}
		initMenu();
	}

	/**
	 * Commits the checklist in mode 1: unchecked members leave the group, newly checked contacts
	 * join it, and all changed contacts go out in a single roster update.
	 */
	public void stopPlayer() {
		switch(mode) {
			case 1: {
				Vector members = contact.getContacts();
				// Checked flags are mapped back to contacts by index through allContacts, the same
				// vector that supplied the labels.
				Vector selected = new Vector(rosterList.countChecked());
				boolean[] checked = rosterList.getChecked();
				for(int i=0; i<checked.length; i++) {
					if(checked[i]) {
						selected.addElement(allContacts.elementAt(i));
					}
				}
				int i = 0;
				Vector changed = new Vector();
				// members that were unchecked leave the group
				while(i < members.size()) {
					Contact2 c = (Contact2)members.elementAt(i);
					if(selected.indexOf(c) == -1) {
						// The contact's group list is rebuilt without this group's name. For
						// example, {"Work","Friends"} with group "Work" becomes {"Friends"}. A
						// contact in fewer than two groups ends with groups set to null.
						if(c.groups.length >= 2) {
							int count = 0;
							String[] remaining = new String[c.groups.length - 1];
							for(int j=0; j<c.groups.length; j++) {
								if(!c.groups[j].equals(contact.name)) {
									remaining[count] = c.groups[j];
									count++;
								}
							}
							c.groups = remaining;
						} else {
							c.groups = null;
						}
						contact.removeContact(c);
						changed.addElement(c);
						continue;
					}
					i++;
				}
				// newly checked contacts join the group
				int size = selected.size();
				for(int j=0; j<size; j++) {
					Contact2 c = (Contact2)selected.elementAt(j);
					// Only contacts not already members change. The group name is appended, so
					// {"Work"} becomes {"Work","Friends"}, and a null array becomes {"Friends"}.
					if(members.indexOf(c) == -1) {
						String[] groupNames;
						if(c.groups != null) {
							groupNames = new String[c.groups.length + 1];
							System.arraycopy(c.groups, 0, groupNames, 0, c.groups.length);
						} else {
							groupNames = new String[1];
						}
						groupNames[groupNames.length - 1] = contact.name;
						c.groups = groupNames;
						contact.addContact(c);
						changed.addElement(c);
					}
				}
				int changedCount = changed.size();
				// No roster request is sent when nothing changed.
				if(changedCount > 0) {
					String[] jids = new String[changedCount];
					String[] nicknames = new String[changedCount];
					String[][] groups = new String[changedCount][];
					for(int j=0; j<changedCount; j++) {
						Contact2 c = (Contact2)changed.elementAt(j);
						jids[j] = c.jid;
						nicknames[j] = c.getNickname();
						groups[j] = c.groups;
					}
					app.getConnection().updateRoster(jids, nicknames, groups);
				}
				// A group left without members is dropped, as in onBackKey, and the main list is
				// rebuilt when it exists.
				if(contact.getContactCount() == 0) {
					ChatController.groups.removeElement(contact);
				}
				if(app.getMainList() != null) {
					app.getMainList().rebuild();
				}
				mode = 2;
				resetAndRedraw();
			} break;
		}
	}

	/**
	 * Receives the dialog result after restoring the screen; only pendingCommand 14 triggers work.
	 */
	public void setC(int result) {
		app.restoreScreen();
		switch(pendingCommand) {
			case 2:
			break;
			// Deletes the group: each member's entry lists its remaining groups. A member only in
			// this group gets groups set to null, and its entry in the update stays null.
			case 14: {
				Vector members = contact.getContacts();
				int size = members.size();
				String[] jids = new String[size];
				String[] nicknames = new String[size];
				String[][] groups = new String[size][];
				for(int i=0; i<size; i++) {
					Contact2 c = (Contact2)members.elementAt(i);
					jids[i] = c.jid;
					nicknames[i] = c.getNickname();
					if(c.groups.length >= 2) {
						groups[i] = new String[c.groups.length - 1];
						int count = 0;
						for(int j=0; j<c.groups.length; j++) {
							if(!c.groups[j].equals(contact.name)) {
								groups[i][count] = c.groups[j];
								count++;
							}
						}
					} else {
						c.groups = null;
					}
				}
				app.getConnection().updateRoster(jids, nicknames, groups);
				ChatController.groups.removeElement(contact);
				// After deletion, the default group becomes the current group.
				ChatController.currentGroup = ChatController.findGroup(ChatController.getText(10004));
				resetAndRedraw();
				groups = null;
			} break;
			default:
				resetAndRedraw();
			return;
		}
	}
	
	public void onText(String text) {
		// A null or empty answer cancels whatever flow pendingCommand was waiting on.
		if ((text == null) || (text.length() == 0)) {
			pendingCommand = -1;
			app.releaseTextBox();
			return;
		}
		text = text.trim();
		switch (pendingCommand) {
	 		case 2: {
	 				// The default group's name is reserved; the comparison ignores case, so any
	 				// capitalization is refused.
	 				if (text.toLowerCase().equals(ChatController.getText(10004).toLowerCase())) {
	 					app.showDialog(3, null, ChatController.getText(10005), this);
	 					break;
	 				}
	
	 				ContactGroup group = ChatController.findGroup(text);
	 				if( group == null) {
	 					group = new ContactGroup(text);
	 					group.setDisplayOptions(ChatController.getSharedInstance().sortAlphabetically, ChatController.getSharedInstance().supportsVibration);
	 					// A new group is inserted before the last element of ChatController.groups
	 					// and its member list opens at once.
	 					ChatController.groups.insertElementAt(group, ChatController.groups.size()-1);
	 					app.showGroupList(1, group);
	 				} else {
	 					app.showDialog(3, null, ChatController.getText(10006), this);
	 				}
	 				break;
	 			}
	 		case 13: {
				// The old name is kept because members' group arrays still hold it and must be
				// matched against it.
				String groupName  = contact.name;
				contact.name = text;
				Vector members = contact.getContacts();
				int size = members.size();
				String[] jids = new String[size];
				String[] nicknames = new String[size];
				String[][] groups = new String[size][];
				for(int i=0; i<size; i++) {
					Contact2 c = (Contact2)members.elementAt(i);
					jids[i] = c.jid;
					nicknames[i] = c.getNickname();
					// Only the first occurrence of the old name is replaced, in place, in each
					// member's array.
					for(int j=0; j<c.groups.length; j++) {
						if( c.groups[j].equals(groupName)) {
							c.groups[j] = text;
							break;
						}
					}
					groups[i] = c.groups;
				}
				app.getConnection().updateRoster(jids, nicknames, groups);
				groups = null;
				resetAndRedraw();
	  			break;
	 		}
			default:
				break;
		}
		// Reached by every non-empty answer, so the pending flow is always cleared and the text
		// box released.
		pendingCommand = -1;
		app.releaseTextBox();	
	}

	/**
	 * Recreates the static state cleared by staticSuperCleaningRoutine; loadContacts reads
	 * imageCache without a null check, so this must run first.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("t");
		imageCache = new Hashtable(18);
	}

	/**
	 * Drops the cached images and shared icons.
	 */
	public static void staticSuperCleaningRoutine() {
		imageCache = null;
		allIcon = null;
		groupChatIcon = null;
	}
	
}
