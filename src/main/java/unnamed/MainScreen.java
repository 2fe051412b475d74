package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The home screen. The header shows the logo, the own status and the notification slot that
 * PeriodicTask cycles. Below it, the contacts of the current group (LEFT and RIGHT switch groups),
 * one row of getRowHeight() each with presence icon or avatar, name and status; FIRE opens a
 * chat. The recent bar at the bottom names the chats with new messages. The options menu leads to
 * the other jobs; the right soft key opens the history of the notification slot shown, or the
 * open chats.
 */
public class MainScreen extends BaseScreen2 implements ElementListener {
    /** Icons of the notification slots, in the order of ChatController.counters. */
    private static final String[] SLOT_ICONS = {"notificationmessage", "notificationbuzz", "message", "notificationauth",
            "notificationmessage", "notificationfile", "notificationvoicemail"};
    /** Texts of the notification slots. */
    private static final int[] SLOT_TEXTS = {14002, 14003, 14004, 1093, 4011, 14005, 14006};
    /** MessageScreen modes of the slots; slot 4 is the open chats. */
    private static final int[] SLOT_HISTORY = {1, 3, 4, 5, 0, 6, 7};

    public final RecentBar recentBar;
    private final ContactList list;
    private final Hashtable icons = new Hashtable();
    private boolean notify;
    /** The last slot the header showed; the slot blinks, this stays. */
    private int lastSlot = -1;

    public MainScreen() {
        showHint = true;
        recentBar = new RecentBar(this);
        list = new ContactList(this);
    }

    /**
     * Builds the list, the recent bar and the menu (init calls this).
     */
    public void releasePlayer() {
        list.reload();
        addItem(list);
        addItem(recentBar);
        buildMenu();
    }

    private void buildMenu() {
        Vector menu = new Vector();
        Contact2 c = list.getSelected();
        if (c != null) {
            menu.addElement(new Command2(1, ChatController.getText(4014)));
            menu.addElement(new Command2(2, ChatController.getText(4063)));
            menu.addElement(new Command2(3, ChatController.getText(536)));
            menu.addElement(new Command2(4, ChatController.getText(600)));
            menu.addElement(new Command2(5, ChatController.getText(526)));
            menu.addElement(new Command2(6, ChatController.getText(538)));
            menu.addElement(new Command2(7, ChatController.getText(539)));
            menu.addElement(new Command2(false));
        }
        menu.addElement(new Command2(10, ChatController.getText(1084)));
        menu.addElement(new Command2(11, ChatController.getText(573), null, true, true));
        menu.addElement(new Command2(12, ChatController.getText(5534)));
        menu.addElement(new Command2(13, ChatController.getText(4024)));
        menu.addElement(new Command2(15, ChatController.getText(4061)));
        if (app.getPhoneBookGroup() != null) {
            menu.addElement(new Command2(16, ChatController.getText(505)));
        }
        menu.addElement(new Command2(17, ChatController.getText(542)));
        menu.addElement(new Command2(18, ChatController.getText(504)));
        menu.addElement(new Command2(30, ChatController.getText(5007)));
        menu.addElement(new Command2(31, ChatController.getText(1058)));
        menu.addElement(new Command2(19, ChatController.getText(1019)));
        Command2[] commands = new Command2[menu.size()];
        menu.copyInto(commands);
        setPopups(commands);
    }

    public void onPopupDismissed(Command2 command) {
        Contact2 c = list.getSelected();
        if (c == null && command.id < 10) {
            return;
        }
        switch (command.id) {
            case 1:
                app.openChat(c);
                break;
            case 2:
                app.requestProfile(c.jid, 3);
                break;
            case 3:
                app.showContactSettings(4, c, false);
                break;
            case 4:
                // The file browser lists the roots and sends to the contact selected here
                // (ChatController.onListReceived reads getSelectedContacts).
                app.setContactsSnapshot(null);
                new ChatUtil((ResultListener) app).display();
                break;
            case 5:
                app.showContactInfo(c);
                break;
            case 6:
                app.showContactSettings(5, c, false);
                break;
            case 7:
                app.showContactSettingsFor(6, c, app.getConnection().getLinked(c));
                break;
            case 10:
                app.showContactRequest(2, null);
                break;
            case 11:
                openNestedPopup(new Command2[]{new Command2(20, ChatController.getText(572)),
                        new Command2(21, ChatController.getText(574)), new Command2(22, ChatController.getText(3508)),
                        new Command2(24, ChatController.getText(3509)), new Command2(23, ChatController.getText(514))},
                        command, null);
                break;
            case 12:
                app.showRoomListMode(2);
                break;
            case 13:
                app.showMessageScreen(8, false);
                break;
            case 15:
                app.requestProfile(null, 6);
                break;
            case 16:
                app.showPhoneBook();
                break;
            case 17:
                app.showSettingsFor(12, null);
                break;
            case 18:
                app.showAccountScreen(27);
                break;
            case 19:
                app.exitApplication();
                break;
            case 31:
                app.showDialog(30, null, ChatController.getFormattedText(14502, app.getOwnBareJid()), null);
                break;
            case 20:
                app.showChatRoomForm(5);
                break;
            case 21:
                app.showChatRoomForm(1);
                break;
            case 22:
                app.showChatRoomForm(2);
                break;
            case 24:
                app.showChatRoomForm(3);
                break;
            case 23:
                app.showChatRoomForm(9);
                break;
            case 30:
                ChatController.toggleSortOrder();
                break;
            default:
                break;
        }
    }

