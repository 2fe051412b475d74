package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Test set-up for the chat client: MicroEmulator's device without a window, record stores in
 * memory, with the MIDlet com.nimbuzz.Nimbuzz started in it (once per JVM; each test class runs
 * in a JVM of its own) with the suite's attributes (src/main/jad/suite.jad) and the handset's phone
 * book of the system property pim.contacts (stubs/javax/microedition/pim). The server is the
 * Prosody that stubs/prosody/start.sh starts.
 */
public final class Client {
    private static ChatController app;
    private static boolean storesInFiles;

    public static synchronized ChatController start() throws Exception {
        if (app == null) {
            org.microemu.app.Headless.main(storesInFiles
                    ? new String[] { "--propertiesjad", "src/main/jad/suite.jad", "--rms", "file", "--appclassloader", "system", "--impl", "javax.microedition.pim.PIM", "com.nimbuzz.Nimbuzz" }
                    : new String[] { "--propertiesjad", "src/main/jad/suite.jad", "--appclassloader", "system", "--impl", "javax.microedition.pim.PIM", "com.nimbuzz.Nimbuzz" });
            for (int i = 0; i < 200 && ChatController.getInstance() == null; i++) {
                Thread.sleep(50);
            }
            app = ChatController.getInstance();
        }
        return app;
    }

    /** Keeps the record stores in files in a new folder (call before start()), for restart(). */
    public static void keepStores() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("client").toString());
        storesInFiles = true;
    }

    /**
     * Ends the client (as its Exit does) and starts it again in a new JVM on the same record
     * stores, where the public static method check of test is run: fails with that JVM's output
     * when check throws.
     */
    public static void restart(Class test, String check) throws Exception {
        app.exitApplication();
        for (int i = 0; i < 100 && app.getConnection().isConnected(); i++) {
            Thread.sleep(50);
        }
        java.io.File out = java.io.File.createTempFile("restart", ".log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dfile.encoding=ISO-8859-1", "-Duser.home=" + System.getProperty("user.home"),
                "-Dserver.host=" + System.getProperty("server.host", "localhost"),
                "-Dpim.contacts=" + System.getProperty("pim.contacts", ""), "-cp",
                System.getProperty("java.class.path"), Client.class.getName(), test.getName(), check)
                .redirectErrorStream(true).redirectOutput(out).start();
        if (p.waitFor() != 0) {
            throw new AssertionError("after the restart: " + new String(java.nio.file.Files.readAllBytes(out.toPath())));
        }
    }

    /** The JVM of restart(): the client on the stores in user.home, then the check. */
    public static void main(String[] args) throws Exception {
        storesInFiles = true;
        try {
            start();
            Class.forName(args[0]).getMethod(args[1]).invoke(null);
            System.exit(0);
        } catch (Throwable e) {
            (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e).printStackTrace();
            System.exit(1);
        }
    }

    /** Creates a new account on the server (stubs/prosody/start.sh) and answers its user name. */
    public static String newAccount(String password) throws Exception {
        String user = "u" + System.currentTimeMillis();
        new ProcessBuilder("stubs/prosody/start.sh", user + ":" + password).inheritIO().start().waitFor();
        return user;
    }

    /** Opens the current screen's menu (left soft key) and chooses its row-th entry. */
    public static void menu(int row) {
        press(-6);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Opens the current screen's menu and chooses its entry of the given id (Command2.id). */
    public static void menuEntry(int id) throws Exception {
        int row = 0;
        for (Command2 entry : (Command2[]) field(app.getCurrentScreen(), "popups")) {
            if (entry.id == id && entry.getLabel() != null) {
                menu(row);
                return;
            }
            row += entry.getLabel() == null ? 0 : 1; // a separator is stepped over
        }
        throw new AssertionError("no entry " + id + " in the menu");
    }

    /** The Displayable shown now (the chat client's GameCanvas, or a TextBox or Form). */
    public static Displayable shown() {
        return ChatController.getDisplay().getCurrent();
    }

    /** Presses and releases a key on the canvas, as the handset would. */
    public static void press(int keyCode) {
        GameCanvas canvas = (GameCanvas) shown();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Waits up to ten seconds for the screen of the given class, and returns it. */
    public static BaseScreen2 await(Class type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            BaseScreen2 screen = app.getCurrentScreen();
            if (type.isInstance(screen) && ChatController.overlay == null && !GameCanvas.paintPending) {
                Thread.sleep(100); // the screen lays its items out as it is painted
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " but " + app.getCurrentScreen()
                + (ChatController.overlay != null ? " under the intro" : ""));
    }

    /** Waits up to 30 seconds for the condition to hold (a RuntimeException counts as not yet). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the screen is being rebuilt
            }
            Thread.sleep(100);
        }
        BaseScreen2 screen = start().getCurrentScreen();
        throw new AssertionError("not reached; screen " + screen
                + (screen instanceof StatusScreen ? ": " + ((StatusScreen) screen).messageText : ""));
    }

    /**
     * The value of a field the test cannot reach otherwise: the field name of owner, declared in
     * its class or a superclass; with a Class as owner, that class's static field.
     */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                if ((type = type.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    /** Fills the text box the program shows now and fires its OK command, as the user would. */
    public static void type(String text) throws Exception {
        for (int i = 0; i < 100 && !(shown() instanceof InputTextBox); i++) {
            Thread.sleep(50);
        }
        InputTextBox box = (InputTextBox) shown();
        box.setString(text);
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector) m.invoke(box)) {
            if (((Command) c).getCommandType() == Command.OK) {
                box.commandAction((Command) c, box);
                for (int i = 0; i < 100 && shown() == box; i++) {
                    Thread.sleep(50);
                }
                return;
            }
        }
    }

    /** Types the user name and the password into the sign-in form shown now. */
    public static void fillSignIn(String user, String password) throws Exception {
        press(-5);
        type(user);
        press(-2);
        press(-2);
        press(-5);
        type(password);
    }

    /** In the open Chat rooms menu: Join chat room, the room searched for, the first room found entered. */
    public static void joinRoom(String room) throws Exception {
        press(-5); // Join chat room
        await(ChatRoomForm.class);
        press(-5);
        type(room);
        press(-6); // Search
        waitFor(() -> start().getCurrentScreen().items[0] instanceof OptionList);
        press(-5);
    }

    /** The chat screen's panel of conversations. */
    public static MessagePanel panel() throws Exception {
        return (MessagePanel) start().getCurrentScreen().items[0];
    }

    /** The lines of the chat screen's conversations. */
    public static String chat() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (Object chat : (java.util.Vector) field(panel(), "chatLines")) {
            for (Object line : (java.util.Vector) chat) {
                lines.append(((ChatUtil) line).text).append('\n');
            }
        }
        return lines.toString();
    }

    /** Shows the canvas again, goes back to the home screen and waits for it. */
    public static MainScreen home() throws Exception {
        app.showCanvas();
        app.goBack();
        return (MainScreen) await(MainScreen.class);
    }

    /** Signs in on the sign-in form (user name, password, left soft key) and waits for home. */
    public static MainScreen signIn(String user, String password) throws Exception {
        start();
        await(AccountFormScreen.class); // the first form (registration, once its CAPTCHA is there)
        app.showLoginForm(3);
        await(AccountFormScreen.class);
        fillSignIn(user, password);
        press(-6);
        return (MainScreen) await(MainScreen.class);
    }
}
