/*
 * Unit tests of the scrabble library's letters, word finding and word list. Each test places new
 * letters on a fresh 15-by-15 board through find(). find() feeds them to a parser-type WordFinder
 * and returns the words it retrieves. The expected scores come from the letter points, the board
 * premiums and the seven-letter bonus.
 */
package net.melrilor.scrablib;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class WordFinderTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts from an empty board.
	 */
	private final Board board = new Board(15);

	private static Letter letter(String c, int x, int y) {
		Letter l = new Letter();
		l.setType(Letter.getType(c));
		l.setCoords(new Coordinates(x, y));
		return l;
	}

	private List<Word> find(Letter... news) {
		WordFinder finder = new WordFinder(board, WordFinder.WORDFINDER_TYPE_PARSER);
		for (Letter l : news)
			finder.addNewLetter(l);
		return finder.retreiveWords();
	}

	@Test
	public void lettersReadTheirTypesCharsAndFrenchPoints() {
		// Letters map to types 1 to 26 in either case, and "?" to 27. Any other character gives 0,
		// and type 0 reads back as an empty string.
		assertEquals(1, Letter.getType("a"));
		assertEquals(26, Letter.getType("Z"));
		assertEquals(27, Letter.getType("?"));
		assertEquals(0, Letter.getType("1"));
		assertEquals("Q", Letter.getChar(17));
		assertEquals("?", Letter.getChar(27));
		assertEquals("", Letter.getChar(0));
		assertEquals(10, Letter.getPoint(Letter.getType("K")));
		assertEquals(8, Letter.getPoint(Letter.getType("Q")));
		assertEquals(0, Letter.getPoint(27));
	}

	@Test
	public void newWordOnTheCentreIsDoubled() {
		List<Word> words = find(letter("M", 7, 8), letter("O", 8, 8), letter("T", 9, 8));
		assertEquals(1, words.size());
		assertEquals("MOT", words.get(0).getString());
		assertEquals(Word.WORD_HORIZONTAL, words.get(0).getOrientation());
		// MOT crosses the centre, so its letter points, 4, are doubled to 8.
		assertEquals(8, words.get(0).getScore());
		assertTrue(board.getTile(9, 8).getTempLetter().wordLastChar(Word.WORD_HORIZONTAL));
		assertSame(words.get(0), board.getTile(9, 8).getTempLetter().getWordGenerated(Word.WORD_HORIZONTAL));
	}

	@Test
	public void placedLettersCountWithoutTheirPremiums() {
		board.getTile(7, 8).setLetter(letter("M", 7, 8));
		board.getTile(8, 8).setLetter(letter("O", 8, 8));
		board.getTile(9, 8).setLetter(letter("T", 9, 8));
		List<Word> words = find(letter("S", 10, 8));
		assertEquals(1, words.size());
		assertEquals("MOTS", words.get(0).getString());
		// MOTS scores 5: the 4 from MOT, no longer doubled because those letters were already
		// placed, plus 1 for S.
		assertEquals(5, words.get(0).getScore());
		assertEquals(3, words.get(0).countLetterOld());
		assertEquals(1, words.get(0).countLetterNew());
	}

	@Test
	public void letterAndWordPremiums() {
		assertEquals(25, find(letter("J", 6, 2), letter("E", 7, 2)).get(0).getScore());
		assertEquals(6, find(letter("A", 1, 1), letter("S", 2, 1)).get(0).getScore());
		Word vertical = find(letter("A", 1, 1), letter("S", 1, 2)).get(0);
		assertEquals(Word.WORD_VERTICAL, vertical.getOrientation());
		assertEquals("AS", vertical.getString());
	}

	@Test
	public void jokerCountsZeroAndReadsAsItsLetter() {
		Letter joker = letter("?", 8, 8);
		joker.setJoker(Letter.getType("E"));
		// The joker reads as E but is worth 0, so LE on the centre scores (1 + 0) × 2 = 2.
		Word w = find(letter("L", 7, 8), joker).get(0);
		assertEquals("LE", w.getString());
		assertEquals(2, w.getScore());
		joker.unsetJoker();
		assertEquals("?", joker.getChar());
	}

	@Test
	public void sevenNewLettersEarnTheBonus() {
		Word w = find(letter("V", 5, 8), letter("A", 6, 8), letter("L", 7, 8), letter("E", 8, 8), letter("U", 9, 8),
				letter("R", 10, 8), letter("S", 11, 8)).get(0);
		assertEquals("VALEURS", w.getString());
		// Row 8 crosses the centre: 10 points doubled is 20, plus 50 for using seven new letters,
		// makes 70.
		assertEquals((4 + 1 + 1 + 1 + 1 + 1 + 1) * 2 + 50, w.getScore());
	}

	@Test
	public void aLoneLetterGivesNoWord() {
		// One letter alone makes no word of two or more letters, so the result is empty.
		assertTrue(find(letter("A", 8, 8)).isEmpty());
	}

	@Test
	public void theWordListKeepsTwoToFifteenLettersAnyCase() {
		WordCompare words = new WordCompare();
		words.generateList("src/main/assets/liste_fr.txt");
		assertEquals(437, words.getSize());
		assertTrue(words.test("mot"));
		assertFalse(words.test("tom"));
		// Words of 1 and 16 letters fall outside the kept length of 2 to 15, so the size stays
		// 437.
		words.generateList(1, "A");
		words.generateList(16, "ANTICONSTITUTION");
		assertEquals(437, words.getSize());
		assertFalse(words.test("A"));
	}
}
