/*
 * Drives one settings screen through many modes kept in the int field state: releasePlayer builds
 * the items for the current state and then calls startPlayer to set its hint and right-hand
 * labels. User input reaches onSpecialKey, stopPlayer and onBackKey, which either change state and
 * call resetAndRedraw, or show a waiting dialog, register this object with setListener(this) and
 * send a request. Replies come back through accept, which dispatches first on the reply kind and
 * then on state, and dialog results come back through setX, setY and setC. Static fields carry
 * chosen values, such as the network lists, the service id and entered numbers, from one screen
 * instance to the next.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Acts at once as the screen, as the callback for the dialogs and popups it opens (setX, setY,
 * setC, onPopupDismissed) and as the listener whose accept method receives replies to the requests
 * it sends. After any change to state, updatePopup and updateHintVisibility must run before the
 * screen is rebuilt, and each state-changing branch here calls them in that order.
 */
public class AccountSettingsScreen extends BaseScreen2 implements Callback2, ElementListener, IntCallback
{
  /**
   * These static fields are shared by every instance of this screen. A value chosen on one screen,
   * such as currentService or displayName, is read later by another screen.
   * staticSuperCleaningRoutine resets them all.
   */
  private static Vector<String> networkLabels;
  /**
   * Filled together with networkLabels by parseList in accept state 4. Entry i in each vector
   * describes the same network, so stopPlayer state 5 can read both at one list index.
   */
  private static Vector<String> networkCodes;
  /**
   * Set either from the list choice in stopPlayer state 5 or from stored settings in
   * buildAccountForm. resolveNetworkCode returns it when the network field shows the "other"
   * entry.
   */
  private static String selectedNetworkCode;
  /**
   * Label paired with selectedNetworkCode; confirmNumber saves it as providerName before sending
   * the number.
   */
  private static String selectedNetworkLabel;
  /**
   * Number taken from a list result in accept states 23 and 24. confirmNumber prefers it over the
   * field text, and releasePlayer state 7 shows it in the edit field.
   */
  private static String serverNumber;
  /**
   * Last number sent by registerTypedNumber or confirmNumber; the same value is written to the
   * account's number before the request goes out.
   */
  private static String submittedNumber;
  /**
   * Holds the address text read by validateAlias or by stopPlayer state 21.
   */
  private static String emailText;
  /**
   * Service id used to build the "<service>.<domain>" address for the add and remove requests. It
   * is set in releasePlayer states 9, 10 and 25 and in onSpecialKey state 19.
   */
  private static String currentService;
  /**
   * Display form of currentService, formatted into the waiting dialogs and result messages for
   * adding and removing accounts.
   */
  private static String displayName;
  
  /**
   * Built only in states 6 and 7; in state 7 it starts with serverNumber.
   */
  private LabelledTextField editField;
  /**
   * In states 9, 10 and 25 releasePlayer casts this to String without a check, so it must be a
   * String there. State 21 checks its type first, and stopPlayer state 21 compares the edited
   * address against it.
   */
  private Object argument;
  /**
   * Exists only after releasePlayer state 4 runs; getScrollOffset and getTotalHeight return 0 for
   * state 4 while it is null.
   */
  private OptionList regionList;
  /**
   * Created in state 1; stopPlayer compares its checked value with allowBuzzEnabled to decide
   * whether a request is needed.
   */
  private ToggleItem buzzToggle;
  /**
   * Username input for states 9, 10 and 25. stopPlayer rejects an empty value before the password
   * is checked.
   */
  private LabelledTextField usernameField;
  /**
   * Network list of state 5. onStart and onStop resize it by the popup height, and onMessage jumps
   * within it by typed prefix.
   */
  private OptionList optionsList;
  /**
   * Created only when getText(5093) is not "-". It can stay null, which is why every use in
   * onSpecialKey and setBusy checks it first.
   */
  private ToggleItem networkToggle1;
  /**
   * Password input paired with usernameField; both texts go unchanged into addAccount.
   */
  private LabelledTextField passwordField;
  /**
   * Service ids in the order their toggles are added in releasePlayer state 19. onSpecialKey reads
   * it at super.selectedIndex, so the two sequences must stay aligned. Blocked ids are left out of
   * both.
   */
  private Vector<String> serviceIds;
  /**
   * Same rules as networkToggle1, keyed on getText(5094).
   */
  private ToggleItem networkToggle2;
  /**
   * Address input of state 21, prefilled from argument when that is a String.
   */
  private LabelledTextField emailField;
  /**
   * Same rules as networkToggle1, keyed on getText(5095).
   */
  private ToggleItem networkToggle3;
  /**
   * Always created by buildAccountForm. Choosing it starts a network list request instead of
   * picking a preset.
   */
  private ToggleItem otherNetworkToggle;
  /**
   * Read-only field showing the chosen network label. resolveNetworkCode maps its text back to a
   * code. buildAccountForm reuses an existing instance, so its text survives a rebuild.
   */
  private LabelledTextField networkField;
  /**
   * Number input of states 23 and 24, recreated on every build and prefilled from the account's
   * stored number.
   */
  private LabelledTextField numberField;
  /**
   * Address input that buildAccountForm creates only when showAlias is true, that is in state 23;
   * it stays null in state 24.
   */
  private LabelledTextField optionalEmailField;
  /**
   * Buzz setting as it was when state 1 was built: true only if the account's allowBuzz equals
   * "true" ignoring case.
   */
  private boolean allowBuzzEnabled;
  /**
   * Cleared before each add request and set only by a successful add reply. setC state 9 uses it
   * to choose between closing and returning to the service list.
   */
  private boolean accountAdded = false;
  /**
   * Cleared before each remove request and set only by a successful remove reply.
   */
  private boolean accountRemoved = false;
  /**
   * Service chosen in state 19; accept formats its display name and passes it to the login form.
   */
  private String selectedService;
  /**
   * Set by the constructor for the requested states 10, 12, 15, 17, 18 and 20, and by the 48 paths
   * in setY and setC. It changes what back does, which right-hand label state 19 shows, and which
   * dialog and form accept opens.
   */
  private boolean addingNewAccount = false;
  /**
   * True while the network toggles are shown and the text fields cannot be selected.
   */
  private boolean busy = false;
  /**
   * Current mode; releasePlayer, startPlayer, stopPlayer, onBackKey, setC and accept all switch on
   * it, so a new mode must be handled in each of them.
   */
  private int state;
  /**
   * Set only by a list result in state 23 when the language is one of de, es, it, id or in. Until
   * then back does nothing in state 23 for those languages and the right-hand label stays unset.
   */
  private boolean numberQueried;
  /**
   * State to return to. onBackKey reads it in states 5 and 19, stopPlayer state 5 restores it, and
   * onSpecialKey sets it before moving to state 4 or 19. The two-argument constructors leave it 0.
   */
  private int returnState;

  static {
    // Reports the class as loaded through classLoaded with the key shown; staticClinitSuperClone
    // repeats the same call.
    MultiME.classLoaded("cj");
  }
  
  /**
   * Returns false, so no pointer event is handled by this screen.
   */
  public boolean handlePointer(int x, int y) { return false; }
  
  public void paintOverlay(Graphics g) {
  }
  
  /**
   * argument is read by releasePlayer: a service id in states 9, 10 and 25, or the current address
   * in state 21. returnState decides where back and the network list return to.
   */
  public AccountSettingsScreen(int requestedState, Object argumentValue, int returnState) { this(requestedState);
    argument = argumentValue;
    // Kept so that onBackKey and stopPlayer state 5 know which screen to reopen, and so that
    // accept can pass it on to the login form it opens.
    this.returnState = returnState;
    updatePopup();
    updateHintVisibility();
  }
  
  /**
   * returnState stays 0 here, so onBackKey in states 5 and 19 takes its default goBack branch.
   */
  public AccountSettingsScreen(int requestedState, Object argumentValue) { this(requestedState);
    argument = argumentValue;
    updatePopup();
    updateHintVisibility();
  }
  
  /**
   * setBusy dereferences networkField and numberField, so this works only once buildAccountForm
   * has run, that is in states 23 and 24.
   */
  public void startEditing() {
    setBusy(true);
    super.app.requestRepaint();
  }
  
  /**
   * Takes the popup height from the content area. Example: content 200 and popup 40 leave 160.
   * onStop adds it back, so the two must be called in pairs or the list height drifts. super.popup
   * must not be null here.
   */
  public synchronized void onStart() {
    super.contentHeight -= super.popup.getHeight();
    if (optionsList != null) {
      optionsList.setHeight(super.contentHeight);
    } 
  }
  
