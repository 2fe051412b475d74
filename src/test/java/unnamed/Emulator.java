package unnamed;

import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Displayable;

/**
 * Test set-up for the second program: MicroEmulator's device without a window, with the MIDlet
 * GameApp started in it (once per JVM). After start(), Font, Image, Canvas, the lcdui screens
 * and RecordStore (in memory) work, and the file system of LocalFiles; every call brings the
 * home screen back first.
 */
public final class Emulator {
    private static ScreenHost home;

    public static synchronized ScreenHost start() throws Exception {
        if (home == null) {
            LocalFiles.root();
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameApp" });
            for (int i = 0; i < 200 && AppContext.getInstance().canvas == null; i++) {
                Thread.sleep(50);
            }
            home = AppContext.getInstance().canvas;
        }
        home.display.setCurrent(home);
        return home;
    }

    /** Brings the home screen back and opens the screen of its entry'th row (fire on it). */
    public static Displayable open(int entry) throws Exception {
        start().setSelectedIndex(entry);
        return press(-5);
    }

    /** The screen the program shows now. */
    public static Displayable current() {
        return home.display.getCurrent();
    }

    /**
     * Presses and releases a key on the screen shown now, which must be a BaseScreen3; on the
     * event thread, as the device does, so that no paint runs meanwhile.
     */
    public static Displayable press(int keyCode) {
        BaseScreen3 screen = (BaseScreen3) current();
        FutureTask<Object> key = new FutureTask<>(() -> {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
        }, null);
        home.display.getDisplay().callSerially(key);
        try {
            key.get();
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
        return current();
    }
}
