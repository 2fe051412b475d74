/*
 * Screen listing saved text records from ChatUtil by label, used in two modes. In mode 1 the user
 * adds, renames and deletes records; in mode 2, picking an entry or going back reports the choice,
 * or null, to the PacketListener. releasePlayer builds the list and the popup commands. Entered
 * text comes back through onText, and delete confirmations come back through setC, which reads the
 * selected and removeMode values that onPopupDismissed set. Both paths save or delete through
 * ChatUtil and then call resetAndRedraw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class RecipientForm extends BaseScreen2 implements TextCallback, IntCallback {
    private OptionList itemList;
    private ChatUtil selected;
    private PacketListener listener;
    private Vector records;
    /**
     * Record being renamed; null means the next onText creates a new record.
     */
    private ChatUtil editTarget;
    /**
     * Set by the delete-all popup and cleared by delete-one; setC reads it to choose between them.
     */
    private boolean removeMode;
    private int mode;

    static {
        MultiME.classLoaded("z");
    }

    public void setY(final int n) {
        super.app.requestRepaint();
    }

    public void setX(final int n) {
        super.app.restoreScreen();
    }

    /**
     * Confirm result: 2 only closes the dialog. Any other value deletes the selected record, or all
     * records when removeMode is set.
     */
    public void setC(final int result) {
        if (result == 2) {
            super.app.restoreScreen();
            return;
        }
        if (!this.removeMode) {
            ChatUtil.deleteRecord(this.selected);
            this.resetAndRedraw();
        }
        else {
            ChatUtil.clearRecords();
            this.resetAndRedraw();
        }
        super.app.restoreScreen();
    }

    public void releasePlayer() {
        this.records = ChatUtil.getRecords();
        // The option list is created only when there are records; otherwise itemList stays null
        // and the hint is turned off, so getScrollOffset and getTotalHeight return 0.
        if (this.records != null && this.records.size() > 0) {
            final Image icon = super.app.getResources().loadImage("template");
            this.itemList = new OptionList(BaseScreen2.screenWidth, super.contentHeight, 0, this, icon, icon, super.currentFont);
            this.addItem(this.itemList);
            final String[] items = new String[this.records.size()];
            for (int size = this.records.size(), i = 0; i < size; ++i) {
                items[i] = ((ChatUtil) this.records.elementAt(i)).label;
            }
            this.itemList.setItems(items);
        }
        else {
            super.showHint = false;
        }
        switch (this.mode) {
            case 1:
                this.setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getText(547)));
                break;
            case 2:
                this.setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getText(546)));
                break;
        }
        
        this.setRightText(ChatController.getText(1006));
        
        // The popup commands are 1 add, 2 delete selected and 3 delete all, offered only in mode 1
        // with at least one record; an empty list in mode 1 shows the add label as a hint instead.
        if (this.mode == 1) {
            if (this.records != null && this.records.size() > 0) {
                this.setPopups(new Command2[] { new Command2(1, ChatController.getText(1056)), new Command2(2, ChatController.getText(1009)), new Command2(3, ChatController.getText(1010)) });
            }
            else {
                this.setPopups(null);
                this.setHintText(ChatController.getText(1056));
            }
        }
        else {
            this.setPopups(null);
        }
    }

    public void onSpecialKey() {
        this.selected = null;
        // selected stays null when there are no records or nothing is highlighted; mode 2 then
        // passes null to the listener, and mode 1 does nothing.
        if (this.records != null && this.records.size() > 0 && this.itemList.getSelected() != -1) {
            this.selected = (ChatUtil)this.records.elementAt(this.itemList.getSelected());
        }
        
        switch (this.mode) {
            case 1:
                if (this.selected != null) {
                    this.editTarget = this.selected;
                    // Opens a text box prefilled with the current label and limited to 250
                    // characters; its result arrives in onText.
                    super.app.openTextBox(null, this, ChatController.getText(7505), this.editTarget.label, 250, 0, false, null, null, false);
                    break;
                }
                break;
            case 2:
                if (this.listener != null) {
                    this.listener.onPacket(this.selected);
                    break;
                }
                break;
        }
        
    }

    public void onPopupDismissed(final Command2 command) {
        switch (command.code) {
            case 1:
                // Adding is allowed below 50 records; at 50 or more, a notice dialog is shown
                // instead of the text box.
                if (this.records == null || this.records.size() < 50) {
                    this.editTarget = null;
                    super.app.openTextBox(null, this, ChatController.getText(7505), null, 250, 0, false, null, null, false);
                    break;
                }
                super.app.showDialog(2, null, ChatController.getText(8001), this);
                break;
            case 2:
                this.removeMode = false;
                // Remembers the highlighted record before asking for confirmation, because setC
                // deletes selected.
                this.selected = (ChatUtil)this.records.elementAt(this.itemList.getSelected());
                super.app.showDialog(7, null, ChatController.getText(8002), this);
                break;
            case 3:
                this.removeMode = true;
                super.app.showDialog(7, null, ChatController.getText(8003), this);
                break;
        }
    }

    public void stopPlayer() {
        switch (this.mode) {
            case 1:
                // Same add path as popup command 1, but at the 50-record limit it does nothing.
                if (this.records == null || this.records.size() < 50) {
                    this.editTarget = null;
                    super.app.openTextBox(null, this, ChatController.getText(7505), null, 250, 0, false, null, null, false);
                    break;
                }
                break;
        }
    }

    public void onBackKey() {
        this.selected = null;
        switch (this.mode) {
            case 1:
                // Mode 1 leaves for account screen 27; mode 2 reports null to the listener,
                // because selected was just cleared.
                super.app.showAccountScreen(27);
                break;
            case 2:
                if (this.listener != null) {
                    this.listener.onPacket(this.selected);
                    break;
                }
                break;
        }
    }

    public void onText(final String label) {
        // Null or empty input saves nothing, and in either case the text box is closed. A non-null
        // editTarget is renamed in place; otherwise a new record is created with an empty first
        // argument.
        if (label != null && label.length() > 0) {
            ChatUtil record;
            if (this.editTarget != null) {
                record = this.editTarget;
                record.label = label;
            }
            else {
                record = new ChatUtil("", label);
            }
            ChatUtil.saveRecord(record);
            this.resetAndRedraw();
        }
        super.app.restoreScreen();
    }

    public int getScrollOffset() {
        if (this.itemList != null) {
            return this.itemList.getPhase();
        }
        return 0;
    }

    public int getTotalHeight() {
        if (this.itemList != null) {
            return this.itemList.getMax();
        }
        return 0;
    }

    public RecipientForm(final int mode, final PacketListener listener) {
        this.mode = mode;
        this.listener = listener;
        // The hint is on by default, and releasePlayer turns it off when there are no records.
        super.showHint = true;
    }

    public void paintOverlay(final Graphics graphics) {
    }

    public boolean consumesKey(final int key, final int action) {
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
