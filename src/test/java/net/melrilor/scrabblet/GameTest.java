package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import net.melrilor.scrablib.Coordinates;
import net.melrilor.scrablib.Letter;
import net.melrilor.scrablib.Word;
import net.melrilor.scrablib.XMLEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/** The human's tray (with a joker), Robot's tray, then what both draw. */
	private static final String BAG = "bag=MOTSAI?LLLLLLLEEEEEEEEEEEEEEEEEEEE";
	/**
	 * The Lobby's controller is kept so that tests can pause and resume the activity to simulate
	 * being away.
	 */
	private ActivityController<Lobby> controller;
	private Lobby lobby;
	/**
	 * Set only by soloGame and read by draw and tap, so those two need a Solo game started first.
	 */
	private BoardRenderer board;

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private Spinner spinner() {
		return (Spinner) lobby.findViewById(R.id.spinnerGameType);
	}

	/**
	 * Waits for the latest alert dialog to be showing with exactly this title, so an older dialog
	 * with another title does not satisfy it.
	 */
	private static AlertDialog untilDialog(final String title) throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void searchSolo(String name) throws Exception {
		controller = newUser(name);
		lobby = controller.get();
		// The spinner fills once the server's game types arrive; position 1 is Solo and position 0
		// is Scrabblitz, as gameTypesAndTheirHelp checks.
		until(() -> spinner().getCount() == 2);
		spinner().setSelection(1);
		click(lobby, R.id.buttonSearchGame);
	}

	/** A new user's Scrabblitz search, waiting for another player. */
	private void searchScrabblitz(String name) throws Exception {
		controller = newUser(name);
		lobby = controller.get();
		// The spinner is left at position 0, so the search is for Scrabblitz.
		click(lobby, R.id.buttonSearchGame);
		untilText(lobby, R.id.textLobbySearchingLabel, "Recherche d'une partie");
	}

	/** A new user's Solo game against Robot, accepted, with the board ready for taps. */
	private void soloGame(String name) throws Exception {
		searchSolo(name);
		untilDialog("Partie trouvee").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The game counts as ready once the tray holds 7 letters and it is the human's turn.
		until(() -> lobby.getLettersTray().size() == 7 && lobby.isPlayerTurn());
		board = (BoardRenderer) lobby.findViewById(R.id.boardRenderer);
		// Robolectric provides no real surface, so the surface callbacks are run directly before
		// the board is drawn by hand.
		board.surfaceCreated(board.getHolder());
		board.surfaceDestroyed(board.getHolder());
		draw();
	}

	private void draw() {
		ShadowLooper.idleMainLooper();
		// Each draw paints onto a fresh 320x480 bitmap; tap() uses the letters' and tiles' pixel
		// positions, and draw() runs again after each tap.
		board.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	private void tap(Coordinates c) {
		long t = SystemClock.uptimeMillis();
		// The touch lands 2 pixels inside the top-left corner of the square; a down and an up 10
		// ms apart at that same point make a tap.
		board.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.getXPx() + 2, c.getYPx() + 2, 0));
		board.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, c.getXPx() + 2, c.getYPx() + 2, 0));
		draw();
	}

	private Letter inTray(String ch) {
		// Only letters still on the tray grid count, so a letter already placed is skipped; with
		// duplicate letters the first one in the list is returned.
		for (Letter l : lobby.getLettersTray())
			if (l.getCoords().getGrid() == BoardRenderer.GRID_TRAY && Letter.getChar(l.getType()).equals(ch))
				return l;
		fail("no " + ch + " in the tray");
		return null;
	}

	/**
	 * The first tap selects the tray letter and the second moves it onto the board tile at (x, y).
	 */
	private Letter place(String ch, int x, int y) {
		Letter l = inTray(ch);
		tap(l.getCoords());
		tap(lobby.getBoard().getTile(x, y).getCoords());
		return l;
	}

	/** Places a word's letters from the tray, across row 8 from column x. */
	private void placeWord(String word, int x) {
		// For example, placeWord("MOT", 7) puts M at (7, 8), O at (8, 8) and T at (9, 8).
		for (int i = 0; i < word.length(); i++)
			place(word.substring(i, i + 1), x + i, 8);
	}

	/**
	 * The name and action texts are joined with no separator, so expected rows are matched whole,
	 * e.g. "Hector joue MOT pour 8 points".
	 */
	private String turns(int position) {
		ListView list = (ListView) lobby.findViewById(R.id.listGameTurns);
		View row = row(list, position);
		return ((TextView) row.findViewById(R.id.playername)).getText().toString() + ((TextView) row.findViewById(R.id.action)).getText();
	}

	private void untilTurn(final int position, final String text) throws Exception {
		// The count check comes first, so turns() is never asked for a row the list does not have
		// yet.
		until(() -> ((ListView) lobby.findViewById(R.id.listGameTurns)).getAdapter().getCount() > position && turns(position).equals(text));
	}

	@Test
	public void gameTypesAndTheirHelp() throws Exception {
		serve();
		lobby = newUser("Abel").get();
		until(() -> spinner().getCount() == 2);
		assertEquals("Scrabblitz (60s/tour, 12min/partie)", spinner().getItemAtPosition(0));
		assertEquals("Solo (60s/tour, 10min/partie)", spinner().getItemAtPosition(1));
		click(lobby, R.id.spinnerGameTypeHelp);
		// The help button only opens a dialog titled "Types de partie"; its content is not
		// checked.
		untilDialog("Types de partie");
	}

	@Test
	public void searchThenCancel() throws Exception {
		serve();
		lobby = newUser("Berta").get();
		click(lobby, R.id.buttonSearchGame);
		untilText(lobby, R.id.textLobbySearchingLabel, "Recherche d'une partie, attente estimee: 00:30");
		assertEquals("Annuler la recherche (00:00)", text(lobby, R.id.buttonSearchGame));
		assertFalse(spinner().isEnabled());
		// The first tick, a second in, counts the clock's whole seconds: 00:02 when the search
		// began at the end of one.
		until(() -> text(lobby, R.id.buttonSearchGame).matches("Annuler la recherche \\(00:0[12]\\)"));
		// A second click on the same button cancels the search.
		click(lobby, R.id.buttonSearchGame);
		untilText(lobby, R.id.buttonSearchGame, "Chercher une partie");
		// Cancelling also clears the searching label and re-enables the game-type spinner.
		assertEquals("", text(lobby, R.id.textLobbySearchingLabel));
		assertTrue(spinner().isEnabled());
	}

	@Test
	public void readyCheckListsPlayersAndRefuseReturnsToLobby() throws Exception {
		serve();
		searchSolo("Cyril");
		AlertDialog check = untilDialog("Partie trouvee");
		RelativeLayout players = (RelativeLayout) check.findViewById(R.id.displayPlayers);
		// One row per player, the searcher first and Robot second; 1500 with -12/+12 is a new
		// player's rating and what a loss or a win changes it by.
		assertEquals(2, players.getChildCount());
		assertEquals("Cyril", ((TextView) players.getChildAt(0).findViewById(R.id.playername)).getText().toString());
		assertEquals("Robot", ((TextView) players.getChildAt(1).findViewById(R.id.playername)).getText().toString());
		assertEquals("1500 (-12/+12)", ((TextView) players.getChildAt(0).findViewById(R.id.playerelo)).getText().toString());
		check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		untilText(lobby, R.id.buttonSearchGame, "Chercher une partie");
		// The player status is 1 here after refusing, while it is 2 when the search resumes in the
		// crossing-refusal test.
		assertEquals(1, app().playerStatus());
	}

	@Test
	public void readyCheckNotifiesWhileAwayAndARefusalCancelsIt() throws Exception {
		serve();
		Peer dora = new Peer("Dora");
		searchScrabblitz("Emil");
		// The lobby is paused before the match is found, so the ready check arrives while the user
		// is away and shows as a notification.
		controller.pause();
		int game = matchWith(dora);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(notifications).size() == 1);
		assertEquals("Scrabblet: Votre partie est prete.",
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
		// Dora's answer waits with the ready check, and reaches the lobby in the same batch.
		dora.send(readyCheck(game, "done"));
		until(() -> received("<readycheck>done</readycheck>"));

		controller.resume();
		AlertDialog check = untilDialog("Partie trouvee");
		RelativeLayout players = (RelativeLayout) check.findViewById(R.id.displayPlayers);
		// No ready icon for Emil, who has not answered yet; Dora's icon is set because her "done"
		// reached the lobby.
		assertNull(((ImageView) players.getChildAt(0).findViewById(R.id.playerready)).getDrawable());
		assertNotNull(((ImageView) players.getChildAt(1).findViewById(R.id.playerready)).getDrawable());
		synchronized (server) {
			check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			controller.pause();
		}
		// Refusing removes the ready-check notification.
		until(() -> shadowOf(notifications).size() == 0);
		// The refusal is forwarded to the other player as "fail".
		dora.await("<readycheck>fail</readycheck>");
		dora.close();
	}

	@Test
	public void aRefusalThatCrossesTheOtherOnesGoesBackToTheSearch() throws Exception {
		serve();
		Peer gwen = new Peer("Gwen");
		searchScrabblitz("Hugo");
		int game = matchWith(gwen);
		AlertDialog check = untilDialog("Partie trouvee");
		controller.pause();
		gwen.send(readyCheck(game, "fail"));
		until(() -> received("<readycheck>fail</readycheck>"));
		// Hugo refuses too, once Gwen's refusal has come but before the lobby reads it.
		check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// On resume, the lobby reads Gwen's refusal after its own, and ends up searching again
		// rather than idle.
		controller.resume();
		untilText(lobby, R.id.buttonSearchGame, "Annuler la recherche");
		assertEquals(2, app().playerStatus());
		gwen.close();
	}

	/** The other player searches a Scrabblitz game, which matches this one; the game's id. */
	private static int matchWith(Peer other) throws Exception {
		// gametype 1 is the Scrabblitz search the other user is already running, so the server
		// matches the two.
		other.send("<lobby><matchmaking><search>true</search><gametype>1</gametype></matchmaking></lobby>");
		XMLEvent found = new XMLEvent();
		// The "readycheck" status line carries the match's game id under matchmaking/gameid.
		found.parseLine(other.await("<status>readycheck</status>"));
		return found.node("matchmaking").node("gameid").getInt();
	}

	private static String readyCheck(int game, String answer) {
		return "<lobby><matchmaking><gameid>" + game + "</gameid><readycheck>" + answer + "</readycheck></matchmaking></lobby>";
	}

	@Test
	public void gameStartShowsTheBoardAndReportsItLoaded() throws Exception {
		serve(BAG);
		searchSolo("Fanny");
		AlertDialog check = untilDialog("Partie trouvee");
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once accepted, both dialog buttons are disabled so that the answer cannot be sent twice.
		assertFalse(check.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertFalse(check.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
		until(() -> lobby.getLettersTray().size() == 7 && lobby.isPlayerTurn());
		assertFalse(check.isShowing());
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocBoard).getVisibility());
		List<GamePlayerInfos> players = lobby.getGamePlayerInfos();
		assertEquals("Fanny", players.get(0).getPlayername());
		assertEquals("Robot", players.get(1).getPlayername());
		assertTrue(players.get(0).isTurn());
		assertEquals(0, players.get(1).getScore());
		// The bag shrinks by the 14 letters drawn into the two trays; 4 is the length of the
		// "bag=" prefix.
		assertEquals(BAG.length() - 4 - 14, lobby.getLetterBagSize());
		// 600 seconds, within 2, matches Solo's 10 minutes per game.
		assertEquals(600, lobby.getTimeGame(), 2);
		// The seventh letter of the human's tray "MOTSAI?" is the joker.
		assertEquals("?", Letter.getChar(lobby.getLettersTray().get(6).getType()));
		assertTrue(lobby.findViewById(R.id.endTurn).isEnabled());
		board = (BoardRenderer) lobby.findViewById(R.id.boardRenderer);
		board.setWillNotDraw(false);
		draw();
		// Checked after the board's first draw: the app reports the game as loaded for game id 1.
		assertTrue(sent("<game><gameid>1</gameid><loadcheck>done</loadcheck></game>"));
	}

	@Test
	public void placedLettersAreCheckedAndMoved() throws Exception {
		serve(BAG);
		soloGame("Gaston");
		// Places M, O and T across row 8 from column 7.
		Letter m = place("M", 7, 8), o = place("O", 8, 8), t = place("T", 9, 8);
		assertEquals(BoardRenderer.GRID_BOARD, t.getCoords().getGrid());
		// Checking happens after the letters are placed, not during the tap, so the test waits for
		// the mark on the last letter.
		until(() -> t.wordChecked(Word.WORD_HORIZONTAL));
		assertTrue(m.wordCorrect(Word.WORD_HORIZONTAL) && t.wordLastChar(Word.WORD_HORIZONTAL));
		// The word ending on T is MOT, and its score here is 8, the same as the played turn later
		// reports.
		assertEquals(8, t.getWordGenerated(Word.WORD_HORIZONTAL).getScore());

		// Tapping a placed letter twice sends it back to the tray.
		tap(t.getCoords());
		tap(t.getCoords());
		assertEquals(BoardRenderer.GRID_TRAY, t.getCoords().getGrid());
		Letter s = place("S", 9, 8);
		until(() -> s.wordChecked(Word.WORD_HORIZONTAL));
		// "MOS", with S in T's place, is checked but not marked correct.
		assertFalse(s.wordCorrect(Word.WORD_HORIZONTAL));

		click(lobby, R.id.cleanBoard);
		assertEquals(BoardRenderer.GRID_TRAY, m.getCoords().getGrid());
		assertEquals(BoardRenderer.GRID_TRAY, o.getCoords().getGrid());
		// Both slots are read before the swap, to check that tapping one tray letter and then
		// another exchanges their positions.
		int mSlot = m.getCoords().getX(), aSlot = inTray("A").getCoords().getX();
		Letter a = inTray("A");
		tap(m.getCoords());
		tap(a.getCoords());
		assertEquals(aSlot, m.getCoords().getX());
		assertEquals(mSlot, a.getCoords().getX());

		place("T", 7, 8);
		Letter joker = place("?", 8, 8);
		Field jokers = BoardRenderer.class.getDeclaredField("jokerList");
		jokers.setAccessible(true);
		// The board's joker list is private, so it is read by reflection; its fifth entry sets the
		// joker to E, as the next assertion checks.
		tap(((List<Letter>) jokers.get(board)).get(4).getCoords());
		assertEquals(Letter.getType("E"), joker.getJoker());
		until(() -> joker.wordChecked(Word.WORD_HORIZONTAL) && joker.wordCorrect(Word.WORD_HORIZONTAL));
		// The word reads "TE" because getString uses the joker's chosen letter.
		assertEquals("TE", joker.getWordGenerated(Word.WORD_HORIZONTAL).getString());
	}

	@Test
	public void endTurnPlaysTheWordAndAWrongWordIsRefused() throws Exception {
		serve(BAG);
		soloGame("Hector");
		// "TOM" is placed in the same squares to get a word the server refuses.
		placeWord("TOM", 7);
		// press, so the disabled end-turn button is seen before the refusal comes back.
		press(lobby, R.id.endTurn);
		assertFalse(lobby.findViewById(R.id.endTurn).isEnabled());
		untilToast("Erreur: Un des mots joues n'est pas valide.");
		assertTrue(lobby.findViewById(R.id.endTurn).isEnabled());
		assertTrue(lobby.findViewById(R.id.resetTray).isEnabled());

		click(lobby, R.id.cleanBoard);
		placeWord("MOT", 7);
		click(lobby, R.id.endTurn);
		untilTurn(0, "Hector joue MOT pour 8 points");
		Letter played = lobby.getBoard().getTile(9, 8).getLetter();
		assertEquals("T", played.getChar());
		assertTrue(played.isRecent());
		// After the turn is played, the "recent" marks hold MOT, separate from the marks for words
		// being placed.
		until(() -> played.wordRecent(Word.WORD_HORIZONTAL) && played.recentLastChar(Word.WORD_HORIZONTAL));
		assertEquals(8, played.getRecentWordGenerated(Word.WORD_HORIZONTAL).getScore());
		assertEquals(8, lobby.getGamePlayerInfos().get(0).getScore());
		// The tray is refilled from the bag, so the new seventh letter is one of the E's.
		until(() -> lobby.getLettersTray().size() == 7 && Letter.getChar(lobby.getLettersTray().get(6).getType()).equals("E"));

		// Robot passes, which counts as its first of six allowed passes.
		untilTurn(1, "Robot passe son tour. [1/6]");
		until(() -> lobby.isPlayerTurn());
		// Ending a turn with nothing placed is a pass, counted the same way.
		click(lobby, R.id.endTurn);
		untilTurn(2, "Hector passe son tour. [1/6]");
	}

	@Test
	public void resetTraySwapsThePlacedLetters() throws Exception {
		serve(BAG);
		soloGame("Ines");
		placeWord("MO", 7);
		// With M and O on the board, resetting the tray exchanges them: "TSAI?" stays and two E's
		// come from the bag.
		click(lobby, R.id.resetTray);
		untilTurn(0, "Ines change ses lettres.");
		until(() -> !lobby.getLettersTray().isEmpty() && Letter.getChar(lobby.getLettersTray().get(5).getType()).equals("E"));
		assertEquals("TSAI?EE", lettersOf(lobby.getLettersTray()));
	}

	private static String lettersOf(List<Letter> tray) {
		StringBuilder sb = new StringBuilder();
		for (Letter l : tray)
			sb.append(Letter.getChar(l.getType()));
		return sb.toString();
	}

	@Test
	public void aTurnThatRunsOutSendsTheMoveInSilence() throws Exception {
		// "turn=1" makes the turn run out almost at once.
		serve(BAG, "turn=1");
		soloGame("Jean");
		// The wait redraws the board on each round as well as running the looper, until the
		// timed-out empty move is logged as sent.
		until(() -> {
			draw();
			return sent("<game><gameid>1</gameid><move><nb>0</nb><letters></letters></move><silence>true</silence></game>");
		});
		untilTurn(0, "Jean passe son tour. [1/6]");
	}

	@Test
	public void forfeitAsksThenEndsInDefeat() throws Exception {
		serve(BAG);
		soloGame("Karl");
		click(lobby, R.id.buttonForfait);
		// The negative answer keeps playing, and the forfeit button becomes usable again.
		untilDialog("Abandonner").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(lobby.findViewById(R.id.buttonForfait).isEnabled());
		click(lobby, R.id.buttonForfait);
		untilDialog("Abandonner").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		untilText(lobby, R.id.textGameEndResult, "Defaite");
		// A defeat costs the 12 points shown in the ready check: 1500 - 12 = 1488.
		assertEquals("Votre nouveau classement ELO: 1488", text(lobby, R.id.textGameEndELO));
		untilText(lobby, R.id.textLobbyInfoELO, "1488");
		click(lobby, R.id.buttonGameEndClose);
		assertEquals(View.GONE, lobby.findViewById(R.id.blocGameEnd).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.blocBoard).getVisibility());
	}

	@Test
	public void robotForfeitsAfterItsSixthPass() throws Exception {
		serve(BAG);
		soloGame("Lola");
		// Each round exchanges one placed letter, which the app logs at row 2n, and Robot's pass
		// follows at row 2n+1, e.g. row 1 for its first pass and row 11 for its sixth.
		for (int n = 0; n < 6; n++) {
			until(() -> lobby.isPlayerTurn() && lobby.findViewById(R.id.resetTray).isEnabled());
			draw();
			// A letter has to be on the board because resetTray exchanges only the placed letters.
			place(Letter.getChar(lobby.getLettersTray().get(0).getType()), 8, 8);
			click(lobby, R.id.resetTray);
			untilTurn(2 * n + 1, "Robot passe son tour. [" + (n + 1) + "/6]");
		}
		// Robot's sixth pass ends the game in the human's favour: 1500 + 12 = 1512.
		untilText(lobby, R.id.textGameEndResult, "Victoire !");
		assertEquals("Votre nouveau classement ELO: 1512", text(lobby, R.id.textGameEndELO));
	}

	@Test
	public void comingBackRestoresTheRunningGame() throws Exception {
		serve(BAG);
		soloGame("Marc");
		placeWord("MOT", 7);
		click(lobby, R.id.endTurn);
		untilTurn(0, "Marc joue MOT pour 8 points");
		controller.pause();
		// A fresh Lobby built after the pause restores the running game: the board, tray, scores
		// and turn clock come back, with player status 8.
		lobby = Robolectric.buildActivity(Lobby.class).setup().get();
		until(() -> lobby.getBoard().getTile(8, 8).getLetter().getType() == Letter.getType("O") && lobby.getLettersTray().size() == 7
				&& lobby.getGamePlayerInfos().size() == 2 && lobby.getGamePlayerInfos().get(0).getScore() == 8 && lobby.getTimeTurn() > 0);
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocBoard).getVisibility());
		assertEquals(8, app().playerStatus());
	}

	@Test
	public void anEmptyBagEndsTheGameWithTrayCosts() throws Exception {
		// The human draws TRAVAIL and Robot draws EESSTTU, which leaves the bag empty.
		serve("bag=TRAVAILEESSTTU");
		soloGame("Nora");
		placeWord("TRAVAIL", 5);
		click(lobby, R.id.endTurn);
		untilTurn(0, "Nora joue TRAVAIL pour 70 points");
		// Each of E, E, S, S, T, T and U is worth 1 in Letter's table, so Robot's remaining
		// letters cost 7 points and the other player gains those 7.
		untilTurn(1, "Robot perd 7 points de chevalet avec les lettres E, E, S, S, T, T et U");
		untilTurn(2, "Nora recupere 7 points de chevalet");
		untilText(lobby, R.id.textGameEndResult, "Victoire !");
	}
}
