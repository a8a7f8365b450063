/*
 * Sorts server error codes inherited from ErrorCodes into groups and turns a code into a
 * localized, formatted message. The group lists are static but filled only by the constructor, so
 * every is...Error check returns false until an Errors instance has been built. getErrorLine maps
 * a code to a string resource and formats it with up to four arguments. The shorter overloads pad
 * the missing arguments with empty strings and end in the four-argument version. Codes with no
 * case fall back to a generic message that embeds the number itself.
 */
package net.melrilor.scrabblet;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import net.melrilor.scrablib.ErrorCodes;

/**
 * Extending ErrorCodes lets the ERROR_CODE_ constants be used unqualified, both in the lists and
 * as switch case labels, which requires them to be compile-time constants.
 */
public class Errors extends ErrorCodes
{
	/**
	 * Codes in none of these lists, such as most group codes and ERROR_CODE_PLAYER_WRONG_TURN,
	 * make every is...Error check return false even though getErrorLine has text for them.
	 */
	private static final List<Integer> newAccountError = new ArrayList<Integer>();
	private static final List<Integer> retreivePwdError = new ArrayList<Integer>();
	
	private static final List<Integer> gameTurnError = new ArrayList<Integer>();
	/**
	 * Holds the codes isGameStartError accepts: ERROR_CODE_GAMES_GAMETYPE_UNKNOWN,
	 * ERROR_CODE_USER_FORFAITED and ERROR_CODE_GROUP_NOT_ENOUGH_PLAYER.
	 */
	private static final List<Integer> gameStart = new ArrayList<Integer>();
	
	private static final List<Integer> searchError = new ArrayList<Integer>();
	private static final List<Integer> forfaitError = new ArrayList<Integer>();
	
