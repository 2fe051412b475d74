/*
 * Holds the display strings for the history settings form, the item picker, the entry editor and
 * the room invitation. They are plain static fields, with English defaults, that other code reads
 * by name.
 */
package unnamed;

/**
 * Labels of the second program's history settings, list picker, archive editor and room
 * invitation.
 */
public final class FormLabels {
    /**
     * The fields are not final, so any label can be reassigned at run time and later readers see
     * the new text.
     */
    public static String ok = "OK";
    public static String back = "Back";
    public static String itemListTitle = "Choose";
    public static String settingsTitle = "History settings";
    public static String openLabel = "Choose folder";
    public static String saveLabel = "Save";
    public static String saveHistoryLabel = "Save history";
    public static String taggedFormatLabel = "Tagged format";
    public static String thirdLabel = "History option 3";
    public static String fourthLabel = "History option 4";
    public static String fifthLabel = "History option 5";
    public static String encodeHistoryLabel = "Encode history";
    public static String encryptNamesLabel = "Encrypt file names";
    public static String historyFolderLabel = "History folder";
    public static String editRecordTitle = "Edit entry";
    public static String newRecordTitle = "New entry";
    public static String inviteTitle = "Invite";
    public static String selectContactTitle = "Contact";
    public static String reasonLabel = "Reason";
}
