/*
 * Builds and drives one screen whose layout, command texts, timeout and key handling are all
 * chosen by the integer screenState. The constructors store the state, optional contact, message
 * text and IntCallback listener. releasePlayer then adds the items for that state, sets the right
 * and hint texts and may start a one-shot Timer that runs ConnectTimeoutTask. stopPlayer,
 * onBackKey, onSpecialKey and onPopupDismissed each switch on screenState to call the app
 * controller, update shared settings through ChatController.getSharedInstance and
 * ChatUtil.saveSettings, or report the state to the listener. While the message panel is still
 * active, it supplies the scroll offset, total height and scrollbar drawing in place of the base
 * screen.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class StatusScreen extends BaseScreen2 {

    /**
     * These five controls are static, so every StatusScreen shares them. Building a state 8, 9 or
     * 10 screen overwrites the accept, decline, WAP and remember controls, and building 36, 37 or
     * 76 overwrites detailsButton. onSelect compares the selected item against these fields by
     * identity, so only the buttons of the most recently built screen are recognised.
     */
    private static ToggleItem acceptButton;
    private static ToggleItem declineButton;
    private static ToggleItem wapButton;
    private static ToggleItem rememberBox;
    private static ToggleItem detailsButton;

    private String[] messageLines;
    private IntCallback listener;
    private InputBox inputBox;
    private TextLabel titleLabel;
    private TextPanel messagePanel;
    private Contact2 contact;
    private TextLabel bodyLabel;
    private String titleText;
    private int screenState;
    public Timer timeoutTimer;
    public String messageText;
    private boolean closable;

    static {
        MultiME.classLoaded("bj");
    }

    /**
     * getCore, getCoreAlt and getCoreCopy all return the same inherited app reference; they give
     * static access to a screen's controller.
     */
    public static ChatController getCore(StatusScreen screen) {
        return screen.app;
    }

    public static ChatController getCoreAlt(StatusScreen statusScreen) {
        return statusScreen.app;
    }

    public static ChatController getCoreCopy(StatusScreen statusScreen) {
        return statusScreen.app;
    }

    public static TextPanel getMessagePanel(StatusScreen screen) {
        return screen.messagePanel;
    }

    /**
     * Static accessors like this one expose private state to code that holds only a StatusScreen
     * reference.
     */
    public static IntCallback getListener(StatusScreen screen) {
        return screen.listener;
    }

    public static int getScreenState(StatusScreen statusScreen) {
        return statusScreen.screenState;
    }

    /**
     * Performs the action for the current screenState. States 1, 67 and 74 do nothing. Any state
     * without its own case goes to default and reports the state to the listener through setC when
     * a listener is set.
     */
    public void stopPlayer() {
        switch (screenState) {
            case 1:
            case 67:
            case 74:
                break;
            case 4:
                super.app.getBoshChat().startCall(contact, false);
                return;
            case 5:
                super.app.openChat(contact);
                return;
            case 6:
                super.app.showMessageScreenFor(1);
                return;
            case 8:
                super.app.showDialog(13, null, null, null);
                return;
            case 9:
                super.app.showDialog(11, null, null, null);
                return;
            case 10:
                super.app.showDialog(12, null, null, null);
                return;
            case 18:
                // Cancelling the timeout first stops the scheduled ConnectTimeoutTask from running
                // after this screen has moved on to dialog 8. The panel header is then stopped.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                if (messagePanel != null && messagePanel.getHeader() != null) {
                    messagePanel.getHeader().stop();
                }
                super.app.showDialog(8, null, null, null);
                return;
            case 28:
                // Unlike most cases, this one ends with break rather than return, but nothing
                // follows the switch, so the effect is the same.
                super.app.restoreScreen();
                break;
            case 30:
                super.app.logout();
                return;
            case 32: {
                // Marks the dialog as dismissed on the shared controller and saves settings before
                // opening the account screen, so the flag is stored even if this screen is never
                // shown again.
                ChatController chat = ChatController.getSharedInstance();
                chat.dialogDismissed = true;
                ChatUtil.saveSettings(chat);
                super.app.showAccountScreen(20);
                return;
            }
            case 36:
            case 37:
                // Writes the details toggle into the shared settings before the listener is told.
                // With no listener, nothing further happens.
                syncSettings();
                if (listener != null) {
                    listener.setC(screenState);
                    return;
                }
                break;
            case 39: {
                ChatController chat = ChatController.getSharedInstance();
                // Sets the reconnect flag and records the current client version, then saves both
                // before requesting the profile. onBackKey's state-39 case does the same writes
                // but calls finishLoading instead.
                chat.reconnectRequested = true;
                chat.clientVersion = Nimbuzz.getClientVersion();
                ChatUtil.saveSettings(chat);
                super.app.requestProfile(null, 7);
                return;
            }
            case 43:
                super.app.showAccountScreen(24);
                return;
            case 76:
                // State 76 writes detailsSettingEnabled, while syncSettings for 36/37 writes
                // detailsEnabledCache. In both, applySettings runs only when the checkbox value
                // differs from the stored one.
                if (ChatController.getSharedInstance().detailsSettingEnabled != detailsButton.isChecked()) {
                    ChatController.getSharedInstance().detailsSettingEnabled = detailsButton.isChecked();
                    ChatController.applySettings();
                }
                if (listener != null) {
                    listener.setC(screenState);
                    return;
                }
                break;
            default:
                if (listener != null) {
                    listener.setC(screenState);
                    return;
                }
                break;
        }
    }

    /**
     * Handles the back action per state and reports to the listener through setX rather than setC.
     * States 3, 40, 45, 70 and 76 do nothing. States 8, 9, 10 and 18 have no case here, so they
     * take the default path and are then minimized by the check after the switch.
     */
    public void onBackKey() {
        switch (screenState) {
            case 11:
                super.app.showDialog(9, null, null, null);
                break;
            case 12:
                super.app.showDialog(10, null, null, null);
                break;
            case 13:
                super.app.showDialog(8, null, null, null);
                break;
            case 4:
            case 5:
            case 6:
                super.app.restoreScreen();
                break;
            case 32: {
                ChatController chat = ChatController.getSharedInstance();
                chat.dialogDismissed = true;
                ChatUtil.saveSettings(chat);
                // Instead of opening a new screen, this switches the same screen into state 39 in
                // place, recomputes showHint for the new state and calls resetAndRedraw.
                screenState = 39;
                updateHintVisibility();
                resetAndRedraw();
                break;
            }
            case 28:
            case 29:
            case 30:
            case 31:
                // States 28 to 31 send the app to the background without notifying the listener.
                Nimbuzz.minimizeApp();
                break;
            case 35:
                if (listener != null) {
                    listener.setX(screenState);
                }
                break;
            case 36:
            case 37:
                syncSettings();
                if (listener != null) {
                    listener.setX(screenState);
                }
                break;
            case 3:
            case 40:
            case 45:
            case 70:
                break;
            case 39: {
                ChatController chat = ChatController.getSharedInstance();
                chat.reconnectRequested = true;
                chat.clientVersion = Nimbuzz.getClientVersion();
                ChatUtil.saveSettings(chat);
                super.app.finishLoading();
                break;
            }
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
                if (listener != null) {
                    listener.setX(screenState);
                }
                break;
            case 74:
                super.app.restoreScreen();
                break;
            case 76:
                break;
            default:
                // The default path cancels any timeout and stops the panel header before notifying
                // the listener, so no timer fires after the back action.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                if (messagePanel != null && messagePanel.getHeader() != null) {
                    messagePanel.getHeader().stop();
                }
                if (listener != null) {
                    listener.setX(screenState);
                }
                break;
        }
        // This runs after the switch, so states 8, 9, 10 and 18 first get the default handling
        // (timer cancel and listener setX) and are then minimized.
        if (screenState == 18 || screenState == 9 || screenState == 10 || screenState == 8) {
            Nimbuzz.minimizeApp();
        }
    }

    public void onSpecialKey() {
        // Acts only on the three states that build the accept, decline, WAP and remember controls.
        // Every other state ignores this key.
        if (screenState == 9 || screenState == 10 || screenState == 8) {
            ChatController chat = ChatController.getSharedInstance();
            // Stored loginMode: remember unchecked gives 0. Remember checked with accept selected
            // gives 1, with decline selected gives 2, and with any other item (for example
            // wapButton or the checkbox itself) gives 3.
            if (rememberBox.isChecked()) {
                if (getSelectedItem() != acceptButton) {
                    if (getSelectedItem() != declineButton) {
                        chat.loginMode = 3;
                    } else {
                        chat.loginMode = 2;
                    }
                } else {
                    chat.loginMode = 1;
                }
            } else {
                chat.loginMode = 0;
            }
            // The choice is saved before any connect or WAP call, so it persists whatever those
            // calls do.
            ChatUtil.saveSettings(chat);
            // Accept and decline both switch back into the app, on tab 1 and tab 2 respectively.
            // WAP opens the WAP client. Any other item does nothing beyond saving rememberChoice.
            if (getSelectedItem() == acceptButton) {
                // The login mode passed to the connection matches the stored value: 1 for accept
                // here and 2 for decline below.
                super.app.getConnection().setLoginMode(1);
                super.app.connect(super.app, true);
                return;
            }
            if (getSelectedItem() != declineButton) {
                if (getSelectedItem() == wapButton) {
                    super.app.openWapClient();
                    return;
                }
            } else {
                super.app.getConnection().setLoginMode(2);
                super.app.connect(super.app, true);
            }
        }
    }

    /**
     * Adds the items for the current screenState, then sets the command texts, then starts any
     * timeout. titleText defaults to text 1 when no title was given.
     */
    public void releasePlayer() {
        if (titleText == null) {
            titleText = ChatController.getText(1);
        }
        // Panels sit at (2,2) and are four pixels shorter than the content area. For example,
        // contentHeight 180 gives a 176-pixel panel.
        int statusHeight = contentHeight - 4;
        switch (screenState) {
            case 1:
            case 16:
            case 38:
                // A caller-supplied title is kept. Only a missing or default title is replaced:
                // with 588 for state 16, and with 581 for states 1 and 38.
                if (titleText == null || titleText.equals(ChatController.getText(1))) {
                    titleText = ChatController.getText(581);
                    if (screenState == 16) {
                        titleText = ChatController.getText(588);
                    }
                }
                // Lines supplied through the String[] constructor take precedence over
                // messageText.
                if (messageLines == null) {
                    messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, true, true, null, true, titleText);
                } else {
                    messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageLines, null, null, true, titleText);
                }
                addItem(messagePanel);
                break;
            case 4:
            case 5:
            case 6: {
                // Requires a non-null contact. The text is the formatted string 6007 with the
                // contact's display name, a blank line, then messageText.
                String statusText = ChatController.getFormattedText(6007, contact.getDisplayName()) + "\n\n" + messageText;
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, statusText, null, false, true, null, false, ChatController.getText(594));
                addItem(messagePanel);
                break;
            }
            case 8:
            case 9:
            case 10: {
                String statusText;
                String acceptText;
                String declineText;
                // State 9 uses texts 6009, 6024 and 6025; state 10 uses 6010, 6023 and 6026; state
                // 8 uses 6011, 6023 and 6025.
                if (screenState != 9) {
                    if (screenState != 10) {
                        statusText = ChatController.getText(6011);
                        acceptText = ChatController.getText(6023);
                        declineText = ChatController.getText(6025);
                    } else {
                        statusText = ChatController.getText(6010);
                        acceptText = ChatController.getText(6023);
                        declineText = ChatController.getText(6026);
                    }
                } else {
                    statusText = ChatController.getText(6009);
                    acceptText = ChatController.getText(6024);
                    declineText = ChatController.getText(6025);
                }
                // These states build no messagePanel, so the scroll and scrollbar overrides fall
                // back to the base screen.
                titleLabel = new TextLabel(BaseScreen2.screenWidth / 2, 17, 2, 0, 2, 2, this, statusText, currentFont);
                addItem(titleLabel);
                // Accept, decline and WAP use the same image resource and differ only in label and
                // one layout argument. Assigning these static fields replaces the controls of any
                // earlier screen.
                acceptButton = new ToggleItem(0, 20, 4, 0, 2, 2, this, currentFont, app.getResources().loadImage("nimbuzzonline"), null, null, acceptText);
                addItem(acceptButton);
                declineButton = new ToggleItem(0, 20, 2, 0, 2, 2, this, currentFont, app.getResources().loadImage("nimbuzzonline"), null, null, declineText);
                addItem(declineButton);
                wapButton = new ToggleItem(0, 20, 2, 0, 2, 2, this, currentFont, app.getResources().loadImage("nimbuzzonline"), null, null, ChatController.getText(1031));
                addItem(wapButton);
                rememberBox = new ToggleItem(0, 20, 8, 2, 2, 2, this, currentFont, 1, ChatController.getText(6028));
                addItem(rememberBox);
                // A remembered choice (loginMode 1, 2 or 3 from onSpecialKey) pre-checks the box.
                // Mode 0 leaves it unchecked.
                if (ChatController.getSharedInstance().loginMode > 0) {
                    rememberBox.setChecked(true);
                }
                break;
            }
            case 11:
            case 12:
            case 13:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6012), null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 14:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 17:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getFormattedText(6020, contact.getDisplayName()), null, false, true, null, false, ChatController.getText(591));
                addItem(messagePanel);
                break;
            case 18:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6029), null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 19: {
                Image image = app.getResources().loadImage("gtalkonline");
                IconCaption imageLabel = new IconCaption(2, 20, 4, 0, 0, 0, this, image, Contact2.serviceDisplayName("gtalk"), textFont);
                addItem(imageLabel);
                // The panel height is reduced by imageLabel.getPriority(), so the caption and
                // panel share the usual height.
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight - imageLabel.getPriority(), currentFont, ChatController.getText(6030), null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            }
            case 28: {
                String statusText = ChatController.getText(10501);
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, statusText, null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            }
            case 29:
            case 30:
            case 31: {
                String statusText = ChatController.getText(590);
                boolean inputEnabled = false;
                // State 29 enables input and uses text 582, state 31 uses 589, and state 30 keeps
                // the default 590. The message body is messageText in all three.
                if (screenState != 29) {
                    if (screenState == 31) {
                        statusText = ChatController.getText(589);
                    }
                } else {
                    inputEnabled = true;
                    statusText = ChatController.getText(582);
                }
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, inputEnabled, statusText);
                addItem(messagePanel);
                break;
            }
            case 32:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6034), null, false, true, null, false, ChatController.getText(591));
                addItem(messagePanel);
                break;
            case 35:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getFormattedText(6038, contact.getDisplayName()), null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 36:
            case 37: {
                String buttonText = null;
                // States 36 and 37 tolerate a null contact or a null display name by falling back
                // to text 10001.
                if (contact != null) {
                    buttonText = contact.getDisplayName();
                }
                if (buttonText == null) {
                    buttonText = ChatController.getText(10001);
                }
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(565, buttonText)));
                // detailsButton is the static field read by syncSettings and by stopPlayer's
                // state-76 case, so it must be built before those run.
                detailsButton = new ToggleItem(0, 20, 6, 2, 2, 2, this, currentFont, 1, ChatController.getText(6040));
                addItem(detailsButton);
                String statusText = ChatController.getText(6041);
                if (screenState == 37) {
                    statusText = ChatController.getFormattedText(6043, buttonText);
                }
                bodyLabel = new TextLabel(0, 20, 4, 4, 2, 2, this, statusText, currentFont);
                addItem(bodyLabel);
                // bodyLabel is reassigned, so the field keeps only the second label. Both labels
                // stay on the screen because each was added.
                bodyLabel = new TextLabel(0, 20, 4, 4, 2, 2, this, messageText, currentFont);
                addItem(bodyLabel);
                break;
            }
            case 39:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6047), null, false, true, null, false, ChatController.getText(591));
                addItem(messagePanel);
                break;
            case 43:
            case 44:
            case 46: {
                String statusText = ChatController.getText(591);
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, statusText);
                addItem(messagePanel);
                break;
            }
            case 45:
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(528)));
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 47:
            case 48: {
                String statusText = ChatController.getText(591);
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, statusText);
                addItem(messagePanel);
                break;
            }
            case 51:
            case 52:
            case 67:
            case 77: {
                // An editable multi-line input box wrapped by the panel. getInputValue, getMax and
                // setPanelValue work with it in these states.
                inputBox = new InputBox(0, 17, 2, 0, 6, 6, this, currentFont, null, currentFont.getHeight());
                inputBox.setMultiLine(true);
                inputBox.setReadOnly(false);
                String statusText = ChatController.getText(592);
                String rightText = ChatController.getText(12507);
                // State 51 keeps texts 592 and 12507. States 52, 77 and 67 each swap in their own
                // status and right-hand texts.
                if (screenState == 52) {
                    statusText = ChatController.getText(598);
                    rightText = ChatController.getText(13007);
                } else if (screenState == 77) {
                    statusText = ChatController.getText(615);
                    rightText = ChatController.getText(12534);
                } else if (screenState == 67) {
                    statusText = ChatController.getText(593);
                    rightText = ChatController.getText(12508);
                }
                messagePanel = new TextPanel(this, getScreenWidth() - 5, statusHeight, currentFont, inputBox, true, statusText, rightText);
                addItem(messagePanel);
                break;
            }
            case 53:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6064), null, false, true, null, false, ChatController.getText(591));
                addItem(messagePanel);
                break;
            case 54:
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(6073), null, false, true, null, false, ChatController.getText(591));
                addItem(messagePanel);
                break;
            case 58: {
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(567, contact.getDisplayName())));
                // The formatted text takes three arguments: text 1100, the contact's display name,
                // and 30000 formatted by formatSeconds.
                String[] args = {ChatController.getText(1100), contact.getDisplayName(), BaseScreen2.formatSeconds(30000)};
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.formatText(13002, args), null, false, true, null, false, ChatController.getText(595));
                addItem(messagePanel);
                break;
            }
            case 59:
            case 63: {
                String statusText;
                if (screenState == 59) {
                    statusText = BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(567, contact.getDisplayName()));
                } else {
                    statusText = BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(608));
                }
                setConnectionText(statusText);
                inputBox = new InputBox(0, 17, 2, 0, 6, 6, this, currentFont, null, currentFont.getHeight());
                inputBox.setMultiLine(true);
                inputBox.setReadOnly(false);
                messagePanel = new TextPanel(this, getScreenWidth() - 5, statusHeight, currentFont, inputBox, false, statusText, ChatController.getText(596));
                messagePanel.setColor(16711680);
                messagePanel.setEmphasized(true);
                messagePanel.setCentered(true);
                // Countdown lengths: state 63 gets 5000 and state 59 gets 30000, matching the
                // lengths used for setCountdown elsewhere in this method.
                if (screenState != 59) {
                    messagePanel.setCountdown(5000);
                } else {
                    messagePanel.setCountdown(30000);
                }
                messagePanel.setCountdownEnabled(true);
                addItem(messagePanel);
                break;
            }
            case 60:
            case 64: {
                String statusText;
                if (screenState == 60) {
                    statusText = BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(567, contact.getDisplayName()));
                } else {
                    statusText = BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(608));
                }
                setConnectionText(statusText);
                inputBox = new InputBox(0, 17, 2, 0, 6, 6, this, currentFont, null, currentFont.getHeight());
                inputBox.setMultiLine(true);
                inputBox.setReadOnly(false);
                messagePanel = new TextPanel(this, getScreenWidth() - 5, statusHeight, currentFont, inputBox, false, statusText, ChatController.getText(13005));
                messagePanel.setCountdownEnabled(true);
                // Unlike 59 and 63, these states take the countdown from the app's pending time,
                // so a rebuilt screen continues from the remaining value rather than restarting.
                long remaining = super.app.getPendingTime();
                if (messagePanel != null) {
                    messagePanel.setCountdown(remaining);
                }
                addItem(messagePanel);
                break;
            }
            case 61:
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getFormattedText(567, contact.getDisplayName())));
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getText(13014), null, false, true, null, true, ChatController.getText(590));
                addItem(messagePanel);
                break;
            case 62: {
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(608)));
                String statusText = ChatController.getText(1100);
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, ChatController.getFormattedText(13501, statusText), null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            }
            case 66:
                inputBox = new InputBox(0, 17, 2, 0, 6, 6, this, currentFont, null, currentFont.getHeight());
                inputBox.setMultiLine(true);
                // State 66 is the only input-box state built read-only.
                inputBox.setReadOnly(true);
                messagePanel = new TextPanel(this, getScreenWidth() - 5, statusHeight, currentFont, inputBox, false, ChatController.getText(597), ChatController.getFormattedText(13006, contact.getDisplayName()));
                addItem(messagePanel);
                break;
            case 68:
            case 69: {
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(589)));
                String statusText = ChatController.getText(9508);
                if (screenState == 69) {
                    statusText = ChatController.getText(9507);
                }
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, statusText, null, false, true, null, false, ChatController.getText(590));
                addItem(messagePanel);
                break;
            }
            case 74: {
                String statusText = ChatController.getText(590);
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, statusText);
                addItem(messagePanel);
                break;
            }
            case 76:
                setConnectionText(BaseScreen2.ellipsize(textFont, BaseScreen2.screenWidth, ChatController.getText(590)));
                bodyLabel = new TextLabel(0, 20, 4, 4, 2, 2, this, ChatController.getText(6081), currentFont);
                addItem(bodyLabel);
                detailsButton = new ToggleItem(0, 20, 6, 2, 2, 2, this, currentFont, 1, ChatController.getText(6040));
                addItem(detailsButton);
                break;
            default: {
                // The fallback status text is the title, ellipsized to screen width. It is
                // replaced by 590 for states 2, 3 and 49, by 591 for state 7, and by 589 for
                // states 40 and 70.
                String statusText = BaseScreen2.ellipsize(currentFont, BaseScreen2.screenWidth, titleText);
                int state = screenState;
                if (state == 2 || state == 3 || state == 38 || state == 49) {
                    statusText = ChatController.getText(590);
                } else if (state == 7) {
                    statusText = ChatController.getText(591);
                } else if (state == 40 || state == 70) {
                    statusText = ChatController.getText(589);
                }
                messagePanel = new TextPanel(true, 2, 2, this, getScreenWidth() - 5, statusHeight, currentFont, messageText, null, false, true, null, false, statusText);
                addItem(messagePanel);
                break;
            }
        }
        // Sets the right and hint command texts per state. State 16 keeps whatever was already
        // set, states 11 to 13 and 74 set only the right text, and unlisted states get 1007 on the
        // right with no hint.
        switch (screenState) {
            case 2:
            case 3:
            case 40:
            case 45:
            case 49:
            case 68:
            case 69:
            case 70:
            case 76:
            case 78:
                // A null right text leaves text 1018 as the only command, the same pair that
                // refreshCommands applies to a closable screen.
                setRightText(null);
                setHintText(ChatController.getText(1018));
                break;
            case 4:
            case 5:
            case 6:
                setRightText(ChatController.getText(1004));
                setHintText(ChatController.getText(1002));
                break;
            case 7:
            case 14:
            case 17:
            case 32:
            case 39:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 53:
            case 54:
                setRightText(ChatController.getText(1029));
                setHintText(ChatController.getText(1028));
                break;
            case 8:
            case 9:
            case 10:
                setRightText(ChatController.getText(1019));
                setHintText(ChatController.getText(1045));
                break;
            case 11:
            case 12:
            case 13:
            case 74:
                setRightText(ChatController.getText(1006));
                break;
            case 16:
                break;
            case 18:
                setRightText(ChatController.getText(1019));
                setHintText(ChatController.getText(1046));
                break;
            case 28:
                setRightText(ChatController.getText(1019));
                setHintText(ChatController.getText(1057));
                break;
            case 30:
                setRightText(ChatController.getText(1019));
                setHintText(ChatController.getText(1058));
                break;
            case 31:
                // The two popup commands carry codes 1 and 2, which onPopupDismissed handles only
                // while screenState is 31.
                setPopups(new Command2[]{new Command2(1, ChatController.getText(1061)), new Command2(2, ChatController.getText(5070))});
                setRightText(ChatController.getText(1019));
                break;
            case 33:
                setRightText(ChatController.getText(1019));
                setHintText(null);
                break;
            case 36:
            case 37:
                setRightText(ChatController.getText(1007));
                setHintText(ChatController.getText(1064));
                break;
            case 58:
            case 61:
                setRightText(ChatController.getText(1007));
                setHintText(ChatController.getText(1100));
                break;
            case 59:
                setRightText(ChatController.getText(1101));
                setHintText(null);
                break;
            case 60:
            case 64:
            case 66:
                setRightText(ChatController.getText(1101));
                setHintText(null);
                break;
            case 62:
                setRightText(ChatController.getText(1007));
                setHintText(ChatController.getText(1100));
                break;
            default:
                setHintText(null);
                setRightText(ChatController.getText(1007));
                break;
        }
        // Some states close themselves after a timeout (milliseconds)
        int timeoutMillis = 0;
        switch (screenState) {
            case 1:
                timeoutMillis = 60000;
                break;
            case 2:
                timeoutMillis = 2000;
                break;
            case 16:
                timeoutMillis = 10000;
                break;
            case 18:
                timeoutMillis = 10000;
                break;
            case 64:
                timeoutMillis = 6500;
                break;
            default:
                break;
        }
        // Zero means no timeout. Each call creates a new Timer whose task runs once after the
        // delay, for example after 2000 ms in state 2.
        if (timeoutMillis != 0) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new ConnectTimeoutTask(this, null), timeoutMillis);
        }
    }

    public void drawScrollbar(Graphics g, int x) {
        // While the panel has a header and is not done, the scrollbar is a plain vertical line
        // from just below the header down to the bottom bar.
        if (messagePanel != null && messagePanel.getHeader() != null && !messagePanel.isDone()) {
            int top = topY + messagePanel.getHeader().getPriority() + 2 + 1;
            g.drawLine(x, top, x, BaseScreen2.screenHeight - bottomHeight);
            return;
        }
        super.drawScrollbar(g, x);
    }

    public int getScrollbarThumbY() {
        if (messagePanel != null && messagePanel.getHeader() != null && !messagePanel.isDone()) {
            int height = contentHeight - messagePanel.getHeader().getPriority() - 2;
            // Example: with topY 20, header priority 10, contentHeight 200, scroll offset 50 and
            // total height 400, height is 188 and offset is 33 - 50*188/400 = 33 - 23 = 10.
            // Integer division truncates 23.5.
            int offset = topY + messagePanel.getHeader().getPriority() + 3 - getScrollOffset() * height / getTotalHeight();
            // When the thumb would cross the bottom bar, it is moved up one pixel.
            if (offset + progress > BaseScreen2.screenHeight - bottomHeight - 1) {
                return offset - 1;
            }
            return offset;
        }
        return super.getScrollbarThumbY();
    }

    public int getScrollOffset() {
        // These two overrides follow the panel only while it is not done, matching the condition
        // in getScrollbarThumbY.
        if (messagePanel != null && !messagePanel.isDone()) {
            return messagePanel.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    public int getTotalHeight() {
        if (messagePanel != null && !messagePanel.isDone()) {
            return messagePanel.getTotalHeight();
        }
        return super.getTotalHeight();
    }

    public int getInputValue() {
        // Returns 0 outside states 51, 52, 66, 67 and 77, or when no input box was built. States
        // 59, 60, 63 and 64 also build one but still return 0.
        if (screenState != 67 && screenState != 66 && screenState != 51 && screenState != 77 && screenState != 52 || inputBox == null) {
            return 0;
        }
        return inputBox.getInputValue();
    }

    /**
     * The gauge's maximum, which the playback progress of state 66 counts up to.
     */
    public int getMax() {
        // Returns 0 in states that build no input box, and before releasePlayer has run.
        return inputBox != null ? inputBox.getMax() : 0;
    }

    public void setPanelValue(int value) {
        // Uses the same state set as getInputValue. In other states the value is ignored.
        if ((screenState == 67 || screenState == 66 || screenState == 51 || screenState == 77 || screenState == 52) && messagePanel != null) {
            messagePanel.setValue(value);
        }
    }

    public void stopProgress() {
        int state = screenState;
        // Also dismisses the panel in the countdown states 59 and 63, which getInputValue and
        // setPanelValue leave out.
        if ((state == 67 || state == 66 || state == 51 || state == 77 || state == 52 || state == 59 || state == 63) && messagePanel != null) {
            messagePanel.dismiss();
        }
    }

    public boolean isDismissable() {
        int state = screenState;
        // True only for states not in this list. For example, state 2 (a 2000 ms timeout state)
        // returns true, while state 1 returns false.
        return state != 1 && state != 7 && state != 8 && state != 4 && state != 5 && state != 6 && state != 14 && state != 32 && state != 33
                && state != 37 && state != 36 && state != 38 && state != 39 && state != 43 && state != 46 && state != 44 && state != 45
                && state != 47 && state != 48 && state != 51 && state != 77 && state != 52 && state != 67 && state != 66 && state != 68
                && state != 69 && state != 76 && state != 53 && state != 54 && state != 58 && state != 59 && state != 60 && state != 61
                && state != 62 && state != 63 && state != 64;
    }

    public boolean isActive() {
        // True only in state 8.
        return screenState == 8;
    }

    /**
     * Stopping cancels any pending timeout and freezes the panel; leaving an incoming call (state
     * 4, accepted or not) stops its ring.
     */
    public void onStop() {
        cancelTimer();
        if (screenState == 4) {
            app.stopCallAlert();
        }
        if (messagePanel != null) {
            // Freezing the panel keeps it from changing after the screen stops. Calling stop more
            // than once is harmless because cancel and setFrozen just repeat.
            messagePanel.setFrozen(true);
        }
    }

    public void onMessage(String title) {
        // The title is stored even when no panel exists yet, so a later releasePlayer uses it for
        // states 1, 16 and 38 and for the default layout.
        titleText = title;
        if (messagePanel != null) {
            messagePanel.setText(title);
        }
    }

    public void setPanelEnabled(boolean e) {
        if (messagePanel != null) {
            messagePanel.setEnabled(e);
        }
    }

    public void activatePanel() {
        if (messagePanel != null) {
            messagePanel.activate();
        }
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    /**
     * A screen made closable offers only OK on the left, as the message states do.
     */
    public void refreshCommands() {
        // Has no effect when not closable, leaving the texts set by releasePlayer.
        if (closable) {
            setRightText(null);
            setHintText(ChatController.getText(1018));
        }
    }

    public void cancelTimer() {
        // The timer is not cleared after cancel. A cancelled java.util.Timer can be cancelled
        // again with no effect.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    private void syncSettings() {
        // Reads the static detailsButton, so it reflects the most recently built details toggle.
        // Settings are reapplied only when the value changes.
        if (ChatController.getSharedInstance().detailsEnabledCache != detailsButton.isChecked()) {
            ChatController.getSharedInstance().detailsEnabledCache = detailsButton.isChecked();
            ChatController.applySettings();
        }
    }

    private void updateHintVisibility() {
        // showHint is true only for states 8, 9, 10, 36 and 37. The constructor and onBackKey's
        // switch from 32 to 39 call this to keep it in step with screenState.
        switch (screenState) {
            case 8:
            case 9:
            case 10:
            case 36:
            case 37:
                showHint = true;
                return;
        }
        showHint = false;
    }

    public void onPopupDismissed(Command2 cmd) {
        int code = cmd.code;
        // Popups are created only in state 31, so any other state ignores the command.
        if (screenState == 31) {
            switch (code) {
                case 1:
                    if (super.app != null) {
                        ChatUtil chatUtils = super.app.getConnection();
                        // Resume happens only when both the app and its connection exist.
                        // Otherwise nothing runs.
                        if (chatUtils != null) {
                            chatUtils.resume();
                            return;
                        }
                    }
                    break;
                case 2:
                    if (super.app != null) {
                        super.app.openWapClient();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public StatusScreen(int state, Contact2 contact, String msg, IntCallback listener) {
        super();
        screenState = state;
        this.contact = contact;
        // messageText is never null after construction: a null message becomes the empty string,
        // so layouts can pass it to a panel directly.
        if (msg != null) {
            messageText = msg;
        } else {
            messageText = "";
        }
        this.listener = listener;
        // showHint is set here so it is correct before the screen is first built.
        updateHintVisibility();
    }

    public StatusScreen(int statusCode, Contact2 contact, String title, String msg, IntCallback listener) {
        // Delegates with msg as the message text, then records the title that releasePlayer uses
        // for states 1, 16 and 38 and for the default layout.
        this(statusCode, contact, msg, listener);
        this.listener = listener;
        titleText = title;
    }

    public StatusScreen(int state, String message, String[] lines, IntCallback listener) {
        // The message argument becomes the title, not the body, and the contact is null. Example:
        // (1, "T", lines, cb) gives titleText "T", messageText "" and a body of lines.
        this(state, null, message, null, listener);
        messageLines = lines;
    }

    public void paintOverlay(Graphics g) {
    }

    public boolean consumesKey(int keyCode, int type) {
        // Returns false for every key and type, so no key is taken here before the normal
        // handling.
        return false;
    }

    public static void staticClinitSuperClone() {
        // Makes the same classLoaded call as the static initializer.
        MultiME.classLoaded("bj");
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the shared controls. A later build of state 8, 9 or 10 recreates the first four,
        // and a build of 36, 37 or 76 recreates detailsButton.
        acceptButton = null;
        declineButton = null;
        wapButton = null;
        rememberBox = null;
        detailsButton = null;
    }
}
