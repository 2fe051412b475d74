package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Test set-up for the chat client: MicroEmulator's device without a window, record stores in
 * memory, with the MIDlet com.nimbuzz.Nimbuzz started in it (once per JVM; each test class runs
 * in a JVM of its own). The server is the Prosody that stubs/prosody/start.sh starts.
 */
public final class Client {
    private static ChatController app;

    public static synchronized ChatController start() throws Exception {
        if (app == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "com.nimbuzz.Nimbuzz" });
            for (int i = 0; i < 200 && ChatController.getInstance() == null; i++) {
                Thread.sleep(50);
            }
            app = ChatController.getInstance();
        }
        return app;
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
            if (type.isInstance(screen) && ChatController.overlay == null) {
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " but " + app.getCurrentScreen()
                + (ChatController.overlay != null ? " under the intro" : ""));
    }
}
