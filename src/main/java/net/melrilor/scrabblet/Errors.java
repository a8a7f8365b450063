package net.melrilor.scrabblet;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import net.melrilor.scrablib.ErrorCodes;

/**
 * Sorts server error codes into categories and turns any code into a localised message.
 */
public class Errors extends ErrorCodes
{
	/**
	 * The lists are static but filled by the constructor, so every new Errors() appends the same
	 * codes again. contains() still answers correctly with duplicates.
	 */
	private static final List<Integer> newAccountError = new ArrayList<Integer>();
	private static final List<Integer> retreivePwdError = new ArrayList<Integer>();
	
	private static final List<Integer> gameTurnError = new ArrayList<Integer>();
	private static final List<Integer> gameStart = new ArrayList<Integer>();
	
	private static final List<Integer> searchError = new ArrayList<Integer>();
	private static final List<Integer> forfaitError = new ArrayList<Integer>();
	
	public Errors()
	{
		/* New account */
		newAccountError.add(1021);
		newAccountError.add(1022);
		newAccountError.add(1023);
		newAccountError.add(1026);
		newAccountError.add(1031);
		newAccountError.add(1032);
		newAccountError.add(1033);
		newAccountError.add(1041);
		newAccountError.add(1046);
		
		/* Password retreive */
		retreivePwdError.add(1220);
		
		/* Game play */
		gameTurnError.add(5521);
		gameTurnError.add(5526);
		gameTurnError.add(5531);
		gameTurnError.add(5541);
		gameTurnError.add(5546);
		gameTurnError.add(5508);
		gameTurnError.add(5713);
		
		/* Game search */
		searchError.add(3141);
		searchError.add(3144);
		searchError.add(3140);
		
		/* Game forfait */
		forfaitError.add(3404);
		
		/* Games */
		gameStart.add(2801);
		gameStart.add(3401);
		gameStart.add(3311);
	}
	
	/**
	 * The int is boxed to Integer, and contains() compares with equals(), so matching is by value.
	 */
	public boolean isRetreivePwdError(int err)
	{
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
	
	
	
	
	/**
	 * These overloads pad missing arguments with "", so the final overload always receives four
	 * format arguments.
	 */
	public static String getErrorLine(Resources res, int errcode, String arg1)
	{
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
	
	public static String getErrorLine(Resources res, int errcode, String arg1, String arg2, String arg3, String arg4)
	{
		String error;
		
		// Every code listed in the constructor has a case here. A code added to a category list
		// also needs a case, or it falls to the unknown-code text.
		switch(errcode)
		{
			case 1021: error = res.getString(R.string.error_code_newaccount_playername_invalid_char); break;
			case 1023: error = res.getString(R.string.error_code_newaccount_playername_toolong); break;
			case 1022: error = res.getString(R.string.error_code_newaccount_playername_tooshort); break;
			case 1026: error = res.getString(R.string.error_code_newaccount_playername_known); break;
			case 1031: error = res.getString(R.string.error_code_newaccount_password_invalid_char); break;
			case 1033: error = res.getString(R.string.error_code_newaccount_password_toolong); break;
			case 1032: error = res.getString(R.string.error_code_newaccount_password_tooshort); break;
			case 1041: error = res.getString(R.string.error_code_newaccount_email_invalid); break;
			case 1046: error = res.getString(R.string.error_code_newaccount_email_known); break;
			case 1220: error = res.getString(R.string.error_code_retreive_unknown_email); break;
			
			case 3318: error = res.getString(R.string.error_code_player_not_ingroup); break;
			case 3140: error = res.getString(R.string.error_code_search_toosoon); break;
			case 3141: error = res.getString(R.string.error_code_search_notenough_char); break;
			case 3144: error = res.getString(R.string.error_code_search_noresult); break;
			
			case 3316: error = res.getString(R.string.error_code_group_already_grouped); break;
			case 3306: error = res.getString(R.string.error_code_group_already_full); break;
			case 3303: error = res.getString(R.string.error_code_group_player_already_ingame); break;
			case 3301: error = res.getString(R.string.error_code_group_owner_already_ingame); break;
			case 3311: error = res.getString(R.string.error_code_group_not_enough_player); break;
			case 3361: error = res.getString(R.string.error_code_group_gametype_unavailable); break;
			
			case 3336: error = res.getString(R.string.error_code_player_not_ready); break;
			case 3339: error = res.getString(R.string.error_code_player_is_owner); break;
			case 3340: error = res.getString(R.string.error_code_player_not_owner); break;
			case 3344: error = res.getString(R.string.error_code_player_not_invited); break;
			case 3312: error = res.getString(R.string.error_code_group_player_offline); break;
			case 5501: error = res.getString(R.string.error_code_player_wrong_turn); break;
			case 3304: error = res.getString(R.string.error_code_player_forfaited); break;
			
			case 2801: error = res.getString(R.string.error_code_games_gametype_unknown); break;
			
			case 3401: error = res.getString(R.string.error_code_user_forfaited); break;
			case 3404: error = res.getString(R.string.error_code_forfait_notenough_turn); break;
			
			case 5531: error = res.getString(R.string.error_code_already_filled_tile); break;
			case 5521: error = res.getString(R.string.error_code_invalid_word); break;
			case 5526: error = res.getString(R.string.error_code_noword); break;
			case 5541: error = res.getString(R.string.error_code_notlinked_board); break;
			case 5546: error = res.getString(R.string.error_code_notlinked_tray); break;
			case 5508: error = res.getString(R.string.error_code_init_badplace); break;
			
			case 5713: error = res.getString(R.string.error_code_resettray_empty); break;
			case 9000: error = res.getString(R.string.error_code_impossible_operation); break;

			// The unknown-code string is formatted with the numeric code only; arg1 to arg4 are
			// not passed to it.
			default: return String.format(res.getString(R.string.error_code_unknown), errcode);
		}
		
		
		
		// String.format ignores surplus arguments, so a message with fewer placeholders than four
		// is fine. A message with more than four placeholders throws
		// MissingFormatArgumentException. A null argument prints as "null".
		return String.format(error, arg1, arg2, arg3, arg4);
	}
}
