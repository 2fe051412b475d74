/*
 * Runs a login form whose layout is picked by the static mode: 3 is sign-in with presence options,
 * 2 is registration with an optional captcha, and 4 to 7 take a phone number. releasePlayer adds
 * the items for the mode and startPlayer sets its hint and right soft-key texts. stopPlayer
 * validates the entries, then registers, verifies the number, or stores a BoshChat account and
 * connects. handleCommand records a pendingAction and requests a captcha, and onCaptchaLoaded
 * keeps the image and reopens registration with an error picked by that action. The static mode,
 * errorText, captchaImage and pendingAction are shared by every instance until
 * staticSuperCleaningRoutine resets them.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class AccountFormScreen extends BaseScreen2 implements Callback, IntCallback {
    private ToggleItem onlineOption;
    /**
     * Shared by all instances: onCaptchaLoaded stores it, and when the registration form is next
     * built, a non-null image adds the captcha view, the answer field and a spacing row.
     */
    private static Image captchaImage;
    /**
     * Records which request started the current captcha fetch: 0 from the create-account link, or
     * the handleCommand id 1, 7, 8, 9 or 10. onCaptchaLoaded picks its error text from this value
     * and then sets it back to 0.
     */
    private static int pendingAction;
    private LabelledTextField passwordField;
    /**
     * Shown in red just under the username field in modes 2 and 3, and null hides it. The
     * constructor and the create-account link both clear it.
     */
    private static String errorText;
    private ToggleItem invisibleOption;
    private LabelledTextField usernameField;
    /**
     * Stays null unless captchaImage was set when the registration form was built. stopPlayer then
     * skips the answer check and registers with an empty answer.
     */
    private LabelledTextField captchaAnswerField = null;
    private ToggleItem awayOption;
    private ToggleItem forgotPasswordLink;
    private ToggleItem rememberPassword;
    private LabelledTextField phoneNumberField;
    private ToggleItem createAccountLink;
    /**
     * Only the sign-in branch of stopPlayer reads it, filling it from app.getCurrentAccount() on
     * first use. releasePlayer reads the account into a local of the same name and leaves this
     * field untouched.
     */
    private BoshChat savedAccount;
    private ToggleItem busyOption;
    private IconCaption captchaView = null;
    /**
     * 2 means registration, 3 sign-in, and 4 to 7 phone number entry. Because it is static, the
     * value from the most recent constructor call applies to every instance.
     */
    private static int mode;

    static {
        // Reports the class to MultiME under "bm", the same call staticClinitSuperClone makes.
        MultiME.classLoaded("bm");
    }

    /**
     * Adds the items for the current mode in display order and then sets the soft-key texts
     * through startPlayer. Any mode other than 2 to 7 adds nothing.
     */
    public void releasePlayer() {
        switch (mode) {
        case 3: {
            // The title text is cut to the screen width with the current font, so a long title
            // never runs past the edge.
            setConnectionText(BaseScreen2.ellipsize(super.currentFont, BaseScreen2.screenWidth, ChatController.getText(501)));
            
            usernameField = new LabelledTextField(0, 20, 10, 0, 2, 2, this, super.textFont, 0, 32, ChatController.getText(1506), super.currentFont);
            addItem(usernameField);

            // The label appears only if an error was set before the form was built, and it sits
            // right under the username field.
            if (errorText != null) {
                TextLabel errorLabel = new TextLabel(0, 20, 2, 0, 2, 2, this, errorText, super.textFont);               
                errorLabel.setColor(0xff0000);                
                addItem(errorLabel);
            }

            // The link uses the text font's face and size with style 4, which is
            // Font.STYLE_UNDERLINED in MIDP, so it is drawn underlined.
            createAccountLink = new ToggleItem(0, 20, 1, 0, 4, 2, this, Font.getFont(super.textFont.getFace(), 4, super.textFont.getSize()), null, null, null, ChatController.getText(1526));
            createAccountLink.setFocused(true);
            addItem(createAccountLink);
            
            passwordField = new LabelledTextField(0, 20, 4, 0, 2, 2, this, super.textFont, 0x10000, 32, ChatController.getText(1503), super.currentFont);
            addItem(passwordField);

            forgotPasswordLink = new ToggleItem(0, 20, 1, 0, 4, 2, this, Font.getFont(super.textFont.getFace(), 4, super.textFont.getSize()), null, null, null, ChatController.getText(1514));
            forgotPasswordLink.setFocused(true);
            addItem(forgotPasswordLink);
            
            TextLabel infoLabel = new TextLabel(0, 20, 10, 0, 2, 2, this, ChatController.getText(1527), super.textFont);               
            addItem(infoLabel);  
            
            onlineOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, super.textFont, 2, ChatController.getText(4080));
            addItem(onlineOption);
            awayOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, super.textFont, 2, ChatController.getText(4081));
            addItem(awayOption);
            busyOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, super.textFont, 2, ChatController.getText(4082));
            addItem(busyOption);
            invisibleOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, super.textFont, 2, ChatController.getText(4115));
            addItem(invisibleOption);
            
            rememberPassword = new ToggleItem(0, 20, 8, 0, 2, 2, this, super.textFont, 1, ChatController.getText(1528));
            addItem(rememberPassword);

            // Prefills from the current account: name goes to the username field, jid to the
            // password field, and running ticks the remember box. A null field leaves that item as
            // built.
            BoshChat savedAccount = super.app.getCurrentAccount();
            if(savedAccount != null) {
                if(savedAccount.name != null) usernameField.updateDisplayText(savedAccount.name);
                if(savedAccount.jid != null) passwordField.updateDisplayText(savedAccount.jid);
                if(savedAccount.running) rememberPassword.setChecked(true);
            }
            
            // The online option is ticked last, so one account type is always checked. onSelect
            // keeps the four options exclusive.
            onlineOption.setChecked(true);
            startPlayer();
            break;
        }
        case 2: {
            // close the active dialog, if any
            if(super.app.getPopup() != null) {
                super.app.getPopup().onStop();
            }
            setConnectionText(BaseScreen2.ellipsize(super.currentFont, BaseScreen2.screenWidth, ChatController.getText(1526)));
            
            usernameField = new LabelledTextField(0, 20, 10, 0, 2, 2, this, super.textFont, 0, 64, ChatController.getText(1506), super.currentFont);
            addItem(usernameField);
            
            // Text 1529 is filled with 3 here and 5 for the password hint below, the same minimum
            // lengths stopPlayer enforces for trimmed username and password.
            TextLabel usernameRequirements = new TextLabel(0, 20, 2, 0, 2, 2, this, ChatController.getFormattedText(1529, "3"), super.textFont);
            usernameRequirements.setColor(0x999999);
            addItem(usernameRequirements);

            if (errorText != null) {
                TextLabel errorLabel = new TextLabel(0, 20, 2, 0, 2, 2, this, errorText, super.textFont);               
                errorLabel.setColor(0xff0000);                
                addItem(errorLabel);
            }

            passwordField = new LabelledTextField(0, 20, 10, 0, 2, 2, this, super.textFont, 0x10000, 32, ChatController.getText(1503), super.currentFont);
            addItem(passwordField);
            
            TextLabel passwordRequirements = new TextLabel(0, 20, 2, 0, 2, 2, this, ChatController.getFormattedText(1529, "5"), super.textFont);
            passwordRequirements.setColor(0x999999);
            addItem(passwordRequirements);
            
            // stopPlayer compares this field's text with the password field's text untrimmed, so
            // any difference in spaces fails the match.
            confirmPasswordField = new LabelledTextField(0, 20, 10, 0, 2, 2, this, super.textFont, 0x10000, 32, ChatController.getText(1504), super.currentFont);
            addItem(confirmPasswordField);
            
            // Only add captcha if it's loaded
            if(captchaImage != null) {
                // Add captcha image (centre aligned)
                captchaView = new IconCaption(BaseScreen2.screenWidth / 2, 17, 10, 0, 2, 2, this, captchaImage);
                addItem(captchaView);
                // Add captcha answer field
                captchaAnswerField = new LabelledTextField(0, 20, 10, 0, 2, 2, this, super.textFont, 0, 5, "Your Answer", super.currentFont);
                addItem(captchaAnswerField);
                // Add empty row for spacing
                TextLabel emptyLabel = new TextLabel(0, 20, 2, 0, 2, 2, this, "", super.textFont);             
                addItem(emptyLabel);
            }
            
            BoshChat savedAccount = super.app.getCurrentAccount();
            // When the form is reopened with an error, only the username is refilled from the
            // current account, which handleCommand 7 and 8 store before fetching a captcha. The
            // password fields stay empty.
            if (errorText != null && savedAccount != null && savedAccount.name != null) {
                usernameField.updateDisplayText(savedAccount.name);
            }
            break;
        }
        // All four phone modes build the same form. They differ only in where stopPlayer and
        // onBackKey go afterwards.
        case 4:
        case 5:
        case 6:
        case 7: {
            String text = ChatController.getText(502);
            setConnectionText(BaseScreen2.ellipsize(super.currentFont, BaseScreen2.screenWidth, text));
            phoneHintLabel = new TextLabel(0, 20, 2, 0, 2, 2, this, ChatController.getText(1520), super.textFont);             
            addItem(phoneHintLabel);
            
            int phoneInput = BaseScreen2.getVisibleSlots();
            phoneNumberField = new LabelledTextField(0, 20, 6, 0, 2, 2, this, super.textFont, phoneInput, 32, ChatController.getText(528), super.currentFont);
            // The field starts with "+" already typed.
            phoneNumberField.updateDisplayText("+");
            addItem(phoneNumberField);
            break;
        }
        default:
            break;
        }
        startPlayer();
    }

    /**
     * Submits the form for the current mode. Registration jumps back to the first field and shows
     * dialog 74 on the first failed check. Sign-in shows dialog 3 on an empty username or
     * password. The phone modes show a message instead.
     */
    public void stopPlayer() {
        super.app.clearLoginFlag();
        switch(mode) {
            case 2: {
                ChatController.sessionFlag = true;
                try {
                    // The checks run in field order, and the first failure throws. Its message
                    // becomes the dialog text in the catch.
                    if (usernameField.getText().length() == 0)
                        throw new Exception(ChatController.getFormattedText(1502, ChatController.getText(1506)));
                    // The first check uses the untrimmed length, so "   " passes it and is caught
                    // here: it trims to length 0, which is below 3. Likewise "  ab " trims to
                    // "ab", length 2, and fails.
                    if(usernameField.getText().trim().length() < 3 || !BaseScreen2.isValidChars(usernameField.getText().trim())) {
                        String message1 = " Please enter a username that is between 3 and 64 characters long.";
                        String message2 = " A username can only contain letters, digits and these characters: -_.!~*()=+$,";
                        message1 += message2;
                        throw new Exception(message1);
                    }
                    // Length is judged on the trimmed password, but the match below uses the raw
                    // texts, so " abcde" and "abcde" pass this check yet fail the match.
                    if (passwordField.getText().trim().length() == 0)
                        throw new Exception(ChatController.getFormattedText(1502, ChatController.getText(1503)));
                    if(passwordField.getText().trim().length() < 5 || !BaseScreen2.isValidChars(passwordField.getText().trim()))
                        throw new Exception(ChatController.getText(1534));
                    if (confirmPasswordField.getText().length() == 0)
                        throw new Exception(ChatController.getFormattedText(1502, ChatController.getText(1504)));
                    if (!passwordField.getText().equals(confirmPasswordField.getText()))
                        throw new Exception(ChatController.getText(1512));
                    // An answer is required only when the captcha field was built.
                    if (captchaAnswerField != null && captchaAnswerField.getText().trim().length() == 0)
                        throw new Exception("Please enter your answer.");
                } catch (Exception e) { 
                    // reset focus
                    selectItem(usernameField);
                    resetFocus();
                    // Moves the selection back to the first item, together with selecting the
                    // username field above.
                    super.selectedIndex = 0;
                    super.app.requestRepaint();
                    String errorMessage = e.getMessage();
                    super.app.showDialog(74, null, errorMessage, this);
                    return;                
                }
                ChatUtil cu = new ChatUtil(this);
                // Username and password are sent exactly as typed, not trimmed; without a captcha
                // the answer is empty.
                cu.register(usernameField.getText(), passwordField.getText(), captchaAnswerField == null ? "" : captchaAnswerField.getText());
                super.app.showIntro(7, true);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                // The trimmed code takes one of three paths. An empty code shows message 1521. A
                // valid number switches mode, reopens that form, shows message 1522 and sends the
                // code to verifyNumber. Anything else shows 1523.
                String code = phoneNumberField.getText().trim();
                if (BaseScreen2.isEmpty(code)) {
                    super.app.showMessage(ChatController.getText(1521), true, false);
                } else if (BaseScreen2.isValidNumber(code)) {
                    // Mode 7 is opened from the registration branch of onSpecialKey, so it returns
                    // to registration (2). Modes 4 to 6 return to sign-in (3); for example, mode 5
                    // becomes 3.
                    if (mode == 7) {
                        mode = 2;
                    } else {
                        mode = 3;
                    }
                    super.app.showLoginForm(mode);
                    super.app.showMessage(ChatController.getText(1522), false, false);
                    new ChatUtil(this).verifyNumber(code);
                } else {
                    super.app.showMessage(ChatController.getText(1523), true, false);
                }
                break;
            }            
            case 3: {
            	super.app.clearLoginFlag();
            	ChatController.sessionFlag = true;
                // Without a built password field there is nothing to read, so the method returns
                // with only the flags set.
                if(this.passwordField == null)
                	return;
                String username = null;
                String password = null;
                String nickName = null;
                int accountCode = 0;

                username = usernameField.getText();
                password = passwordField.getText();                
                if(savedAccount == null) {
                    savedAccount = super.app.getCurrentAccount();
                }                
                if (null == username || username.length() == 0) {
                    super.app.showDialog(3, null, ChatController.getText(1533), this);
                    return;
                }
                if (null != password && password.length() == 0) {
                    super.app.showDialog(3, null, ChatController.getText(1507), this);
                    return;
                }
                // The saved account's nickname is carried into the new BoshChat. Without a saved
                // account it stays null.
                if(null != savedAccount) {
                    nickName = savedAccount.nickname;
                }
                // The checked option sets the account type: online 0, away 2, busy 4, invisible
                // 5. With none checked, the type stays 0.
                if (mode == 3) {
                    if (null != onlineOption && onlineOption.isChecked()) {
                        accountCode = 0;
                    } else if (null != awayOption && awayOption.isChecked()) {
                        accountCode = 2;
                    } else if (null != busyOption && busyOption.isChecked()) {
                        accountCode = 4;
                    } else if (null != invisibleOption && invisibleOption.isChecked()) {                      	
                        accountCode = 5;
                    }
                }
                // The new account takes the raw field texts, the kept nickname and the remember
                // box, and its presence is the option code picked above.
                BoshChat newAccount = new BoshChat(usernameField.getText(), passwordField.getText(), nickName, rememberPassword.isChecked());
                newAccount.presence = accountCode;
                // The account is stored before the type 5 check, so it is set even when dialog 76
                // stops the method early.
                super.app.setAccount(newAccount, false);
                // Type 5 needs a shared ChatController with featureEnabled. Otherwise confirm
                // dialog 76 is shown, and its result returns to the menu through setC.
                if (newAccount.presence == 5) {
                	if ((newAccount.presence != 5) || ChatController.getSharedInstance() == null || !ChatController.getSharedInstance().detailsSettingEnabled) {
            		   super.app.showStatusFor(76,this);
            		   return;
                   }
                }                
                // Runs only if a saved account exists and its name differs by case-sensitive
                // equals; for example, "abc" to "ABC" counts as different. The roster and every
                // named record are then deleted and the settings reset before connecting. With no
                // saved account nothing is cleared.
                if(savedAccount != null && !newAccount.name.equals(savedAccount.name)) {                   
                    // erase all stored accounts
                    ChatUtil.saveRoster(null);
                    
                    // clear stored records
                    ChatUtil.deleteRecord("NSnt");
                    ChatUtil.deleteRecord("NPhnLst");
                    ChatUtil.deleteRecord("NBzzLg");
                    ChatUtil.deleteRecord("NBtCnt");
                    ChatUtil.deleteRecord("NMssdCll");
                    ChatUtil.deleteRecord("NSubscReq");
                    ChatUtil.deleteRecord("NVisitCRooms");
                    ChatUtil.deleteRecord("NIncomingFile");
                    ChatUtil.deleteRecord("NVcclps");

                    super.app.resetSettings();
                }
                returnToMenu();
                break;
            }
        }
    }

    /**
     * Each mode has its own back target. Mode 2 goes back if a previous screen exists, else to
     * sign-in. Sign-in quits the application. Modes 4 to 6 go to sign-in and 7 to registration.
     * Any other mode only clears the login flag.
     */
    public void onBackKey() {
        super.app.clearLoginFlag();
        switch (mode) {
            case 2:
                if (super.app.hasPreviousScreen()) {
                    super.app.goBack();
                    break;
                }
                super.app.showLoginForm(3);
                return;
            case 3:
                Nimbuzz.quit();
                return;
            case 4:
            case 5:
            case 6:
                super.app.showLoginForm(3);
                return;
            case 7:
                super.app.showLoginForm(2);
                return;
        }
    }

    /**
     * Shows intro 1, resumes the app and connects with this screen as the callback. Sign-in, the
     * type 76 result and result 6 all end here.
     */
    private void returnToMenu() {     
        super.app.showIntro(1, true);
        super.app.resume();
        super.app.connect(this, true);
    }

    /**
     * Sets the hint and right soft-key texts for the mode. Any other mode leaves them as they
     * were.
     */
    public void startPlayer() {
        String softKey;
        switch(mode) {
            case 2:                
                setHintText(ChatController.getText(1065));
                softKey = ChatController.getText(1007);
                setRightText(softKey);                
                break;
            case 4:
            case 5:
            case 6:
            case 7:                
                softKey = ChatController.getText(1022);
                setHintText(softKey);                
                softKey = ChatController.getText(1006);
                setRightText(softKey);                
                break;
            case 3:                
                softKey = ChatController.getText(1108);
                setHintText(softKey);                
                softKey =  ChatController.getText(1019);
                setRightText(softKey);                
                break;
        }       
    } 

    /**
     * Only the phone branch of releasePlayer creates it.
     */
    private TextLabel phoneHintLabel;
    /**
     * Only the registration branch of releasePlayer creates it. The registration branch of
     * stopPlayer reads it.
     */
    private LabelledTextField confirmPasswordField;
    
    /**
     * Always returns false, so pointer events are never consumed here.
     */
    public boolean handlePointer(int x, int y) {
        return false;
    }

    /**
     * In sign-in mode, choosing one of the four options unticks the other three. Choosing
     * createAccountLink clears the error and the pending action, shows loading, drops the ChatUtil
     * callback and requests a 120 by 50 captcha. Because pendingAction is 0, onCaptchaLoaded then
     * opens a plain registration form.
     */
    public void onSpecialKey() {
        switch(mode) {
            case 3: {
                // The selected item is compared by identity against the four options, so selecting
                // anything else changes no tick box.
                if (getSelectedItem() == onlineOption) {
                    awayOption.setChecked(false);
                    busyOption.setChecked(false);
                    invisibleOption.setChecked(false);
                } else if(getSelectedItem() == awayOption) {
                    onlineOption.setChecked(false);
                    busyOption.setChecked(false);
                    invisibleOption.setChecked(false);
                } else if (getSelectedItem() == busyOption) {
                    onlineOption.setChecked(false);
                    awayOption.setChecked(false);
                    invisibleOption.setChecked(false);
                } else if (getSelectedItem() == invisibleOption) {
                    onlineOption.setChecked(false);
                    awayOption.setChecked(false);
                    busyOption.setChecked(false);
                }
                // The forgotten password link opens mode 5 from sign-in, mode 7 from registration.
                if(forgotPasswordLink != null && forgotPasswordLink.isChecked()) {
                    super.app.showLoginForm(5);
                }
                else if (getSelectedItem() == createAccountLink) {
                    errorText = null;
                    pendingAction = 0;
                    super.app.showIntro(6, true);
                    super.app.setPendingFlag();
                    ChatUtil.setCallback(null);
                    ChatUtil chatUtil = new ChatUtil(this);
                    int[] dims = new int[] { 120, 50 };
                    chatUtil.requestCaptcha(dims[0], dims[1]);
                }
                break;
            }
            case 2: {
                if(forgotPasswordLink != null && forgotPasswordLink.isChecked()) {
                    super.app.showLoginForm(7);
                }

            }
        }
    }

    /**
     * Makes this screen the ChatUtil callback again, undoing the null set by the create-account
     * link, and restores the screen. Ids 1, 7, 8, 9 and 10 each show loading, set the pending
     * flag, request a 120 by 50 captcha and store the id in pendingAction. Id 3 only shows message
     * 1524, and other ids do nothing beyond the first two steps.
     */
    public void handleCommand(int commandId) {
        ChatUtil.setCallback(this);
        super.app.restoreScreen();
        final int MAX_CAPTCHA_WIDTH = 120;
        final int MAX_CAPTCHA_HEIGHT = 50;
        int[] dims = new int[] { MAX_CAPTCHA_WIDTH, MAX_CAPTCHA_HEIGHT };
        // Get captcha
        switch(commandId) {
            case 1: {
                super.app.showIntro(6, true);
                super.app.setPendingFlag();                
                new ChatUtil(this).requestCaptcha(dims[0], dims[1]);
                pendingAction = 1;
                break;
            }
            case 3:
                super.app.showMessage(ChatController.getText(1524), true, false);
                break;
            case 7: {
                super.app.showIntro(6, true);
                super.app.setPendingFlag();                
                // Ids 7 and 8 store an account from the typed username and password, with an empty
                // nickname and remember set to false. This is what lets the reopened registration
                // form refill the username.
                BoshChat account = new BoshChat(usernameField.getText(), passwordField.getText(), "", false);
                super.app.setAccount(account, false);
                new ChatUtil(this).requestCaptcha(dims[0], dims[1]);
                pendingAction = 7;
                break;                                          
            }
            case 8: {
                super.app.showIntro(6, true);
                super.app.setPendingFlag();                
                BoshChat account = new BoshChat(usernameField.getText(), passwordField.getText(), "", false);
                super.app.setAccount(account, false);
                new ChatUtil(this).requestCaptcha(dims[0], dims[1]);
                pendingAction = 8;
                break;
            }            
            case 9: {
                super.app.showIntro(6, true);
                super.app.setPendingFlag();                
                new ChatUtil(this).requestCaptcha(dims[0], dims[1]);
                pendingAction = 9;
                break;
            }
            case 10: {
                super.app.showIntro(6, true);
                super.app.setPendingFlag();                
                new ChatUtil(this).requestCaptcha(dims[0], dims[1]);
                pendingAction = 10;
                break;
            }
        }   
    }
    
    /**
     * @param hint Should be null if no hint or error is to be displayed.
     */
    public void setErrorText(String hint) {
        AccountFormScreen.errorText = hint;
    }
    
    /**
     * Sets the shared mode and clears the shared errorText. An error must therefore be set with
     * setErrorText after construction and before releasePlayer builds the items, or no error label
     * appears.
     */
    public AccountFormScreen(int formMode) {
        mode = formMode;
        errorText = null;
        super.showHint = true;
    }

    /**
     * Only result 6 acts: it stores an account from the typed username and password, marks the
     * session active and returns to the menu. Both fields must already have been built by
     * releasePlayer.
     */
    public void handleResult(int result) {
        switch(result) {
            case 6: {
                BoshChat account = new BoshChat(usernameField.getText(), passwordField.getText(), "", false);
                super.app.setAccount(account, false);
                super.app.markSessionActive();                
                returnToMenu();
            } 
        }        
    }

    /**
     * Restores the screen in every case, and only type 76 goes on to connect. setX and setY below
     * only restore.
     */
    public void setC(int type) {
        super.app.restoreScreen();
        switch(type) {
        case 76:
            returnToMenu();
        }
    }

    public void setY(int state) {
        super.app.restoreScreen();
    }

    public void setX(int state) {
        super.app.restoreScreen();
    }

    public void onPopupDismissed(Command2 command) {
    }

    public static void setBusy(boolean busy) {
    }

    public void paintOverlay(Graphics realGraphics) {
    }

    public void onPromptResult(Image image, String captcha, String cookie) {
    }

    /**
     * The image is stored before the form is reopened because releasePlayer's registration branch
     * reads captchaImage to decide whether to add the captcha items. For example, after
     * handleCommand(8) the form reopens with the wrong-answer text. After the create-account link
     * (pendingAction 0) the default branch opens it with no error. Ids 1 and 10 share text 9501.
     */
    public void onCaptchaLoaded(Image captchaImage) {        
    	AccountFormScreen.captchaImage = captchaImage;        
        switch (pendingAction) {
            case 1:
                super.app.showLoginFormWithError(2, ChatController.getText(9501));
                break;
            case 7:
                super.app.showLoginFormWithError(2, ChatController.getText(2001));
                break;
            case 8:
                super.app.showLoginFormWithError(2, "Your answer is not correct.");
                break;                
            case 9:
                super.app.showLoginFormWithError(2, ChatController.getText(6001));
                break;
            case 10:
                super.app.showLoginFormWithError(2, ChatController.getText(9501));
                break;
            default:
                super.app.showLoginForm(2);
        }
        // Reset after use, so a later load not started by handleCommand takes the default branch.
        pendingAction = 0;                
    }    


    /**
     * The message text is not used; any message shows intro 8.
     */
    public void onMessage(String message) {
        super.app.showIntro(8, false);        
    }        
    
    public int getMode() {
        return mode;
    }

    public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
	}

	/**
	 * Clears the four static fields, leaving no error, no captcha, mode 0 and no pending action.
	 * Mode 0 matches no case in releasePlayer, stopPlayer, onBackKey, startPlayer or onSpecialKey,
	 * so nothing is built or handled until a constructor sets a mode.
	 */
	public static void staticSuperCleaningRoutine() {
		errorText = null;
		captchaImage = null;
		mode = 0;
		pendingAction = 0;
	}
}
