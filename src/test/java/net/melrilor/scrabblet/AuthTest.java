package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private static void login(Auth auth, String name, String password) {
		type(auth, R.id.authLogin, name.toLowerCase() + "@test");
		type(auth, R.id.authPassword, password);
		click(auth, R.id.authButtonConnect);
	}

	@Test
	public void logInWrongThenRight() throws Exception {
		serve();
		// A Peer made with create = true registers Alice/secret and logs in; closing it leaves
		// only the account on the server for the app to use.
		new Peer("Alice", "secret", true).close();
		Auth auth = auth();
		SharedPreferences prefs = app().getSharedPreferences(Scrabblet.SCRABBLET_DATAS_AUTH, Context.MODE_PRIVATE);
		login(auth, "Alice", "wrong");
		// The server's answer comes through the link, so the test waits for the text instead of
		// checking it at once.
		untilText(auth, R.id.textAuthMessage, "Login ou mot de passe incorrect.");
		// After a refused login the button goes back to its connect label and stays usable for the
		// next attempt.
		assertEquals("Se connecter", text(auth, R.id.authButtonConnect));
		assertTrue(auth.findViewById(R.id.authButtonConnect).isEnabled());
		// Without the auto-login, the password is not kept.
		assertNull(prefs.getString("password", null));

		((android.widget.CheckBox) auth.findViewById(R.id.configAuthAuto)).setChecked(true);
		// This second attempt runs with the auto-login box ticked, which the assertions below
		// check the app saved.
		login(auth, "Alice", "secret");
		untilText(auth, R.id.textAuthMessage, "Vous etes maintenant identifie.");
		Lobby lobby = lobbyFrom(auth).get();
		assertEquals("Alice", text(lobby, R.id.textLobbyInfoPlayername));
		// The list of past logins keeps each address followed by a comma, so the test matches
		// "alice@test," as a substring.
		assertTrue(prefs.getString("oldemail", "").contains("alice@test,"));
		assertEquals("alice@test", prefs.getString("login", null));
		// The auto-login checked for this attempt is saved with it, and keeps the password.
		assertTrue(prefs.getBoolean("auto", false));
		assertEquals("secret", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("reco", false));
	}

	@Test
	public void connectCancelsALoginUnderWay() throws Exception {
		serve();
		new Peer("Bob", "secret", true).close();
		Auth auth = auth();
		synchronized (server) {
			login(auth, "Bob", "secret");
			// While a login is under way the connect button reads "Annuler"; a second click on it
			// cancels the login rather than starting another.
			assertEquals("Annuler", text(auth, R.id.authButtonConnect));
			assertEquals("Identification en cours.", text(auth, R.id.textAuthMessage));
			click(auth, R.id.authButtonConnect);
		}
		// Waits until the link status reads 5, the same value the ghost test waits for after the
		// server disconnects the app.
		until(() -> app().getLinkStatus() == 5);
		assertFalse(app().isAuthed);
		assertEquals("Se connecter", text(auth, R.id.authButtonConnect));
		// sent() scans the app's log for the "Out: " line, so the cancel is proven to have been
		// sent even though the server never answers it.
		assertTrue(sent("<daemon><disc>cancel</disc></daemon>"));
	}

	@Test
	public void createAccountChecksThenServerRefusalsThenDone() throws Exception {
		serve();
		new Peer("Carol", "secret", true).close();
		Auth auth = auth();
		// The first click only switches the form to account mode: the player-name field appears
		// and the connect button is hidden.
		click(auth, R.id.authButtonCreateAccount);
		assertEquals(View.VISIBLE, auth.findViewById(R.id.createAccountPlayername).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.authButtonConnect).getVisibility());
		// "Di" has 2 characters, one under the 3 minimum, so the app refuses it locally with the
		// length message.
		type(auth, R.id.createAccountPlayername, "Di");
		click(auth, R.id.authButtonCreateAccount);
		assertEquals("Le nom de votre Avatar doit faire entre 3 et 18 caracteres de long.", text(auth, R.id.textAuthMessage));
		type(auth, R.id.createAccountPlayername, "Dave");
		// "abc" has 3 characters, under the 5 minimum given in the message.
		type(auth, R.id.authPassword, "abc");
		click(auth, R.id.authButtonCreateAccount);
		assertEquals("Votre mot de passe doit faire entre 5 et 31 caracteres de long.", text(auth, R.id.textAuthMessage));
		type(auth, R.id.authPassword, "secret");
		// The confirmation differs only by the case of its last letter, and it is refused, so the
		// comparison is case-sensitive.
		type(auth, R.id.createAccountPasswordConfirm, "secreT");
		click(auth, R.id.authButtonCreateAccount);
		assertEquals("Veuillez verifier la confirmation de votre mot de passe.", text(auth, R.id.textAuthMessage));
		assertTrue(auth.findViewById(R.id.authButtonCreateAccount).isEnabled());

		type(auth, R.id.createAccountPasswordConfirm, "secret");
		// Each row pairs a login with the refusal the server sends. "dave" has no "@";
		// "carol@test" belongs to the account Carol's Peer made above; "dave@test" is paired with
		// the name "carol".
		String[][] refusals = { { "dave", "Cette adresse email n'est pas valide." }, { "carol@test", "Cette adresse email a deja un compte." },
				{ "dave@test", "Ce nom d'Avatar est deja pris." } };
		for (String[] r : refusals) {
			type(auth, R.id.authLogin, r[0]);
			// Only the last row uses the name "carol", so the first two refusals come from the
			// address alone. The lower-case "carol" is still refused as taken against "Carol".
			type(auth, R.id.createAccountPlayername, r[0].equals("dave@test") ? "carol" : "Dave");
			// press, not click, so the disabled button can be checked before the looper handles
			// the server's answer.
			press(auth, R.id.authButtonCreateAccount);
			assertFalse(auth.findViewById(R.id.authButtonCreateAccount).isEnabled());
			untilText(auth, R.id.textAuthMessage, r[1]);
			assertTrue(auth.findViewById(R.id.authButtonCreateAccount).isEnabled());
			assertTrue(auth.findViewById(R.id.authButtonCreateAccountCancel).isEnabled());
		}
		// The login left from the last row is "dave@test", so this final attempt is dave@test,
		// secret and Dave, which the server accepts and which opens the lobby.
		type(auth, R.id.createAccountPlayername, "Dave");
		click(auth, R.id.authButtonCreateAccount);
		assertEquals("Dave", text(lobbyFrom(auth).get(), R.id.textLobbyInfoPlayername));
	}

	@Test
	public void retrievePassword() throws Exception {
		serve();
		new Peer("Erin", "secret", true).close();
		Auth auth = auth();
		type(auth, R.id.authLogin, "erin@test");
		// press keeps the looper idle, so the button is seen disabled while the request is out.
		press(auth, R.id.authButtonRetreive);
		assertFalse(auth.findViewById(R.id.authButtonRetreive).isEnabled());
		untilText(auth, R.id.textAuthMessage, "Votre mot de passe a ete envoye par email");
		assertTrue(auth.findViewById(R.id.authButtonRetreive).isEnabled());
		// An address with no account, which the server refuses with its own message.
		type(auth, R.id.authLogin, "nobody@test");
		click(auth, R.id.authButtonRetreive);
		untilText(auth, R.id.textAuthMessage, "Aucun compte ne correspond a cette adresse email.");
		assertTrue(auth.findViewById(R.id.authButtonRetreive).isEnabled());
		assertTrue(auth.findViewById(R.id.authButtonConnect).isEnabled());
	}

	@Test
	public void newerClientOffersTheUpdateAndItsDownloadFails() throws Exception {
		// The "dl" option gives a download address that this test expects to fail, which ends in
		// the "Download error: " toast.
		serve("client=11", "dl=http://localhost:1/Scrabblet.apk");
		// With installs from outside the store allowed, the update dialog shows its direct
		// download button (updateDL), which the test then clicks.
		Settings.Global.putInt(app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Auth auth = auth();
		untilText(auth, R.id.textAuthVersionInfo, "Une nouvelle version est disponible");
		assertEquals(View.VISIBLE, auth.findViewById(R.id.authButtonUpdate).getVisibility());
		assertEquals("Mise a jour disponible", text(auth, R.id.authButtonUpdate));
		assertTrue(auth.findViewById(R.id.authButtonConnect).isEnabled());
		click(auth, R.id.authButtonUpdate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.updateMarket));
		assertNotNull(dialog.findViewById(R.id.editOption));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.updateDL).getVisibility());
		dialog.findViewById(R.id.updateDL).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: "));
	}

	@Test
	public void higherMinimumDeprecatesTheVersion() throws Exception {
		serve("client=11", "min=11");
		// The activity is built directly, because auth() waits for an enabled connect button that
		// a deprecated version never gets.
		Auth auth = org.robolectric.Robolectric.buildActivity(Auth.class).setup().get();
		untilText(auth, R.id.textAuthVersionInfo, "Cette version de Scrabblet n'est plus valide");
		// Waits for the link to come up, then idles the main looper so every posted message is
		// handled before the disabled buttons are checked.
		until(() -> app().getLinkStatus() >= 3);
		ShadowLooper.idleMainLooper();
		assertFalse(auth.findViewById(R.id.authButtonConnect).isEnabled());
		assertFalse(auth.findViewById(R.id.authButtonCreateAccount).isEnabled());
		// The app also refuses to authenticate through authIt while its version is below the
		// server's minimum.
		assertFalse(app().authIt(true));
	}

	@Test
	public void higherSubversionShowsTheQuickUpdate() throws Exception {
		// Only the subversion is raised here, which shows the quick-update button and keeps the
		// full-update button hidden.
		serve("subversion=92");
		Settings.Global.putInt(app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Auth auth = auth();
		untilText(auth, R.id.textAuthVersionInfo, "Une mise a jour minime est disponible en telechargement rapide.");
		assertEquals(View.VISIBLE, auth.findViewById(R.id.authButtonQuickUpdate).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.authButtonUpdate).getVisibility());
	}

	@Test
	public void ghostStopsTheAutoLogin() throws Exception {
		serve();
		Auth auth = auth();
		((android.widget.CheckBox) auth.findViewById(R.id.configAuthAuto)).setChecked(true);
		// The app creates Frank's account with auto-login ticked and logs in; the Peer made after
		// it then logs in with the same account.
		click(auth, R.id.authButtonCreateAccount);
		type(auth, R.id.authLogin, "frank@test");
		type(auth, R.id.authPassword, "secret");
		type(auth, R.id.createAccountPasswordConfirm, "secret");
		type(auth, R.id.createAccountPlayername, "Frank");
		click(auth, R.id.authButtonCreateAccount);
		lobbyFrom(auth);
		// create = false: the Peer only logs in as Frank, and the server then disconnects the app
		// with GHOST.
		new Peer("Frank", "secret", false);
		untilText(auth, R.id.textAuthMessage, "Deconnecte par le serveur: GHOST");
		// Being disconnected this way also turns the auto-login setting off, so the app does not
		// log back in on its own.
		assertFalse(app().getConfigBoolean(Scrabblet.CONFIG_AUTH_AUTO));
		until(() -> app().getLinkStatus() == 5);
		assertFalse(app().isAuthed);
	}

	@Test
	public void quitSendsDiscQuit() throws Exception {
		serve();
		Auth auth = auth();
		// The options menu is built by hand on a RoboMenu, and its quit item is selected directly.
		RoboMenu menu = new RoboMenu(auth);
		auth.onCreateOptionsMenu(menu);
		auth.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertTrue(sent("<daemon><disc>quit</disc></daemon>"));
		// Quitting both sends the disconnect line and finishes the activity.
		assertTrue(auth.isFinishing());
	}
}
