package net.melrilor.scrablib;

import java.util.ArrayList;
import java.util.List;

/**
 * Class WordFinder collecting letters/words output.
 */
public class WordFinder {

	/** Parser type constant. */
	public static final int WORDFINDER_TYPE_PARSER = 1;
	public static final int WORDFINDER_TYPE_RECENT = 2;

	private Board board;
	private int type;
	private List<Letter> lettersNew;
	private int score;
	private boolean throwMid;


	/**
	 * WordFinder constructor to manage word transfert and recognition.
	 * @param b is the current board object to parse.
	 * @param t is the finder type (parser or recent)
	 */
	public WordFinder(Board b, int t) {
		this.board = b;
		this.lettersNew = new ArrayList<Letter>();
		this.type = t;

		// Only the state matching this finder's type is reset; an unknown type resets nothing and
		// finds no words.
		switch (this.type) {
		case WordFinder.WORDFINDER_TYPE_PARSER:
			this.board.clearParsedWords();
			// Reset tempLetter if any (and their preset value)
			this.board.restoreState();
			break;

		case WordFinder.WORDFINDER_TYPE_RECENT:
			this.board.clearRecentWords();
			// Reset recentLetter if any (and their preset value)
			this.board.restoreRecentState();
		}
	}

	/**
	 * Add recent already played coordinates to the queue, no preset, won't be reset.
	 * @param l element of Letter class.
	 */
	public void addRecentLetter(Letter l) {
		this.board.getTile(l.getCoords().getX(), l.getCoords().getY()).setRecentLetter(l);
		this.lettersNew.add(l);
	}

	/**
	 * Add letter to Board as temporary value.
	 * @param l Letter element to manage (coordinates/char).
	 */
	public void addNewLetter(Letter l) {
		this.board.getTile(l.getCoords().getX(), l.getCoords().getY()).setTempLetter(l);
		this.lettersNew.add(l);
	}

	/**
	 * Check for a list of recognized words using valid entry.
	 * @return the list of calculated words.
	 */
	public List<Word> retreiveWords() {
		List<Word> words = new ArrayList<Word>();

		// A word holding several new letters is built once: the first marks all its letters
		// parsed, so later ones give an empty string and null.
		for (Letter l : this.lettersNew) {
			Word hw = generateWord(l, Word.WORD_HORIZONTAL);
			Word vw = generateWord(l, Word.WORD_VERTICAL);

			if (hw != null)
				words.add(hw);
			if (vw != null)
				words.add(vw);
		}

		return words;
	}

	/**
	 * Generate the word passing through a letter in the given orientation
	 * @param l is the letter to start from.
	 * @param orientation is the Horizontal/Vertical axis to take (1|2) resp
	 * @return the generated word, null if it has one letter or less
	 */
	private Word generateWord(Letter l, int orientation) {
		Word generated = new Word();
		generated.setOrientation(orientation);

		switch (orientation) {
		case Word.WORD_HORIZONTAL:
			// The back walk starts one tile before the letter and the front walk on it, so the
			// start letter is added once.
			generateWord(generated, l.getCoords().getX() - 1, l.getCoords().getY(), orientation, Word.WORD_DIR_BACK);
			generateWord(generated, l.getCoords().getX(), l.getCoords().getY(), orientation, Word.WORD_DIR_FRONT);
			break;
		case Word.WORD_VERTICAL:
			generateWord(generated, l.getCoords().getX(), l.getCoords().getY() - 1, orientation, Word.WORD_DIR_BACK);
			generateWord(generated, l.getCoords().getX(), l.getCoords().getY(), orientation, Word.WORD_DIR_FRONT);
			break;
		}

		// We don't do word of one letter
		if (generated.getString().length() <= 1)
			generated = null;

		return generated;
	}