  /**
   * Restores the height that onStart removed, then scrolls the list back to the top while keeping
   * the current selection on screen.
   */
  public synchronized void onStop() {
    super.contentHeight += super.popup.getHeight();
    if (optionsList != null) {
      optionsList.setHeight(super.contentHeight);
      optionsList.setScrollOffset(0);
      optionsList.ensureSelectionVisible();
    } 
  }
  
  /**
   * Selects the first list entry that starts with the given text.
   */
  public synchronized void onMessage(String typedPrefix) {
    // The prefix is matched against the list's rotated items. indexOfPrefix gives -1 when nothing
    // matches, and then the selection and display stay unchanged.
    if (optionsList != null) {
      String[] items = optionsList.getRotatedItems();
      if (items != null) {
        int index = BaseScreen2.indexOfPrefix(items, typedPrefix);
        if (index != -1) {
          optionsList.setIndex(index);
          optionsList.ensureSelectionVisible();
          super.app.requestRepaint();
        }
      }
    }
  }
  
  /**
   * Appends to one of the two vectors, so the order of the calls in releasePlayer becomes the
   * on-screen order within each group.
   */
  private void sortByAvailability(String serviceId, Vector<String> availableNetworks, Vector<String> unavailableNetworks) {
    if (!super.app.isBlockedService(serviceId)) {
      availableNetworks.addElement(serviceId);
    } else {
      unavailableNetworks.addElement(serviceId);
    }
  }
  
  /**
   * Each preset label maps to the text whose id is 3 higher: 5093 to 5096, 5094 to 5097 and 5095
   * to 5098. Text starting with getText(1046), the "other" entry, returns selectedNetworkCode.
   * Exact matches are tried before the prefix. Anything else, or a missing field, gives null,
   * which callers send as the network code.
   */
  private String resolveNetworkCode() {
    if (networkField != null) {
      String s = networkField.getText();
      if (s.equals(ChatController.getText(5093))) {
        return ChatController.getText(5096);
      }if (s.equals(ChatController.getText(5094))) {
        return ChatController.getText(5097);
      }if (s.equals(ChatController.getText(5095))) {
        return ChatController.getText(5098);
      }if (s.startsWith(ChatController.getText(1046)))
      {
        return selectedNetworkCode;
      }
    }
    
    return null;
  }
  
  /**
   * Maps each known service id to an image resource name by exact string match; the ids must be
   * lower case as written. An unknown id returns null, and that null icon is handed to the
   * ToggleItem.
   */
  public Image getNetworkIcon(String serviceId, Vector registeredServices) {
    if (serviceId.equals("aim")) {
      return super.app.getResources().loadImage("aimonline");
    }
    if (serviceId.equals("icq")) {
      return super.app.getResources().loadImage("icqonline");
    }
    if (serviceId.equals("live")) {
      return super.app.getResources().loadImage("msn-network");
    }
    if (serviceId.equals("gtalk")) {
      return super.app.getResources().loadImage("gtalkonline");
    }
    if (serviceId.equals("yahoo")) {
      return super.app.getResources().loadImage("yahooonline");
    }
    if (serviceId.equals("skype")) {
      return super.app.getResources().loadImage("skypeonline");
    }
    if (serviceId.equals("hyves")) {
      return super.app.getResources().loadImage("hyvesonline");
    }
    if (serviceId.equals("xmpp")) {
      return super.app.getResources().loadImage("xmpponline");
    }
    if (serviceId.equals("studivz")) {
      return super.app.getResources().loadImage("studivzonline");
    }
    if (serviceId.equals("gadugadu")) {
      return super.app.getResources().loadImage("gadugaduonline");
    }
    if (serviceId.equals("schuelervz")) {
      return super.app.getResources().loadImage("schuelervzonline");
    }
    if (serviceId.equals("myspace")) {
      return super.app.getResources().loadImage("myspaceonline");
    }
    if (serviceId.equals("facebook")) {
      return super.app.getResources().loadImage("facebookonline");
    }
    if (serviceId.equals("twitter")) {
      return super.app.getResources().loadImage("twitteronline");
    }
    if (serviceId.equals("giovani")) {
      return super.app.getResources().loadImage("giovanionline");
    }
    if (serviceId.equals("mailru")) {
      return super.app.getResources().loadImage("mailruonline");
    }
    if (serviceId.equals("sonico")) {
      return super.app.getResources().loadImage("sonicoonline");
    }
    
    return null;
  }
  
  /**
   * state first gets the requested value, and the switch below then replaces the add-account
   * variants. Example: requested 12 becomes state 11 with addingNewAccount true, while requested
   * 19 stays 19 with it false.
   */
  public AccountSettingsScreen(int requestedState) {
    networkField = null;
    numberField = null;
    optionalEmailField = null;
    numberQueried = false;
    state = requestedState;
    // the "add account" variants map onto their base state
    switch (requestedState) {
    case 10:
      state = 9;
      addingNewAccount = true;
      break;
    case 12:
      state = 11;
      addingNewAccount = true;
      break;
    case 15:
      state = 13;
      addingNewAccount = true;
      break;
    case 17:
      state = 16;
      addingNewAccount = true;
      break;
    case 18:
      state = 4;
      addingNewAccount = true;
      break;
    case 20:
      state = 19;
      addingNewAccount = true;
      break;
    default:
      break;
    }
    // Runs only after the switch, so popup and hint follow the remapped state rather than the
    // requested one.
    updatePopup();
    updateHintVisibility();
  }
  
  /**
   * Dialog callback. State 9 is tested first, whatever dialogState is. Otherwise dialog 47 or
   * state 11 returns to the service list, and dialog 48 or state 12 does the same with adding mode
   * on. Any other case only calls restoreScreen.
   */
  public void setY(int dialogState) {
    if (state == 9) {
      if (addingNewAccount) {
        state = 19;
        updatePopup();
        updateHintVisibility();
      } else {
        state = 19;
        updatePopup();
        updateHintVisibility();
      }
      
      resetAndRedraw();
    }
    else if (dialogState == 47 || state == 11) {
      state = 19;
      updatePopup();
      updateHintVisibility();
      resetAndRedraw();
    }
    else if (dialogState == 48 || state == 12) {
      state = 19;
      updatePopup();
      updateHintVisibility();
      // Matches accept, which opens dialog 48 when it is in adding mode, so the list reopened here
      // stays in adding mode.
      addingNewAccount = true;
      resetAndRedraw();
    } else {
      super.app.restoreScreen();
    } 
  }
  
  /**
   * Dialog 47 or state 11 opens a new screen in state 19. Dialog 48 or state 12 opens state 20,
   * which the constructor turns into 19 with adding mode on.
   */
  public void setX(int dialogState) {
    if (dialogState == 47 || state == 11) {
      super.app.showAccountScreen(19);
    }
    else if (dialogState == 48 || state == 12) {
      super.app.showAccountScreen(20);
    }
    else if (dialogState == 1) {
      // Clears the listener before closing so that a late reply is no longer delivered to this
      // screen.
      super.app.getConnection().setListener(null);
      super.app.restoreScreen();
    } else {
      super.app.restoreScreen();
    } 
  }

  /**
   * showHint is true only for states 2 and 13; every other state clears it.
   */
  private void updateHintVisibility() {
    switch (state) {
    default: 
      super.showHint = false;
      break;
    case 2: 
    case 13: 
      super.showHint = true;
    }
      
  }
  
  /**
   * State 5 gets a fresh popup on every call. Every other state only hides the popup it finds, and
   * does nothing when there is none yet.
   */
  private void updatePopup() {
    switch (state) {
    default: 
      if (super.popup != null) {
        super.popup.setVisible(false); }
      break;
    case 5: 
      super.popup = new Command2(1, super.currentFont, super.bottomHeight, this);
      super.popup.setVisible(true);
    }
      
  }
  
  /**
   * The list states report their list's own position; before the list exists this returns 0
   * instead of the base value.
   */
  public int getScrollOffset() {
    switch (state) {
    default:
      return super.getScrollOffset();

    case 4:
      if (regionList != null) {
        return regionList.getPhase();
      }
      break;
    case 5:
      if (optionsList != null) {
        return optionsList.getPhase();
      }
      break;
    }
    
    return 0;
  }
  
  /**
   * Same per-state choice as getScrollOffset, using the list maximum.
   */
  public int getTotalHeight() {
    switch (state) {
    default:
      return super.getTotalHeight();

    case 4:
      if (regionList != null) {
        return regionList.getMax();
      }
      break;
    case 5:
      if (optionsList != null) {
        return optionsList.getMax();
      }
      break;
    }
    
    return 0;
  }
  
