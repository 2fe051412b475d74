package unnamed;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;

/**
 * The second program's MIDlet: it sets up the settings and shows the home screen (ScreenHost).
 * The account it makes for registration is named by the system properties xmpp.user and
 * xmpp.password (the server by xmpp.host, default localhost).
 */
public class GameApp extends MIDlet {
    private static boolean ready;
    private ScreenHost home;

    /**
     * Loads the settings and applies the view settings, once.
     */
    public static void init() {
        if (ready) {
            return;
        }
        ready = true;
        Settings2 settings = Settings2.getInstance();
        String platform = System.getProperty("microedition.platform");
        BaseScreen3.deviceType = platform != null && platform.startsWith("Nokia") ? 1 : 0;
        BaseScreen3.fullScreen = settings.fullScreen;
        BaseScreen3.dateFormat = settings.dateFormat;
        BaseScreen3.volume = settings.volume;
        BaseScreen3.lastLevel = settings.lastLevel;
        BaseScreen3.optionsNinth = settings.optionsNinth;
        BaseScreen3.applyMode(settings.separatorIndex);
        ThemeApplier.apply(settings.themeEnabled);
        if (BaseScreen3.deviceType == 1 && settings.advancedFifth) {
            new LightsKeeper().start();
        }
    }

    protected void startApp() {
        if (home != null) {
            return;
        }
        init();
        AppContext context = AppContext.getInstance();
        context.account = new AccountSettings(System.getProperty("xmpp.user"), System.getProperty("xmpp.password"));
        home = new ScreenHost(this, FakeDisplay.getDisplay(this));
        context.canvas = home;
        context.controller = home;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
