package unnamed;

/**
 * A user's profile. Ids 5 to 8 show another user's profile (the context UserProfile, whose owner
 * is the contact); the other ids edit the own profile, which the left soft key saves through
 * ChatController.saveProfile with the same id. It is also the listener of the loading and saving
 * notices: cancel, timeout and confirm go back to the screen under the notice.
 */
public class ProfileScreen extends BaseScreen2 implements IntCallback {
    private final int id;
    private final UserProfile profile;
    private final BaseScreen2 previous;
    private final int suggestedTextId;
    private final int leftSoftkeyId;
    private final int rightSoftkeyId;
    private LabelledTextField nicknameField;
    private LabelledTextField statusField;
    private LabelledTextField dayField;
    private LabelledTextField monthField;
    private LabelledTextField yearField;
    private ToggleItem maleOption;
    private ToggleItem femaleOption;
    private LabelledTextField countryField;
    private LabelledTextField regionField;
    private LabelledTextField localityField;
    private ToggleItem pictureLink;

    public ProfileScreen(int id, Object context, boolean chained) {
        this(id, context, chained, 0, 0, 0);
    }

    /**
     * Non-zero text ids replace the note at the top and the soft-key labels.
     */
    public ProfileScreen(int id, Object context, boolean chained, int suggestedTextId, int leftSoftkeyId,
                         int rightSoftkeyId) {
        this.id = id;
        this.profile = (UserProfile) context;
        this.previous = ChatController.getNextScreen();
        this.suggestedTextId = suggestedTextId;
        this.leftSoftkeyId = leftSoftkeyId;
        this.rightSoftkeyId = rightSoftkeyId;
        showHint = true;
    }

    private boolean isOwn() {
        return id < 5 || id > 8;
    }

    public void releasePlayer() {
        if (suggestedTextId != 0) {
            addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(suggestedTextId), currentFont));
        }
        if (isOwn()) {
            setConnectionText(ChatController.getText(506));
            nicknameField = addField(11001, profile.nickname, 0, 50);
            statusField = addField(11005, profile.statusText, 0, 200);
            dayField = addField(11006, profile.birthDay, 2, 2);
            monthField = addField(11007, profile.birthMonth, 2, 2);
            yearField = addField(11008, profile.birthYear, 2, 4);
            addItem(new TextLabel(0, 20, 6, 0, 2, 2, this, ChatController.getText(11009) + ":", textFont));
            maleOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, currentFont, 2, UserProfile.falseText);
            maleOption.setChecked(profile.gender != null && UserProfile.matchesFlag(profile.gender, true));
            addItem(maleOption);
            femaleOption = new ToggleItem(0, 20, 1, 0, 2, 2, this, currentFont, 2, UserProfile.trueText);
            femaleOption.setChecked(profile.gender != null && UserProfile.matchesFlag(profile.gender, false));
            addItem(femaleOption);
            countryField = addField(11010, profile.country, 0, 50);
            regionField = addField(11011, profile.region, 0, 50);
            localityField = addField(11012, profile.locality, 0, 50);
            pictureLink = new ToggleItem(0, 20, 4, 0, 2, 2, this, currentFont, ChatController.loadImage("displaypictures"),
                    null, null, ChatController.getText(11016));
            addItem(pictureLink);
            setHintText(ChatController.getText(leftSoftkeyId != 0 ? leftSoftkeyId : 4085));
            setRightText(ChatController.getText(rightSoftkeyId != 0 ? rightSoftkeyId : 1007));
        } else {
            String name = profile.owner != null ? profile.owner.getDisplayName() : profile.nickname;
            setConnectionText(ChatController.getFormattedText(545, name));
            addLine(11001, profile.nickname);
            addLine(11005, profile.statusText);
            if (!isEmpty(profile.birthDay)) {
                addLine(11006, profile.birthDay + "-" + profile.birthMonth + "-" + profile.birthYear);
            }
            if (profile.gender != null) {
                addLine(11009, UserProfile.decodeFlag(profile.gender));
            }
            addLine(11010, profile.country);
            addLine(11011, profile.region);
            addLine(11012, profile.locality);
            if (leftSoftkeyId != 0) {
                setHintText(ChatController.getText(leftSoftkeyId));
            }
            setRightText(ChatController.getText(rightSoftkeyId != 0 ? rightSoftkeyId : 1006));
        }
    }

    private LabelledTextField addField(int label, String value, int constraints, int max) {
        LabelledTextField field = new LabelledTextField(0, 20, 4, 0, 2, 2, this, currentFont, constraints, max,
                ChatController.getText(label), textFont);
        field.updateDisplayText(value);
        addItem(field);
        return field;
    }

    private void addLine(int label, String value) {
        if (!isEmpty(value)) {
            addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, ChatController.getText(label) + ": " + value, currentFont));
        }
    }

    /**
     * Saves the own profile. A date of birth, when any part is given, must be a valid past date.
     * The changed status text and nickname are staged for the account until the server confirms.
     */
    public void stopPlayer() {
        if (!isOwn()) {
            return;
        }
        String day = dayField.getText();
        String month = monthField.getText();
        String year = yearField.getText();
        if ((!isEmpty(day) || !isEmpty(month) || !isEmpty(year)) && !isValidDate(day, month, year)) {
            app.showMessage(ChatController.getText(11013), true, false);
            return;
        }
        UserProfile saved = new UserProfile(day, month, year,
                UserProfile.toFlagString(maleOption.isChecked(), femaleOption.isChecked()),
                countryField.getText(), regionField.getText(), localityField.getText(), nicknameField.getText(),
                statusField.getText());
        if (!saved.statusText.equals(profile.statusText)) {
            app.pendingAccountName = saved.statusText;
        }
        if (!saved.nickname.equals(profile.nickname)) {
            app.pendingStatusText = saved.nickname;
        }
        app.saveProfile(saved, id);
    }

    /**
     * FIRE on one gender option clears the other. FIRE on the display picture opens the file
     * browser as Send file does; the image chosen is uploaded as the own picture (MediaSendForm
     * while the controller's sortAlphabetically is set).
     */
    public void onSpecialKey() {
        if (getSelectedItem() == maleOption) {
            femaleOption.setChecked(false);
        } else if (getSelectedItem() == femaleOption) {
            maleOption.setChecked(false);
        } else if (getSelectedItem() == pictureLink) {
            app.sortAlphabetically = true;
            new ChatUtil((ResultListener) app).display();
        }
    }

    /**
     * Back to the screen the profile was opened from.
     */
    public void onBackKey() {
        if (previous == null || previous instanceof MainScreen) {
            app.goBack();
            return;
        }
        app.setNextScreen(previous);
        app.setCurrentScreen(previous);
    }

    public void setC(int state) {
        app.restoreScreen();
    }

    public void setX(int state) {
        app.restoreScreen();
    }

    public void setY(int state) {
        app.restoreScreen();
    }
}
