/*
 * Shows a panel of open conversations (single contacts, groups and room entries) and turns popup
 * commands, typed text and server replies into messages, room actions and screen changes. The mode
 * field picks the view: 1 shows the shared MessagePanel, while 2 and 3 show an OptionList filled
 * from choices that a server reply delivered. releasePlayer builds the item for the current mode,
 * and buildMenu sets the popup commands and hint to match. onPopupDismissed stores each chosen
 * command type in action, so stopPlayer and buildMenu can act on it later, and accept turns IQ
 * replies into choices and a mode change. The panel sits in a static field that every instance
 * shares; staticSuperCleaningRoutine clears it.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Collects the screen's callbacks in one class: text entry ends in onText, server elements arrive
 * in accept, packets in onPacket, and the integer callbacks setC, setX and setY refresh the main
 * list or restore the screen.
 */
public class RosterScreen extends BaseScreen2 implements TextCallback,ElementListener,PacketListener, IntCallback {
    /**
     * Static, so every RosterScreen works on the same panel. releasePlayer in mode 1 creates it
     * when it is null, and staticSuperCleaningRoutine sets it back to null. initView and most
     * methods dereference it without a check, so it must exist before they run.
     */
    private static MessagePanel model;
 
    /**
     * Names taken from the last server reply that offered a list. Modes 2 and 3 show them, and
     * stopPlayer and onPopupDismissed read the entry at list.getSelected().
     */
    private String[] choices;
    /**
     * releasePlayer replaces this list each time it runs in mode 2 or 3, so the selection always
     * refers to the current choices array.
     */
    private OptionList list;
    /**
     * Room name copied from the current ContactEntry before a member load or a kick, ban, revoke
     * or grant request. It is reused for the mode 2 title and for the follow-up calls in
     * stopPlayer.
     */
    private String jid;
    /**
     * Written by markItem only when a Contact2 is marked. onBackKey reads it to decide whether the
     * current conversation is pushed to the main list.
     */
    private boolean selected;
    /**
     * 1 is the conversation panel, 2 the choice list from a choice query, and 3 the option list
     * for a room action. resetItems, getScrollOffset, getTotalHeight and the scrollbar methods
     * pass any other value on to the base screen.
     */
    private int mode;
    /**
     * Type of the last popup command, recorded first thing in onPopupDismissed. buildMenu picks
     * the mode 2 and 3 hint from it, and stopPlayer picks the room call from it.
     */
    private int action;

    static {
        // Reports the class load with the tag "f". staticClinitSuperClone makes the same call, so
        // the report can be repeated on demand.
        MultiME.classLoaded( "f" );
    }

    /**
     * A new screen starts on the conversation panel, with the hint shown and no contact marked.
     */
    public RosterScreen() {
        this.selected = false;
        this.mode = 1;
        this.showHint = true;
    }

    /**
     * Resets the shared panel. The panel is static, so this affects any other instance that uses
     * it.
     */
    public void onStop() {
        this.model.reset();
    }

  
    public void paintOverlay(Graphics graphics) {
    }

    public Vector getItems() {
        return this.model.getConversations();
    }

    public Object getCurrentConversation() {
        return this.model.getCurrentItem();
    }

    /**
     * The int argument is ignored; only the main list is refreshed.
     */
    public void setC(int n) {
        this.app.refreshMainList();
    }

    /**
     * The argument is ignored, and setY behaves the same way.
     */
    public void setX(int n) {
        this.app.restoreScreen();
    }

    public void setY(int n) {
        this.app.restoreScreen();
    }

    /**
     * The panel removes only its current item, so the object is selected first. Unlisted objects
     * are skipped, which leaves the current selection untouched.
     */
    public void removeItem(Object object) {
        if (this.isListed(object)) {
            this.model.select(object);
            this.model.removeCurrent();
        }
    }

    public String describeItem(Object object) {
        return this.model.collectText(object);
    }

    /**
     * Removes the status lines; showOfflineNotice adds them. Both rebuild the menu, since the
     * item's options may depend on presence.
     */
    public void clearOfflineNotice(Contact2 contact) {
        this.model.removeSystemLines(contact, "STATUS");
        this.buildMenu();
    }

    /**
     * Writes the notice under the "STATUS" tag so that clearOfflineNotice can remove it by the
     * same tag.
     */
    public void showOfflineNotice(Contact2 contact) {
        this.model.addSystemLines(contact, "STATUS", ChatController.getFormattedText(3002, contact.getDisplayName()));
        this.buildMenu();
    }

    /**
     * Like the four methods that follow, this writes one "GROUP" line built from a text id and the
     * member name. It leaves the panel's member list unchanged, unlike notifyMemberJoined and
     * notifyMemberLeft.
     */
    public void notifyModeratorJoined(ContactEntry contactEntry, String memberName) {
        this.model.addSystemLines(contactEntry, "GROUP", ChatController.getFormattedText(3542, memberName));
    }

    public void notifyKicked(ContactEntry contactEntry, String memberName) {
        this.model.addSystemLines(contactEntry, "GROUP", ChatController.getFormattedText(3537, memberName));
    }

    public void notifyBanned(ContactEntry contactEntry, String memberName) {
        this.model.addSystemLines(contactEntry, "GROUP", ChatController.getFormattedText(3539, memberName));
    }

    public void notifyLeft(ContactEntry contactEntry, String memberName) {
        this.model.addSystemLines(contactEntry, "GROUP", ChatController.getFormattedText(3006, memberName));
    }

    public void notifyJoined(ContactEntry contactEntry, String memberName) {
        this.model.addSystemLines(contactEntry, "GROUP", ChatController.getFormattedText(3005, memberName));
    }

    /**
     * The contact is added to the model before the notice line is written. notifyMemberLeft removes
     * first and then writes its line.
     */
    public void notifyMemberJoined(ContactGroup contactGroup, Contact2 member) {
        this.model.addContact(contactGroup, member);
        this.model.addSystemLines(contactGroup, "GROUP", ChatController.getFormattedText(3005, member.getDisplayName()));
    }

