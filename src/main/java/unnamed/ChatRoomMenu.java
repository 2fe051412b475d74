/*
 * Shows an incoming request tied to a BoshChat account in one of two states. State 1 shows the
 * request details and a popup of actions chosen by mode. State 2 shows a checkable list of other
 * accounts to invite. releasePlayer builds the items for the current state, onPopupDismissed
 * carries out the chosen command, and stopPlayer sends invites from the list. Each change of state
 * runs updateMenuState, then updateFocusState, then resetAndRedraw. The dialog callbacks setC,
 * setX and setY pick the next screen, using message screen 8 when no target index was given.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ChatRoomMenu extends BaseScreen2 implements IntCallback, Callback2 {
    /**
     * Picks the header text, the status label and the set of state-1 actions. It is also passed to
     * ChatUtil and used as a message-screen index in state 2.
     */
    private int mode;
    private boolean fromRoster;
    /**
     * 1 is the details view and 2 the invite list; isActive is true for any state other than 1.
     */
    private int state;
    /**
     * Shown under the header in state 1 and later sent unchanged as the invite text by stopPlayer,
     * so in mode 7 it carries whatever it already held.
     */
    private String statusText;
    /**
     * After filtering, entry i matches row i of the list, which stopPlayer relies on when it maps
     * checked rows back to accounts.
     */
    private Vector contacts;
    private OptionList list;
    private BoshChat account;
    /**
     * -1 means no target was given; the back and dialog paths then show message screen 8.
     */
    private int targetIndex = -1;
    private Contact2 contact;

    static {
        MultiME.classLoaded("ar");
    }

    public void paintOverlay(Graphics g) {
    }

    public boolean consumesKey(int keyCode, int action) {
        return false;
    }

    public void releasePlayer() {
        String text = null;
        // Mode 3 uses a different formatted header; both variants embed the account nickname and
        // are cut to the screen width.
        if (this.mode == 3) {
            text = BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(545, this.account.nickname));
        } else {
            text = BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(513, this.account.nickname));
        }
        setConnectionText(text);
        switch (this.state) {
            case 1:
                addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, this.account.url + " " + this.account.host, super.textFont));
                // Modes 4 and 7 skip ChatUtil.getLabel. Mode 7 leaves statusText as it was, and
                // the label is added only when it is non-null.
                if (this.mode == 4 || this.mode == 7) {
                    if (this.mode == 4) {
                        this.statusText = ChatController.getFormattedText(9005, this.account.nickname);
                    }
                } else {
                    this.statusText = ChatUtil.getLabel(this.mode, this.account.requestId);
                }
                if (this.statusText != null) {
                    addItem(new TextLabel(0, 20, 8, 4, 2, 2, this, this.statusText, super.currentFont));
                }
                // Stays null for any mode other than 1 to 4, so setPopups then receives null. Ids
                // 1, 2 and 3 are the ones onPopupDismissed handles at the top level.
                Command2[] options = null;
                switch (this.mode) {
                    case 1:
                        options = new Command2[4];
                        options[0] = new Command2(1, ChatController.getText(1021), null, true, true);
                        options[1] = new Command2(2, ChatController.getText(1011));
                        options[2] = new Command2(false);
                        options[3] = new Command2(3, ChatController.getText(1009));
                        break;
                    case 2:
                        options = new Command2[3];
                        options[0] = new Command2(2, ChatController.getText(1011));
                        options[1] = new Command2(false);
                        options[2] = new Command2(3, ChatController.getText(1009));
                        break;
                    case 3:
                        options = new Command2[1];
                        options[0] = new Command2(3, ChatController.getText(1009));
                        break;
                    case 4:
                        options = new Command2[3];
                        options[0] = new Command2(1, ChatController.getText(1021), null, true, true);
                        options[1] = new Command2(false);
                        options[2] = new Command2(3, ChatController.getText(1009));
                        break;
                }
                setPopups(options);
                break;
            case 2:
                // The returned Vector is filtered in place below by removeElementAt.
                this.contacts = this.app.getAccountList(false);
                if (this.contacts != null) {
                    this.list = new OptionList(BaseScreen2.screenWidth, super.contentHeight, 4, this, 1, super.currentFont);
                    addItem(this.list);
                    this.list.setTitle(ChatController.getText(9002), super.currentFont);
                    int i = 0;
                    // keep only other accounts of the "nimbuzz" service
                    while (i < this.contacts.size()) {
                        Contact2 c = (Contact2) this.contacts.elementAt(i);
                        if (!c.matchesJid(this.account.sid) && c.serviceType.equals("nimbuzz")) {
                            i++;
                            continue;
                        }
                        // i advances only when an element is kept, because removal shifts the next
                        // element into slot i. For example, [self, B, C of another service type]
                        // becomes [B, C], then [B], after two removals and one keep.
                        this.contacts.removeElementAt(i);
                    }
                    // With no accounts left, a "none" label is added under the still-empty list
                    // and the hint is hidden.
                    if (this.contacts.size() > 0) {
                        String[] items = new String[this.contacts.size()];
                        for (int nameIndex = 0; nameIndex < this.contacts.size(); nameIndex++) {
                            items[nameIndex] = ((Contact2) this.contacts.elementAt(nameIndex)).getDisplayName();
                        }
                        this.list.setItems(items);
                        setHintText(ChatController.getText(1022));
                    } else {
                        addItem(new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(9003), super.currentFont));
                        super.showHint = false;
                    }
                } else {
                    addItem(new TextLabel(0, 20, 8, 0, 2, 2, this, ChatController.getText(9003), super.currentFont));
                    super.showHint = false;
                }
                // State 2 has no popup actions; its bottom command comes from updateMenuState
                // instead.
                setPopups(null);
                break;
        }
        setRightText(ChatController.getText(1006));
    }

    /**
     * Dispatches on the command id: 1 opens a nested popup of contact actions, 2 switches to the
     * invite list, 3 asks for confirmation with this screen as the callback, and 11 to 14 run the
     * chosen contact action.
     */
    public void onPopupDismissed(Command2 item) {
        switch (item.id) {
            case 1: {
                // A sender missing from the contacts is represented by a temporary Contact2 built
                // from the event.
                Contact2 eventSender = this.app.findContact(this.account.sid);
                if (eventSender == null) {
                    eventSender = new Contact2(this.account.sid, this.account.nickname, null, null, 0, null);
                }
                boolean canCall = eventSender.supportsCalls();
                boolean listed = false;
                // The label switches to text 4015 only when a roster screen exists and lists the
                // sender; with no roster screen, listed stays false.
                String label = ChatController.getText(4014);
                RosterScreen roster = this.app.getRosterScreen();
                if (roster != null) {
                    listed = roster.isListed(eventSender);
                    if (listed) {
                        label = ChatController.getText(4015);
                    }
                }
                boolean canSave = eventSender.shouldShow(listed);
                boolean inChat = eventSender.isNimbuzzAway();
                boolean connectInternet = eventSender.isNimbuzzConnected();
                // Each option is enabled by the matching contact capability. With the enable check
                // passing there are 4 entries in the order 12, 11, 13, 14; without it there are 3,
                // in the order 12, 13, 14.
                int count = 3;
                if (Nimbuzz.isNimbuzzEnabled()) {
                    count = 3 + 1;
                }
                Command2[] options = new Command2[count];
                options[0] = new Command2(12, label, null, canSave, false);
                int i = 0 + 1;
                if (Nimbuzz.isNimbuzzEnabled()) {
                    options[i] = new Command2(11, ChatController.getText(1064), null, canCall, false);
                    i++;
                }
                options[i] = new Command2(13, ChatController.getText(4011), null, inChat, false);
                options[i + 1] = new Command2(14, ChatController.getText(594), null, connectInternet, false);
                openNestedPopup(options, item, eventSender.getDisplayName());
                return;
            }
            case 2:
                // Same three steps as the return path in onBackKey, in the same order.
                this.state = 2;
                updateMenuState();
                updateFocusState();
                resetAndRedraw();
                return;
            case 3:
                this.app.showDialog(7, null, ChatController.getText(8501), this);
                return;
            case 11:
            case 12:
            case 13:
            case 14:
                // The contact must be set and the handler prepared before BoshChat.setState chooses
                // the action and open runs.
                Contact2 eventSender = this.app.findContact(this.account.sid);
                if (eventSender == null) {
                    eventSender = new Contact2(this.account.sid, this.account.nickname, null, null, 0, null);
                }
                this.contact = eventSender;
                this.app.getBoshChat().setTarget(this.contact);
                this.app.getBoshChat().clearSelection();
                switch (item.id) {
                    case 11:
                        BoshChat.setState(3);
                        this.app.getBoshChat().open();
                        return;
                    case 12:
                        BoshChat.setState(1);
                        this.app.getBoshChat().open();
                        return;
                    case 13:
                        // Only the id 13 path sets pendingCommand, to 3.
                        super.pendingCommand = 3;
                        BoshChat.setState(2);
                        this.app.getBoshChat().open();
                        return;
                    case 14:
                        BoshChat.setState(4);
                        this.app.getBoshChat().open();
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * From the invite list, back returns to the details view. From the details view it uses goBack
     * when opened from the roster, and otherwise shows the message screen for targetIndex or 8.
     */
    public void onBackKey() {
        if (this.state != 2) {
            if (!this.fromRoster) {
                if (this.targetIndex != -1) {
                    this.app.showMessageScreenFor(this.targetIndex);
                    return;
                } else {
                    this.app.showMessageScreenFor(8);
                    return;
                }
            }
            this.app.goBack();
            return;
        }
        this.state = 1;
        updateMenuState();
        updateFocusState();
        resetAndRedraw();
    }

    public void releaseEncoderResources() {
    }

    public boolean isActive() {
        return this.state != 1;
    }

    /**
     * Any command other than 2 deletes the request through ChatUtil.deleteMessage and leaves for
     * the target message screen. Command 2 keeps the request and shows the mode's message screen
     * in state 2, or restores the previous screen.
     */
    public void setC(int command) {
        if (command != 2) {
            ChatUtil.deleteMessage(this.mode, this.account.requestId);
            if (this.targetIndex == -1) {
                this.app.showMessageScreenFor(8);
                return;
            } else {
                this.app.showMessageScreenFor(this.targetIndex);
                return;
            }
        }
        if (this.state == 2) {
            this.app.showMessageScreenFor(this.mode);
        } else {
            this.app.restoreScreen();
        }
    }

    /**
     * In state 2 with mode 3 this does nothing, leaving the invite list on screen.
     */
    public void setY(int command) {
        if (this.state == 2) {
            if (this.mode != 3) {
                this.app.showMessageScreenFor(this.mode);
            }
        } else {
            this.app.restoreScreen();
        }
    }

    /**
     * Same choice as setY, with the condition written in reverse order.
     */
    public void setX(int command) {
        if (this.state != 2) {
            this.app.restoreScreen();
        } else if (this.mode != 3) {
            this.app.showMessageScreenFor(this.mode);
        }
    }

    /**
     * Sends one invite per checked row, using statusText as the text. For example, checked flags
     * [false, true, true] invite contacts 1 and 2. With no rows checked it shows a dialog and
     * sends nothing.
     */
    public void stopPlayer() {
        if (this.state == 2) {
            if (this.list.countChecked() == 0) {
                this.app.showDialog(2, null, ChatController.getText(5530), this);
                return;
            }
            boolean[] items = this.list.getChecked();
            for (int i = 0; i < items.length; i++) {
                if (items[i]) {
                    Contact2 c = (Contact2) this.contacts.elementAt(i);
                    this.app.getConnection().sendInvite(c.jid, this.statusText);
                }
            }
            this.app.showDialog(2, null, ChatController.getText(6501), this);
        }
    }

    /**
     * In state 2 scrolling follows the list's own phase, so the screen's scroll position tracks
     * the list; it is 0 before a list exists.
     */
    public int getScrollOffset() {
        if (this.state != 2) {
            return super.getScrollOffset();
        }
        return this.list != null ? this.list.getPhase() : 0;
    }

    /**
     * In state 2 the scroll range is the list's maximum, or 0 when there is no list.
     */
    public int getTotalHeight() {
        if (this.state != 2) {
            return super.getTotalHeight();
        }
        return this.list != null ? this.list.getMax() : 0;
    }

    /**
     * The hint shows only while the invite list is up.
     */
    private void updateFocusState() {
        switch (this.state) {
            case 1:
                super.showHint = false;
                return;
            case 2:
                super.showHint = true;
                return;
            default:
                return;
        }
    }

    /**
     * The popup command is created on the first entry to state 2 and reused afterwards; leaving
     * state 2 disables it but keeps it.
     */
    private void updateMenuState() {
        switch (this.state) {
            case 2:
                if (super.popup == null) {
                    super.popup = new Command2(1, super.currentFont, super.bottomHeight, this);
                }
                super.popup.setEnabled(true);
                return;
            default:
                if (super.popup != null) {
                    super.popup.setEnabled(false);
                    return;
                }
                return;
        }
    }

    /**
     * Undoes onStart by giving the popup's height back to the content and scrolling the list to
     * the top. For example, content 170 with a popup of 30 returns to 200. Both methods read
     * this.popup, so they need it to exist.
     */
    public synchronized void onStop() {
        super.contentHeight += this.popup.getHeight();
        if (this.list != null) {
            this.list.setHeight(super.contentHeight);
            this.list.setScrollOffset(0);
            this.list.ensureSelectionVisible();
        }
    }

    public synchronized void onStart() {
        // Takes the popup's height from the content area and resizes the list to match.
        super.contentHeight -= this.popup.getHeight();
        if (this.list != null) {
            this.list.setHeight(super.contentHeight);
        }
    }

    /**
     * Selects the rotated item that BaseScreen2.indexOfPrefix matches for message. A result of -1
     * leaves the selection and the screen unchanged.
     */
    public synchronized void onMessage(String message) {
        if (this.list != null) {
            String[] items = this.list.getRotatedItems();
            if (items != null) {
                int added = BaseScreen2.indexOfPrefix(items, message);
                if (added != -1) {
                    this.list.setIndex(added);
                    this.list.ensureSelectionVisible();
                    this.app.requestRepaint();
                }
            }
        }
    }

    /**
     * Starts in the details state, so the hint is off and no popup has been created yet.
     */
    public ChatRoomMenu(int mode, BoshChat account, boolean fromRoster) {
        this.mode = mode;
        this.account = account;
        this.state = 1;
        this.fromRoster = fromRoster;
        updateFocusState();
        updateMenuState();
    }

    /**
     * Screens built this way never count as opened from the roster; back and confirmation lead to
     * the message screen for targetIndex.
     */
    public ChatRoomMenu(int mode, BoshChat account, int targetIndex) {
        this(mode, account, false);
        this.targetIndex = targetIndex;
    }

    /**
     * Repeats the classLoaded call made by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ar");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