  /**
   * Returns true only for a present, non-blank, valid address. A missing or blank field returns
   * false without an alert. The text is kept in the static emailText.
   */
  private boolean validateAlias() {
    if (optionalEmailField != null) {
      emailText = optionalEmailField.getText();
      if (emailText == null) {
        emailText = "";
      }
      
      // trim is used only to test for blank input; the untrimmed text is what gets validated.
      // Example: "   " returns false without an alert.
      if (!emailText.trim().equals("")) {
        boolean valid = BaseScreen2.isValidEmail(emailText);
        if (!valid) {
          int alertKind = 3;
          selectItem(optionalEmailField);
          if (state == 23) {
            // In state 23 the alert kind is 74 instead of 3, the same choice accept makes for
            // error replies.
            alertKind = 74;
          }
          super.app.showDialog(alertKind, null, ChatController.getText(1518), this);
        }
        
        return valid;
      }
    }
    return false;
  }
  
  /**
   * Does nothing for blank input. The trimmed number is written to the account and the settings
   * are saved before the request, so they hold the number even if the reply is an error. The
   * network code may be null; see resolveNetworkCode.
   */
  private void registerTypedNumber() {
    if (numberField != null && !numberField.getText().trim().equals("")) {
      submittedNumber = numberField.getText().trim();
      super.app.getAccount().number = submittedNumber;
      ChatUtil.saveSettings(ChatController.getSharedInstance());
      super.app.showDialog(1, null, null, 
          ChatController.getText(6016), this, null);
      super.app.getConnection().setListener(this);
      super.app.getConnection().registerNumber(resolveNetworkCode(), submittedNumber);
    }
  }
  
  /**
   * Uses serverNumber when one was returned, otherwise the trimmed field text. It saves the
   * network label as providerName, then sends a "set" number request with the resolved network
   * code.
   */
  private void confirmNumber() {
    if (numberField != null) {
      String s;
      if (serverNumber == null) {
        s = numberField.getText().trim();
      } else {
        s = serverNumber;
      }
        
      submittedNumber = s;
      super.app.getAccount().number = submittedNumber;
      ChatController.getSharedInstance().providerName = selectedNetworkLabel;
      ChatUtil.saveSettings(ChatController.getSharedInstance());
      super.app.showDialog(1, null, null, 
          ChatController.getText(6016), this, null);
      super.app.getConnection().setListener(this);
      super.app.getConnection().requestNumber("set", submittedNumber, 
          null, resolveNetworkCode());
    }
  }
  
  /**
   * Sets the hint and right-hand label for the current state. releasePlayer calls it last, and
   * accept calls it again in state 23 once numberQueried changes.
   */
  public void startPlayer() {
    switch (state) {
    case 1: 
      setHintText(ChatController.getText(1018));
      setRightText(ChatController.getText(1007));
      break;
    case 2: 
    case 13: 
      if (super.app.getAccount().registered) {
        // Popup command 3 moves to state 4 in onPopupDismissed; command 4 has no case there.
        setPopups(new Command2[] { 
          new Command2(3, ChatController.getText(1032)), 
          new Command2(4, ChatController.getText(1047)) });
        setRightText(ChatController.getText(1006));
      } else {
        setRightText(ChatController.getText(1029));
        setHintText(ChatController.getText(1028));
      }
      break;
    case 4: 
      setRightText(ChatController.getText(1007));
      setHintText(ChatController.getText(1018));
      break;
    case 5: 
      setHintText(ChatController.getText(1018));
      setRightText(ChatController.getText(1007));
      break;
    case 6: 
    case 21: 
      setHintText(ChatController.getText(1018));
      setRightText(ChatController.getText(1007));
      break;
    case 7: 
      setRightText(ChatController.getText(1007));
      setHintText(ChatController.getText(1018));
      break;
    case 9: 
    case 10: 
    case 25: 
      setRightText(ChatController.getText(1007));
      setHintText(ChatController.getText(1018));
      break;
    case 16: 
      setRightText(ChatController.getText(1029));
      setHintText(ChatController.getText(1028));
      break;
    case 19:
      // The adding flow shows getText(1059) on the right, the normal flow getText(1006).
      if (addingNewAccount) {
        setRightText(ChatController.getText(1059));
      } else {
        setRightText(ChatController.getText(1006));
      }
      break;
    case 23:
      boolean hideLater = false;
      setHintText(ChatController.getText(1109));
      String s = Nimbuzz.getLanguage();
      // For the five language codes the right-hand label is withheld until a number query has
      // answered; every other language gets it at once.
      if (((s.equals("de")) || (s.equals("es")) || (s.equals("it")) || (s.equals("id")) || (s.equals("in"))) && (!numberQueried))
      {
        hideLater = true;
      }
      
      if (!hideLater) {
        setRightText(ChatController.getText(1110));
      }
      break;
    case 24:
      setHintText(ChatController.getText(1109));
      setRightText(ChatController.getText(1006));
      break;
    case 27: 
      setRightText(ChatController.getText(1006));
      break;
    }
  }
  
  public void onBackKey() {
    switch (state) {
    case 1: 
    case 21: 
    case 24: 
      super.app.showAccountScreen(27);
      break;
    case 2:
    case 4:
    case 6: 
    case 7: 
      // Outside adding mode back leaves the screen; in adding mode it shows status 32 instead.
      if (!addingNewAccount) {
        super.app.goBack();
      } else {
        super.app.showStatusFor(32, this);
      }
      
      break;
    case 5: 
      if (!addingNewAccount) {
        // Reopens the number form that started the network choice when returnState is 23 or 24;
        // otherwise it goes back.
        switch (returnState) {
        case 23: 
          super.app.showAccountScreen(23);
          break;
        case 24: 
          super.app.showAccountScreen(24);
          break;
        default: 
          super.app.goBack();
        }
      } else {
        super.app.showStatusFor(32, this);
      }
      break;
    case 9: 
    case 10:
    case 16: 
      // These states stay on the same screen object and rebuild as the service list.
      state = 19;
      updatePopup();
      updateHintVisibility();
      resetAndRedraw();
      break;
    case 13: 
      super.app.showStatusFor(32, this);
      break;
    case 19: 
      // Leaving the service list ends adding mode before returnState decides the destination: 27
      // reopens the settings menu, anything else goes back.
      addingNewAccount = false;
      switch (returnState) {
      case 27: 
        super.app.showAccountScreen(27);
        break;
      default: 
        super.app.goBack();
      }
      break;
    case 23: 
      String s = Nimbuzz.getLanguage();
      // Back only completes setup when the language is outside the five codes or the number was
      // already queried. Example: language "es" with numberQueried false ignores the key.
      if (!s.equals("de") && !s.equals("es") && !s.equals("it") && !s.equals("id") && !s.equals("in")
          || numberQueried) {
        super.app.completeSetup();
      }
      break;
    case 25: 
      super.app.showContactRequest(2, null);
      break;
    case 27: 
      super.app.goBack();
      break;
    }
    
  }
  
  /**
   * Dialog-close callback. It dispatches on state first; states without their own case fall
   * through to a switch on dialogState.
   */
  public void setC(final int dialogState) {
    switch (state) {
    case 1: 
    case 21: 
      super.app.restoreScreen();
      switch (dialogState) {
      case 78: 
        // Dialog 78 moves states 1 and 21 to the settings menu of state 27; other dialogs rebuild
        // the current state.
        state = 27;
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
        break;
      default: 
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
      }
      
      break;
    case 7: 
      super.app.restoreScreen();
      break;
    case 9: 
      super.app.restoreScreen();
      // When nothing was added or removed, restoreScreen runs a second time. Otherwise the screen
      // turns back into the service list, and outside adding mode the main list is refreshed
      // first.
      if ((!accountAdded) && (!accountRemoved)) {
        super.app.restoreScreen();
      } else {
        if (!addingNewAccount) {
          ChatController.refreshMainList();
          state = 19;
          updatePopup();
          updateHintVisibility();
        } else {
          state = 19;
          updateHintVisibility();
        }
        
        resetAndRedraw();
      }
      break;
    case 11: 
      super.app.restoreScreen();
      // Only dialog 3 returns to the service list; other dialogs just call restoreScreen.
      if (dialogState == 3) {
        state = 19;
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
      }
      
      break;
    case 12: 
      super.app.restoreScreen();
      if (dialogState == 3) {
        state = 19;
        updatePopup();
        updateHintVisibility();
        addingNewAccount = true;
        resetAndRedraw();
      }
      
      break;
    case 16: 
      // State 16 moves straight to the service list without calling restoreScreen.
      state = 19;
      updatePopup();
      updateHintVisibility();
      resetAndRedraw();
      break;
    case 24: 
      super.app.restoreScreen();
      switch (dialogState) {
      case 45: 
      case 78: 
        state = 27;
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
        break;
      default: 
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
      }
      
      break;
    default: 
      switch (dialogState) {
      case 2: 
        super.app.restoreScreen();
        break;
      case 3: 
        // State 6 keeps this screen and only calls restoreScreen; other states leave it.
        if ((state != 6) && (state != 21)) {
          super.app.goBack();
        } else {
          super.app.restoreScreen();
        }
        break;
      case 45: 
        if (!addingNewAccount) {
          super.app.goBack();
        } else {
          super.app.showStatusFor(32, this);
        }
        break;
      case 47:
      case 48: 
        // The remove request is marked as state 11 or 12 so that accept's community branch, setX
        // and setY can tell which dialog asked for it. accountRemoved is cleared before sending so
        // only this reply can set it.
        if (dialogState == 47) {
          state = 11;
        } else {
          state = 12;
        }
        updateHintVisibility();
        accountRemoved = false;
        super.app.showDialog(1, null,
          ChatController.getFormattedText(5027, displayName), this);
        super.app.getConnection().setListener(this);
        super.app.getConnection().removeAccount(currentService + "." + ChatController.getDomain());
        break;
      case 78: 
        super.app.restoreScreen();
        // Unlike the state-specific cases, this path calls restoreScreen before switching to the
        // settings menu.
        state = 27;
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
        break;
      default: 
        super.app.goBack();
      }
      
      break;
    }
    
  }
  
