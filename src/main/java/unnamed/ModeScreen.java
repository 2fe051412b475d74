package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ModeScreen extends BaseScreen2 implements ElementListener, IntCallback, IndexListener {

    static {
        MultiME.classLoaded("d");
    }

    public boolean consumesKey(int keyCode, int repeat) {
        return false;
    }
    
    public void paintOverlay(Graphics graphics) {
        
    }

    public void stopPlayer() {

    }
    
    public void onPopupDismissed(Command2 dismissedItem) {
        
    }

    public void accept(XmlElement e, int count) {
    }

    public void onSelect(int x) {
    }
    
    private int mode;
    
    /**
     * Only mode 4 shows the hint; every other mode hides it.
     */
    public ModeScreen(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 4:
                super.showHint = true;
                break;
            default:
                super.showHint = false;
        }
    }
    
    /**
     * Only mode 25 reacts. It inserts the selected emoticon code into the text box that
     * getTextBox returns, if there is one.
     */
    public void onSpecialKey() {
		switch (this.mode) {
			case 25: {
				Vector emoticonCodes = ChatUtil.getQuickMessages(false);
				// selectedIndex must be a valid index into the emoticonCodes vector, or elementAt
				// throws.
				String emoticonCode = (String) emoticonCodes.elementAt(super.selectedIndex);
				if (ChatController.getTextBox() != null) {
					ChatController.getTextBox().insertText(emoticonCode);
				}

				break;
			}
		}
	}
    
    public void onBackKey() {
        boolean closeImmediately = false;
        if (closeImmediately) {
            this.app.restoreScreen();
            return;
        }
        switch (this.mode) {
            case 25:
                // Mode 25 returns through insertText with null instead of closing the app; with no
                // text box it returns as the other modes do.
                if (ChatController.getTextBox() != null) {
                    ChatController.getTextBox().insertText(null);
                    return;
                }
                break;
            case 4:
                this.app.restoreScreen();
                return;
        }
        this.app.restoreScreen();
    }
    
    /**
     * Rebuilds the content for the current mode. It clears the hint, sets the right label, then
     * adds mode-specific items.
     */
    public void releasePlayer() {
        this.setHintText(null);
        this.setRightText(ChatController.getText(1006));
        switch (this.mode) {
            case 4:
                Font f = super.textFont;
                int length = ((Object[]) null).length;
                int width = super.screenWidth;
                break;
            case 25:
				this.setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, ChatController.getText(599)));

                // Adds one ToggleItem per emoticon. Entries for which getQuickMessageEntry returns null
                // are skipped.
                Vector emoticonCodes = ChatUtil.getQuickMessages(false);
                for (int i = 0; i < emoticonCodes.size(); ++i) {
                    String[] emoticonEntry = ChatUtil.getQuickMessageEntry(i);
                    if (emoticonEntry != null) {
                            
                        // emoticonEntry[1] names the image and emoticonEntry[0] is the code,
                        // passed as the item's last argument.
                        this.addItem(new ToggleItem(0, 20, 1, 0, 2, 2, this, super.currentFont, 
                                loadImage(emoticonEntry[1]), null, null, emoticonEntry[0]));
                    }
                }
                
                break;
        }
    }
    
    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
