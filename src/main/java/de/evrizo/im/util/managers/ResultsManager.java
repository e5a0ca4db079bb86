/*
 * Defines fifteen int codes, 1 through 15, each held by a distinct constant, so a code handed back
 * can be matched to exactly one name.
 */
package de.evrizo.im.util.managers;

/**
 * A new code should take the next unused value, 16, because two constants sharing a value could
 * not be told apart.
 */
public class ResultsManager {

    public static final int RESULT_CREATE_ACCOUNT = 1;

    public static final int RESULT_GALLERY = 2;

    public static final int RESULT_CAMERA = 3;

    public static final int RESULT_CROP = 4;

    public static final int RESULT_SELECT_AUDIO = 5;

    public static final int RESULT_RECORD_AUDIO = 6;

    public static final int RESULT_CHAIN_CLOSE = 7;

    public static final int RESULT_SAVE_GLOBAL_STATUS = 8;

    public static final int RESULT_EDIT_CUSTOM_STATUS = 9;

    public static final int RESULT_SET_GLOBAL_STATUS = 10;

    public static final int RESULT_CHAIN_CLOSE_WAIT = 11;

    public static final int RESULT_ATTACH_GALLERY = 12;

    public static final int RESULT_ATTACH_CAMERA = 13;

    public static final int RESULT_SELECT_SMILE_TAB = 14;

    public static final int RESULT_SELECT_FILE = 15;

}
