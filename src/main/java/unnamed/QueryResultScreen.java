package unnamed;

/**
 * The answer to a server query: a title over three fields. Back closes it.
 */
public class QueryResultScreen extends BaseScreen2 {
    private final String title;
    private final String[] fields;

    public QueryResultScreen(String title, String field0, String field1, String field2) {
        this.title = title;
        this.fields = new String[]{field0, field1, field2};
        init();
    }

    public void releasePlayer() {
        setConnectionText(title);
        for (int i = 0; i < fields.length; i++) {
            if (!isEmpty(fields[i])) {
                addItem(new TextLabel(0, 20, 4, 0, 2, 2, this, fields[i], currentFont));
            }
        }
        setRightText(ChatController.getText(1006));
    }

    public void onBackKey() {
        close();
    }

    /**
     * Closes any dialog over the result and goes back to the main screen.
     */
    public void close() {
        app.closeDialog();
        app.goBack();
    }
}
