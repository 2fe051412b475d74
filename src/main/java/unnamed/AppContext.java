package unnamed;

/**
 * What the second program's screens share: the home screen (canvas and controller are the same
 * ScreenHost), the account, the chat rooms, and which optional items and commands are offered.
 */
public final class AppContext {
    private static AppContext instance;

    public ScreenHost canvas;
    public ScreenHost controller;
    public AccountSettings account;
    public MucHandler roomManager;

    public boolean hasExtraItem = true;
    public boolean hasExtendedOptions = true;
    public boolean hasLastLevel = true;
    public boolean hasAdvancedEighth = true;
    public boolean hasAdvancedNinth = true;
    public boolean hasAdvancedTenth = true;
    public boolean addSkinEnabled = true;
    public boolean showExtraCommands = true;

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }
}
