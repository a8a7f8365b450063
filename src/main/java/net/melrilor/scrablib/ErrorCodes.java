/*
 * Holds the numeric error codes shared across the library as public int constants, grouped by
 * feature in the comments. No two constants share a value, so a received code maps back to exactly
 * one name.
 */
package net.melrilor.scrablib;

public class ErrorCodes {
    // CREATE ACCOUNT ERROR CODES
    public static final int ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOLONG = 1023;
    public static final int ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOSHORT = 1022;
    public static final int ERROR_CODE_NEWACCOUNT_PLAYERNAME_INVALID_CHAR = 1021;
    public static final int ERROR_CODE_NEWACCOUNT_PASSWORD_INVALID_CHAR = 1031;
    public static final int ERROR_CODE_NEWACCOUNT_PASSWORD_TOOSHORT = 1032;
    public static final int ERROR_CODE_NEWACCOUNT_PASSWORD_TOOLONG = 1033;
    public static final int ERROR_CODE_NEWACCOUNT_EMAIL_INVALID = 1041;
    public static final int ERROR_CODE_NEWACCOUNT_PLAYERNAME_KNOWN = 1026;
    public static final int ERROR_CODE_NEWACCOUNT_EMAIL_KNOWN = 1046;
    public static final int ERROR_CODE_NEWACCOUNT_SQLERROR = 1020;
    // RETREIVE PASSWORD ERROR CODES
    public static final int ERROR_CODE_RETREIVE_UNKNOWN_EMAIL = 1220;
    // PLAYER SEARCH ERROR CODES
    public static final int ERROR_CODE_SEARCH_NOTENOUGH_CHAR = 3141;
    public static final int ERROR_CODE_SEARCH_NORESULT = 3144;
    public static final int ERROR_CODE_SEARCH_TOOSOON = 3140;
    // GAME ERROR CODES
    public static final int ERROR_CODE_INIT_BADPLACE = 5508;
    // GAME USER ACTION ERROR CODES 
    public static final int ERROR_CODE_ALREADY_FILLED_TILE = 5531;
    public static final int ERROR_CODE_INVALID_WORD = 5521;
    public static final int ERROR_CODE_NOWORD = 5526;
    public static final int ERROR_CODE_NOTLINKED_BOARD = 5541;
    public static final int ERROR_CODE_PLAYER_WRONG_TURN = 5501;
    public static final int ERROR_CODE_NOTLINKED_TRAY = 5546;
    public static final int ERROR_CODE_RESETTRAY_EMPTY = 5713;
    /**
     * This value lies in the 33xx range used by the group codes below, and 9000 stands apart from
     * every range. Code that classifies errors by numeric range would therefore not file these two
     * with the game action codes.
     */
    public static final int ERROR_CODE_PLAYER_FORFAITED = 3304;
    public static final int ERROR_CODE_IMPOSSIBLE_OPERATION = 9000;

    // GROUPS ERROR CODES
    public static final int ERROR_CODE_GROUP_OWNER_ALREADY_INGAME = 3301;
    public static final int ERROR_CODE_GROUP_PLAYER_ALREADY_INGAME = 3303;
    public static final int ERROR_CODE_GROUP_ALREADY_FULL =3306;
    public static final int ERROR_CODE_GROUP_NOT_ENOUGH_PLAYER = 3311;
    public static final int ERROR_CODE_GROUP_PLAYER_OFFLINE = 3312;
    public static final int ERROR_CODE_GROUP_PLAYER_ALREADY_GROUPED = 3316;
    public static final int ERROR_CODE_GROUP_PLAYER_NOT_INGROUP = 3318;
    public static final int ERROR_CODE_GROUP_PLAYER_NOT_READY = 3336;
    public static final int ERROR_CODE_GROUP_PLAYER_IS_OWNER = 3339;
    public static final int ERROR_CODE_GROUP_PLAYER_NOT_OWNER = 3340;
    public static final int ERROR_CODE_GROUP_PLAYER_NOT_INVITED = 3344;  
    public static final int ERROR_CODE_GROUP_GAMETYPE_UNAVAILABLE = 3361;  
    
    // GAMES ERRORS CODES
        public static final int ERROR_CODE_GAMES_GAMETYPE_UNKNOWN = 2801;

        // USER ACTIONS ERRORS CODES
        public static final int ERROR_CODE_USER_FORFAITED = 3401;
        public static final int ERROR_CODE_USER_FORFAIT_NOTENOUGH_TURN = 3404;
}
