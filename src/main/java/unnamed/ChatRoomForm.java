/*
 * Drives the chat-room dialogs through an integer mode. Modes 1 and 5 start a room listing (5 with
 * search text), 2 and 3 ask for a room name, 4 asks for a new password twice, 6 and 7 show one
 * page of listed rooms, 8 asks for a locked room's password, and 9 shows visited rooms.
 * releasePlayer builds the items and soft-key texts for the current mode, and stopPlayer acts on
 * what was entered by sending requests through app.getConnection(). The replies arrive in accept,
 * which switches mode and calls resetAndRedraw. currentRoom and previousMode are static, so every
 * instance shares them; previousMode is the mode that back returns to from the password prompt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class ChatRoomForm extends BaseScreen2 implements ElementListener, IntCallback {
    /**
     * Identifier of the chat room joined/opened.
     */
    private static String currentRoom = null;
    
    /**
     * Converted icon of a joined chat room, shown for inactive history entries.
     */
    private static Image joinedThumb = null;
    
    /**
     * Icon of a joined chat room.
     */
    private static Image joinedImage = null;
    
    /**
     * Converted lock icon, shown for inactive history entries.
     */
    private static Image lockThumb = null;
    
    /**
     * Lock icon.
     */
    private static Image lockImage = null;
    
    //-----------------------------------------------------------------------------------------------------------
    	   
    private int mode = 0;
    
    //-----------------------------------------------------------------------------------------------------------
    
    private String newPassword;

    /**
     * Mode to return to when the password form is left.
     */
    private static int previousMode = 0;
    /**
     * Zero-based index of the first room on the shown page. A new listing resets it to 0, and each
     * next page adds the number of rows shown, so after a full first page it becomes 10.
     */
    private int pageOffset = 0;
    /**
     * Total room count from the list reply. The page title shows it, and hasMore compares against
     * it.
     */
    private int totalItems = 0;
    /**
     * Parallel arrays from the same room list reply, indexed alike: name, current users, maximum
     * users and a lock flag text. The list selection indexes into roomNames and lockedFlags
     * directly, so the arrays must stay aligned.
     */
    private String[] roomNames;
    private String[] userCounts;
    private String[] maxCounts;
    private String[] lockedFlags;
    
    /**
     * ContactEntry objects of the chats group, in display order, so that selectedIndex in mode 9
     * picks the matching entry. It stays null when none exist, which leads to the empty text and
     * no popup menu.
     */
    private Vector historyEntries = null;
    
    //-----------------------------------------------------------------------------------------------------------
    private LabelledTextField nameInput;
    private LabelledTextField searchInput;
    private LabelledTextField firstPassword;
    private LabelledTextField confirmPassword;
    private OptionList roomList;
    private ToggleItem submitButton;
	
    /**
     * Set in releasePlayer for modes 6 and 7. stopPlayer only requests another page while this is
     * true.
     */
    private boolean hasMore;
    
    static {
        // Loads the joined and lock icons once per class load and derives converted copies used
        // for inactive history entries.
        MultiME.classLoaded("cr");
        joinedImage = ChatController.loadImage("chatroomjoined");
        lockImage = ChatController.loadImage("lock");
        joinedThumb = BaseScreen2.toGrayscale(joinedImage);
        lockThumb = BaseScreen2.toGrayscale(lockImage);
    }

    /**
     * Only modes 6 and 7 have a room list, so other modes report 0 here and in getScrollOffset.
     */
    public int getTotalHeight() {
        if (roomList != null && (mode == 7 || mode == 6))
            return roomList.getMax();
        return 0;
    }

    public int getScrollOffset() {
        if (roomList != null && (mode == 7 || mode == 6))
            return roomList.getPhase();
        return 0;
    }
    public boolean consumesKey(int pressedKey, int gameAction) {
        return false;
    }

    public void paintOverlay(Graphics g) {
        // Nothing is painted on top of the form.
    }


    /**
     * Any action from a dialog opened by this form just restores this screen; setY does the same.
     */
    public void setC(int action) {

        app.restoreScreen();
    }

    
    public void setY(int action) {
        app.restoreScreen();
    }
    
    /**
     * Constructor.
     *
     * @param initialMode initial mode of the form
     */
    public ChatRoomForm(int initialMode) {
        mode = initialMode;
        showHint = true;
    }

    /**
     * Switches to the password prompt for the given room, recording the current mode so that back
     * returns to it.
     */
    public void onMessage(String newRoom) {
        currentRoom = newRoom;
        previousMode = mode;
        mode = 8;
        resetAndRedraw();
    }
    
    //-----------------------------------------------------------------------------------------------------------
    // Handles select event from the list.

    private void handleChatRoomEntry(ContactEntry entry) {
        
        // Entries become pinned when joined with a non-empty password or created in mode 4. An
        // inactive pinned entry therefore needs the password prompt first, an inactive unpinned
        // one is joined without a password, and an active one opens its chat.
        if (!entry.active ) {
            if (entry.pinned) {
                currentRoom = entry.name;
                previousMode = mode; 
                mode = 8; 
                resetAndRedraw();
            } else {
                joinRoom(entry.name, null);
            }
        } else {
            app.openChat(entry);
        }
    }

   
    
    /**
     * Restores the screen and sets ignoreNextError. Listing modes then detach the connection
     * listener; the name and password modes do so only for action 1, which also leaves the active
     * room.
     */
    public void setX(int action)
    {
        app.restoreScreen();
        app.ignoreNextError = true;
        switch (mode) {
        case 1:
        case 5:
        case 6:
        case 7:
            app.getConnection().setListener(null);
            break;
        case 2:
        case 3:
        case 4:
            switch(action) {
            case 1:
                app.getConnection().setListener(null);
                app.getConnection().leaveRoom(app.getActiveRoom().name);
                break;
            }
            break;
        }
    }
    
    /**
     * Called whenever a user selects a command from the popup menu.
     *
     * @param command selected command
     */
    public void onPopupDismissed(Command2 command) {
        // Type 1 enters the selected history room just as the select key does. Type 2 deletes the
        // history: it refreshes the roster if it has items, saves rooms with null, clears the
        // chats group and goes back.
        switch(command.type) {
        case 1:
            // selectedIndex matches historyEntries because mode 9 adds exactly one item per
            // history entry, in the same order.
            handleChatRoomEntry((ContactEntry)historyEntries.elementAt(selectedIndex));
            break;
        case 2:
            RosterScreen r = app.getRosterScreen();
            if ((r != null) && (r.getItems().size() > 0)) r.refreshContacts();
            ChatUtil.saveRooms(null);
            app.getChatsGroup().clear();
            app.goBack();
            break;
        }
    }
    
    /**
     * Called whenever the user presses the back button.
     */
    public void onBackKey() {
        // A result page returns to the mode that started it (6 to 1, 7 to 5), and the password
        // prompt returns to previousMode. The other modes handled here leave the form.
        switch (mode) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
            app.goBack();
            break;
        case 6:
            mode = 1;
            resetAndRedraw();
            break;
        case 7:
            mode = 5;
            resetAndRedraw();
            break;
        case 8:
            // A previousMode of 8 gives no other screen to return to, so the form is left instead.
            if (previousMode != 8) {
                mode = previousMode;
                resetAndRedraw();
            } else {
                app.goBack();
            }
            break;
        }
    }
  
    
    /**
     * Builds the items and the soft key labels of the form for the current mode.
     */
    public void releasePlayer() {
        progress = -1;
        // First switch: the items for the mode. The second switch below sets the hint and right
        // soft-key texts.
        switch (mode) {
        case 1:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(574)));
            addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
                this, ChatController.getText(3506), currentFont));
            // Its checked state is sent with every searchRooms call. Modes 6 and 7 create none, so
            // paging reuses the toggle built in mode 1 or 5 of the same instance.
            submitButton = new ToggleItem(0, 20, 4, 0, 2, 
                2, this, currentFont, 1, 
                	ChatController.getText(3527));
            addItem(submitButton);
            break;
        case 2:
        case 3:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(571)));
            String title = null;
            // Modes 2 and 3 share one layout and differ only in the title text.
            if (mode == 2)
                title = ChatController.getText(3508);
            else
                title = ChatController.getText(3509);
            addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
            	this, title, currentFont));
            // Name field limited to 50 characters; stopPlayer reads it in modes 2 and 3.
            nameInput = new LabelledTextField(0, 20, 8, 0, 2, 
            	2, this, currentFont, 0, 50, ChatController.getText(3510), 
                textFont);
            addItem(nameInput);
            break;
        case 4:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(571)));
            addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
            	this, ChatController.getText(3529), currentFont));
            // Password and confirmation fields, each limited to 25 characters. stopPlayer requires
            // both non-empty and equal.
            firstPassword = new LabelledTextField(0, 20, 4, 0, 2, 
            	2, this, currentFont, 65536, 25,
                ChatController.getText(1503), textFont);
            addItem(firstPassword);
            confirmPassword = new LabelledTextField(0, 20, 2, 0, 2, 
            	2, this, currentFont, 65536, 25,
                ChatController.getText(1504), textFont);
            addItem(confirmPassword);
            break;
        case 8:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(575)));
            addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
            	this, ChatController.getText(3530), currentFont));
            // Single password field for joining a locked room, read by stopPlayer in mode 8.
            firstPassword = new LabelledTextField(0, 20, 8, 0, 2, 
            	2, this, currentFont, 65536, 25,
                ChatController.getText(1503), textFont);
            addItem(firstPassword);
            break;
        case 5:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(572)));
            addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
            	this, ChatController.getText(3505), currentFont));
            searchInput = new LabelledTextField(0, 20, 8, 0, 2, 
            	2, this, currentFont, 0, 50, 
                ChatController.getText(3507), textFont);
            addItem(searchInput);
            submitButton = new ToggleItem(0, 20, 4, 0, 2, 
                2, this, currentFont, 1, 
                	ChatController.getText(3527));
            addItem(submitButton);
            break;
        case 6:
        case 7:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, ChatController.getText(573)));
            roomList = new OptionList(BaseScreen2.screenWidth, contentHeight, 4, 
            	this, joinedImage, lockImage, true, currentFont);
            addItem(roomList);
            // Page numbers are one-based: with pageOffset 10, 10 names and 25 rooms in total, the
            // title gets 11, 20 and 25.
            String first = String.valueOf(pageOffset + 1);
            String last = String.valueOf(pageOffset + roomNames.length);
            String total = String.valueOf(totalItems);
            String args[] = {first, last, total};
            roomList.setTitle(ChatController.formatText(3511, args), currentFont);
            String[] entries = new String[roomNames.length];
            for (int i = 0; i < entries.length; i++) {
                // Each row reads like "lobby (3/20)": the room name, then current and maximum
                // users.
                entries[i] = roomNames[i] + " (" + userCounts[i] + "/" + maxCounts[i] + ")";
            }
            roomList.setItems(entries);
            // A checked row marks a locked room. The flag is compared case-insensitively with
            // "true", so "TRUE" also counts.
            for (int i = 0; i < lockedFlags.length; i++) {
                roomList.setChecked(i, lockedFlags[i].toLowerCase().equals("true"));
            }
            roomList.setLocked(true);
            // Page size 10 matches the count passed to searchRooms. With pageOffset 10 and 25
            // rooms, 20 < 25 gives true; with pageOffset 20, 30 >= 25 gives false.
            hasMore = ((pageOffset + 10) >= totalItems) ? false : true;
            break;
        case 9:
            setConnectionText(BaseScreen2.ellipsize
                (textFont, BaseScreen2.screenWidth, 
                "Chat Rooms History"
                ));
            // ContactEntry items are counted first so the Vector is sized exactly, then copied in
            // order. One disabled toggle is added per entry: active rooms use full icons, inactive
            // ones the converted copies, and checked shows pinned.
            Vector tmpEntries = app.getChatsGroup().getItems();
            if (tmpEntries != null && tmpEntries.size() > 0) {
                int chatRoomCount = 0;
                for (int i = 0; i < tmpEntries.size(); i++) {
                    if (tmpEntries.elementAt(i) instanceof ContactEntry) {
                        chatRoomCount++;
                    }
                }
                if (chatRoomCount != 0) {
                    historyEntries = new Vector(chatRoomCount);
                    for (int i = 0; i < tmpEntries.size(); i++) {
                        Object entry = tmpEntries.elementAt(i);
                        if (entry instanceof ContactEntry) {
                            historyEntries.addElement(entry);
                            ToggleItem item = new ToggleItem(0, 20, 
                                1, 0, 2, 2, 
                                this, currentFont, ((ContactEntry)entry).active ?
                                    joinedImage : joinedThumb, 
                                ((ContactEntry)entry).active ? 
                                    lockImage : lockThumb, null,
                                ((ContactEntry)entry).name);
                            item.setChecked(((ContactEntry)entry).pinned);
                            item.setDisabled(true);
                            addItem(item);
                        }
                    }
                }
            }
            // Still null when the chats group is empty or holds no ContactEntry. A text then
            // replaces the list, and the hint is hidden.
            if (historyEntries == null) {
                showHint = false;
                
                String emptyText = "You have not yet visited any chat room.";
                addItem(new TextLabel(0, 20, 2, 0, 2, 2, 
                    	this, emptyText, currentFont));
            }
            break;
        }
        
        switch (mode) {
        case 1:
        case 5:
            setHintText(ChatController.getText(1077));
            setRightText(ChatController.getText(1007));
            break;
        case 2:
        case 3:
            setHintText(ChatController.getText(1065));
            setRightText(ChatController.getText(1007));
            break;
        case 4:
        case 8:
            setHintText(ChatController.getText(1018));
            setRightText(ChatController.getText(1007));
            break;
        case 6:
        case 7:
            // The next-page hint is shown only when another page exists, since stopPlayer ignores
            // the key otherwise.
            if (hasMore)
                setHintText(ChatController.getText(1080));
            else
                setHintText(null);
            setRightText(ChatController.getText(1006));
            break;
        case 9:
            if (historyEntries != null) {
                
                // Popup commands are offered only when there are history entries to act on. Their
                // types 1 and 2 are handled in onPopupDismissed.
                setPopups(new Command2[] 
                        {
                      	 new Command2(1, "Enter Room", null, true, false),
                         new Command2(2, "Delete History", null, true, false),
                		}
                        );
                setHintText(ChatController.getText(1001));
            } else {
                setHintText(null);
            }
            setRightText(ChatController.getText(1006));
            break;
        }
    }
    
    /**
     * Called whenever the user presses the select key.
     */
    public void onSpecialKey() {
        String roomId;
        // The selected room is looked up in the roster. Rooms not in the roster are joined
        // directly, or go to the password prompt when locked. Rooms already in the roster are
        // opened if active, or else handled by handleChatRoomEntry.
        switch (mode) {
        case 6:
        case 7:
            // The list selection index addresses roomNames and lockedFlags directly.
            roomId = roomNames[roomList.getSelected()];
            Object tmpEntry = null;
            if (app.getRosterScreen() != null) {
                tmpEntry = app.getRosterScreen().findItemById(roomId);
            }
            if (tmpEntry == null) {
                if (!lockedFlags[roomList.getSelected()].toLowerCase().equals("true")) {
                    joinRoom(roomId, null);
                } else {
                    currentRoom = roomId;
                    previousMode = mode;
                    mode = 8; 
                    resetAndRedraw();
                }
            } else {
                // The roster item found for a room id is cast to ContactEntry.
                ContactEntry entry = (ContactEntry)tmpEntry;
                if (!entry.active) {
                    handleChatRoomEntry(entry);
                } else {
                    app.openChat(entry);
                }
            }
            break;
        case 9:
            // With no room visited only the empty text is shown, and there is nothing to enter.
            if (historyEntries != null) {
                handleChatRoomEntry((ContactEntry)historyEntries.elementAt(selectedIndex));
            }
            break;
        }
    }
   
    //-----------------------------------------------------------------------------------------------------------
    public void accept(XmlElement element, int id) {
        // Only IqStanza replies are handled here. Controller stanzas are forwarded to app before
        // any reply id is checked.
        if (!(element instanceof IqStanza)) {
            return;
        }
        IqStanza stanza = (IqStanza)element;
        if (ChatUtil.isControllerStanza(stanza)) {
            app.accept(element, id);
            return;
        }
        // Reply id 4 carries an error. The stanza's own error text is shown, or a generic text
        // when it has none.
        if (id == 4) {
            String text = ChatUtil.getErrorText(stanza);
            if (text == null) {
                app.showMessage(ChatController.getText(9501), true, false);
            } else {
                app.showMessage(text, true, false);
            }
            return;
        } else if (ChatUtil.isMemberListReply(stanza)) {
            // In mode 2 the active room is configured with newPassword. In any other mode the form
            // switches to mode 4 to ask for a password first.
            if (id == 3) {
                if (mode == 2) {
                    app.getConnection().configureRoom(app.getActiveRoom().name, newPassword);
                } else {
                    mode = 4;
                    resetAndRedraw();
                    app.restoreScreen();
                }
            }
            return;
        } else if (ChatUtil.isRoomInfoReply(stanza)) {
            // Opens the active room's chat, marks it pinned when it was created with a password in
            // mode 4, updates its state and then sets it active.
            if (id == 3) {
                ContactEntry entry = app.getActiveRoom();
                app.openChat(entry);
                if (mode == 4) {
                    entry.pinned = true;
                }
                app.updateRoomState(entry);
                entry.active = true;
                app.restoreScreen();
            }
            return;
        } else if (ChatUtil.isRoomListReply(stanza)) {
            // List 1 holds the names, and the other lists are stored only when it is present.
            // Results of a mode 5 search become mode 7 so that back returns to the search form;
            // any other mode becomes 6.
            String[] rooms = ChatUtil.getStringList(stanza, 1);
            if (rooms != null) {
                userCounts = ChatUtil.getStringList(stanza, 2);
                maxCounts = ChatUtil.getStringList(stanza, 3);
                lockedFlags = ChatUtil.getStringList(stanza, 4);
                totalItems = ChatUtil.getIntValue(stanza);
                roomNames = rooms;
                if (mode != 5) {
                    mode = 6;
                } else mode=7;
                resetAndRedraw();
                app.restoreScreen();
            } else {
                // A reply without a name list leaves the mode unchanged and only shows a message.
                app.showMessage(ChatController.getText(3513), false, false);
            }
        }
        
    }

    public void stopPlayer() {
        String room = null;
        switch (mode) {
        case 1:
        case 5:
            // Mode 1 lists every room using an empty search text, and mode 5 uses the typed text.
            // Both start again at offset 0 and ask for 10 rooms.
            if (mode == 5) {
                room = searchInput.getText();
            } else room = "";

            pageOffset = 0;
            app.showDialog(1, null, null, ChatController.getText(3501), this, 
                null);
            // This form is the listener, so the room list reply comes back through accept.
            app.getConnection().setListener(this);
            app.getConnection().searchRooms(room, 10, pageOffset, submitButton.isChecked());
            break;

        case 2:
        case 3:
            currentRoom = nameInput.getText();
            // Empty names and names failing hasNoReservedChars are rejected with a message.
            // Otherwise the room becomes the active one, and join info is requested with app as
            // listener.
            if (currentRoom.length() != 0) {
                if (BaseScreen2.hasNoReservedChars(currentRoom)) {
                    room = currentRoom;
                    app.showDialog(1, null, null, 
                        ChatController.getFormattedText(3522, room), this, null);
                    app.setPendingRoomName(currentRoom);
                    ContactEntry entry = new ContactEntry(currentRoom);
                    ChatController.resetPending();
                    app.setActiveRoom(entry);
                    app.markActiveRoom();
                    app.getConnection().setListener(app);
                    app.getConnection().requestJoinInfo(entry.name);
                } else
                	app.showMessage(ChatController.getText(3504), true, false);
            } else
            	app.showMessage(ChatController.getText(3528), true, false);
            break;
            
        case 4:
            String passwordText = firstPassword.getText();
            String confirmText = confirmPassword.getText();

            // The checks run in order: empty password, empty confirmation, then mismatch, each
            // focusing the field to correct. Only a matching pair is stored in newPassword and
            // sent with configureRoom.
            if (passwordText.length() == 0) {
                selectItem(firstPassword);
                app.showDialog(3, null, ChatController.getFormattedText
                    (1502, ChatController.getText(1503)), this);
            } else if (confirmText.length() == 0) {
                selectItem(confirmPassword);
                app.showDialog(3, null, ChatController.getFormattedText
                    (1502, ChatController.getText(1504)), this);
            } else if (!confirmText.equals(passwordText)) {
                selectItem(firstPassword);
                app.showDialog(3, null, ChatController.getText(1512), this);
            } else {
                newPassword = passwordText;
                app.showDialog(1, null, null, ChatController.getFormattedText
                    (3523, currentRoom), this, null);
                app.getConnection().configureRoom(app.getActiveRoom().name, newPassword);
            }
            break;
        case 6:
        case 7:
            if (hasMore) {
                if (mode == 7) {
                    room = searchInput.getText();
                } else room = "";
                // The offset advances by the rows shown, from 0 to 10 after a full page. The
                // search text is reused only for mode 7, the results of mode 5.
                pageOffset += roomNames.length;
                app.showDialog(1, null, null, 
                    ChatController.getText(3501), this, null);
                app.getConnection().setListener(this);
                app.getConnection().searchRooms(room, 10, pageOffset, submitButton.isChecked());
            }
            break;
            
        case 8:
            room = firstPassword.getText();
            // An empty password is refused by focusing the field and showing a message. Any other
            // text is used to join currentRoom.
            if (room.length() == 0) {
                selectItem(firstPassword);
                app.showDialog(3, null, ChatController.getFormattedText
                    (1502, ChatController.getText(1503)), this);
            } else {
                joinRoom(currentRoom, room);
            }
            break;
        }
        
    }
    //-----------------------------------------------------------------------------------------------------------
    
    
    /**
     * Join chat room to given chat room name with the given password.
     * @param name chat room name.
     * @param password chat room password.
     */
    private void joinRoom(String name, String password) {
        currentRoom = name;
        app.showDialog(1, null, null, ChatController.getFormattedText
            (3502, currentRoom), this, null);
        ContactEntry entry = new ContactEntry(currentRoom);
        // A null or empty password counts as none, so only a real password marks the new entry
        // pinned.
        if ((password == null) || 
            (password.compareTo("") == 0)) {
        } else {
            entry.pinned = true;
        }
        app.setActiveRoom(entry);
        // The password is handed to app, which is set as listener below and so receives the
        // join-info reply.
        app.setPendingRoomPassword(password);
        app.getConnection().setListener(app);
        app.getConnection().requestJoinInfo(entry.name);
    }
    
    /**
     * Repeats the static initializer's steps, reloading the icons and their converted copies.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
        joinedImage = ChatController.loadImage("chatroomjoined");
        lockImage = ChatController.loadImage("lock");
        joinedThumb = BaseScreen2.toGrayscale(joinedImage);
        lockThumb = BaseScreen2.toGrayscale(lockImage);
    }

    /**
     * Resets the shared room and previousMode and releases all four icons. The icons stay null
     * until staticClinitSuperClone loads them again.
     */
    public static void staticSuperCleaningRoutine() {
        currentRoom = null;
        joinedThumb = null;
        joinedImage = null;
        lockThumb = null;
        lockImage = null;
        previousMode = 0;
    }
}
