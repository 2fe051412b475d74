/*
 * Keeps the settings as one lazily created instance whose public fields screens read and set
 * directly. getInstance creates it and then calls load, which fills it from the record store
 * through KeyStore. persist saves it in two steps: commit serialises every field into a stream
 * that it keeps, and flush hands that stream to KeyStore. The record holds a flag count, the
 * flags, twelve ints with no count, then two UTF strings, and read takes them back in exactly that
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * The settings of the second program, kept in the record store "settings" (one record). commit
 * writes the values into the record, flush stores it; load reads it back.
 */
public final class Settings2 {
    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static Settings2 instance;
    /**
     * Built once when the class loads; getDefaults returns this same object on every call, so a
     * change made through it is seen by every later caller.
     */
    private static FormContext defaults = new FormContext();

    // check boxes of SettingsForm
    public boolean name, page, order, size, color, font, style, width, height, extra;
    public boolean extendedFirst, extendedSecond, extendedThird;
    public boolean optionsFirst, optionsSecond, optionsThird, optionsFourth, optionsFifth,
            optionsSixth, optionsSeventh, optionsEighth, optionsNinth, optionsTenth,
            optionsEleventh, optionsTwelfth, optionsThirteenth;
    public boolean swapFlag, secondaryFirst, secondarySecond;
    /**
     * Fields given a value here keep it whenever no stored record is found or a read fails before
     * reaching them.
     */
    public boolean fullScreen = true;
    public boolean volume, advancedThird, advancedFourth, keepBacklight, lastLevel;
    public boolean themeEnabled = true;
    public boolean advancedEighth, advancedNinth, advancedTenth, advancedEleventh, advancedTwelfth;
    public boolean dateFormat, resourceFile;
    public boolean advancedEleventhAvailable = true;
    // choices and numbers of SettingsForm
    public int firstChoice, secondChoice, modeIndex, fontSizesIndex, layout;
    public int count = 100;
    public int limit = 500;
    public int minValue = 0;
    public int maxValue = 30;
    public int offset = 0;
    public int delay = 5;
    public String locale;
    // history settings (SettingsForm2, HistoryWriter)
    public boolean saveHistory, taggedFormat, thirdValue, fourthValue, fifthValue;
    public boolean encodeHistory, encryptHistoryNames;
    public String historyPath = "";
    // other screens
    public boolean showVisibilityItems, useEncoding, secureInput;
    public boolean allowInsert = true;
    public int caretMode;
    public boolean showNumbers = true;
    public boolean showOffline = true;
    /**
     * Not part of the stored record, so it starts empty on every run.
     */
    public Hashtable values = new Hashtable();

    public boolean dirty;
    /**
     * Set by commit and read by flush; it stays until the next commit replaces it.
     */
    private DataOutputStream record;

    public static Settings2 getInstance() {
        if (instance == null) {
            // The instance is assigned before load runs because load calls getInstance itself;
            // with instance already set, that call returns at once instead of recursing.
            instance = new Settings2();
            load();
        }
        return instance;
    }

    /**
     * The layout that list elements get when they are given none.
     */
    public static FormContext getDefaults() {
        return defaults;
    }

    /**
     * Reads the stored settings into the settings in use; without a stored record they keep
     * their values.
     */
    public static void load() {
        Settings2 s = getInstance();
        // A null stream means nothing is stored, and every field keeps its current value.
        DataInputStream in = KeyStore.readStore("settings", 0);
        if (in != null) {
            try {
                // Errors are dropped here. If a record holds fewer than 56 flags, for example 40,
                // read assigns f[0] to f[39] and then fails on f[40]. The remaining flags, the
                // ints and the strings keep their values.
                s.read(in);
            } catch (Exception e) {
            }
        }
    }

    public int getValue(String key) {
        Integer value = (Integer) values.get(key);
        // A key with no entry yields 0, so callers cannot tell a missing key from a stored 0.
        return value != null ? value.intValue() : 0;
    }

    public void persist() {
        commit();
        flush();
    }

    public void commit() {
        record = KeyStore.openOutputStream();
        try {
            // A write error is dropped, so the stream can hold only part of the record when flush
            // stores it.
            write(record);
        } catch (Exception e) {
        }
    }

