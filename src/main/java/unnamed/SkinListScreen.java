/*
 * Builds a settings list for skins: an optional add item, reload, a choice of bundled skins read
 * from /skins/res.txt with an apply action, load and save through a directory browser, and a reset
 * to default colours. Items are appended to the inherited items Vector in display order. The
 * bundled-skin part appears only when the resource file lists at least one skin. The screen is its
 * own DirectoryListener, so the browser reports the chosen directory back through pathChosen,
 * which reads the dialogMode set by openSkinDialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;

/**
 * A screen that lets the user choose, load and save skins.
 */
public final class SkinListScreen extends ListScreen implements DirectoryListener {

    /* The display reference */
    private FakeDisplay display;

    /* The list object */
    private ChoiceSetting skinList;

    private ActionItem addSkinItem;
    private ActionItem reloadItem;
    private ActionItem loadItem;
    private ActionItem saveItem;
    private ActionItem applyItem;
    private ActionItem defaultsItem;

    /* The directory dialog mode: 0 saves the current skin, 1 loads one */
    private int dialogMode = 0;

    /**
     * Stays null if reading res.txt fails.
     */
    private Vector[] skinEntries;

    public SkinListScreen(final FakeDisplay parent, Displayable next) {
        super(parent, next, Strings.skins);
        display = parent;

        if (AppContext.getInstance().addSkinEnabled) {

            addSkinItem = new ActionItem(Strings.skins) {
                public final void onSelect() {
                    new AddSkinScreen(parent);
                }
            };
            super.items.addElement(addSkinItem);
        }

        reloadItem = new ActionItem(Strings.reloadSkin) {
            public final void onSelect() {
                SkinManager.reload();
            }
        };
        super.items.addElement(reloadItem);

        super.items.addElement(new SpacerItem(10));

        // A failure while reading or building the list is ignored: the skin choice and apply item
        // are left out, but the load, save and defaults items are still added.
        try {
            // skinEntries[0] holds the skin locations, skinEntries[1] the skin
            // names (from res.txt)
            skinEntries = new ResourceLoader().load("/skins/res.txt", 2);

            if (skinEntries[0].size() > 0) {
                skinList = new ChoiceSetting(parent, Strings.skinList);
                // Names from entry 1 are listed in the same order as the locations in entry 0, so
                // a choice index picks the matching location in applySelectedSkin.
                for (int i = 0; i < skinEntries[0].size(); i++) {
                    skinList.append((String) skinEntries[1].elementAt(i));
                }

                skinList.setSelectedIndex(0);
                super.items.addElement(skinList);

                applyItem = new ActionItem(Strings.apply) {
                    public final void onSelect() {
                        applySelectedSkin();
                    }
                };
                super.items.addElement(applyItem);

                super.items.addElement(new SpacerItem(10));
            }

        } catch (Exception ignored) {
        }

        loadItem = new ActionItem(Strings.loadSkin) {
            public final void onSelect() {
                openSkinDialog(1);
            }
        };
        super.items.addElement(loadItem);

        saveItem = new ActionItem(Strings.saveSkin) {
            public final void onSelect() {
                openSkinDialog(0);
            }
        };
        super.items.addElement(saveItem);

        super.items.addElement(new SpacerItem(10));

        defaultsItem = new ActionItem(Strings.defaultColours) {
            public final void onSelect() {
                SkinManager.reset();
                SkinManager.refresh();
            }
        };
        super.items.addElement(defaultsItem);
        // Starts focus at the first item nextFocusIndex returns when searching from -1.
        setSelectedIndex(nextFocusIndex(-1));
        setDisplay(parent);
        // showScreen, and so save, return to this Displayable.
        previous = next;
    }

    /**
     * Saving only returns to the previous screen; each item applies its own change when selected.
     */
    public final void save() {
        showScreen();
    }

    public final void showScreen() {
        if (display != null) {
            display.setCurrent(previous);
        }
    }

    /**
     * The mode is stored before the browser opens because pathChosen reads it later to decide
     * between saving and loading. Modes other than 0 and 1 open nothing.
     */
    public final void openSkinDialog(int mode) {
        dialogMode = mode;

        if (mode == 0)
            new DirectoryBrowser(null, display, this, this, true);
        else if (mode == 1)
            new DirectoryBrowser(null, display, this, this, false);
    }

    /**
     * Reached only from applyItem, which exists only once skinList is built; errors while loading
     * the skin are ignored.
     */
    public final void applySelectedSkin() {
        try {
            if (skinList.selectedIndex > -1) {
                SkinManager.load((String)
                        skinEntries[0].elementAt(skinList.selectedIndex), 1);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Mode 0 writes SkinManager.serialize() to "skin.txt", appended to saveDirectory with no
     * separator added; any other mode loads from the chosen path.
     */
    public final void pathChosen(String saveDirectory) {
        if (dialogMode == 0) {
            FileReader saveFile = FileReader
                    .open(new StringBuffer().append(saveDirectory).append("skin.txt").toString());
            saveFile.write(SkinManager.serialize().getBytes());
        } else
            SkinManager.load(saveDirectory, 0);
    }
}
