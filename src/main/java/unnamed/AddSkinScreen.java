package unnamed;

import multime.FakeDisplay;

/**
 * Makes a skin from colours typed in (RRGGBB, one field per colour of SkinManager); OK applies
 * it, and "save skin" can then write it to a file.
 */
public final class AddSkinScreen extends ListScreen {
    private TextInputItem[] fields = new TextInputItem[SkinManager.NAMES.length];

    public AddSkinScreen(FakeDisplay display) {
        super(display, display.getCurrent(), Strings.addSkinTitle);
        for (int i = 0; i < fields.length; i++) {
            String hex = Integer.toHexString(0x1000000 | SkinManager.colors[i]).substring(1);
            fields[i] = new TextInputItem(display, SkinManager.NAMES[i], hex.toUpperCase(), null, 0);
            items.addElement(fields[i]);
        }
        setDisplay(display);
    }

    public void save() {
        for (int i = 0; i < fields.length; i++) {
            try {
                SkinManager.colors[i] = Integer.parseInt(fields[i].getText(), 16);
            } catch (Exception e) {
            }
        }
        SkinManager.refresh();
    }
}