    public void notifyMemberLeft(Object object, Contact2 member) {
        this.model.removeContact(object, member);
        this.model.addSystemLines(object, "GROUP", ChatController.getFormattedText(3006, member.getDisplayName()));
    }

    /**
     * The old "CHATSTATE" line is removed first so that repeated updates do not stack up. Only
     * state 12 writes a new line; any other state just clears it.
     */
    public void onChatState(Contact2 contact, int chatState) {
        this.model.removeSystemLines(contact, "CHATSTATE");
        if (chatState == 12) {
            this.model.addSystemLines(contact, "CHATSTATE", ChatController.getFormattedText(3004, contact.getDisplayName()));
        }
    }

    /**
     * Null or empty text is dropped. Otherwise the text is appended to the panel as a plain line,
     * with no sender.
     */
    public void onMessage(String s) {
        if (s != null && s.length() > 0) {
            this.model.addLine(s);
        }
    }

    /**
     * Empty or null notices are dropped before they reach the panel. The tag chosen here is the
     * one removeSystemLines must use later to clear the notice.
     */
    public void postNotice(Object object, String lineTag, String noticeText) {
        if (noticeText != null && noticeText.length() > 0) {
            this.model.addSystemLines(object, lineTag, noticeText);
        }
    }

    /**
     * incomingText must not be null because its length is read directly. Empty text adds nothing,
     * and the last panel argument is passed as null.
     */
    public void postMessage(Object object, String senderName, String incomingText, String sentTime) {
        if( incomingText.length() > 0 )
            this.model.addMessage(object, senderName, incomingText, null);
    }

    /**
     * Uses Vector.indexOf, so membership is decided by equals against the panel's conversation
     * list.
     */
    public boolean isListed( Object  item ) {
        final Vector array = this.model.getConversations();
        if( array.indexOf( item ) == -1 )
            return false;

        return true;
    }
    /**
     * True when the current item's presenceText is exactly "admin" or "owner". The current item
     * must be a ContactEntry with a non-null presenceText, or the cast or the equals call fails.
     */
    private boolean isRowHighlighted() {
        final ContactEntry contactEntry = (ContactEntry)this.model.getCurrentItem();
        final String presenceText = contactEntry.presenceText;
        if( presenceText.equals( "admin" ) || presenceText.equals( "owner" ) )
            return true;

        return false;
    }

    /**
     * True only when the current ContactEntry's status is exactly "moderator". It has the same
     * preconditions on the current item as isRowHighlighted.
     */
    private boolean isModerator() {
        final ContactEntry contactEntry = (ContactEntry)this.model.getCurrentItem();
        if( !contactEntry.status.equals( "moderator" ) )
            return false;

        return true;
    }

    /**
     * A current ContactEntry is removed through removeCurrent first, then removeContactEntries
     * clears the rest. Nothing happens when the panel has no conversation list.
     */
    public void refreshContacts() {
        if( this.model.getConversations() != null ) {
            if( this.model.getCurrentItem() instanceof ContactEntry )
                this.model.removeCurrent();

            this.model.removeContactEntries();
        }
    }

    /**
     * Returns a new Vector, in panel order, holding every item that is not a ContactEntry. When
     * the panel has no list, the result is an empty Vector rather than null.
     */
    public Vector getNonGroupItems() {
        Vector result = new Vector();
        if( this.model.getConversations() != null ) {
            int n = 0;
            final Vector conversations = this.model.getConversations();

            result = new Vector( conversations.size() );

            for( n = 0; n < conversations.size(); ++n ) {
                final Object conversation = conversations.elementAt( n );
                if( !( conversation instanceof ContactEntry ) )
                    result.addElement( conversation );
            }
        }

        return result;
    }

    private int getListHeight() {
        int barHeight = 0;
        // The bar height comes from getPriority on the conversation bar. It stays 0 when either
        // the panel or the bar is missing.
        if( this.model != null && MessagePanel.getConversationBar() != null )
            barHeight = MessagePanel.getConversationBar().getPriority();

        // The list height leaves room for the conversation bar height plus the same 2 pixels added in
        // drawScrollbar and getScrollbarThumbY. Example: contentHeight 200 and bar height 10 give
        // 188.
        return this.contentHeight - barHeight - 2;
    }

    public boolean consumesKey( final int key, final int action ) {
        // When action is 2 (except key 52) or 5 (except key 54), progress is cleared and the menu
        // rebuilt, and the key is consumed.
        if( action == 2 && key != 52 || action == 5 && key != 54 ) {
            this.setThumbHeight( -1 );
            this.buildMenu();
            return true;
        }

        // Any other action but 1 and 6 opens the item menu. false is still returned, so the key is
        // not treated as consumed.
        if( action != 1 && action != 6 ) {
            this.showItemMenu();
        }

        return false;
    }


    /**
     * select returns whether the item was marked. Only Contact2 items update selected, so marking
     * a group or room entry keeps the previous flag. The menu is rebuilt because its commands
     * depend on the current item.
     */
    public void markItem( final Object o ) {
        final boolean marked = this.model.select( o );
        if( o instanceof Contact2 )
            this.selected = marked;

        this.buildMenu();
    }

    public void drawScrollbar( final Graphics graphics, final int x ) {
        switch( this.mode ) {
            case 1: {
                // In mode 1 the track line starts 2 below the conversation bar and ends at the top
                // of the bottom bar. Other modes use the base drawing.
                graphics.drawLine(x, this.topY + MessagePanel.getConversationBar().getPriority() + 2, x, RosterScreen.screenHeight - this.bottomHeight);
                break;
            }
            default: {
                super.drawScrollbar( graphics, x );
            }
        }
    }