    /**
     * FIRE opens a chat with the selected contact.
     */
    public void onSpecialKey() {
        Contact2 c = list.getSelected();
        if (c != null) {
            app.openChat(c);
        }
    }

    /**
     * The right soft key opens the history of the notification slot last shown (the whole history
     * when that one is read), or else the open chats.
     */
    public void onBackKey() {
        if (ChatController.getUnreadCount() > 0) {
            if (lastSlot != -1 && ChatController.counters[lastSlot] > 0 && SLOT_HISTORY[lastSlot] != 0) {
                app.showMessageScreen(SLOT_HISTORY[lastSlot], false);
            } else {
                app.showMessageScreen(8, false);
            }
        } else if (rightText != null) {
            recentBar.clear();
            notify = false;
            app.showRosterScreen();
        }
    }

    /**
     * The slot PeriodicTask shows, or -1 when there is nothing to show.
     */
    private static int getSlot() {
        int slot = ChatController.notificationSlot - 1;
        if (slot >= 0 && slot < ChatController.counters.length && ChatController.counters[slot] > 0) {
            return slot;
        }
        return -1;
    }

    private void updateRightText() {
        if (getSlot() != -1) {
            lastSlot = getSlot();
        }
        if (ChatController.getUnreadCount() > 0) {
            setRightText(ChatController.getText(1103));
        } else if (notify || recentBar.names.size() > 0) {
            setRightText(ChatController.getText(1033));
        } else {
            setRightText(null);
        }
    }

    /**
     * A loaded image, kept for the next paint; gray gives its grayscale copy.
     */
    Image getIcon(String name, boolean gray) {
        String key = gray ? name + "#gray" : name;
        Image icon = (Image) icons.get(key);
        if (icon == null) {
            icon = gray ? getIcon(name, false) : loadImage(name);
            if (icon == null) {
                return null;
            }
            if (gray) {
                icon = toGrayscale(icon);
            }
            icons.put(key, icon);
        }
        return icon;
    }

