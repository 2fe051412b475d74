/*
 * Scrollable list of chat notification rows drawn directly with Graphics, each row showing a type
 * icon, an optional corner badge, a bold or regular title and a detail line. setMessages sizes the
 * scroll range from the row height computed in the constructor. paint draws only the rows inside
 * the view, and canHandle moves the selection with up and down game actions, scrolling at most one
 * row per press, and opens the selected entry on fire. The inherited phase field holds the scroll
 * offset, 0 at the top and negative when scrolled down, with max as total content height. Icons
 * are loaded on first use and cached in the image fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class MessageList extends ArchiveLoadTask {
    private Vector messages;
    private Font unreadFont;
    private Image messageIcon;
    private Image callIcon;
    private Font normalFont;
    private Font detailFont;
    private Image newIcon;
    private Image voicemailIcon;
    private Image fileIcon;
    private Image alertIcon;
    private Image authIcon;
    private Image readIcon;
    /**
     * Height of the visible area in pixels; getPriority also returns it.
     */
    private int viewHeight;
    private int listMode;
    private int titleOffset;
    private int detailOffset;
    private int rowHeight;
    private int headerHeight;
    /**
     * -1 until setMessages receives a non-empty list, which sets it to 0.
     */
    private int selectedIndex = -1;

    static {
        MultiME.classLoaded("y");
    }

    public boolean isReady() {
        return false;
    }

    public int getPriority() {
        return this.viewHeight;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * True only when the whole row lies inside the view: with rowHeight 36 and phase -36, row 1
     * starts at 0 and is visible, while row 0 starts at -36 and is not.
     */
    private boolean isRowVisible(final int row) {
        final int rowTop = this.phase + row * this.rowHeight;
        return rowTop >= 0 && rowTop + this.rowHeight <= this.viewHeight;
    }

    /**
     * A non-empty list resets selection and scroll to the first row; five messages with rowHeight
     * 36 give max 180. An empty list only zeroes max, and null leaves max, selection and phase as
     * they were.
     */
    public void setMessages(final Vector messages) {
        this.messages = messages;
        if (this.messages != null && this.messages.size() > 0) {
            super.max = this.messages.size() * this.rowHeight;
            this.selectedIndex = 0;
            super.phase = 0;
        } else if (this.messages != null && this.messages.size() == 0) {
            super.max = 0;
        }
        this.refreshScreen();
    }

    public void paint(final Graphics graphics) {
        if (this.messages == null || this.messages.size() <= 0) {
            return;
        }
        // level is the list's top y; rows ending at or above it are skipped, and the loop stops at
        // the first row starting at or below level + viewHeight.
        int rowTop = super.level + super.phase;
        for (int size = this.messages.size(), i = 0; i < size; ++i, rowTop += this.rowHeight) {
            if (rowTop + this.rowHeight > super.level) {
                if (rowTop >= super.level + this.viewHeight) {
                    break;
                }
                if (i == this.selectedIndex) {
                    // The selected row gets a filled highlight inset by one pixel on each side.
                    graphics.setColor(6724044);
                    graphics.fillRect(super.type + 1, rowTop + 1, super.savedLimit - 2, this.rowHeight - 2);
                }
                final BoshChat chat = (BoshChat) this.messages.elementAt(i);
                final int messageType = chat.messageType;
                final boolean needsLogin = chat.needsLogin;
                Image badge;
                Image icon = badge = null;
                // Main icon: calls (type 4) use the call image, other rows with needsLogin set use
                // readmessage, and the rest use the message image.
                switch (messageType) {
                    case 4:
                        if (this.callIcon == null) {
                            this.callIcon = super.manager.getResources().loadImage("call");
                        }
                        icon = this.callIcon;
                        break;
                    default:
                        if (needsLogin) {
                            if (this.readIcon == null) {
                                this.readIcon = super.manager.getResources().loadImage("readmessage");
                            }
                            icon = this.readIcon;
                            break;
                        }
                        if (this.messageIcon == null) {
                            this.messageIcon = super.manager.getResources().loadImage("message");
                        }
                        icon = this.messageIcon;
                        break;
                }
                // A badge is chosen only for types 3, 5, 6 and 7; other types draw none.
                switch (((BoshChat) this.messages.elementAt(i)).messageType) {
                    case 3:
                        if (this.alertIcon == null) {
                            this.alertIcon = super.manager.getResources().loadImage("notificationbuzz");
                        }
                        badge = this.alertIcon;
                        break;
                    case 5:
                        if (this.authIcon == null) {
                            this.authIcon = super.manager.getResources().loadImage("notificationauth");
                        }
                        badge = this.authIcon;
                        break;
                    case 6:
                        if (this.fileIcon == null) {
                            this.fileIcon = super.manager.getResources().loadImage("notificationfile");
                        }
                        badge = this.fileIcon;
                        break;
                    case 7:
                        if (this.voicemailIcon == null) {
                            this.voicemailIcon = super.manager.getResources().loadImage("notificationvoicemail");
                        }
                        badge = this.voicemailIcon;
                        break;
                }
                if (icon != null) {
                    // Anchor 20 is TOP | LEFT, and the y offset centres the icon vertically in the
                    // row.
                    graphics.drawImage(icon, super.type + 2, rowTop + (this.rowHeight - icon.getHeight()) / 2, 20);
                    if (badge != null) {
                        // Anchor 40 is BOTTOM | RIGHT placed at the icon's lower-right corner, so
                        // the badge overlaps that corner of the icon.
                        graphics.drawImage(badge, super.type + 2 + icon.getWidth(), rowTop + (this.rowHeight - icon.getHeight()) / 2 + icon.getHeight(), 40);
                    }
                }
                // For rows where needsLogin is false, the new marker is drawn at the icon
                // position, on top of it; a row whose icon did not load gets none.
                if (icon != null && !((BoshChat) this.messages.elementAt(i)).needsLogin) {
                    if (this.newIcon == null) {
                        this.newIcon = super.manager.getResources().loadImage("new");
                    }
                    graphics.drawImage(this.newIcon, super.type + 2, rowTop + (this.rowHeight - icon.getHeight()) / 2, 20);
                }
                if (i != this.selectedIndex) {
                    // White text on the highlight, black text elsewhere.
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16777215);
                }
                int textOffset = 4;
                if (icon != null) {
                    textOffset = icon.getWidth() + 4;
                }
                // Rows with needsLogin set use the regular font; the others use normalFont, which
                // the constructor builds as the bold font.
                Font font = this.normalFont;
                if (((BoshChat) this.messages.elementAt(i)).needsLogin) {
                    font = this.unreadFont;
                    graphics.setFont(this.unreadFont);
                }
                graphics.setFont(font);
                String title = ((BoshChat) this.messages.elementAt(i)).nickname;
                // Calls with a requestType above 1 show it after the name, e.g. "nick (3)".
                if (((BoshChat) this.messages.elementAt(i)).messageType == 4 && ((BoshChat) this.messages.elementAt(i)).requestType > 1) {
                    title = title + " (" + ((BoshChat) this.messages.elementAt(i)).requestType + ")";
                }
                // 68 anchors the text at LEFT | BASELINE
                graphics.drawString(BaseScreen2.ellipsize(font, super.limit - textOffset, title), super.type + 2 + textOffset, rowTop + this.titleOffset + 2, 68);
                graphics.setFont(this.detailFont);
                // The detail baseline sits below the header band whose height the constructor
                // computed.
                final int detailY = this.headerHeight + this.detailOffset + 1;
                // Type 5 rows have no detail line.
                if (((BoshChat) this.messages.elementAt(i)).messageType != 5) {
                    final String detail = ((BoshChat) this.messages.elementAt(i)).url + " " + ((BoshChat) this.messages.elementAt(i)).host;
                    graphics.drawString(BaseScreen2.ellipsize(this.detailFont, super.limit - textOffset, detail), super.type + 2 + textOffset, rowTop + detailY, 68);
                }
            }
        }
    }

    public MessageList(final int savedLimit, final int viewHeight, final BaseScreen2 listOwner, final int listMode) {
        super(0, 20, 0, 0, 0, 0, listOwner);
        super.savedLimit = savedLimit;
        super.reserved = super.savedLimit;
        this.saveLimit();
        this.viewHeight = viewHeight;
        this.listMode = listMode;
        // This icon is loaded only to size the header; it is not stored in messageIcon.
        final Image icon = super.manager.getResources().loadImage("message");
        this.unreadFont = BaseScreen2.getFontBySize(BaseScreen2.getDefaultFontIndex());
        this.normalFont = BaseScreen2.getBoldFont(BaseScreen2.getDefaultFontIndex());
        this.detailFont = BaseScreen2.getFontBySize(BaseScreen2.getDefaultFontIndex());
        this.titleOffset = BaseScreen2.getBaselineForFont(this.normalFont);
        this.detailOffset = BaseScreen2.getBaselineForFont(this.detailFont);
        if (icon != null) {
            this.headerHeight = icon.getHeight() + 4;
        }
        // The header is the icon height plus 4, or the bold font height plus 4 when the font is
        // taller than that; with no icon it starts at 0 and so always takes the font value.
        if (this.headerHeight < this.normalFont.getHeight()) {
            this.headerHeight = this.normalFont.getHeight() + 4;
        }
        // All rows share this height: a 20-pixel header plus 4 plus a 12-pixel detail font gives
        // 36.
        this.rowHeight = this.headerHeight + 4 + this.detailFont.getHeight();
    }

    public boolean canHandle(final int keyCode, final int gameAction) {
        final int rowHeight = this.rowHeight;
        // Down (game action 6) is handled after this block, except when the key code is 56, the 8
        // key, which enters this block, matches nothing and returns false.
        if (gameAction != 6 || keyCode == 56) {
            // Up (game action 1), unless it came from the 2 key (code 50).
            if (gameAction == 1 && keyCode != 50) {
                final int previous = this.selectedIndex - 1;
                // Moving up from the first row wraps the selection to the last row and scrolls to
                // the bottom: viewHeight 100 and max 180 give phase -80, while a list shorter than
                // the view keeps phase 0.
                if (previous < 0) {
                    super.phase = this.viewHeight - super.max;
                    if (super.phase > 0) {
                        super.phase = 0;
                    }
                    this.selectedIndex = this.messages.size() - 1;
                    return true;
                }
                --this.selectedIndex;
                if (!this.isRowVisible(previous)) {
                    // Scrolls up by one row, or by less when the view is closer than a row to the
                    // top: phase -20 with rowHeight 36 moves by 20 to 0.
                    int step = -super.phase;
                    if (rowHeight <= step) {
                        step = rowHeight;
                    }
                    super.phase += step;
                    return true;
                }
                return true;
            } else if (gameAction == 8 && keyCode != 53 && this.messages != null && this.messages.size() > 0) {
                final BoshChat chat = (BoshChat) this.messages.elementAt(this.selectedIndex);
                // Remote entries are dispatched by messageType; where needsLogin is still false,
                // the entry is marked through ChatUtil.markRead and the flag is set before the
                // next screen opens.
                if (chat.isRemote()) {
                    if (chat.messageType == 1) {
                        if (!chat.needsLogin) {
                            ChatUtil.markRead(chat.messageType, chat.requestId, true);
                            chat.needsLogin = true;
                            this.refreshScreen();
                        }
                        super.manager.showChatRoomMenu(chat.messageType, chat, this.listMode);
                        return false;
                    }
                    // A type 3 entry with needsLogin false opens a dialog for its contact and
                    // acknowledges it on the connection; once flagged, the same entry opens the
                    // chat-room menu instead.
                    if (chat.messageType == 3 && !chat.needsLogin) {
                        final Contact2 contact = super.manager.findContact(chat.sid);
                        super.manager.showDialog(chat.ackCount, contact, ChatUtil.getLabel(3, chat.requestId), super.manager);
                        super.manager.getConnection().ackOffline(chat.name);
                        ChatUtil.markRead(chat.messageType, chat.requestId, true);
                        chat.needsLogin = true;
                        this.refreshScreen();
                        return false;
                    }
                    if (chat.messageType == 3 && chat.needsLogin) {
                        super.manager.showChatRoomMenu(chat.messageType, chat, this.listMode);
                        return false;
                    }
                    if (chat.messageType == 2) {
                        super.manager.showChatRoomMenu(chat.messageType, chat, this.listMode);
                        return false;
                    }
                    if (chat.messageType == 6) {
                        // The copy is taken before the entry is marked and flagged, and the copy
                        // is what the media form receives; type 6 then falls through to the final
                        // return false.
                        final BoshChat copy = BoshChat.copyOf(chat);
                        ChatUtil.markRead(chat.messageType, chat.requestId, true);
                        chat.needsLogin = true;
                        this.refreshScreen();
                        super.manager.openMediaFormForChat(11, copy, this.listMode);
                    } else if (chat.messageType == 4) {
                        if (!chat.needsLogin) {
                            ChatUtil.markRead(chat.messageType, chat.requestId, true);
                            chat.needsLogin = true;
                            this.refreshScreen();
                        }
                        super.manager.showChatRoomMenu(chat.messageType, chat, this.listMode);
                        return false;
                    }
                    if (chat.messageType == 7) {
                        final BoshChat copy = BoshChat.copyOf(chat);
                        // Type 7 calls markRead once unconditionally and a second time when
                        // needsLogin is false.
                        ChatUtil.markRead(chat.messageType, chat.requestId, true);
                        if (!chat.needsLogin) {
                            ChatUtil.markRead(chat.messageType, chat.requestId, true);
                            chat.needsLogin = true;
                            this.refreshScreen();
                        }
                        super.manager.openMediaFormForChat(14, copy, this.listMode);
                        return false;
                    }
                } else {
                    // Local entries act only in listMode 5, opening contact settings for a contact
                    // built from the entry's sid; in other modes fire does nothing.
                    boolean opensContact = false;
                    if (this.listMode == 5) {
                        opensContact = true;
                    }
                    if (opensContact) {
                        final BoshChat selectedChat = (BoshChat) this.messages.elementAt(this.selectedIndex);
                        final Contact2 contact = new Contact2(selectedChat.sid, null, null, null, 8, null);
                        super.manager.setDeferredScreen(ChatController.getNextScreen());
                        super.manager.showContactSettingsWithAction(1, contact, this.listMode);
                        return false;
                    }
                }
            }
            return false;
        }
        // Down moves to the next row, scrolling by one row or by the content left below the view,
        // whichever is smaller: max 180, phase 0 and viewHeight 100 leave 80, so the step is 36.
        // Past the last row the selection wraps to the top.
        final int next = this.selectedIndex + 1;
        if (next < this.messages.size()) {
            ++this.selectedIndex;
            if (!this.isRowVisible(next)) {
                int step = this.max - (-super.phase + this.viewHeight);
                if (rowHeight <= step) {
                    step = rowHeight;
                }
                super.phase -= step;
                return true;
            }
        } else {
            super.phase = 0;
            this.selectedIndex = 0;
        }
        return true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