    /**
     * Mode 1 opens the text box for the current item. Mode 2 shows a three-command popup titled
     * with the highlighted choice, and its types 11, 12 and 14 are handled in onPopupDismissed.
     * Mode 3 ignores the key.
     */
    public void onSpecialKey() {
        switch( this.mode ) {
            case 1: {
                this.showItemMenu();
                break;
            }

            case 2: {
                int pos = 0;
                final Command2[] array = new Command2[3];
                array[pos++] = new Command2(11, ChatController.getText(1084), null, true, false);
                array[pos++] = new Command2(12, ChatController.getText(3012), null, true, false);
                array[pos++] = new Command2(14, ChatController.getText(4063), null, true, false);
                this.pushPopupStack( Command2.createPopup( array, this, this, this.choices[this.list.getSelected()] ) );
            }
        }
    }

    /**
     * In mode 1 the view is updated again after the conversation bar reset, so it shows the reset
     * position.
     */
    public void resetItems() {
        switch( this.mode ) {
            case 1: {
                if( this.model != null ) {
                    this.model.updateLimit();
                    // The limit is saved once after the panel update and again after the bar
                    // update, so the stored value reflects both.
                    this.model.saveLimit();
                    if( MessagePanel.getConversationBar() != null ) {
                        MessagePanel.getConversationBar().updateLimit();
                        this.model.saveLimit();
                    }
                    break;
                }
                break;
            }

            default: {
                super.resetItems();
            }
        }
    }

    /**
     * Mode 3 falls to the default branch and uses the base offset. In modes 1 and 2, 0 is returned
     * while the panel or the list is missing.
     */
    public int getScrollOffset() {
        switch( this.mode ) {
            case 1: {
                if( this.model != null ) {
                    return this.model.getPhase();
                }
                break;
            }

            case 2: {
                if( this.list != null ) {
                    return this.list.getPhase();
                }
                break;
            }

            default: {
                return super.getScrollOffset();
            }
        }

        return 0;
    }

    /**
     * This mirrors getScrollOffset: the panel's or the list's max in modes 1 and 2, 0 when either
     * is missing, and the base height otherwise.
     */
    public int getTotalHeight() {
        switch( this.mode ) {
            case 1: {
                if( this.model != null ) {
                    return this.model.getMax();
                }
                break;
            }

            case 2: {
                if( this.list != null ) {
                    return this.list.getMax();
                }
                break;
            }

            default: {
                return super.getTotalHeight();
            }
        }

        return 0;
    }

    /**
     * In mode 1 the thumb is scaled by listHeight squared over the total height, and it is at
     * least 1 pixel once the content overflows. Example: listHeight 188 and total 376 give
     * 188*188/376 = 94. A total of 0 or no more than listHeight gives 0, meaning no thumb.
     */
    public int getScrollbarThumbHeight() {
        switch( this.mode ) {
            case 1: {
                final int listHeight = this.getListHeight();
                int thumbHeight = 0;
                if( this.getTotalHeight() != 0 && this.getTotalHeight() > listHeight ) {
                    thumbHeight = listHeight * listHeight / this.getTotalHeight();
                    if( thumbHeight < 1 ) {
                        thumbHeight = 1;
                    }
                }

                return thumbHeight;
            }

            default: {
                return super.getScrollbarThumbHeight();
            }
        }
    }

    public int getScrollbarThumbY() {
        switch( this.mode ) {
            case 1: {
                final int listHeight = this.getListHeight();
                // Integer arithmetic: with topY 20, offset -100, listHeight 188 and total 376, the
                // product term is -50, so thumbY is 70. A conversation bar of height 10 then adds
                // 12, giving 82.
                int thumbY = this.topY - this.getScrollOffset() * listHeight / this.getTotalHeight();
                if( this.model != null && MessagePanel.getConversationBar() != null ) {
                    thumbY += MessagePanel.getConversationBar().getPriority() + 2;
                }

                // When thumbY + progress passes the last row above the bottom bar (screenHeight -
                // bottomHeight - 1), the thumb is drawn one pixel higher.
                if( thumbY + this.progress > RosterScreen.screenHeight - this.bottomHeight - 1 ) {
                    return thumbY - 1;
                }

                return thumbY;
            }
            
            default: {
                return super.getScrollbarThumbY();
            }
        }
    }

    /**
     * In mode 1 a marked contact is pushed to the refreshed main list before the screen goes back.
     * Modes 2 and 3 return to the panel instead of leaving, and other modes ignore the key.
     */
    public void onBackKey() {
        switch( this.mode ) {
            case 1: {
                if( this.selected ) {
                    ChatController.refreshMainList();
                    this.app.getMainList().pushEntry( this.getCurrentConversation() );
                }
                this.app.goBack();
                return;
            }

            case 3:
            case 2: {
                this.mode = 1;
                this.showHint = true;
                this.resetAndRedraw();
                break;
            }
        }
    }

    /**
     * When the reply produced choices, the screen switches to the mode 3 option list. Otherwise
     * the given text is shown as a message, and the mode stays as it was.
     */
    private void openOptions( final String message ) {
        if( this.choices != null ) {
            this.mode = 3;
            this.showHint = true;
            this.resetAndRedraw();
            this.app.restoreScreen();
            return;
        }

        this.app.showMessage( message, false, false );
    }

    /**
     * Sends the text to the current item: a Contact2 through sendChatMessage with type 11, a
     * ContactGroup by its displayName, and a ContactEntry by its name. Any other item sends
     * nothing. The text may be null when onPacket had no packet.
     */
    private void openChatWith( final String formattedText ) {
        final Object currentItem = this.model.getCurrentItem();
        if( !( currentItem instanceof Contact2 ) ) {
            if( !( currentItem instanceof ContactGroup ) ) {
                if( currentItem instanceof ContactEntry ) {
                    ( app.getConnection() ).sendMessage( ( (ContactEntry) currentItem ).name, formattedText );
                }
                return;
            }
            ( app.getConnection() ).sendMessage( ( (ContactGroup) currentItem ).displayName, formattedText );
        }
        else {
            ( app.getConnection() ).sendChatMessage( (Contact2) currentItem, formattedText, 11, false );

        }

    }