	/**
	 * Building another instance appends the same codes again; contains() results do not change,
	 * only the list sizes grow.
	 */
	public Errors()
	{
		/* New account */
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PLAYERNAME_INVALID_CHAR);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOSHORT);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOLONG);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PLAYERNAME_KNOWN);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PASSWORD_INVALID_CHAR);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PASSWORD_TOOSHORT);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_PASSWORD_TOOLONG);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_EMAIL_INVALID);
		newAccountError.add(ERROR_CODE_NEWACCOUNT_EMAIL_KNOWN);
		
		/* Password retreive */
		retreivePwdError.add(ERROR_CODE_RETREIVE_UNKNOWN_EMAIL);
		
		/* Game play */
		gameTurnError.add(ERROR_CODE_INVALID_WORD);
		gameTurnError.add(ERROR_CODE_NOWORD);
		gameTurnError.add(ERROR_CODE_ALREADY_FILLED_TILE);
		gameTurnError.add(ERROR_CODE_NOTLINKED_BOARD);
		gameTurnError.add(ERROR_CODE_NOTLINKED_TRAY);
		gameTurnError.add(ERROR_CODE_INIT_BADPLACE);
		gameTurnError.add(ERROR_CODE_RESETTRAY_EMPTY);
		
		/* Game search */
		searchError.add(ERROR_CODE_SEARCH_NOTENOUGH_CHAR);
		searchError.add(ERROR_CODE_SEARCH_NORESULT);
		searchError.add(ERROR_CODE_SEARCH_TOOSOON);
		
		/* Game forfait */
		forfaitError.add(ERROR_CODE_USER_FORFAIT_NOTENOUGH_TURN);
		
		/* Games */
		gameStart.add(ERROR_CODE_GAMES_GAMETYPE_UNKNOWN);
		gameStart.add(ERROR_CODE_USER_FORFAITED);
		gameStart.add(ERROR_CODE_GROUP_NOT_ENOUGH_PLAYER);
	}
	
	public boolean isRetreivePwdError(int err)
	{
		// List.contains compares with equals, so the int is boxed and matched by value.
		return retreivePwdError.contains(err);
	}
	
	public boolean isNewAccountError(int err)
	{
		return newAccountError.contains(err);
	}
	
	public boolean isGameTurnError(int err)
	{
		return gameTurnError.contains(err);
	}
	
	public boolean isGameStartError(int err)
	{
		// Only the three codes added to gameStart in the constructor return true here.
		return gameStart.contains(err);
	}
	
	public boolean isSearchError(int err)
	{
		return searchError.contains(err);
	}
	
	public boolean isForfaitError(int err)
	{
		return forfaitError.contains(err);
	}
	
	
	
	
	public static String getErrorLine(Resources res, int errcode, String arg1)
	{
		// For example, getErrorLine(res, code, "x") ends up formatting with "x", "", "", "".
		return getErrorLine(res, errcode, arg1, "");
	}
	
	public static String getErrorLine(Resources res, int errcode, String arg1, String arg2)
	{
		return getErrorLine(res, errcode, arg1, arg2, "");
	}
	
	public static String getErrorLine(Resources res, int errcode, String arg1, String arg2, String arg3)
	{
		return getErrorLine(res, errcode, arg1, arg2, arg3, "");
	}
	
	/**
	 * Each case only picks the resource string, and formatting happens once after the switch, so a
	 * new code needs just one case line.
	 */
	public static String getErrorLine(Resources res, int errcode, String arg1, String arg2, String arg3, String arg4)
	{
		String error;
		
		switch(errcode)
		{
			case ERROR_CODE_NEWACCOUNT_PLAYERNAME_INVALID_CHAR: error = res.getString(R.string.error_code_newaccount_playername_invalid_char); break;
			case ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOLONG: error = res.getString(R.string.error_code_newaccount_playername_toolong); break;
			case ERROR_CODE_NEWACCOUNT_PLAYERNAME_TOOSHORT: error = res.getString(R.string.error_code_newaccount_playername_tooshort); break;
			case ERROR_CODE_NEWACCOUNT_PLAYERNAME_KNOWN: error = res.getString(R.string.error_code_newaccount_playername_known); break;
			case ERROR_CODE_NEWACCOUNT_PASSWORD_INVALID_CHAR: error = res.getString(R.string.error_code_newaccount_password_invalid_char); break;
			case ERROR_CODE_NEWACCOUNT_PASSWORD_TOOLONG: error = res.getString(R.string.error_code_newaccount_password_toolong); break;
			case ERROR_CODE_NEWACCOUNT_PASSWORD_TOOSHORT: error = res.getString(R.string.error_code_newaccount_password_tooshort); break;
			case ERROR_CODE_NEWACCOUNT_EMAIL_INVALID: error = res.getString(R.string.error_code_newaccount_email_invalid); break;
			case ERROR_CODE_NEWACCOUNT_EMAIL_KNOWN: error = res.getString(R.string.error_code_newaccount_email_known); break;
			case ERROR_CODE_RETREIVE_UNKNOWN_EMAIL: error = res.getString(R.string.error_code_retreive_unknown_email); break;
			
			case ERROR_CODE_GROUP_PLAYER_NOT_INGROUP: error = res.getString(R.string.error_code_player_not_ingroup); break;
			case ERROR_CODE_SEARCH_TOOSOON: error = res.getString(R.string.error_code_search_toosoon); break;
			case ERROR_CODE_SEARCH_NOTENOUGH_CHAR: error = res.getString(R.string.error_code_search_notenough_char); break;
			case ERROR_CODE_SEARCH_NORESULT: error = res.getString(R.string.error_code_search_noresult); break;
			
			case ERROR_CODE_GROUP_PLAYER_ALREADY_GROUPED: error = res.getString(R.string.error_code_group_already_grouped); break;
			case ERROR_CODE_GROUP_ALREADY_FULL: error = res.getString(R.string.error_code_group_already_full); break;
			case ERROR_CODE_GROUP_PLAYER_ALREADY_INGAME: error = res.getString(R.string.error_code_group_player_already_ingame); break;
			case ERROR_CODE_GROUP_OWNER_ALREADY_INGAME: error = res.getString(R.string.error_code_group_owner_already_ingame); break;
			case ERROR_CODE_GROUP_NOT_ENOUGH_PLAYER: error = res.getString(R.string.error_code_group_not_enough_player); break;
			case ERROR_CODE_GROUP_GAMETYPE_UNAVAILABLE: error = res.getString(R.string.error_code_group_gametype_unavailable); break;
			
			case ERROR_CODE_GROUP_PLAYER_NOT_READY: error = res.getString(R.string.error_code_player_not_ready); break;
			case ERROR_CODE_GROUP_PLAYER_IS_OWNER: error = res.getString(R.string.error_code_player_is_owner); break;
			case ERROR_CODE_GROUP_PLAYER_NOT_OWNER: error = res.getString(R.string.error_code_player_not_owner); break;
			case ERROR_CODE_GROUP_PLAYER_NOT_INVITED: error = res.getString(R.string.error_code_player_not_invited); break;
			case ERROR_CODE_GROUP_PLAYER_OFFLINE: error = res.getString(R.string.error_code_group_player_offline); break;
			case ERROR_CODE_PLAYER_WRONG_TURN: error = res.getString(R.string.error_code_player_wrong_turn); break;
			case ERROR_CODE_PLAYER_FORFAITED: error = res.getString(R.string.error_code_player_forfaited); break;
			
			case ERROR_CODE_GAMES_GAMETYPE_UNKNOWN: error = res.getString(R.string.error_code_games_gametype_unknown); break;
			
			case ERROR_CODE_USER_FORFAITED: error = res.getString(R.string.error_code_user_forfaited); break;
			case ERROR_CODE_USER_FORFAIT_NOTENOUGH_TURN: error = res.getString(R.string.error_code_forfait_notenough_turn); break;
			
			case ERROR_CODE_ALREADY_FILLED_TILE: error = res.getString(R.string.error_code_already_filled_tile); break;
			case ERROR_CODE_INVALID_WORD: error = res.getString(R.string.error_code_invalid_word); break;
			case ERROR_CODE_NOWORD: error = res.getString(R.string.error_code_noword); break;
			case ERROR_CODE_NOTLINKED_BOARD: error = res.getString(R.string.error_code_notlinked_board); break;
			case ERROR_CODE_NOTLINKED_TRAY: error = res.getString(R.string.error_code_notlinked_tray); break;
			case ERROR_CODE_INIT_BADPLACE: error = res.getString(R.string.error_code_init_badplace); break;
			
			case ERROR_CODE_RESETTRAY_EMPTY: error = res.getString(R.string.error_code_resettray_empty); break;
			case ERROR_CODE_IMPOSSIBLE_OPERATION: error = res.getString(R.string.error_code_impossible_operation); break;

			// Unknown codes return right away and skip the four-argument format below, so arg1 to
			// arg4 are not used; the resource is formatted with errcode alone.
			default: return String.format(res.getString(R.string.error_code_unknown), errcode);
		}
		
		
		
		// String.format ignores surplus arguments, so a message with fewer than four placeholders
		// still formats; a placeholder that does not take a String, such as %d, throws
		// IllegalFormatConversionException.
		return String.format(error, arg1, arg2, arg3, arg4);
	}
}
