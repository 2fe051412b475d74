package unnamed;

/**
 * The text editor's insert buffer: one text, kept while the program runs, that the insert
 * command puts at the caret.
 */
public final class PhraseBank {
    private static PhraseBank instance;
    private static String text;

    public static PhraseBank create() {
        if (instance == null) {
            instance = new PhraseBank();
        }
        return instance;
    }

    /**
     * True while the buffer is free, i.e. holds no text yet.
     */
    public static boolean isAvailable() {
        return text == null;
    }

    public static String getInsertText() {
        return text;
    }

    public static void setText(String s) {
        text = s;
    }
}