    /**
     * Hides the chat and opens it for the current item, echoes the packet text into the panel,
     * then sends it. A null packet still opens the chat and passes null on to openChatWith.
     */
    public void onPacket( final ChatUtil chatUtil ) {
        String text = null;
        ChatController.setChatVisible( false );
        app.openChat( this.model.getCurrentItem() );
        if( chatUtil != null ) {
            text = chatUtil.text;
            onMessage( chatUtil.text );
        }
        openChatWith( text );

    }

    /**
     * Prepares the shared panel's fonts, height and scroll first. It then clears the screen's
     * items, popups, hint, right text and focus, so the panel added afterwards is the only item
     * added here. buildMenu runs last so the commands match the panel's current item.
     */
    public void initView() {
        this.model.initFonts( this );
        this.model.setC( this.contentHeight );
        this.model.updateScroll();
        final MessagePanel model = this.model;
        this.clearItems();
        this.setPopups( null );
        this.setHintText( null );
        this.setRightText( null );
        this.resetFocus();
        this.setConnectionText( BaseScreen2.ellipsize( this.textFont, BaseScreen2.screenWidth, ChatController.getText( 1033 ) ) );
        this.addItem( model );
        this.updateFocus();
        this.buildMenu();
    }


    public void releasePlayer() {
        // Progress is reset to -1 before any mode builds its item.
        this.progress = -1;
        switch( this.mode ) {
            case 1: {
                this.setConnectionText( BaseScreen2.ellipsize( this.textFont, BaseScreen2.screenWidth, ChatController.getText( 1033 ) ) );
                if( this.model == null ) {
                    // The panel is created only when none exists, so conversations survive when
                    // the screen is rebuilt.
                    this.model = new MessagePanel( BaseScreen2.screenWidth, this.contentHeight, this );
                }
                this.addItem( this.model );

                this.buildMenu();
                break;
            }

            case 2: {
                this.setConnectionText( BaseScreen2.ellipsize( this.textFont, BaseScreen2.screenWidth, ChatController.getText( 576 ) ) );
                // Each build makes a new OptionList from choices. In mode 2 it is titled with the
                // room name in jid.
                this.list = new OptionList( RosterScreen.screenWidth, this.contentHeight, 4, this, 3, this.currentFont );
                this.addItem( this.list );
                this.list.setTitle( ChatController.getFormattedText(3010, this.jid), this.currentFont );
                this.list.setItems( this.choices );
                this.buildMenu();
                break;
            }

            case 3: {
                this.setConnectionText( BaseScreen2.ellipsize( this.textFont, BaseScreen2.screenWidth, ChatController.getText(3548) ) );
                this.list = new OptionList( RosterScreen.screenWidth, this.contentHeight, 4, this, 3, this.currentFont );
                this.addItem( this.list );
                this.list.setItems( this.choices );
                this.buildMenu();
            }
        }
    }

    
    /**
     * Only mode 3 confirms a selection. The chosen name is lowercased, and the full id is that
     * name plus "@" plus the domain, for example "Abc" becomes "abc@" followed by the domain. The
     * nickname and role calls take the bare name, while invite and affiliation take the full id.
     */
    public void stopPlayer() {
        switch( this.mode ) {
            case 3: {
                final String chosenNick = this.choices[this.list.getSelected()].toLowerCase();
                final String chosenJid = chosenNick + "@" + ChatController.getDomain();
                switch( this.action ) {
                    case 15: {
                        ( this.app.getConnection() ).changeNickname( this.jid, chosenNick );
                        break;
                    }

                    case 16: {
                        ( this.app.getConnection() ).inviteToRoom( this.jid, chosenJid );
                        break;
                    }

                    case 17: {
                        ( this.app.getConnection() ).changeAffiliation( this.jid, chosenJid );
                        break;
                    }

                    case 18: {
                        ( this.app.getConnection() ).changeRole( this.jid, chosenNick );
                        break;
                    }
                }

                // Every confirmed action returns to the conversation panel, including an action
                // value outside 15 to 18, which sends nothing.
                this.mode = 1;
                this.showHint = true;
                this.resetAndRedraw();
                break;
            }
        }
    }

    /**
     * Handles only IQ stanzas; other elements are ignored. Controller stanzas go straight to the
     * app. Event type 4 shows the stanza's error text, or a generic text when it has none. A
     * choice query switches to mode 2 when it yields choices. The avatar, buddy, group and status
     * menus go through openOptions, with a fallback message for each.
     */
    public void accept(final XmlElement xmlElement, final int eventType) {
        if( xmlElement instanceof IqStanza ) {
            final IqStanza iqStanza = (IqStanza)xmlElement;
            if( ChatUtil.isControllerStanza(iqStanza) ) {
                this.app.accept( xmlElement, eventType );
                return;
            }
            if( eventType == 4 ) {
                final String targetJid = ChatUtil.getErrorText(iqStanza);
                if( targetJid != null ) {
                    this.app.showMessage( targetJid, true, false );
                }
                else {
                    this.app.showMessage( ChatController.getText( 9501 ), true, false );
                }
            }
            else if( !ChatUtil.isChoiceQuery( iqStanza ) ) {
                if( ChatUtil.isAvatarMenu( iqStanza ) ) {
                    this.choices = ChatUtil.getAvatarOptions(iqStanza);
                    this.openOptions( ChatController.getText( 3545 ) );
                }
                else if( ChatUtil.isBuddyMenu( iqStanza ) ) {
                    this.choices = ChatUtil.getBuddyOptions(iqStanza);
                    this.openOptions( ChatController.getText( 3546 ) );
                }
                else if( ChatUtil.isGroupMenu( iqStanza ) ) {
                    this.choices = ChatUtil.getGroupOptions(iqStanza);
                    this.openOptions( ChatController.getText( 3544 ) );
                }
                else if( ChatUtil.isStatusMenu( iqStanza ) ) {
                    this.choices = ChatUtil.getStatusOptions(iqStanza);
                    this.openOptions( ChatController.getText( 3543 ) );
                }
            }else {
                this.choices = ChatUtil.getChoices(iqStanza);
                if( this.choices != null ) {
                    this.mode = 2;
                    this.showHint = true;
                    this.resetAndRedraw();
                }
                // The screen is restored even when the query held no choices and the mode did not
                // change.
                this.app.restoreScreen();

            }
        }
    }
    public void removeSelected( final boolean alreadyLeft ) {
        // The current item is read before removeCurrent, because after that call it refers to
        // another item. A ContactEntry is marked inactive and removed as a member. leaveRoom
        // runs only when alreadyLeft is false and a name was found.
        if( !( this.model.getCurrentItem() instanceof Contact2 ) ) {
            if( this.model.getCurrentItem() instanceof ContactEntry || this.model.getCurrentItem() instanceof ContactGroup ) {
                String roomName = null;
                if( !( this.model.getCurrentItem() instanceof ContactGroup ) ) {
                    if( this.model.getCurrentItem() instanceof ContactEntry ) {
                        final ContactEntry contactEntry = (ContactEntry)this.model.getCurrentItem();
                        contactEntry.active = false;
                        roomName = contactEntry.name;
                        ( app ).updateRoomState( contactEntry );
                    }
                }
                else {
                    roomName = ((ContactGroup)this.model.getCurrentItem()).displayName;
                }
                if( roomName != null && !alreadyLeft ) {
                    ( this.app.getConnection() ).leaveRoom( roomName );
                }
            }
        }
        else {
            ( this.app.getConnection() ).sendChatMessage( (Contact2) this.model.getCurrentItem() , null, 15, false );
        }
        this.model.removeCurrent();
        // When the last conversation is removed, the screen goes back. Otherwise the menu is
        // rebuilt for the new current item.
        if( this.model.getConversations().size() <= 0 ) {
            this.app.goBack();
        }
        else {
            this.buildMenu();
        }
    }



