package net.melrilor.scrablib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class Scrablib holding shared constants and a simple logging system.
 *
 */
public class Scrablib {

	/** Scrabblet Subversion as hardcoded number */
	public static final int SCRABBLET_SUBVERSION = 91;
	/** Scrablet library current version in usage */
	public static final String SCRABLIB_VERSION = "0.5.2.%REV%";

	/** Messages with a verbose level at or below this one are written to the log file */
	public static final int VERBOSE_FILE_LEVEL = 0;
	/** Messages with a verbose level at or below this one are printed on the error stream */
	public static final int VERBOSE_LIVE_LEVEL = 9;

	/** MatchMaking Group statuses **/
	public static final int PLAYER_MMGROUP_LEAD = 1;
	public static final int PLAYER_MMGROUP_PENDING = 2;
	public static final int PLAYER_MMGROUP_NOTREADY = 3;
	public static final int PLAYER_MMGROUP_READY = 4;
	public static final int PLAYER_MMGROUP_GONE = 5;

	/** Global Player statuses **/
	public static final int PLAYER_GLOBAL_NORMAL = 1;
	public static final int PLAYER_GLOBAL_FORFAIT = 2;

	/** Player's statuses **/
	public static final int PLAYER_STATUS_ONLINE = 1;
	public static final int PLAYER_STATUS_MMSEARCH = 2;
	public static final int PLAYER_STATUS_MMLOBBY = 3;
	/**
	 * Status values do not follow declaration order: MMNOTREADY is 5 and MMREADY is 4, so compare
	 * against the constants, never by numeric order.
	 */
	public static final int PLAYER_STATUS_MMNOTREADY = 5;
	public static final int PLAYER_STATUS_MMREADY = 4;
	public static final int PLAYER_STATUS_LOADGAME = 6;
	public static final int PLAYER_STATUS_GAMELOADED = 7;
	public static final int PLAYER_STATUS_INGAME = 8;


	/** How many turns are needed before we consider a player forfait completly */
	public static final int GAMES_MINTURN_FORFAIT = 6;

	/**
	 * Scrabd french port
	 */
	public static int SCRABD_PORT_FRENCH = 2345;

	/**
	 * Scrabd english port
	 */
	public static int SCRABD_PORT_ENGLISH = 2346;

	/**
	 * Scrabd french testing port
	 */
	public static int SCRABD_TESTPORT_FRENCH = 2445;

	/**
	 * Scrabd english testing port
	 */
	public static int SCRABD_TESTPORT_ENGLISH = 2446;

	/**
	 * Standard out and error stream depending on verbose level
	 * @param line is the line you want to print.
	 * @param verbose level is the level of importance you set to this information.
	 */
	public static final void log(String line, int verbose) {
		// Display log level to verify and filter screen live level
		String slogger = String.format("%s/%s %s\n", verbose, new SimpleDateFormat("yyyyMMdd/HHmmss").format(new Date()), line);
		// With the live level at 9, every message of level 9 or lower is printed; the file takes
		// only level 0 or lower.
		if (Scrablib.VERBOSE_LIVE_LEVEL >= verbose) {
			System.err.print(slogger);
		}

		if (verbose <= Scrablib.VERBOSE_FILE_LEVEL) {
			// The log file sits in the working directory and is reopened in append mode for each
			// message, so earlier entries are kept; it is closed even when writing fails.
			File lfile = new File (".", "Scrabblet.log");
			try (OutputStream os = new FileOutputStream(lfile, true)) {
				// getBytes uses the platform default charset.
				os.write(slogger.getBytes());
				os.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Standard out and error stream, with verbose level 1.
	 * @param line is the line you want to print.
	 */
	public static final void log(String line) {
		// Level 1 is printed live (1 <= 9) but never written to the file (1 > 0).
		Scrablib.log(line, 1);
	}

	/**
	 * Standard out and error stream depending on verbose level, prefixing the line with [id]
	 * @param line is the line you want to print.
	 * @param verbose level is the level of importance you set to this information.
	 * @param id to set as sender identifier.
	 */
	public static final void log(String line, int verbose, int id) {
		// The id ends up after the level and timestamp, as "level/yyyyMMdd/HHmmss [id] line".
		Scrablib.log("[" + id + "] " + line, verbose);
	}
}