  /**
   * Handles commands from the menus built in startPlayer and onSpecialKey state 27. Each request
   * shows waiting dialog 1, then registers this screen as listener, so accept receives the reply.
   */
  public void onPopupDismissed(final Command2 command) {
    switch (command.id) {
    case 3: 
      state = 4;
      updateHintVisibility();
      updatePopup();
      resetAndRedraw();
      break;
    case 5: 
      super.app.showDialog(1, null, null, 
        ChatController.getText(6014), this, null);
      super.app.getConnection().setListener(this);
      // The reply is a get result; accept state 27 records the number and registration and opens
      // state 24.
      super.app.getConnection().requestNumber("get", null, 
        null, null);
      break;
    case 6: 
      super.app.showDialog(1, null, null, 
        ChatController.getText(6015), this, null);
      super.app.getConnection().setListener(this);
      super.app.getConnection().requestAccountDetails();
      break;
    case 7: 
      super.app.requestProfile(null, 6);
      break;
    case 8:
      // The reply is an email query result; accept then opens state 21 with the returned address
      // as its argument.
      super.app.showDialog(1, null, null,
          ChatController.getText(6070), this, null);
      super.app.getConnection().setListener(this);
      super.app.getConnection().requestEmail();
      break;
    case 43: 
      super.app.openSettingsPage(7);
      break;
    case 44: 
      super.app.showOptionsPage(5, 1);
      break;
    case 49: 
      super.app.openSettingsPage(2);
      break;
    case 50: 
      super.app.openSettingsPage(3);
      break;
    case 51: 
      super.app.openSettingsPage(4);
      break;
    }
    
  }
  
  /**
   * Switches between choosing a network (busy) and editing the text fields.
   */
  private void setBusy(boolean b) {
    busy = b;
    super.active = (!busy);
    if (networkToggle1 != null) {
      networkToggle1.setVisible(busy); }
    if (networkToggle2 != null) {
      networkToggle2.setVisible(busy); }
    if (networkToggle3 != null) {
      networkToggle3.setVisible(busy); }
    if (otherNetworkToggle != null) {
      otherNetworkToggle.setVisible(busy); }
    // networkField and numberField are dereferenced without checks, so this needs buildAccountForm
    // to have run.
    networkField.setSelectable(!busy);
    numberField.setSelectable(!busy);
    if (optionalEmailField != null) {
      optionalEmailField.setSelectable(!busy); }
    if (!busy) {
      // Leaving busy mode moves the selection to the first item.
      selectIndex(0);
    }
  }
  
