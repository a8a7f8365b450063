/*
 * Robolectric checks that need no login. Auth shows the client version at once and the word-list
 * count once the list is loaded. Lobby lays out its blocks and options menu when started directly.
 * Error codes give their texts. Each test ends with detach().
 */
package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		detach();
	}

	@Test
	public void authShowsVersionThenWordCount() throws Exception {
		Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
		assertEquals("Scrabblet 1.0.91 (ECRIVONS)", text(auth, R.id.textAuthVersionClient));
		// The count is shown only after the list finishes loading, so the test waits for the text,
		// then reads the same 437 from the app's list.
		untilText(auth, R.id.textAuthWordCompareSize, "Mots valides : 437");
		assertEquals(437, app().getWordCompare().getSize());
		assertEquals(View.GONE, auth.findViewById(R.id.createAccountPlayername).getVisibility());
	}

	@Test
	public void lobbyOpensWithBlocksAndMenu() throws Exception {
		Lobby lobby = Robolectric.buildActivity(Lobby.class).setup().get();
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocPlayerInfos).getVisibility());
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocMatchMaking).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.blocBoard).getVisibility());
		assertEquals("Chercher une partie", text(lobby, R.id.buttonSearchGame));
		RoboMenu menu = new RoboMenu(lobby);
		lobby.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.disc));
		assertNotNull(menu.findItem(R.id.quit));
	}

	@Test
	public void errorCodesReadTheirTextsAndUnknownOnesTheirNumber() {
		// Code 3306 has a text. Code 4242 has none, so the line falls back to a message that
		// carries the number.
		assertEquals("Le groupe est complet.", Errors.getErrorLine(app().getResources(), 3306, "", "", "", ""));
		assertEquals("Erreur inconnue (code 4242).", Errors.getErrorLine(app().getResources(), 4242, "", "", "", ""));
		// isGameTurnError accepts 5521 and rejects 3336.
		assertTrue(new Errors().isGameTurnError(5521));
		assertFalse(new Errors().isGameTurnError(3336));
	}
}