    /**
     * Stores what commit wrote; commit must come just before (KeyStore keeps one stream).
     */
    public void flush() {
        if (record != null) {
            KeyStore.writeStore(record, "settings", 0, true);
        }
    }

    private void write(DataOutputStream out) throws Exception {
        // The order of this array is the record format, and read assigns by the same indices, so a
        // flag added or moved here must be added or moved at the same place in read.
        boolean[] flags = { name, page, order, size, color, font, style, width, height, extra,
                extendedFirst, extendedSecond, extendedThird, optionsFirst, optionsSecond,
                optionsThird, optionsFourth, optionsFifth, optionsSixth, optionsSeventh,
                optionsEighth, optionsNinth, optionsTenth, optionsEleventh, optionsTwelfth,
                optionsThirteenth, swapFlag, secondaryFirst, secondarySecond, fullScreen, volume,
                advancedThird, advancedFourth, keepBacklight, lastLevel, themeEnabled,
                advancedEighth, advancedNinth, advancedTenth, advancedEleventh, advancedTwelfth,
                dateFormat, resourceFile, saveHistory, taggedFormat, thirdValue, fourthValue,
                fifthValue, encodeHistory, encryptHistoryNames, showVisibilityItems, useEncoding,
                secureInput, allowInsert, showNumbers, showOffline };
        // The count goes first so that read can size its array: 56 flags at present.
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
        // The twelve ints carry no count, so read must take exactly as many, in this order.
        int[] numbers = { firstChoice, secondChoice, modeIndex, fontSizesIndex, layout, count,
                limit, minValue, maxValue, offset, delay, caretMode };
        for (int i = 0; i < numbers.length; i++) {
            out.writeInt(numbers[i]);
        }
        // A null locale is written as the empty string, and read turns it back into null.
        out.writeUTF(locale != null ? locale : "");
        out.writeUTF(historyPath != null ? historyPath : "");
    }

    private void read(DataInputStream in) throws Exception {
        // The flag array takes its size from the stored count, not from the number of flags this
        // class declares.
        boolean[] f = new boolean[in.readInt()];
        for (int i = 0; i < f.length; i++) {
            f[i] = in.readBoolean();
        }
        name = f[0]; page = f[1]; order = f[2]; size = f[3]; color = f[4]; font = f[5];
        style = f[6]; width = f[7]; height = f[8]; extra = f[9]; extendedFirst = f[10];
        extendedSecond = f[11]; extendedThird = f[12]; optionsFirst = f[13];
        optionsSecond = f[14]; optionsThird = f[15]; optionsFourth = f[16]; optionsFifth = f[17];
        optionsSixth = f[18]; optionsSeventh = f[19]; optionsEighth = f[20]; optionsNinth = f[21];
        optionsTenth = f[22]; optionsEleventh = f[23]; optionsTwelfth = f[24];
        optionsThirteenth = f[25]; swapFlag = f[26]; secondaryFirst = f[27];
        secondarySecond = f[28]; fullScreen = f[29]; volume = f[30]; advancedThird = f[31];
        advancedFourth = f[32]; keepBacklight = f[33]; lastLevel = f[34]; themeEnabled = f[35];
        advancedEighth = f[36]; advancedNinth = f[37]; advancedTenth = f[38];
        advancedEleventh = f[39]; advancedTwelfth = f[40]; dateFormat = f[41];
        resourceFile = f[42]; saveHistory = f[43]; taggedFormat = f[44]; thirdValue = f[45];
        fourthValue = f[46]; fifthValue = f[47]; encodeHistory = f[48];
        encryptHistoryNames = f[49]; showVisibilityItems = f[50]; useEncoding = f[51];
        secureInput = f[52]; allowInsert = f[53]; showNumbers = f[54]; showOffline = f[55];
        firstChoice = in.readInt(); secondChoice = in.readInt(); modeIndex = in.readInt();
        fontSizesIndex = in.readInt(); layout = in.readInt(); count = in.readInt();
        limit = in.readInt(); minValue = in.readInt(); maxValue = in.readInt();
        offset = in.readInt(); delay = in.readInt(); caretMode = in.readInt();
        locale = in.readUTF();
        // Undoes write's mapping, so a locale stored as empty comes back as null. historyPath is
        // not mapped this way and stays empty.
        if (locale.length() == 0) {
            locale = null;
        }
        historyPath = in.readUTF();
    }
}
