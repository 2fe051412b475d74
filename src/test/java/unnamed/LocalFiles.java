package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystem;

/**
 * The emulator's file system (JSR-75) on a temporary folder with one root, "root1"; what the
 * program writes under "/root1/" lands in root().
 */
public final class LocalFiles {
    private static File root;

    public static synchronized File root() throws Exception {
        if (root == null) {
            File base = Files.createTempDirectory("fs").toFile();
            root = new File(base, "root1");
            root.mkdir();
            Map<String, String> config = new HashMap<>();
            config.put("fsRoot", base.getPath());
            new FileSystem().registerImplementation(config);
        }
        return root;
    }

    /**
     * On the file browser shown now, fires on each named row in turn ("root1/", "name.txt").
     */
    public static void choose(String... names) {
        for (String name : names) {
            BaseScreen3 browser = (BaseScreen3) Emulator.current();
            for (int i = 0; i < browser.getItemCount(); i++) {
                if (browser.getItem(i).getLabel().equals(name)) {
                    browser.setSelectedIndex(i);
                }
            }
            Emulator.press(-5);
        }
    }
}