    /**
     * Result of the text box. Null or empty input sends nothing, but the screen is still made
     * current and shown. Non-empty text is echoed into the panel before it is sent: to a Contact2
     * with type 11, to a group by displayName, or to a room entry by name.
     */
    public void onText( final String s ) {
        ChatController.setChatVisible( false );
        String text = null;
        if( s != null && s.length() > 0 ) {
            onMessage( s );
            if( !( this.model.getCurrentItem() instanceof Contact2 ) ) {
                if( this.model.getCurrentItem() instanceof ContactGroup ) {
                    text = ( (ContactGroup) this.model.getCurrentItem() ).displayName;
                } else if( this.model.getCurrentItem() instanceof ContactEntry ) {
                    text = ( (ContactEntry) this.model.getCurrentItem() ).name;
                }
                if( text != null ) {
                    ( app.getConnection() ).sendMessage( text, s );
                }
            } else {
                ( app.getConnection() ).sendChatMessage( (Contact2) this.model.getCurrentItem(), s, 11, false );
            }
        }
        app.setCurrentScreen( this );
        app.showCanvas();
    }

    /**
     * For a Contact2 the box is skipped when its presence code is 5 and it is not a known service.
     * Otherwise a type 12 chat message goes out before the box opens. Groups are titled by name,
     * not displayName.
     */
    private void showItemMenu() {
        String displayName = null;
        boolean flag = true;
        if( model.getCurrentItem() instanceof Contact2 ) {
            final Contact2 contact = (Contact2) model.getCurrentItem();
            if( contact == null || contact.getPresenceCode() == 5 && !contact.isKnownService() )
                flag = false;
            else
                ( app.getConnection() ).sendChatMessage( contact, null, 12, false );
            displayName = contact.getDisplayName();
        }
        else if( model.getCurrentItem() instanceof ContactGroup )  {
            displayName = ( (ContactGroup) model.getCurrentItem() ).name ;
        }
        else if( model.getCurrentItem() instanceof ContactEntry )
            displayName = ( (ContactEntry) model.getCurrentItem() ).name ;
        if( flag ) {
            app.openTextBox(  null, this, ChatController.getFormattedText(6502, displayName), null, 250, 0, true, null, null, ChatUtil.isPredictiveInput() );
        }
    }
    public void buildMenu() {
        switch( mode ) {
            case 1: {
                final Object currentItem = model.getCurrentItem();
                // The first branch covers no item, a room entry, or a contact with presence code 5
                // that is not a known service. The else branch covers every ContactGroup and every
                // other Contact2.
                if( currentItem == null || !( currentItem instanceof ContactGroup ) && ( !( currentItem instanceof Contact2 ) || ( (Contact2) currentItem ).getPresenceCode() == 5 && !( (Contact2) currentItem ).isKnownService() ) ) {
                    if( currentItem != null && ( currentItem instanceof ContactEntry ) ) {
                        // Room entries get seven slots: quick message, recipient form, member
                        // list, separator, the role submenu, separator, and remove.
                        final Command2[] choices = new Command2[7];
                        choices[0 ] = new Command2( 8, ChatController.getText( 1086 ), null, true, true );
                        choices[1 ] = new Command2( 1, ChatController.getText( 1027 ) );
                        choices[2 ] = new Command2( 5, ChatController.getText( 1042 ) );
                        choices[3 ] = new Command2( false );
                        final String text = ChatController.getText( 1043 );
                        boolean roleEnabled;
                        // roleEnabled and roleSubmenu always get the same value: true for
                        // moderators or for "admin"/"owner" rows.
                        if( !isModerator() && !isRowHighlighted() ) {
                            roleEnabled = false;
                        }
                        else {
                            roleEnabled = true;
                        }
                        boolean roleSubmenu = false;
                        if( isModerator() || isRowHighlighted() ) {
                            roleSubmenu = true;
                        }
                        choices[4 ] = new Command2( 19, text, null, roleEnabled, roleSubmenu );
                        choices[5 ] = new Command2( false );
                        choices[6 ] = new Command2( 2, ChatController.getText( 1066 ) );
                        setPopups( choices );
                        setRightText( ChatController.getText( 1006 ) );
                    }
                    else {
                        // Items without a specific menu get only the remove command (2) and the
                        // end-all command (3), and no right-hand text.
                        setPopups( new Command2[] { new Command2( 2, ChatController.getText( 1008 ) ), new Command2( 3, ChatController.getText( 1060 ) ) } );

                        setRightText( null );
                    }

                }
                else {
                    Command2[] popups;
                    if( currentItem instanceof Contact2 ) {
                        // n counts the slots: 1, plus 1 for calls, plus 2, plus 1 for vibration,
                        // plus 1 for chat, plus 1 for the separator. Example: a chattable contact
                        // on a vibrating device with calls gives 7 slots: 8, 1, 6, 9, 10,
                        // separator, 2. A contact with none of these gives 4: 8, 1, separator, 2.
                        int n = 1;
                        int pos = 0;
                        boolean hasCallEntry = false;
                        if( Nimbuzz.isCallingEnabled() && ( (Contact2) currentItem ).supportsCalls() ) {
                            hasCallEntry = true;
                            ++n;
                        }
                        n += 2;
                        final boolean chattable = ((Contact2)currentItem).isChattable();
                        if( app.supportsVibration && chattable ) {
                            ++n;
                        }
                        boolean hasChatEntry = false;
                        if( chattable ) {
                            ++n;
                            hasChatEntry = true;
                        }
                        boolean hasSeparator = false;
                        if( n > 2 ) {
                            hasSeparator = true;
                            ++n;
                        }
                        final Command2[] contactItems = new Command2[n];
                        contactItems[pos++] = new Command2( 8, ChatController.getText( 1086 ), null, true, true );
                        contactItems[pos++] = new Command2( 1, ChatController.getText( 1027 ),null,true,false );
                        if( hasCallEntry ) {
                            String displayName = ( (Contact2) currentItem ).getDisplayName();
                            if( displayName != null ) {
                                // A name of 23 or more characters is cut to its first 20 plus
                                // "...", so the label name is at most 23 characters. A null name
                                // becomes an empty string.
                                if( displayName.length() >= 23 ) {
                                    displayName = displayName.substring( 0, 20 ) + "...";
                                }
                            }
                            else {
                                displayName = "";
                            }
                            contactItems[pos++] = new Command2( 6, ChatController.getText( 1064 ) + " " + displayName );
                        }
                        if( hasChatEntry ) {
                            contactItems[pos++] = new Command2( 9, ChatController.getText( 600 ), null, chattable, false );
                        }
                        if( app.supportsVibration && chattable ) {
                            contactItems[pos++] = new Command2( 10, ChatController.getText( 4090 ), null, true, false );
                        }
                        if( hasSeparator ) {
                            contactItems[pos++] = new Command2( false );
                        }
                        contactItems[pos++] = new Command2( 2, ChatController.getText( 1008 ) );
                        popups = contactItems;
                    }
                    else {
                        // Groups get seven fixed slots: quick message, recipient form, group chat
                        // (7), invite (4), members (5), separator, and remove.
                        final Command2[] groupItems = { null, null, null, null, null, null, null };
                        groupItems[0] = new Command2(8, ChatController.getText(1086), null, true, true);
                        groupItems[1] = new Command2(1, ChatController.getText(1027));
                        groupItems[2] = new Command2(7, ChatController.getText(1063));
                        groupItems[3] = new Command2(4, ChatController.getText(1040));
                        groupItems[4] = new Command2(5, ChatController.getText(1041));
                        groupItems[5] = new Command2(false);
                        groupItems[6] = new Command2(2, ChatController.getText(1044));
                        popups = groupItems;
                    }
                    this.setPopups(popups);
                    this.setRightText(ChatController.getText(1006));
                }
                break;
            }
            case 3:
            case 2: {
                // Modes 2 and 3 take their hint from the last command type. Any type other than 15
                // to 18 clears the hint.
                switch( this.action ) {
                    case 15: {
                        this.setHintText( ChatController.getText( 4106 ) );
                        break;
                    }

                    case 16: {
                        this.setHintText( ChatController.getText( 4107 ) );
                        break;
                    }

                    case 17: {
                        this.setHintText( ChatController.getText( 4109 ) );
                        break;
                    }

                    case 18: {
                        this.setHintText( ChatController.getText( 4108 ) );
                        break;
                    }

                    default: {
                        this.setHintText( null );
                        break;
                    }
                }

                this.setRightText( ChatController.getText( 1006 ) );
                break;
            }
        }
    }

