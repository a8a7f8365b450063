package net.melrilor.scrablib;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Word manipulating all functions.
 */
public class Word {

	/** Horizontal / vertical constants. */
	public static final int WORD_HORIZONTAL = 1;
	public static final int WORD_VERTICAL = 2;

	/** Direction front/back modifying by default */
	public static final int WORD_DIR_BACK = 3;
	public static final int WORD_DIR_FRONT = 4;

	private int orientation;
	private String word = "";
	private int x;
	private int y;
	private int point = 0;
	/**
	 * Starts at 1 because multipliers combine by product: two word x2 tiles give 4, a x2 and a x3
	 * give 6.
	 */
	private int multi = 1;

	private List<Letter> usedLetters = new ArrayList<Letter>();

	private int usedLetterOld = 0;
	private int usedLetterNew = 0;
	private boolean passedThrowMid;

	/**
	 * Set the genereted word string.
	 * @param w word string
	 */
	public void setString(String w) {
		// Replaces the whole string; addCharPreWord and addCharPostWord build on whatever is set
		// here.
		this.word = w;
	}

	/**
	 * Set the word pseudo orientation.
	 */
	public void setOrientation(int o) {
		this.orientation = o;
	}

	/**
	 * Set coordinates of started word.
	 * @param x is the coordinates of top-left/top of word.
	 * @param y is the coordinates of top-left/left of word.
	 */
	public void setCoords(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Return the word string.
	 * @return String representing the word.
	 */
	public String getString() {
		return this.word;
	}

	/**
	 * Return pseudo orientation.
	 * @return int the pseudo orientation of word.
	 */
	public int getOrientation() {
		return this.orientation;
	}

	/**
	 * Set word unmultiplied point.
	 * @param p is the unmultiplied point to set
	 */
	public void setPoint(int p) {
		this.point = p;
	}

	/**
	 * Add extra point to the current word
	 * @param p is the number of points to add
	 */
	public void addPoint(int p) {
		this.point = this.point + p;
	}

	/**
	 * Add multiplyer to the word
	 * @param m is the multiplyer to apply to the word
	 */
	public void addMulti(int m) {
		this.multi = this.multi * m;
	}

	/**
	 * Return word unmultiplied point.
	 * @return int unmultiplied point.
	 */
	public int getPoint() {
		return this.point;
	}

	/**
	 * Return word point with multiplyer, plus a 50 points bonus when 7 new letters are used
	 * @return int of the multiplied points.
	 */
	public int getScore() {
		// The bonus is added after multiplying, so it is never multiplied: 10 points, multi 6 and
		// 7 new letters give 60 + 50 = 110.
		int score = this.point * this.multi;

		// Only exactly 7 new letters earn the bonus; usedLetterNew grows only through
		// countLetterNew(true).
		if (this.usedLetterNew == 7)
			score = score + 50;

		return score;
	}

	/**
	 * Return the X position of word start.
	 * @return int coordinate
	 */
	public int getX() {
		return this.x;
	}

	/**
	 * Return the Y position of word start.
	 * @return int coordinate
	 */
	public int getY() {
		return this.y;
	}

	/**
	 * Setter for each old letter (not new) to check a possible contact betwen oldWords (finite loop)
	 * @param incre is the boolean for countLetter incrementation
	 */
	public void countLetterOld(boolean incre) {
		// false is a no-op, so the counter can only grow.
		if (incre == true)
			this.usedLetterOld++;
	}
	/**
	 * Setter for each new letter to check a possible contact betwen oldWords (finite loop)
	 * @param incre is the boolean for countLetter incrementation
	 */
	public void countLetterNew(boolean incre) {
		if (incre == true)
			this.usedLetterNew++;
	}
	/**
	 * Setter for the X8 | Y8 middle point we are passing through.
	 * @param b is the boolean set to true if it's the case
	 */
	public void passThrowMid(boolean b) {
		this.passedThrowMid = b;
	}
	/**
	 * Getter for the countLetter order by a finite loop to verify word contact while checking board Y
	 * @return the number of old tested letters
	 */
	public int countLetterOld() {
		return this.usedLetterOld;
	}
	/**
	 * Getter for the countLetter order by a finite loop to verify word contact while checking board Y
	 * @return the number of new tested letters
	 */
	public int countLetterNew() {
		return this.usedLetterNew;
	}

	/**
	 * Getter for the X8 | Y8 middle point we are passing through.
	 * @return true if we are passing throw
	 */
	public boolean passThrowMid() {
		return this.passedThrowMid;
	}

	/**
	 * Can feed a word by prefixing a character, called from the back check
	 * @param c is the String character to push in front of word.
	 */
	public void addCharPreWord(String c) {
		// The back walk visits letters right to left or bottom to top, so prepending keeps the
		// string in reading order.
		this.word = c + this.word;
	}
	/**
	 * Can feed a word by postfixing a character, called from the front check
	 * @param c is the String character to push after the word.
	 */
	public void addCharPostWord(String c) {
		this.word = this.word + c;
	}

	/**
	 * Record a letter used by this word
	 * @param l is the Letter to add
	 */
	public void usedLetter(Letter l) {
		this.usedLetters.add(l);
	}

	/**
	 * Return the usedLetters for further stats
	 * @return List<Letter> containing the letters used by this word
	 */
	public List<Letter> usedLetter() {
		// Returns the internal list, so changes made by the caller affect this word.
		return this.usedLetters;
	}
}