  /**
   * Builds the account setup form.
   * 
   * @param showAlias whether to show the alias field.
   */
  private void buildAccountForm(boolean showAlias) {
    // storedIsOther stays true unless the stored provider code equals the code of a preset that is
    // shown. It decides whether the "other" entry takes the stored provider's name.
    ChatController savedSettings = ChatUtil.loadSettings();
    boolean storedIsOther = true;
    String storedProviderCode = null;
    if (savedSettings != null) {
      storedProviderCode = savedSettings.providerCode;
    }
    // An existing field is reused, so a rebuild through resetAndRedraw keeps the chosen network
    // text, while the other items below are created fresh.
    if (networkField == null) {
      networkField = new LabelledTextField(0, 20, 
        10, 0, 2, 2, this, super.currentFont, 0, 32, ChatController.getText(11004), super.textFont);
    }
    networkField.setSelectable(!busy);
    networkField.setReadOnly(true);
    networkField.setListener(this);
    
    addItem(networkField);
    
    String firstPresetLabel = ChatController.getText(5093);
    // A preset labelled "-" gets no toggle and cannot clear storedIsOther.
    if (!firstPresetLabel.equals("-"))
    {
      networkToggle1 = new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, 2, firstPresetLabel);
      networkToggle1.setVisible(busy);
      addItem(networkToggle1);
      if (ChatController.getText(5096).equals(storedProviderCode)) {
        storedIsOther = false;
      }
    }
    String secondPresetLabel = ChatController.getText(5094);
    if (!secondPresetLabel.equals("-"))
    {
      networkToggle2 = new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, 2, secondPresetLabel);
      networkToggle2.setVisible(busy);
      addItem(networkToggle2);
      if (ChatController.getText(5097).equals(storedProviderCode)) {
        storedIsOther = false;
      }
    }
    String thirdPresetLabel = ChatController.getText(5095);
    if (!thirdPresetLabel.equals("-"))
    {
      networkToggle3 = new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, 2, thirdPresetLabel);
      networkToggle3.setVisible(busy);
      addItem(networkToggle3);
      if (ChatController.getText(5098).equals(storedProviderCode)) {
        storedIsOther = false;
      }
    }
    // Default "other" label: getText(1046) followed by "...".
    String otherLabel = new StringBuffer().append(ChatController.getText(1046)).append("...").toString();
    // Only the form without the alias field (state 24) shows the stored provider in the "other"
    // entry. It also reloads selectedNetworkCode and selectedNetworkLabel from the stored settings.
    if ((!showAlias) && (storedIsOther) && (savedSettings != null) && 
      (savedSettings.providerName != null) && (!savedSettings.providerName.equals(""))) {
      otherLabel = new StringBuffer().append(ChatController.getText(1046)).append(" (").append(savedSettings.providerName).append(")").toString();
      networkField.updateDisplayText(otherLabel);
      selectedNetworkCode = savedSettings.providerCode;
      selectedNetworkLabel = savedSettings.providerName;
    }
    otherNetworkToggle = new ToggleItem(0, 20, 
      1, 0, 2, 2, this, super.currentFont, 2, otherLabel);
    otherNetworkToggle.setVisible(busy);
    addItem(otherNetworkToggle);
    
    // Recreated on each build, so typed text is dropped on a rebuild unless the account holds a
    // stored number (filled in at the end).
    numberField = new LabelledTextField(0, 20, 
      10, 0, 2, 2, this, super.currentFont, 0, 32, ChatController.getText(528), super.textFont);
    numberField.setSelectable(!busy);
    addItem(numberField);
    
    TextLabel numberHint = new TextLabel(0, 20, 
      2, 0, 2, 2, this, ChatController.getText(5092), super.currentFont);
    numberHint.setColor(10066329);
    addItem(numberHint);
    
    // Only state 23 passes true, so optionalEmailField exists only there.
    if (showAlias) {
      optionalEmailField = new LabelledTextField(0, 20, 
        10, 0, 2, 2, this, super.currentFont, 0, 32, ChatController.getText(534), super.textFont);
      optionalEmailField.setSelectable(!busy);
      addItem(optionalEmailField);
      
      TextLabel emailHint = new TextLabel(0, 20, 
        2, 0, 2, 2, this, ChatController.getText(5091), super.currentFont);
      emailHint.setColor(10066329);
      addItem(emailHint);
    }
    
    // A non-empty stored number replaces the empty field, so the form starts from the account's
    // current number.
    ChatUtil storedAccount = super.app.getAccount();
    if ((storedAccount != null) && (storedAccount.number != null) && (!storedAccount.number.equals(""))) {
      numberField.updateDisplayText(storedAccount.number);
    }
  }
  
  /**
   * Adds the items for the current state, then calls startPlayer. States without a case add
   * nothing but still get startPlayer.
   */
  public void releasePlayer() {
    switch (state) {
    case 1: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(526)));
      addItem(new TextLabel(0, 20, 
        4, 0, 2, 2, this, ChatController.getText(5006), super.currentFont));
      

      buzzToggle = new ToggleItem(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 1, ChatController.getText(5005));
      

      addItem(buzzToggle);
      // Any value other than "true", ignoring case, and a missing value both leave the toggle
      // unchecked.
      if (super.app.getAccount().allowBuzz != null) {
        allowBuzzEnabled = super.app.getAccount().allowBuzz.toLowerCase().equals("true");
      }
      else {
        allowBuzzEnabled = false;
      }
      buzzToggle.setChecked(allowBuzzEnabled);
      break;
    case 2: 
    case 13: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(528)));
      
      // A registered account shows its number between two labels; an unregistered one gets a
      // single explanatory label.
      if (super.app.getAccount().registered) {
        addItem(new TextLabel(0, 20, 
          4, 0, 2, 2, this, new StringBuffer().append(ChatController.getText(5042)).append(":").toString(), super.currentFont));
        addItem(new TextLabel(0, 20, 
          4, 0, 2, 2, this, super.app.getAccount().number, super.textFont));
        

        addItem(new TextLabel(0, 20, 
          4, 0, 2, 2, this, ChatController.getText(5043), super.currentFont));
      } else {
        addItem(new TextLabel(0, 20, 
          4, 0, 2, 2, this, ChatController.getText(5012), super.currentFont));
      }
      break;
    case 4: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(528)));
      
      regionList = new OptionList(BaseScreen2.screenWidth, super.contentHeight, 
        4, this, 3, super.currentFont);
      addItem(regionList);
      
      regionList.setTitle(new StringBuffer().append(ChatController.getText(5015)).append(":").toString(), super.currentFont);
      // Seven fixed region names; the first starts checked.
      String[] regionNames = { ChatController.getText(5032), ChatController.getText(5033), 
        ChatController.getText(5034), ChatController.getText(5035), 
        ChatController.getText(5036), ChatController.getText(5037), 
        ChatController.getText(5038) };
      
      regionList.setItems(regionNames);
      regionList.setChecked(0, true);
      

      break;
    case 5: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(528)));
      
      optionsList = new OptionList(BaseScreen2.screenWidth, super.contentHeight, 
        4, this, 3, super.currentFont);
      addItem(optionsList);
      
      optionsList.setTitle(new StringBuffer().append(ChatController.getText(5016)).append(":").toString(), super.currentFont);
      // The list shows the networkLabels entries. stopPlayer later reads both networkLabels and
      // networkCodes at the chosen index.
      int size = networkLabels.size();
      // Throws if networkLabels is still null, so state 5 must only be built after accept's state
      // 4 list result has filled it.
      String[] networkItems = new String[size];
      for (int j = 0; j < size; j++) {
        networkItems[j] = networkLabels.elementAt(j);
      }
      optionsList.setItems(networkItems);
      optionsList.setChecked(0, true);
      
      break;
    case 6: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(528)));
      
      addItem(new TextLabel(0, 20, 
        4, 0, 2, 2, this, ChatController.getText(5018), super.currentFont));
      


      editField = new LabelledTextField(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 3, 25, ChatController.getText(528), super.textFont);
      addItem(editField);
      
      break;
    case 7: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(528)));
      addItem(new TextLabel(0, 20, 
        4, 0, 2, 2, this, ChatController.getText(5019), super.currentFont));
      


      editField = new LabelledTextField(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 3, 25, ChatController.getText(528), super.textFont);
      addItem(editField);
      // Shows the number last returned by the server, which is null until a list result has
      // arrived.
      editField.updateDisplayText(serverNumber);
      break;
    case 9: 
    case 10: 
    case 25: 
      // Both static fields are overwritten here, so later dialogs on any instance use this
      // service.
      currentService = (String)argument;
      displayName = Contact2.serviceDisplayName(currentService);
      
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getFormattedText(525, displayName)));
      
      addItem(new TextLabel(0, 20, 
        4, 0, 2, 2, this, ChatController.getFormattedText(5020, displayName), super.currentFont));
      


      usernameField = new LabelledTextField(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 0, 100, ChatController.getText(1506), super.textFont);
      addItem(usernameField);
      
      passwordField = new LabelledTextField(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 65536, 50, ChatController.getText(1503), super.textFont);
      addItem(passwordField);
      
      break;
    case 19: 
      // Only the first toggle gets layout 1; from the second on it is 0. Example: n=0 keeps 1, and
      // n=1 sets 0 for the rest.
      int layout = 1;
      Vector<String> availableServices = new Vector<String>(20);
      Vector<String> blockedServices = new Vector<String>(20);
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(507)));
      
      // The vector is reused and emptied so that indexes from an earlier build do not remain.
      if (serviceIds == null) {
        serviceIds = new Vector<String>();
      } else {
        serviceIds.removeAllElements();
      }
      // The de order moves two ids to the front; both orders contain the same seventeen ids.
      if (Nimbuzz.getLanguage().equals("de")) {
        sortByAvailability("studivz", availableServices, blockedServices);
        sortByAvailability("schuelervz", availableServices, blockedServices);
        sortByAvailability("live", availableServices, blockedServices);
        sortByAvailability("skype", availableServices, blockedServices);
        sortByAvailability("yahoo", availableServices, blockedServices);
        sortByAvailability("facebook", availableServices, blockedServices);
        sortByAvailability("gtalk", availableServices, blockedServices);
        sortByAvailability("aim", availableServices, blockedServices);
        sortByAvailability("myspace", availableServices, blockedServices);
        sortByAvailability("icq", availableServices, blockedServices);
        sortByAvailability("twitter", availableServices, blockedServices);
        sortByAvailability("giovani", availableServices, blockedServices);
        sortByAvailability("mailru", availableServices, blockedServices);
        sortByAvailability("sonico", availableServices, blockedServices);
        sortByAvailability("gadugadu", availableServices, blockedServices);
        sortByAvailability("hyves", availableServices, blockedServices);
        sortByAvailability("xmpp", availableServices, blockedServices);
      } else {
        sortByAvailability("live", availableServices, blockedServices);
        sortByAvailability("skype", availableServices, blockedServices);
        sortByAvailability("yahoo", availableServices, blockedServices);
        sortByAvailability("facebook", availableServices, blockedServices);
        sortByAvailability("gtalk", availableServices, blockedServices);
        sortByAvailability("aim", availableServices, blockedServices);
        sortByAvailability("myspace", availableServices, blockedServices);
        sortByAvailability("icq", availableServices, blockedServices);
        sortByAvailability("twitter", availableServices, blockedServices);
        sortByAvailability("giovani", availableServices, blockedServices);
        sortByAvailability("mailru", availableServices, blockedServices);
        sortByAvailability("sonico", availableServices, blockedServices);
        sortByAvailability("studivz", availableServices, blockedServices);
        sortByAvailability("schuelervz", availableServices, blockedServices);
        sortByAvailability("gadugadu", availableServices, blockedServices);
        sortByAvailability("hyves", availableServices, blockedServices);
        sortByAvailability("xmpp", availableServices, blockedServices);
      }
      
      int n = 0;
      // Services already in the group prefixes get getText(5081) in parentheses after their name.
      Vector registeredServices = super.app.getGroupPrefixes();
      while (n < availableServices.size()) {
        if ((n != 0) && (layout == 1)) {
          layout = 0;
        }
        String serviceKey = availableServices.elementAt(n);
        serviceIds.addElement(serviceKey);
        String serviceTitle = Contact2.serviceDisplayName(serviceKey);
        if ((registeredServices != null) && (registeredServices.indexOf(serviceKey) != -1))
        {
          serviceTitle = new StringBuffer().append(serviceTitle).append(" (").append(ChatController.getText(5081)).append(")").toString();
        }
        n++;
        addItem(new ToggleItem(0, 20, 
          layout, 0, 2, 2, this, super.currentFont, 
          getNetworkIcon(serviceKey, registeredServices), 
          null, null, serviceTitle));
      }
      
      // Starts with the first service selected, matching serviceIds index 0.
      selectIndex(0);
      
      break;
    case 21: 
      String shownEmail = "";
      
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(534)));
      addItem(new TextLabel(0, 20, 
        4, 0, 2, 2, this, ChatController.getText(5085), super.currentFont));
      // A non-String or null argument leaves the field empty.
      if ((argument != null) && ((argument instanceof String))) {
        shownEmail = (String)argument;
      }
      emailField = new LabelledTextField(0, 20, 
        4, 0, 2, 2, this, super.currentFont, 1, 60, ChatController.getText(534), super.textFont);
      emailField.updateDisplayText(shownEmail);
      addItem(emailField);
      

      break;
    case 23: 
      buildAccountForm(true);
      break;
    case 24: 
      buildAccountForm(false);
      break;
    case 27: 
      setConnectionText(BaseScreen2.ellipsize(super.textFont, BaseScreen2.screenWidth, 
        ChatController.getText(504)));
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingscommunities"), null, null, ChatController.getText(507)));
      
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsaccount"), null, null, ChatController.getText(4061)));
      
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsdisplayfonts"), null, null, ChatController.getText(4047)));
      
      ToggleItem settingsRow = new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsconnection"), null, null, ChatController.getText(530));
      
      addItem(settingsRow);
      // The extra row appears only when supportsVibration is true, which shifts every later row;
      // onSpecialKey state 27 corrects for this.
      if (super.app.supportsVibration) {
        settingsRow = new ToggleItem(0, 20, 1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingscamera"), null, null, ChatController.getText(4097));
        addItem(settingsRow);
      }
      
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("displaypictures"), null, null, ChatController.getText(614)));
      

      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingstemplates"), null, null, ChatController.getText(4030)));
      

      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsnotifications"), null, null, ChatController.getText(4024)));
      

      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsgeneral"), null, null, ChatController.getText(523)));
      
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("settingsabout"), null, null, ChatController.getText(527)));
      
      addItem(new ToggleItem(0, 20, 
        1, 0, 2, 2, this, super.currentFont, ChatController.loadImage("checkforupdate"), null, null, ChatController.getText(4033)));
      

      break;
    default: 
      break;
    }
    
    startPlayer();
  }
  
  /**
   * allows an option to be selected by clicking on it.
   */
  public void onSpecialKey() {
    switch (state) {
    case 4: 
    case 5: 
      stopPlayer();
      break;
    case 19: 
      // Maps the selected row to its service id through serviceIds.
      String service = serviceIds.elementAt(super.selectedIndex);
      // Only an unblocked service is copied into selectedService.
      if (!super.app.isBlockedService(service)) {
        selectedService = service;
      }
      
      if (selectedService != null) {
        currentService = selectedService;
        displayName = Contact2.serviceDisplayName(selectedService);
        super.app.showDialog(1, null, null, ChatController.getFormattedText(5025, displayName), this, null);
        

        super.app.getConnection().setListener(this);
        // The account query goes to "<service>.<domain>". Its answer arrives in accept as a
        // community result while state is still 19.
        super.app.getConnection().queryAccount(selectedService + "." + ChatController.getDomain());
      }
      break;
    case 23: 
    case 24: 
      String chosenLabel = null;
      // The network toggles act as one group: choosing one clears the others, with null checks for
      // presets that were not created.
      if (getSelectedItem() == networkToggle1) {
        if (networkToggle2 != null) {
          networkToggle2.setChecked(false); }
        if (networkToggle3 != null) {
          networkToggle3.setChecked(false); }
        otherNetworkToggle.setChecked(false);
        chosenLabel = networkToggle1.getText();
      }
      else if (getSelectedItem() == networkToggle2) {
        if (networkToggle1 != null) {
          networkToggle1.setChecked(false); }
        if (networkToggle3 != null) {
          networkToggle3.setChecked(false); }
        otherNetworkToggle.setChecked(false);
        chosenLabel = networkToggle2.getText();
      }
      else if (getSelectedItem() == networkToggle3) {
        if (networkToggle1 != null) {
          networkToggle1.setChecked(false); }
        if (networkToggle2 != null) {
          networkToggle2.setChecked(false); }
        otherNetworkToggle.setChecked(false);
        chosenLabel = networkToggle3.getText();
      }
      else if (getSelectedItem() == otherNetworkToggle) {
        if (networkToggle1 != null) {
          networkToggle1.setChecked(false); }
        if (networkToggle2 != null) {
          networkToggle2.setChecked(false); }
        if (networkToggle3 != null) {
          networkToggle3.setChecked(false); }
        otherNetworkToggle.setChecked(true);
        chosenLabel = otherNetworkToggle.getText();
        // Saves 23 or 24 so that stopPlayer state 5 returns to this form after the list choice.
        returnState = state;
        

        // Switching to state 4 before the request means the list result is handled by the state 4
        // branch of accept. That branch moves on to state 5.
        state = 4;
        super.app.showDialog(1, null, null, 
          ChatController.getText(5024), this, null);
        super.app.getConnection().setListener(this);
        super.app.getConnection().requestNetworks("ALL");
      }
      
      // When the selected item is none of the toggles, chosenLabel stays null and nothing changes.
      // For "other" the field briefly shows the "..." label until stopPlayer state 5 replaces it.
      if (chosenLabel != null) {
        setBusy(false);
        networkField.updateDisplayText(chosenLabel);
      }
      break;
    case 27: 
      // These indexes follow the order items are added in releasePlayer state 27. Adding or
      // reordering items there shifts every case here. Without a camera its entry (4) is missing,
      // so the rows after it count one more.
      switch (super.selectedIndex + (!super.app.supportsVibration && super.selectedIndex >= 4 ? 1 : 0)) {
      case 0: 
        // Remembers state 27 so that back from the service list reopens this menu.
        returnState = state;
        state = 19;
        updatePopup();
        updateHintVisibility();
        resetAndRedraw();
        break;
      case 1: 
        // Commands 5, 8, 6 and 7 are handled in onPopupDismissed.
        Command2[] accountMenu = new Command2[4];
        accountMenu[0] = new Command2(5, ChatController.getText(528), null, true, false);
        accountMenu[1] = new Command2(8, ChatController.getText(534), null, true, false);
        accountMenu[2] = new Command2(6, ChatController.getText(4006), null, true, false);
        accountMenu[3] = new Command2(7, ChatController.getText(570), null, true, false);
        pushPopupStack(Command2.createMenu(accountMenu, this, this, 
          ChatController.getText(1)));
        break;
      case 2: 
        super.app.openSettingsPage(8);
        break;
      case 3: 
        pushPopupStack(Command2.createMenu(new Command2[] { 
          new Command2(43, ChatController.getText(531), null, true, false), 
          new Command2(44, ChatController.getText(529), null, true, false) }, this, this, 
          ChatController.getText(530)));
        break;
      case 4: 
        super.app.openSettingsPage(10);
        break;
      case 5: 
        super.app.openSettingsPage(13);
        break;
      case 6: 
        super.app.showRecipientForm(1, null);
        break;
      case 7: 
        // Example: with vibration the menu has 3 entries, with command 49 first and 50 and 51
        // shifted to indexes 1 and 2; without it only 50 and 51 at 0 and 1.
        int first = 0;
        int count = 2;
        if (Nimbuzz.isVibraSupported()) {
          count = 3;
        }
        Command2[] soundsMenu = new Command2[count];
        if (Nimbuzz.isVibraSupported()) {
          soundsMenu[0] = new Command2(49, ChatController.getText(5008), null, true, false);
          first = 1;
        }
        soundsMenu[first] = new Command2(50, ChatController.getText(5009), null, true, false);
        soundsMenu[first + 1] = new Command2(51, ChatController.getText(5010), null, true, false);
        pushPopupStack(Command2.createMenu(soundsMenu, this, this, 
          ChatController.getText(524)));
        break;
      case 8: 
        super.app.openSettingsPage(1);
        break;
      case 9: 
        super.app.openSettingsPage(6);
        break;
      case 10: 
        // The reply arrives in accept as an update result or as an error reply.
        super.app.getConnection().setListener(this);
        super.app.showDialog(1, null, 
          ChatController.getText(6044), this);
        super.app.getConnection().checkForUpdate();
        break;
      default: 
        break;
      }
      
      break;
    }
    
  }
  
  /**
   * Confirm action for the current state; states without a case do nothing.
   */
  public void stopPlayer()
  {
    switch (state) {
    case 1: 
      // A request is sent only if the toggle changed. Turning buzz on first queries the number,
      // and the answer decides the next step in accept.
      if (allowBuzzEnabled != buzzToggle.isChecked()) {
        // Turning buzz off sends "False" directly; the set result in accept state 1 shows dialog
        // 78.
        if (!buzzToggle.isChecked()) {
          super.app.showDialog(1, null, null, 
            ChatController.getText(5023), this, null);
          super.app.getConnection().setListener(this);
          super.app.getConnection().setPreference("allowbuzz", "False");

        }
        else
        {
          super.app.showDialog(1, null, null, 
            ChatController.getText(6014), this, null);
          super.app.getConnection().setListener(this);
          super.app.getConnection().requestNumber("get", null, 
            null, null);
        }
        
      }
      else {
        super.app.goBack();
      }
      break;
    case 5: 
      // networkCodes and networkLabels are filled together by parseList and read here with the same
      // index. They must keep the same length and order.
      selectedNetworkCode = networkCodes.elementAt(optionsList.getSelected());
      selectedNetworkLabel = networkLabels.elementAt(optionsList.getSelected());
      ChatController.getSharedInstance().providerCode = selectedNetworkCode;
      ChatController.getSharedInstance().providerName = selectedNetworkLabel;
      ChatUtil.saveSettings(ChatController.getSharedInstance());
      // Returns to the form that asked for the list, or to state 0 if returnState was never set.
      state = returnState;
      if (networkField != null) {
        String s = new StringBuffer().append(ChatController.getText(1046)).append(" (")
          .append(networkLabels.elementAt(optionsList.getSelected())).append(")").toString();
        networkField.updateDisplayText(s);
      }
      updatePopup();
      updateHintVisibility();
      resetAndRedraw();
      break;
    case 9: 
    case 10: 
    case 25: 
      // Cleared before validation, so a rejected form also leaves it false.
      accountAdded = false;
      // The exception carries the missing field's label into the dialog. The username is checked
      // first, so when both are empty only the username is reported.
      try {
        if (usernameField.getText().length() == 0) {
          selectItem(usernameField);
          throw new Exception(ChatController.getText(1506));
        }
        if (passwordField.getText().length() == 0) {
          selectItem(passwordField);
          throw new Exception(ChatController.getText(1503));
        }
      }
      catch (Exception missingField) {
        String missingLabel = missingField.getMessage();
        
        super.app.showDialog(3, null, 
          ChatController.getFormattedText(1502, missingLabel), 
          this);
        return;
      }
      
      super.app.showDialog(1, null, null, 
        ChatController.getFormattedText(5026, displayName), this, null);
      super.app.getConnection().setListener(this);
      super.app.getConnection().addAccount(currentService + "." + ChatController.getDomain(), usernameField.getText(), 
        passwordField.getText());
      break;
    case 21: 
      emailText = emailField.getText().trim();
      if (emailText == null) {
        emailText = "";
      }
      
      if (!emailText.trim().equals((String)argument)) {
        // An empty address skips validation and is sent as it is; a non-empty invalid one shows an
        // alert and sends nothing.
        if ((!emailText.trim().equals("")) && (!BaseScreen2.isValidEmail(emailText))) {
          selectItem(emailField);
          super.app.showDialog(3, null, 
            ChatController.getText(1518), this);
        }
        else {
          super.app.showDialog(1, null, null, 
            ChatController.getText(6071), this, null);
          super.app.getConnection().setListener(this);
          super.app.getConnection().setEmail(emailText);
        }
      } else {
        super.app.showAccountScreen(27);
      }
      
      break;
    case 23: 
      // All three empty: back is allowed for languages outside the five codes or after the number
      // query; otherwise alert 74 asks for the number.
      if ((numberField != null) && (numberField.getText().trim().equals("")) && (networkField != null) && (networkField.getText().trim().equals(""))
          && (optionalEmailField != null) && (optionalEmailField.getText().trim().equals("")))
      {
        String s = Nimbuzz.getLanguage();
        if (!s.equals("de") && !s.equals("es") && !s.equals("it") && !s.equals("id") && !s.equals("in")
            || numberQueried) {
          onBackKey();
        } else {
          super.app.showDialog(74, null, ChatController.getText(5018), this);
        }
      }
      else if ((numberField != null) && (!numberField.getText().equals("")) && (networkField != null) && (!networkField.getText().equals("")))
      {
        // With number and network set, an absent or blank address registers at once; a filled
        // address must pass validateAlias first.
        if ((optionalEmailField != null) && (optionalEmailField.getText().trim().equals("")) || (optionalEmailField == null)) {
          registerTypedNumber();
        } else if ((optionalEmailField != null) && (!optionalEmailField.getText().trim().equals("")) && (validateAlias())) {
          registerTypedNumber();
        }
      }
      else if ((numberField != null) && (numberField.getText().equals("")) && (networkField != null) && (!networkField.getText().equals("")))
      {
        super.app.showDialog(74, null, 
          ChatController.getText(5018), this);
      }
      else if ((numberField != null) && (!numberField.getText().equals("")) && (networkField != null) && (networkField.getText().equals("")))
      {
        super.app.showDialog(74, null, 
          ChatController.getText(5016), this);
      }
      else if ((numberField != null) && (numberField.getText().equals("")) && (networkField != null) && (networkField.getText().equals(""))) {
        if (validateAlias()) {
          super.app.showDialog(1, null, null, 
            ChatController.getText(6071), this, null);
          super.app.getConnection().setListener(this);
          super.app.getConnection().setEmail(optionalEmailField.getText().trim());
        }
      }
      break;
    case 24:
      // Both fields filled registers the number. An empty number with a network clears a stored
      // number through a "set" request with an empty value, or alerts when there is none. Both
      // empty always sends that clearing request. The reply is handled by accept under state 24.
      if ((numberField != null) && (networkField != null)) {
        if ((!numberField.getText().trim().equals("")) && (!networkField.getText().trim().equals(""))) {
          registerTypedNumber();
        } else if ((numberField.getText().trim().equals("")) && (!networkField.getText().trim().equals("")))
        {
          String status = super.app.getAccount().number;
          if ((status != null) && (!status.equals(""))) {
            super.app.showDialog(1, null, null, 
              ChatController.getText(5045), this, null);
            super.app.getConnection().setListener(this);
            super.app.getConnection().requestNumber("set", "", null, null);
          } else {
            super.app.showDialog(74, null, ChatController.getText(5018), this);
          }
        } else if ((!numberField.getText().trim().equals("")) && (networkField.getText().trim().equals(""))) {
          super.app.showDialog(74, null, ChatController.getText(5016), this);
        } else if ((numberField.getText().trim().equals("")) && (networkField.getText().trim().equals(""))) {
          super.app.showDialog(1, null, null, 
            ChatController.getText(5045), this, null);
          super.app.getConnection().setListener(this);
          super.app.getConnection().requestNumber("set", "", null, null);
        }
      }
      break;
    }
    
  }
  
  /**
   * Only IqStanza replies are handled; anything else is ignored. Each branch below depends on the
   * state the screen was in when the request was sent.
   */
  public void accept(XmlElement receivedElement, int replyType)
  {
    if ((receivedElement instanceof IqStanza)) {
      IqStanza replyIq = (IqStanza)receivedElement;
      
      // Controller stanzas are handed on to the app before any other test.
      if (ChatUtil.isControllerStanza(replyIq)) {
        super.app.accept(receivedElement, replyType);
      }
      else if (replyType == 4) {
        String errorNotice = null;
        
        switch (ChatUtil.getErrorCode((XmlElement)replyIq)) {
        case 406: 
          errorNotice = ChatController.getText(2002);
          break;
        }
        
        if (ChatUtil.isUpdateResult(replyIq)) {
          super.app.showDialog(3, null, null, ChatController.getText(4034), this, null);
        }
        else if (errorNotice == null) {
          errorNotice = ChatUtil.getErrorText(replyIq);
        }
        
        int alertKind = 3;
        if (state == 23)
        {
          alertKind = 74;
        }
        
        if (errorNotice == null) {
          super.app.showDialog(alertKind, 
              null, ChatController.getText(9501), this);
        } else {
          super.app.showDialog(alertKind, null, errorNotice, this);
        }
      } else if (ChatUtil.isSetResult(replyIq))
      {
        switch (state) {
        case 1: 
          super.app.showDialog(78, null, ChatController.getText(4502), this);
          break;
        case 23: 
          // A successful set marks the account registered and adds the buzz feature to the status
          // line only if it is missing. In state 23 a valid address is sent next; otherwise setup
          // completes.
          super.app.getAccount().registered = true;
          ChatController.statusLine = BaseScreen2.appendIfMissing(" ", 
            ChatController.statusLine, ChatUtil.buzzFeature);
          if ((optionalEmailField != null) && (!optionalEmailField.getText().equals("")) && 
            (validateAlias())) {
            super.app.showDialog(1, null, null, 
              ChatController.getText(6071), this, null);
            super.app.getConnection().setListener(this);
            super.app.getConnection().setEmail(optionalEmailField.getText().trim());
          } else {
            super.app.completeSetup();
          }
          break;
        case 24: 
          super.app.getAccount().registered = true;
          ChatController.statusLine = BaseScreen2.appendIfMissing(" ", 
            ChatController.statusLine, ChatUtil.buzzFeature);
          super.app.getConnection().sendPresence(2, null, 
            "10", super.app.getCurrentAccount().presence, 
            super.app.getCurrentAccount().getStatusMessage(), 
            super.app.getCurrentAccount().getStatusExtra());
          super.app.restoreScreen();
          super.app.showDialog(45, null, null, 
            ChatController.getText(5044), 
            this, null);
          break;
        case 27: 
          // Stores the returned allowbuzz attribute on the account, then opens state 1 to show it.
          super.app.getAccount().allowBuzz = ChatUtil.getAttribute(replyIq, "allowbuzz");
          super.app.showAccountScreen(1);
          break;
        }
        
      }
      else if (ChatUtil.isListResult(replyIq)) {
        switch (state) {
        case 4: 
          // Fresh vectors replace the old lists, so an earlier list never mixes with the new one.
          // Moving to state 5 lets releasePlayer show them.
          networkLabels = new Vector<String>(50);
          networkCodes = new Vector<String>(50);
          ChatUtil.parseList(replyIq, networkLabels, networkCodes);
          state = 5;
          updatePopup();
          updateHintVisibility();
          resetAndRedraw();
          super.app.restoreScreen();
          break;
        case 23: 
          // For the five codes numberQueried is set and startPlayer runs again so the right-hand
          // label can now appear.
          String platformLanguage = Nimbuzz.getLanguage();
          if ((platformLanguage.equals("de")) || (platformLanguage.equals("es")) || 
            (platformLanguage.equals("it")) || (platformLanguage.equals("id")) || (platformLanguage.equals("in")))
          {
            numberQueried = true;
            startPlayer();
          }
          
          // A number returned by the server is stored in serverNumber. confirmNumber prefers it
          // over the field text.
          serverNumber = ChatUtil.getNumber(replyIq);
          // A returned number is confirmed at once; an empty or missing one shows text 5041.
          if ((serverNumber != null) && (serverNumber.length() > 0)) {
            confirmNumber();
          } else {
            super.app.showDialog(74, 
              null, ChatController.getText(5041), this);
          }
          break;
        case 24: 
          serverNumber = ChatUtil.getNumber(replyIq);
          if ((serverNumber != null) && (serverNumber.length() > 0)) {
            confirmNumber();
          } else {
            super.app.showDialog(3, null, ChatController.getText(5041), this);
          }
          break;
        }
        
      }
      else if (ChatUtil.isCommunityResult(replyIq)) {
        switch (state) {
        case 9: 
        case 10: 
          String addedText;
          // Reply type 3 marks the account added and formats text 5028 with displayName twice; any
          // other type shows text 5029.
          if (replyIq.getType() == 3) {
            accountAdded = true;
            addedText = ChatController.formatText(5028, 
              new String[] { displayName, displayName });
          } else {
            addedText = ChatController.getText(5029);
          }
          
          super.app.showDialog(3, null, addedText, this);
          break;
        case 11: 
        case 12: 
          String removedText;
          if (replyIq.getType() == 3) {
            accountRemoved = true;
            // Removes the service from the group prefixes so the next service list shows it
            // without the registered suffix.
            super.app.getGroupPrefixes().removeElement(currentService);
            removedText = ChatController.getFormattedText(5030, displayName);
          } else {
            removedText = ChatController.getText(5031);
          }
          
          super.app.showDialog(3, null, removedText, this);
          break;
        case 19: 
          // When an account exists, a dialog shows its username, as 48 in adding mode or 47
          // otherwise, and setX, setY and setC act on the answer. A reply with an account but no
          // username shows nothing. With no account, a login form opens in state 10 or 9 carrying
          // selectedService and returnState.
          if (ChatUtil.hasAccount(replyIq))
          {
            displayName = Contact2.serviceDisplayName(selectedService);
            String existingUsername = ChatUtil.getField(replyIq, "username");
            if (existingUsername != null) {
              StringBuffer existingNotice = new StringBuffer(300);
              existingNotice.append(ChatController.getFormattedText(5021, displayName) + "\n\n");
              existingNotice.append(existingUsername + "\n\n");
              existingNotice.append(ChatController.getText(5022));
              if (addingNewAccount) {
                super.app.showDialog(48, null, null, existingNotice.toString(), 
                  this, null);
              } else {
                super.app.showDialog(47, null, null, existingNotice.toString(), 
                  this, null); }
            }
          }
          else {
            super.app.restoreScreen();
            if (addingNewAccount) {
              super.app.showAccountScreenWithAction(10, selectedService, returnState);
            }
            else {
              super.app.showAccountScreenWithAction(9, selectedService, returnState);
            }
          }
          break;
        }
      }
      else if (ChatUtil.isGetResult(replyIq)) {
        switch (state) {
        case 1: 
          String buzzNumber = ChatUtil.getValue(replyIq);
          // No stored number moves to state 2; a number switches buzz on through a setPreference
          // request.
          if ((buzzNumber == null) || (buzzNumber.length() <= 0)) {
            state = 2;
            updatePopup();
            updateHintVisibility();
            resetAndRedraw();
            super.app.restoreScreen();
          } else {
            super.app.showDialog(1, null, null, 
              ChatController.getText(5023), 
              this, null);
            super.app.getConnection().setListener(this);
            super.app.getConnection().setPreference("allowbuzz", "True"); }
          break;
        case 2: 
        case 13: 
          String checkedNumber = ChatUtil.getValue(replyIq);
          // An empty number alerts, removes the buzz feature from the status line, sends presence
          // with 0 and switches buzz off.
          if ((checkedNumber == null) || (checkedNumber.length() == 0)) {
            super.app.showDialog(3, null, ChatController.getText(5047), this);
            ChatController.statusLine = BaseScreen2.removeSubstring(" ", ChatController.statusLine, ChatUtil.buzzFeature);
            super.app.getConnection().sendPresence(2, null, 
              "10", 0, 
              super.app.getCurrentAccount().getStatusMessage(), 
              super.app.getCurrentAccount().getStatusExtra());
            super.app.getConnection().setPreference("allowbuzz", "False");
          }
          break;
        case 23: 
          String setupNumber = ChatUtil.getValue(replyIq);
          if ((setupNumber != null) && (setupNumber.length() > 0)) {
            super.app.showDialog(1, null, null, 
              ChatController.getText(5023), this, null);
            super.app.getConnection().setListener(this);
            super.app.getConnection().setPreference("allowbuzz", "True");
          } else {
            super.app.showDialog(74, null, 
              ChatController.getText(5046), 
              this);
          }
          break;
        case 24: 
          String editedNumber = ChatUtil.getValue(replyIq);
          // Empty and null differ here. Example: "" resets registration and shows dialog 78, "123"
          // switches buzz on, and null shows text 5046.
          if ((editedNumber != null) && (editedNumber.length() == 0)) {
            super.app.resetRegistration();
            super.app.showDialog(78, null, ChatController.getText(4502), this);
          } else if ((editedNumber != null) && (editedNumber.length() > 0)) {
            super.app.showDialog(1, null, null, 
              ChatController.getText(5023), 
              this, null);
            super.app.getConnection().setListener(this);
            super.app.getConnection().setPreference("allowbuzz", "True");
          } else {
            super.app.showDialog(3, null, 
              ChatController.getText(5046), this);
          }
          break;
        case 27: 
          String storedNumber = ChatUtil.getValue(replyIq);
          // Registered is true only for a non-empty number; the number itself is stored even when
          // null.
          super.app.getAccount().registered = (storedNumber != null) && (storedNumber.length() > 0);
          super.app.getAccount().number = storedNumber;
          super.app.showAccountScreen(24);
          break;
        }
        
      }
      else if (ChatUtil.isEmailQueryResult(replyIq)) {
        String serverEmail = ChatUtil.getEmail(replyIq);
        // A missing address becomes "", which state 21 then shows and compares against.
        if (serverEmail == null) {
          serverEmail = "";
        }
        super.app.showAccountScreenFor(21, serverEmail);
        super.app.restoreScreen();
      }
      else if (ChatUtil.isEmailSetResult(replyIq)) {
        // Only states 21 and 23 react to a stored address.
        switch (state) {
        case 21: 
          super.app.showDialog(78, null, ChatController.getText(6072), this);
          break;
        case 23: 
          super.app.completeSetup();
          break;
        }
        
      } else if (ChatUtil.isUpdateResult(replyIq)) {
        String updateUrl = ChatUtil.getUpdateUrl(replyIq);
        // No download address shows text 4034; otherwise the app offers the download from the
        // reply.
        if (updateUrl == null) {
          super.app.showDialog(78, null, null, ChatController.getText(4034), this, null);
        } else {
          super.app.offerDownload(replyIq, updateUrl);
        }
      }
    }
  }

  /**
   * Repeats the class-load report made by the static block.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cj");
  }

  /**
   * Nulls every static field. Afterwards state 5 cannot be built until a new list result has
   * filled networkLabels and networkCodes.
   */
  public static void staticSuperCleaningRoutine() {
    networkLabels = null;
    networkCodes = null;
    selectedNetworkCode = null;
    selectedNetworkLabel = null;
    serverNumber = null;
    submittedNumber = null;
    emailText = null;
    currentService = null;
    displayName = null;
  }
}