    public void onPopupDismissed( final Command2 command ) {
        final int type = command.type;
        // Stored before dispatch, so a later buildMenu or stopPlayer sees the type of this
        // command.
        this.action = type;
        switch( type ) {
            case 1:
            case 8: {

                if( model.getCurrentItem() instanceof Contact2 ) {
                    ( app.getConnection()).sendChatMessage( (Contact2)model.getCurrentItem(), null, 12, false );
                }
                // Both types first send type 12 to a current Contact2. Type 1 then opens the
                // recipient form, and type 8 opens the quick-message popup.
                if( type == 1 ) {
                    app.showRecipientForm( 2, this );
                }
                else
                {
                    final Vector quickMessages = ChatUtil.getQuickMessages( false );
                    int size = quickMessages.size();
                    final Command2[] array = new Command2[size];
                    // One slot is made per quick message. A slot stays null when
                    // getQuickMessageEntry returns null for that index.
                    for( int i = 0; i < size; ++i ) {
                        final String[] entry = ChatUtil.getQuickMessageEntry( i );
                        if( entry != null ) {
                            array[i] = new Command2( 50, entry[0], ( app.getResources() ).loadImage( entry[1] ), true,  false  );
                        }
                    }
                    this.openNestedPopup( array, command, ChatController.getText( 599 ) );
                }
                break;
            }
            case 2: {
                this.removeSelected( false );
                break;
            }

            case 3: {
                // Sends type 14 to every Contact2 among the conversations, skipping groups and
                // room entries, then leaves the screen.
                final Vector conversations = this.model.getConversations();
                for( int j = 0, conversationCount = conversations.size(); j < conversationCount; ++j ) {
                    if( conversations.elementAt( j ) instanceof Contact2 ) {
                        ( this.app.getConnection() ).sendChatMessage( (Contact2)conversations.elementAt( j ), null, 14, false );
                    }
                }
                this.app.goBack();
                break;
            }

            case 4: {
                final Object currentItem = this.model.getCurrentItem();
                if( currentItem instanceof ContactGroup ) {
                    final ContactGroup contactGroup = (ContactGroup)currentItem;
                    final Vector contacts = contactGroup.getContacts();
                    // Invite candidates come from the filtered account list. A candidate is
                    // dropped when its serviceType differs from the literal checked here, when it
                    // is already a group member, or when its jid equals the group label.
                    final Vector candidates = BaseScreen2.filterItems( this.app.getAccountList( false ), true, null, true );
                    int candidateCount = candidates.size();
                    // The loop runs backward so removeElement does not shift candidates that have
                    // not been visited yet. If no candidate remains, nothing is shown.
                    for( int k = candidateCount - 1; k >= 0; --k ) {
                        final Contact2 candidate = (Contact2)candidates.elementAt( k );

                        if( !candidate.serviceType.equals( "nimbuzz" ) || ( contacts != null && contacts.indexOf( candidate ) != -1 ) || candidate.jid.equals( contactGroup.label ) ) {
                            candidates.removeElement( candidate );
                        }
                    }
                    if( ( candidateCount = candidates.size() ) > 0 ) {
                        final Contact2[] inviteCandidates = new Contact2[candidateCount];
                        candidates.copyInto( inviteCandidates );
                        this.app.showContactSettingsFor( 11, null, inviteCandidates );
                    }
                    break;
                }
                break;
            }

            case 5: {
                final Object currentItem = this.model.getCurrentItem();
                if( currentItem instanceof ContactGroup ) {
                    final Vector visibleContacts = ((ContactGroup)currentItem).getVisibleContacts();
                    Contact2[] visibleMembers = null;
                    // The member array stays null when the group has no visible contacts, and that
                    // null is what the settings form receives.
                    if( visibleContacts != null && visibleContacts.size() > 0 ) {
                        visibleMembers = new Contact2[visibleContacts.size()];
                        visibleContacts.copyInto( visibleMembers );
                    }
                    this.app.showContactSettingsFor( 10, null, visibleMembers );
                }
                else if( currentItem instanceof ContactEntry ) {
                    // For a room entry, the listener is set before loadMembers, so the reply
                    // arrives in accept.
                    this.jid = ( (ContactEntry)currentItem ).name;
                    this.app.showDialog( 1, null, null, ChatController.getText( 3503 ), this, null );
                    ( app.getConnection() ).setListener( this );
                    ( app.getConnection() ).loadMembers( this.jid );
                }
                break;
            }

            case 6: {
                final Object currentChat = this.getCurrentConversation();
                if( currentChat instanceof Contact2 ) {
                    final Contact2 callContact = (Contact2)currentChat;
                    if( callContact != null ) {
                        // Calls start only for a registered account; otherwise a dialog is shown
                        // with the app as its handler.
                        if( !this.app.getAccount().registered ) {
                            this.app.showDialog( 46, null, null, ChatController.getText( 5064 ), this.app, null );
                        }
                        else {
                            this.app.getBoshChat().startCall( callContact, true );
                        }
                    }
                    break;
                }
                break;
            }

            case 7: {
                final Object currentChat = this.getCurrentConversation();
                if( currentChat instanceof ContactGroup ) {
                    final ContactGroup chatGroup = (ContactGroup)currentChat;
                    // The member limit is retryCount minus 1, and offline or unavailable members
                    // are filtered out. Example: retryCount 5 gives a limit of 4. Then 0 online
                    // members shows a message, 1 to 4 joins the group, and 5 or more shows a
                    // dialog naming 4.
                    final int memberLimit = this.app.getAccount().retryCount - 1;
                    Vector onlineMembers = BaseScreen2.filterItems( chatGroup.getContacts(), true, new String[] { ChatUtil.STATUS_OFFLINE, ChatUtil.STATUS_UNAVAILABLE }, true );
                    if( onlineMembers.size() <= memberLimit ) {
                        if( onlineMembers.size() <= 0 ) {
                            this.app.showMessage( ChatController.getText( 6037 ), false, false );
                        }
                        else {
                            this.app.getBoshChat().joinGroup( chatGroup, null, true );
                        }
                        break;
                    }
                    final String limitText = String.valueOf( memberLimit );
                    this.app.showDialog( 3, null, ChatController.getFormattedText( 5531, limitText ), this );
                    break;
                }
                break;
            }

            case 9: {
                final Object currentChat = this.getCurrentConversation();
                if( currentChat instanceof Contact2 ) {
                    final Contact2 chosenContact = (Contact2)currentChat;
                    if( chosenContact != null ) {
                        // The contact snapshot and the pending roster are set before the ChatUtil
                        // display starts, and case 10 sets the pending roster the same way before
                        // opening the media form.
                        this.app.setContactsSnapshot( new Contact2[] { chosenContact } );
                        this.app.setPendingRoster(  this );
                        new ChatUtil( (ResultListener) this.app ).display();
                    }
                    break;
                }
                break;
            }

            case 10: {
                final Object currentChat = this.getCurrentConversation();
                if( currentChat instanceof Contact2 ) {
                    final Contact2 chosenContact = (Contact2)currentChat;
                    if( chosenContact != null ) {
                        this.app.setPendingRoster(  this );
                        this.app.openMediaForm( 32, null, false, new Contact2[] { chosenContact }, null, 0L );
                    }
                    break;
                }
                break;
            }

            case 11:
            case 12:
            case 14: {
                Contact2 matchedContact = null;
                // Relies on mode 2 state: choices and list must be set by releasePlayer. The
                // lowercased choice is turned into a full id and looked up among the known
                // contacts. The first match wins.
                final String chosenNick = this.choices[this.list.getSelected()].toLowerCase();
                final String chosenJid = chosenNick + "@" + ChatController.getDomain();
                final Contact2[] knownContacts = this.app.getContacts();
                boolean contactFound = false;

                for( int l = 0; l < knownContacts.length; ++l ) {
                    if( knownContacts[l].matchesJid( chosenJid ) ) {
                        contactFound = true;
                        matchedContact = knownContacts[l];
                        break;
                    }
                }
                switch( type ) {
                    case 11: {
                        // An unknown contact gets a type 5 send and the screen returns to the
                        // panel. A known contact gets a dialog with its display name, and the mode
                        // stays 2.
                        if( !contactFound ) {
                            ( this.app.getConnection() ).send( 5, chosenJid, null, 0 );
                            this.mode = 1;
                            this.showHint = true;
                            this.resetAndRedraw();
                            break;
                        }
                        final String displayName = matchedContact.getDisplayName();
                        this.app.showDialog( 3, null, ChatController.getFormattedText( 5533, displayName ), this );
                        break;
                    }
                    case 12: {
                        if( !contactFound ) {
                            // An unknown id is wrapped in a new Contact2 so that it can still be
                            // marked and have its profile requested.
                            matchedContact = new Contact2( chosenJid, null, null, null, 0, null );
                        }
                        this.markItem( matchedContact );
                        this.mode = 1;
                        this.model.updateScroll();
                        this.showHint = true;
                        this.resetAndRedraw();
                        break;
                    }

                    case 14: {
                        if( !contactFound ) {
                            matchedContact = new Contact2( chosenJid, null, null, null, 0, null );
                        }
                        this.app.setPendingRoster(  this );
                        this.app.requestProfile( matchedContact.jid, 4 );
                        break;
                    }
                }
                break;
            }

            case 15:
            case 16:
            case 17:
            case 18: {
                // The current item must be a ContactEntry, because the cast is unchecked. The
                // listener is set before the request, so the reply reaches accept.
                this.jid = ( (ContactEntry)this.model.getCurrentItem() ).name;
                this.app.showDialog( 1, null, null, ChatController.getText( 3547 ), this, null );
                ( app.getConnection() ).setListener( this );
                switch( type ) {
                    case 15: {
                        ( app.getConnection() ).kickMember( this.jid );
                        break;
                    }

                    case 16: {
                        ( app.getConnection() ).banMember( this.jid );
                        break;
                    }

                    case 17: {
                        ( app.getConnection() ).revokeRole( this.jid );
                        break;
                    }

                    case 18: {
                        ( app.getConnection() ).grantRole( this.jid );
                        break;
                    }
                }
                break;
            }

            case 19: {
                // The submenu enables kick (15) for moderators only, and ban, revoke and grant (16
                // to 18) for "admin" or "owner" rows only.
                int kickIndex = 0;
                int banIndex = kickIndex + 1;
                int revokeIndex = banIndex + 1;
                final Command2[] roleItems = new Command2[4];
                roleItems[kickIndex] = new Command2( 15, ChatController.getText( 3532 ), null, this.isModerator(), false );
                roleItems[banIndex] = new Command2( 16, ChatController.getText( 3533 ), null, this.isRowHighlighted(), false );
                roleItems[revokeIndex] = new Command2( 17, ChatController.getText( 3534 ), null, this.isRowHighlighted(), false );
                roleItems[revokeIndex + 1] = new Command2( 18, ChatController.getText( 3535 ), null, this.isRowHighlighted(), false );
                this.pushMenu( roleItems, command );
                break;
            }

            case 50: {
                final Vector quickMessages = ChatUtil.getQuickMessages( false );
                // command.index selects the text from the same quick-message list that case 8 used
                // to build the popup. The message is echoed into the panel and then sent to the
                // current item.
                String quickMessage = (String)quickMessages.elementAt( command.index );
                ChatController.setChatVisible( false );
                app.openChat( this.model.getCurrentItem() );
                String text = null;
                if( quickMessage != null ) {
                    onMessage( quickMessage );
                    text = quickMessage;
                }
                openChatWith( text );
                break;
            }
        }
    }