    /**
     * The header: logo, own status and the notification slot.
     */
    public void paintBackground(Graphics g) {
        updateRightText();
        drawOrangeGradientBar(g, 0, 0, screenWidth, topY);
        int x = 2;
        if (logoTitle != null) {
            g.drawImage(logoTitle, x, 1, Graphics.TOP | Graphics.LEFT);
            x += logoTitle.getWidth() + 4;
        }
        int right = screenWidth - 2;
        int slot = getSlot();
        g.setFont(currentFont);
        g.setColor(16777215);
        if (slot != -1) {
            String count = String.valueOf(ChatController.counters[slot]);
            g.drawString(count, right, topY / 2, Graphics.BASELINE | Graphics.RIGHT);
            right -= currentFont.stringWidth(count) + 2;
            Image icon = getIcon(SLOT_ICONS[slot], false);
            if (icon != null) {
                g.drawImage(icon, right, topY / 2, Graphics.VCENTER | Graphics.RIGHT);
                right -= icon.getWidth() + 2;
            }
        }
        BoshChat account = app.getCurrentAccount();
        String status = account != null ? account.getStatusMessage() : null;
        if (isEmpty(status)) {
            status = app.getOwnBareJid();
        }
        g.setFont(textFont);
        g.drawString(ellipsize(textFont, right - x, status), x, topY / 2, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Text of a slot for the recent bar while it has no chats to name.
     */
    String getSlotText() {
        int slot = getSlot();
        return slot == -1 ? null : ChatController.counters[slot] + " " + ChatController.getText(SLOT_TEXTS[slot]);
    }

    public void show() {
        refreshList();
    }

    /**
     * The contacts of the current group are read again, and the menu with them.
     */
    public void refreshList() {
        list.reload();
        buildMenu();
        app.requestRepaint();
    }

    public void refreshHeader() {
        app.requestRepaint();
    }

    /**
     * Groups were added or removed.
     */
    public void rebuild() {
        refreshList();
    }

    /**
     * The font or the row height changed: the row height is measured again.
     */
    public void resetLayout() {
        app.rowHeight = 0;
        updateFontLayout();
    }

    public void relayout() {
        list.reload();
        app.requestRepaint();
    }

    /**
     * The history changed: the notification counters are counted again, and while any is set the
     * periodic task cycles the slots (it stops itself when nothing is left).
     */
    public void markUpdated() {
        app.updateCounters();
        if (ChatController.getTotalCount() > 0) {
            app.startReconnectTimer(500L);
        }
    }

    /**
     * A chat got a message while another screen was shown.
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void updateContact(Contact2 c) {
        refreshList();
    }

    /**
     * A file transfer ended; its notice changes the counters.
     */
    public void updateTransfer(Image transfer) {
        app.updateCounters();
        app.requestRepaint();
    }

    /**
     * Puts a chat at the front of the recent bar (leaving a chat screen on a newly opened chat).
     */
    public void pushEntry(Object chat) {
        if (chat instanceof Contact2) {
            recentBar.showContact((Contact2) chat);
        } else if (chat instanceof ContactEntry) {
            recentBar.showRoom((ContactEntry) chat, null, null);
        }
    }

    /**
     * The contact selected in the list, as the recipients of a file.
     */
    public Contact2[] getSelectedContacts() {
        Contact2 c = list.getSelected();
        return c == null ? null : new Contact2[]{c};
    }

    /**
     * Runs after a menu closes while a reset was pending.
     */
    public void resetState() {
        init();
    }

    /**
     * The answer to a media feature request goes to the media form.
     */
    public void accept(XmlElement e, int count) {
        if (e instanceof IqStanza) {
            app.forwardToMediaForm((IqStanza) e, count);
        }
    }

    public int getTotalHeight() {
        return list.max > contentHeight ? list.max : contentHeight;
    }

    public int getScrollOffset() {
        return list.phase;
    }

    /**
     * The contacts of the current group under a bar with the group's name.
     */
    private static class ContactList extends ArchiveLoadTask {
        private final MainScreen screen;
        private Vector contacts = new Vector();
        private int selected;

        ContactList(MainScreen screen) {
            super(0, 20, 0, 0, 0, 0, screen);
            this.screen = screen;
        }

        Contact2 getSelected() {
            return selected < contacts.size() ? (Contact2) contacts.elementAt(selected) : null;
        }

        private int getBarHeight() {
            return screen.textFont.getHeight() + 4;
        }

        private int getRowHeight() {
            if (BaseScreen2.getRowHeightSetting() == 1) {
                return screen.currentFont.getHeight() + 4;
            }
            return screen.app.getRowHeight();
        }

        void reload() {
            if (ChatController.currentGroup == null) {
                contacts = new Vector();
            } else {
                contacts = ChatController.currentGroup.getVisibleContacts();
            }
            if (selected >= contacts.size()) {
                selected = contacts.size() > 0 ? contacts.size() - 1 : 0;
            }
            max = contacts.size() * getRowHeight();
            scrollToSelected();
        }

        private void scrollToSelected() {
            int view = getPriority() - getBarHeight();
            int top = selected * getRowHeight();
            if (top + phase < 0) {
                phase = -top;
            } else if (top + getRowHeight() + phase > view) {
                phase = view - top - getRowHeight();
            }
            if (phase > 0 || max <= view) {
                phase = 0;
            }
        }

        public int getPriority() {
            return screen.contentHeight - screen.recentBar.getPriority();
        }

        public boolean isReady() {
            return true;
        }

        /**
         * UP and DOWN move through the contacts, LEFT and RIGHT switch to the previous or next
         * contact group.
         */
        public boolean canHandle(int key, int action) {
            if ((action == 1 && key != 50 || action == 6 && key != 56) && contacts.size() > 0) {
                selected = (selected + (action == 6 ? 1 : contacts.size() - 1)) % contacts.size();
                scrollToSelected();
                return true;
            }
            if (action == 2 && key != 52 || action == 5 && key != 54) {
                Vector groups = ChatController.groups;
                if (groups == null || groups.size() == 0) {
                    return false;
                }
                int i = groups.indexOf(ChatController.currentGroup);
                for (int n = 0; n < groups.size(); n++) {
                    i = (i + (action == 5 ? 1 : groups.size() - 1)) % groups.size();
                    if (groups.elementAt(i) instanceof ContactGroup) {
                        break;
                    }
                }
                if (groups.elementAt(i) instanceof ContactGroup) {
                    ChatController.currentGroup = (ContactGroup) groups.elementAt(i);
                    selected = 0;
                    phase = 0;
                    reload();
                    screen.buildMenu();
                }
                return true;
            }
            return false;
        }

        public void paint(Graphics g) {
            int w = screen.getScreenWidth() - 6;
            int bar = getBarHeight();
            ContactGroup group = ChatController.currentGroup;
            BaseScreen2.drawGradientBar(g, 0, level, w + 6, bar, 6724044, 3368601, false);
            if (group != null) {
                String title = Contact2.serviceDisplayName(group.name) + " (" + group.countPendingContacts() + "/"
                        + group.getContactCount() + ")";
                g.setColor(16777215);
                g.setFont(screen.textFont);
                g.drawString(BaseScreen2.ellipsize(screen.textFont, w - 20, title), w / 2, level + 2,
                        Graphics.TOP | Graphics.HCENTER);
                BaseScreen2.fillTriangle(g, 2, level + bar / 2, 7, level + 2, 7, level + bar - 3);
                BaseScreen2.fillTriangle(g, w - 2, level + bar / 2, w - 7, level + 2, w - 7, level + bar - 3);
            }
            int rowHeight = getRowHeight();
            int top = level + bar;
            int bottom = level + getPriority();
            g.setClip(0, top, screen.getScreenWidth(), bottom - top);
            boolean avatars = rowHeight > screen.currentFont.getHeight() + 4
                    && ChatController.getSharedInstance().showAvatars;
            for (int i = 0; i < contacts.size(); i++) {
                int y = top + phase + i * rowHeight;
                if (y + rowHeight <= top || y >= bottom) {
                    continue;
                }
                Contact2 c = (Contact2) contacts.elementAt(i);
                if (i == selected) {
                    g.setColor(6724044);
                    g.fillRect(0, y, w, rowHeight);
                }
                int x = 2;
                Image icon = screen.getIcon(c.serviceType + "online",
                        c.getPresenceCode() == 0 || c.getPresenceCode() == 5);
                if (avatars) {
                    Image avatar = ChatController.getBoshChat().getCachedAvatar(c.jid);
                    if (avatar == null) {
                        avatar = screen.getIcon("no_avatar", false);
                    }
                    if (avatar != null) {
                        g.drawImage(avatar, x, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        x += avatar.getWidth() + 2;
                    }
                }
                if (icon != null) {
                    g.drawImage(icon, x, y + 2, Graphics.TOP | Graphics.LEFT);
                    x += icon.getWidth() + 2;
                }
                g.setColor(i == selected ? 16777215 : 0);
                g.setFont(screen.currentFont);
                g.drawString(BaseScreen2.ellipsize(screen.currentFont, w - x, c.getDisplayName()), x, y + 2,
                        Graphics.TOP | Graphics.LEFT);
                if (rowHeight >= 2 * screen.currentFont.getHeight()) {
                    String status = c.getStatusMessage();
                    if (BaseScreen2.isEmpty(status)) {
                        status = c.getMenuLabel(c.getPresenceCode());
                    }
                    Font small = BaseScreen2.smallFont;
                    g.setFont(small);
                    g.drawString(BaseScreen2.ellipsize(small, w - x, status), x, y + rowHeight - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, screen.getScreenWidth(), BaseScreen2.screenHeight);
        }
    }

    /**
     * A line under the contacts naming the chats with new messages, newest first; while there is
     * none, it shows the text of the notification slot.
     */
    public static class RecentBar extends ArchiveLoadTask {
        private final MainScreen screen;
        private final Vector names = new Vector();

        RecentBar(MainScreen screen) {
            super(0, 20, 0, 0, 0, 0, screen);
            this.screen = screen;
        }

        public void showRoom(ContactEntry room, Object sender, Object text) {
            show(room.name);
        }

        public void showContact(Contact2 c) {
            show(c.getDisplayName());
        }

        private void show(String name) {
            names.removeElement(name);
            names.insertElementAt(name, 0);
            if (names.size() > 3) {
                names.removeElementAt(3);
            }
            refreshScreen();
        }

        void clear() {
            names.removeAllElements();
        }

        private String getText() {
            if (names.size() == 0) {
                return screen.getSlotText();
            }
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(names.elementAt(i));
            }
            return text.toString();
        }

        /**
         * The bar stays while a notification is counted, so the list does not move as the slot
         * blinks.
         */
        public int getPriority() {
            return names.size() == 0 && ChatController.getTotalCount() == 0 ? 0 : screen.currentFont.getHeight() + 4;
        }

        public void paint(Graphics g) {
            if (getPriority() == 0) {
                return;
            }
            int x = 2;
            g.setColor(13448192);
            g.drawLine(0, level, screen.getScreenWidth(), level);
            String text = getText();
            if (text == null) {
                return;
            }
            Image icon = screen.getIcon("notificationmessage", false);
            if (names.size() > 0 && icon != null) {
                g.drawImage(icon, x, level + 2, Graphics.TOP | Graphics.LEFT);
                x += icon.getWidth() + 2;
            }
            g.setColor(0);
            g.setFont(screen.currentFont);
            g.drawString(BaseScreen2.ellipsize(screen.currentFont, screen.getScreenWidth() - 8 - x, text), x, level + 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
