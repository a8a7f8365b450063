/*
 * Describes one tile of the game and holds per-orientation marks, which the word-checking code
 * sets and the board reads. The static getType, getChar and getPoint convert between a
 * one-character string, the int type and its points. Each instance keeps its type, its chosen
 * joker letter, its coordinates and selection state, and seven mark arrays plus two Word arrays.
 * All of these are indexed by orientation, so slot 0 is never used. The wordLastChar and
 * recentLastChar setters record both the flag and the Word that ends on this letter, which
 * getWordGenerated and getRecentWordGenerated later return.
 */
package net.melrilor.scrablib;

/**
 * One letter of the game: its type (0 none, 1..26 A..Z, 27 joker), its points, where it lies and
 * the marks the word finders leave on it for each orientation (Word.WORD_HORIZONTAL,
 * Word.WORD_VERTICAL).
 */
public class Letter {

	/**
	 * Types range over 0..27, and POINTS is indexed directly by type, so it needs 28 entries;
	 * getPoint returns 0 for the joker and for anything out of range.
	 */
	public static final int LETTER_TYPE_NONE = 0;
	public static final int LETTER_TYPE_JOKER = 27;

	/** French points, A to Z, then the joker. */
	private static final int[] POINTS = { 0, 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4, 10, 10, 10, 10, 0 };

	private int type = LETTER_TYPE_NONE;
	private int point = 0;
	/**
	 * 0 means no letter has been chosen for a joker; otherwise this holds the 1..26 type that
	 * getChar() reads in place of the joker's own type.
	 */
	private int joker = 0;
	/**
	 * The Coordinates object is replaced by setCoords, not copied, so a caller that still holds
	 * the old object sees it go stale.
	 */
	private Coordinates coords = new Coordinates();
	private GridSquare grid = new GridSquare();
	private boolean recent = false;
	private boolean selected = false;

	// Marks, indexed by orientation (1 or 2)
	private boolean[] parsed = new boolean[3];
	/**
	 * Each mark array has size 3 so that Word.WORD_HORIZONTAL and Word.WORD_VERTICAL (1 or 2)
	 * index it directly; any other orientation throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] checked = new boolean[3];
	private boolean[] correct = new boolean[3];
	private boolean[] recentWord = new boolean[3];
	private boolean[] recentParsed = new boolean[3];
	private boolean[] lastChar = new boolean[3];
	private boolean[] recentLast = new boolean[3];
	/**
	 * generated is filled only by wordLastChar(o, w). Clearing the flag with wordLastChar(false)
	 * leaves the Word in place, so read wordLastChar(o) before trusting getWordGenerated(o).
	 */
	private Word[] generated = new Word[3];
	private Word[] recentGenerated = new Word[3];

	/**
	 * "A".."Z" in either case give 1..26, "?" gives the joker, anything else 0.
	 */
	public static int getType(String c) {
		// A null string, an empty string and multi-character strings all map to no letter.
		if (c == null || c.length() != 1)
			return LETTER_TYPE_NONE;
		if (c.equals("?"))
			return LETTER_TYPE_JOKER;
		// The character is upper-cased first, so "m" and "M" both give 'M' - 'A' + 1 = 13.
		char ch = Character.toUpperCase(c.charAt(0));
		return (ch >= 'A' && ch <= 'Z') ? ch - 'A' + 1 : LETTER_TYPE_NONE;
	}

	/**
	 * The reverse of getType: "" for no letter.
	 */
	public static String getChar(int type) {
		if (type == LETTER_TYPE_JOKER)
			return "?";
		// Covers 0, negative values and anything past 26 other than the joker, which was handled
		// just above.
		if (type < 1 || type > 26)
			return "";
		// 13 gives (char) ('A' + 12), which is "M".
		return String.valueOf((char) ('A' + type - 1));
	}

	public static int getPoint(int type) {
		return (type < 0 || type >= POINTS.length) ? 0 : POINTS[type];
	}

	public void setType(int t) {
		this.type = t;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * A joker whose letter is chosen reads as that letter.
	 */
	public String getChar() {
		// For a joker set with setJoker(5), this returns "E" rather than "?"; an unset joker (0)
		// falls back to its own type and returns "?".
		return getChar(this.joker > 0 ? this.joker : this.type);
	}

	public void setPoint(int p) {
		this.point = p;
	}

	public int getJoker() {
		return this.joker;
	}

	public void setJoker(int j) {
		this.joker = j;
	}

	public void unsetJoker() {
		this.joker = 0;
	}

	public Coordinates getCoords() {
		return this.coords;
	}

	public void setCoords(Coordinates c) {
		this.coords = c;
	}

	public void grid(GridSquare g) {
		this.grid = g;
	}

	public boolean isRecent() {
		return this.recent;
	}

	public void isRecent(boolean r) {
		this.recent = r;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void selected(boolean s) {
		this.selected = s;
	}

	public void switchSelection() {
		this.selected = !this.selected;
	}

	public boolean wordParsed(int o) {
		return parsed[o];
	}

	public void wordParsed(int o, boolean b) {
		parsed[o] = b;
	}

	public void wordParsed(boolean b) {
		// Sets or clears both orientations in one assignment; slot 0 is left untouched.
		parsed[Word.WORD_HORIZONTAL] = parsed[Word.WORD_VERTICAL] = b;
	}

	public boolean wordChecked(int o) {
		return checked[o];
	}

	public void wordChecked(int o, boolean b) {
		checked[o] = b;
	}

	public void wordChecked(boolean b) {
		checked[Word.WORD_HORIZONTAL] = checked[Word.WORD_VERTICAL] = b;
	}

	public boolean wordCorrect(int o) {
		return correct[o];
	}

	public void wordCorrect(int o, boolean b) {
		correct[o] = b;
	}

	public boolean wordRecent(int o) {
		return recentWord[o];
	}

	public void wordRecent(int o, boolean b) {
		recentWord[o] = b;
	}

	public void wordRecent(boolean b) {
		recentWord[Word.WORD_HORIZONTAL] = recentWord[Word.WORD_VERTICAL] = b;
	}

	public boolean wordRecentParsed(int o) {
		return recentParsed[o];
	}

	public void wordRecentParsed(int o, boolean b) {
		recentParsed[o] = b;
	}

	public void wordRecentParsed(boolean b) {
		recentParsed[Word.WORD_HORIZONTAL] = recentParsed[Word.WORD_VERTICAL] = b;
	}

	/**
	 * Marks this letter as the last of w, which getWordGenerated(o) then gives.
	 */
	public void wordLastChar(int o, Word w) {
		// The flag and the Word are set together, so getWordGenerated(o) is non-null whenever this
		// flag was set this way.
		lastChar[o] = true;
		generated[o] = w;
	}

	public boolean wordLastChar(int o) {
		return lastChar[o];
	}

	public void wordLastChar(boolean b) {
		lastChar[Word.WORD_HORIZONTAL] = lastChar[Word.WORD_VERTICAL] = b;
	}

	public Word getWordGenerated(int o) {
		return generated[o];
	}

	public void recentLastChar(int o, Word w) {
		// Mirrors wordLastChar(o, w) for the marks of the most recently played word, kept in
		// separate arrays so checking a new placement does not overwrite them.
		recentLast[o] = true;
		recentGenerated[o] = w;
	}

	public boolean recentLastChar(int o) {
		return recentLast[o];
	}

	public void recentLastChar(boolean b) {
		recentLast[Word.WORD_HORIZONTAL] = recentLast[Word.WORD_VERTICAL] = b;
	}

	public Word getRecentWordGenerated(int o) {
		return recentGenerated[o];
	}
}
