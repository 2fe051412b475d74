package unnamed;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;

/**
 * The second program's MIDlet: it sets up the settings and shows the home screen (ScreenHost).
 * The account it makes for registration is named by the system properties xmpp.user and
 * xmpp.password (the server by server.host, default localhost). With xmpp.user set it logs in with
 * that account and loads its contact list; with xmpp.room (a room JID) set, it also joins the room.
 */
public class GameApp extends MIDlet implements Runnable {
    private static boolean ready;
    private ScreenHost home;

    /**
     * Loads the settings and applies the view settings and the time zone, once.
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
        BaseScreen3.applyMode(settings.fontSizesIndex);
        ThemeApplier.apply(settings.themeEnabled);
        TimeUtil.setTimezoneHours(settings.offset);
        if (BaseScreen3.deviceType == 1 && settings.keepBacklight) {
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
        if (System.getProperty("xmpp.user") != null) {
            new Thread(this).start();
        }
    }

    /**
     * Logs in, taking the roster into the contact list, and joins the room of xmpp.room, if set;
     * the room is offered by the invite entry once joined.
     */
    public void run() {
        AppContext context = AppContext.getInstance();
        try {
            Connection connection = context.account.createConnection();
            home.contacts.listen(connection);
            connection.login();
            home.connection = connection;
            if (System.getProperty("xmpp.room") != null) {
                context.roomManager = new MucHandler(connection);
                home.currentGroup.addElement(context.roomManager.join(System.getProperty("xmpp.room"), context.account.username));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Ends the session, if signed in: the others get its unavailable presence.
     */
    protected void destroyApp(boolean unconditional) {
        if (home.connection != null) {
            home.connection.disconnect();
        }
    }
}
