package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;

/**
 * Browses the local file system (JSR-75) from path, or from its roots when path is null. Fire
 * opens a folder; in file mode it chooses a file, in folder mode the command Choose takes the
 * folder shown. The chosen path ("/root1/dir/" or "/root1/dir/name") goes to the listener after
 * the screen given as previous is shown again. Back goes up one folder, or leaves.
 */
public final class DirectoryBrowser extends BaseScreen3 {
    private String path;
    private DirectoryListener listener;
    private boolean chooseFolder;
    private Vector rows;
    private Command3 chooseCommand = new Command3(Strings.chooseLabel, Command3.OK, 1);

    public DirectoryBrowser(String path, FakeDisplay display, Displayable previous,
            DirectoryListener listener, boolean chooseFolder) {
        this.listener = listener;
        this.chooseFolder = chooseFolder;
        open(path);
        setDisplay(display);
        this.previous = previous;
    }

    private void open(String folder) {
        path = folder;
        rows = new Vector();
        try {
            Enumeration names;
            if (path == null) {
                names = FileSystemRegistry.listRoots();
            } else {
                FileConnection connection = (FileConnection) Connector.open("file://" + path);
                names = connection.list();
                connection.close();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (!chooseFolder || name.endsWith("/")) {
                    rows.addElement(new TextItem(name));
                }
            }
        } catch (Exception e) {
        }
        list = new ElementVector(path != null ? path : Strings.filesEntry, true);
        removeCommand(chooseCommand);
        if (chooseFolder && path != null) {
            addCommand(chooseCommand);
        }
        selectedIndex = 0;
        repaint();
    }

    private void choose(String chosen) {
        returnToPrevious();
        listener.pathChosen(chosen);
    }

    public Paintable getItem(int index) {
        return (Paintable) rows.elementAt(index);
    }

    public int getItemCount() {
        return rows.size();
    }

    public void onCommand(Command3 command, Displayable displayable) {
        if (command == chooseCommand) {
            choose(path);
        }
    }

    public void onPrimary() {
        TextItem row = (TextItem) getSelectedRow();
        if (row == null) {
            return;
        }
        String name = (path != null ? path : "/") + row.label;
        if (name.endsWith("/")) {
            open(name);
        } else {
            choose(name);
        }
    }

    public String getOkLabel() {
        return Strings.openLabel;
    }

    public String getBackLabel() {
        return Strings.BACK;
    }

    public void onBack() {
        if (path == null) {
            returnToPrevious();
        } else {
            int up = path.lastIndexOf('/', path.length() - 2);
            open(up > 0 ? path.substring(0, up + 1) : null);
        }
    }
}