	/**
	 * recursive method to generate word of 2 letters or more.
	 * @param generated is the word being built.
	 * @param x is the X coordinates
	 * @param y is the Y coordinates
	 * @param orientation is the Horizontal/Vertical axis to take (1|2) resp
	 * @param direction is the front (4) or back (3) to check untill genereated word is compeletly set.
	 * @return true if a letter was found on the tile
	 */
	private boolean generateWord(Word generated, int x, int y, int orientation, int direction) {
		boolean state = false;

		// Coordinates are 1-based up to getSize(); off-board returns false, ending the walk.
		if (x >= 1 && y >= 1 && x <= this.board.getSize() && y <= this.board.getSize()) {

			Letter lcur;
			boolean letterIsNew = true;

			switch (this.type) {
			case WordFinder.WORDFINDER_TYPE_PARSER:
				lcur = this.board.getTile(x, y).getTempLetter();
				break;
			case WordFinder.WORDFINDER_TYPE_RECENT:
				lcur = this.board.getTile(x, y).getRecentLetter();
				break;
			default:
				return state;
			}

			// Type 0 means nothing was placed here this turn, so the committed letter is used; a
			// committed type of 0 or less is an empty tile and ends the walk.
			int ltype = lcur.getType();

			if (ltype == 0) {
				letterIsNew = false;
				lcur = this.board.getTile(x, y).getLetter();
				ltype = lcur.getType();

				// No letter on this tile
				if (ltype <= 0) {
					return state;
				}

				generated.countLetterOld(true);
			}
			else
				generated.countLetterNew(true);

			// Mark words passing through the middle tile
			if (x == 8 && y == 8)
				generated.passThrowMid(true);

			// If previously parsed with our own parse||recent type, do nothing
			switch (this.type) {
			// Returning true stops the walk but counts as a found letter, so the caller does not
			// record its own tile as the last char.
			case WordFinder.WORDFINDER_TYPE_PARSER:
				if (lcur.wordParsed(orientation))
					return true;
				break;
			case WordFinder.WORDFINDER_TYPE_RECENT:
				if (lcur.wordRecentParsed(orientation))
					return true;
				break;
			}

			// Tile bonuses apply only to newly placed letters: a new 3-point letter on letter x3
			// adds 9; on word x2 it adds 3 and doubles the multiplier.
			if (letterIsNew == false) {
				generated.addPoint(Letter.getPoint(ltype));
			}
			else {
				switch (this.board.getTileType(x, y)) {
				case BoardTile.TILE_TYPE_SIMPLE: // normal tile
					generated.addPoint(Letter.getPoint(ltype));
					break;
				case BoardTile.TILE_TYPE_LETTER_DOUBLE: // letter x2
					generated.addPoint(Letter.getPoint(ltype) * 2);
					break;
				case BoardTile.TILE_TYPE_LETTER_TRIPLE: // letter x3
					generated.addPoint(Letter.getPoint(ltype) * 3);
					break;
				case BoardTile.TILE_TYPE_WORD_DOUBLE: // word x2
					generated.addPoint(Letter.getPoint(ltype));
					generated.addMulti(2);
					break;
				case BoardTile.TILE_TYPE_WORD_TRIPLE: // word x3
					generated.addPoint(Letter.getPoint(ltype));
					generated.addMulti(3);
					break;
				case BoardTile.TILE_TYPE_CENTER: // middle tile, word x2
					generated.addPoint(Letter.getPoint(ltype));
					generated.addMulti(2);
					break;
				}
			}

			// Mark the letter as parsed for this orientation
			switch (this.type) {
			case WordFinder.WORDFINDER_TYPE_PARSER:
				// Marking after scoring means each letter is scored at most once per orientation
				// until the state is reset.
				lcur.wordParsed(orientation, true);
				break;
			case WordFinder.WORDFINDER_TYPE_RECENT:
				lcur.wordRecentParsed(orientation, true);
				break;
			}

			generated.usedLetter(lcur);

			switch (orientation) {
			case Word.WORD_HORIZONTAL:
				switch (direction) {
				case Word.WORD_DIR_BACK:
					generated.addCharPreWord(lcur.getChar());
					// The back walk's result is unused; only the front walk records the last char.
					generateWord(generated, x - 1, y, orientation, direction);
					break;
				case Word.WORD_DIR_FRONT:
					generated.addCharPostWord(lcur.getChar());

					// false means the next tile is empty or off-board, so this letter ends the
					// word.
					if (generateWord(generated, x + 1, y, orientation, direction) == false) {
						setLastChar(lcur, orientation, generated);
					}
					break;
				}
				break;
			case Word.WORD_VERTICAL:
				switch (direction) {
				case Word.WORD_DIR_BACK:
					generated.addCharPreWord(lcur.getChar());
					generateWord(generated, x, y - 1, orientation, direction);
					break;
				case Word.WORD_DIR_FRONT:
					generated.addCharPostWord(lcur.getChar());

					if (generateWord(generated, x, y + 1, orientation, direction) == false) {
						setLastChar(lcur, orientation, generated);
					}
					break;
				}
				break;
			}
			state = true;
		}

		return state;
	}

	/**
	 * Set last char information about parsing finish for further check of word being build
	 *
	 */
	private void setLastChar(Letter lcur, int orientation, Word generated) {
		switch (this.type) {
		case WordFinder.WORDFINDER_TYPE_PARSER:
			lcur.wordLastChar(orientation, generated);
			break;
		case WordFinder.WORDFINDER_TYPE_RECENT:
			lcur.recentLastChar(orientation, generated);
			break;
		}
	}
}