    /**
     * Matching ignores case: groups by displayName and room entries by name. Contact2 items are
     * skipped. The first match is returned, or null when there is none. s must not be null.
     */
    public Object findItemByName(final String s) {
        final Vector conversations = this.model.getConversations();
        if( conversations != null ) {
            final int size = conversations.size();
            if( size > 0 ) {
                for( int i = 0; i < size; ++i ) {
                    final Object element = conversations.elementAt( i );
                    if( element instanceof ContactGroup ) {
                        final ContactGroup contactGroup = (ContactGroup)element;
                        if( contactGroup.displayName.toLowerCase().equals( s.toLowerCase() ) ) {
                            return contactGroup;
                        }
                    }
                    else if( element instanceof ContactEntry ) {
                        final ContactEntry contactEntry = (ContactEntry)element;
                        if( contactEntry.name.toLowerCase().equals( s.toLowerCase() ) ) {
                            return contactEntry;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Unlike findItemByName, a group's name must equal s exactly, with case counted. Room entries
     * still match on name ignoring case.
     */
    public Object findItemById(final String s) {
        final Vector conversations = this.model.getConversations();
        if( conversations != null ) {
            final int size = conversations.size();
            if( size > 0 ) {
                for( int i = 0; i < size; ++i ) {
                    final Object element = conversations.elementAt( i );
                    if( element instanceof ContactGroup ) {
                        final ContactGroup contactGroup = (ContactGroup)element;
                        if( contactGroup.name.equals( s ) ) {
                            return contactGroup;
                        }
                    }
                    else if( element instanceof ContactEntry ) {
                        final ContactEntry contactEntry = (ContactEntry)element;
                        if( contactEntry.name.toLowerCase().equals( s.toLowerCase() ) ) {
                            return contactEntry;
                        }
                    }
                }
            }
        }
        return null;
    }

	public static void staticClinitSuperClone() {
        MultiME.classLoaded( "f" );
    }

    public static void staticSuperCleaningRoutine() {
        
        // After this, the next mode 1 releasePlayer creates a new panel. Until then, methods that
        // use the panel would fail on the null reference.
        RosterScreen.model = null;
    } 
}
