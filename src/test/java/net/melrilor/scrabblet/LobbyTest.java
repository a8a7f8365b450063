/*
 * Robolectric tests that drive the Lobby activity against the server that serve() starts before
 * each test. Each test builds a lobby for a new account through newUser(). Some tests also create
 * Peer users, which send raw lines to the server and await lines from it. A test acts through
 * views, context menus and direct calls such as onContextItemSelected or launchGroup. It then
 * waits with until(), untilRows(), untilText() or untilToast() for the asynchronous answer to
 * reach the screen. Every Peer opened in a test is closed at its end.
 */
package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	/**
	 * Set by each test before any helper below runs; the helpers read their views from it.
	 */
	private Lobby lobby;

	@Before
	public void setUp() throws Exception {
		serve();
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private ListView list(int id) {
		return (ListView) lobby.findViewById(id);
	}

	/**
	 * Reads the text of one child view of the row that row() gives for that list position.
	 */
	private String rowText(int listId, int position, int id) {
		return ((TextView) row(list(listId), position).findViewById(id)).getText().toString();
	}

	/**
	 * Waits on the adapter's row count, not on the visible children, so rows that arrive later
	 * from the server are counted once the adapter has them.
	 */
	private void untilRows(final int listId, final int count) throws Exception {
		until(() -> list(listId).getAdapter().getCount() == count);
	}

	@Test
	public void statsFillTheHeader() throws Exception {
		// The expected values are those of a fresh account: ELO 1500, level 1 with 0 of 100 XP,
		// and this user as the only one online.
		lobby = newUser("Hugo").get();
		assertEquals("Hugo", text(lobby, R.id.textLobbyInfoPlayername));
		assertEquals("1500", text(lobby, R.id.textLobbyInfoELO));
		assertEquals("Level: 1 - XP: 0 / 100", text(lobby, R.id.textLobbyInfoLevel));
		assertEquals(100, ((ProgressBar) lobby.findViewById(R.id.progressLevel)).getMax());
		assertEquals("En ligne: 1", text(lobby, R.id.textLobbyStatsOnline));
		assertEquals("Dans une partie: 0", text(lobby, R.id.textLobbyStatsIngame));
	}

	@Test
	public void newsOpenAsHtmlAndGoBack() throws Exception {
		lobby = newUser("Iris").get();
		// Two news rows must arrive before the first one can be clicked.
		untilRows(R.id.listNews, 2);
		assertEquals("Bienvenue", rowText(R.id.listNews, 0, R.id.title));
		// Opening an item swaps the list and matchmaking blocks for the detail block. The back
		// action restores all three.
		list(R.id.listNews).performItemClick(row(list(R.id.listNews), 0), 0, 0);
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocDetailNews).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.blocListNews).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.blocMatchMaking).getVisibility());
		assertEquals("Bienvenue", text(lobby, R.id.detailNewsTitle));
		CharSequence content = ((TextView) lobby.findViewById(R.id.detailNewsContent)).getText();
		assertEquals("Scrabblet ouvre ses portes.", content.toString());
		// Characters 0 to 9 span "Scrabblet", the bold word of the rendered HTML. If no bold span
		// is found there, bold[0] fails with an index error.
		StyleSpan[] bold = ((Spanned) content).getSpans(0, 9, StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		click(lobby, R.id.blocNewsActionBack2);
		assertEquals(View.GONE, lobby.findViewById(R.id.blocDetailNews).getVisibility());
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocListNews).getVisibility());
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.blocMatchMaking).getVisibility());
	}

	@Test
	public void playerSearchErrorsThenResults() throws Exception {
		Peer jules = new Peer("Jules");
		lobby = newUser("Kate").get();
		// "Ju" has two characters, one under the three that a search needs.
		type(lobby, R.id.searchPlayer, "Ju");
		press(lobby, R.id.searchPlayerButton);
		// The button stays disabled from the press until the error toast comes back, then is
		// enabled again.
		assertFalse(lobby.findViewById(R.id.searchPlayerButton).isEnabled());
		untilToast("Erreur: La recherche demande au moins 3 caracteres.");
		assertTrue(lobby.findViewById(R.id.searchPlayerButton).isEnabled());
		// "Zorro" is long enough but matches no user, so a second, different error toast follows.
		type(lobby, R.id.searchPlayer, "Zorro");
		click(lobby, R.id.searchPlayerButton);
		untilToast("Erreur: Aucun joueur ne correspond a cette recherche.");
		// Lowercase "jul" still finds "Jules", so the match ignores case and needs only part of
		// the name.
		type(lobby, R.id.searchPlayer, "jul");
		click(lobby, R.id.searchPlayerButton);
		untilRows(R.id.listFriendSearchResult, 1);
		assertEquals("Jules", rowText(R.id.listFriendSearchResult, 0, R.id.playername));
		assertEquals("En ligne", rowText(R.id.listFriendSearchResult, 0, R.id.status));
		// The context menu of a search result holds exactly two entries. item() finds each one by
		// its title.
		List<MenuItem> menu = contextMenu(lobby, list(R.id.listFriendSearchResult), 0);
		assertEquals(2, menu.size());
		item(menu, "Rajouter dans votre liste d'amis");
		item(menu, "Inviter a une partie");
		jules.close();
	}

	@Test
	public void friendsAskAcceptAndRemove() throws Exception {
		Peer leo = new Peer("Leo"), mia = new Peer("Mia");
		lobby = newUser("Nina").get();
		// Mia has to address her friend request to Nina by user id, so the id is read from the app
		// after login.
		int me = app().getUID();
		type(lobby, R.id.searchPlayer, "Leo");
		click(lobby, R.id.searchPlayerButton);
		untilRows(R.id.listFriendSearchResult, 1);
		lobby.onContextItemSelected(item(contextMenu(lobby, list(R.id.listFriendSearchResult), 0), "Rajouter dans votre liste d'amis"));
		untilRows(R.id.listFriends, 1);
		assertEquals("Demande en cours", rowText(R.id.listFriends, 0, R.id.status));
		// Leo receives Nina's own infos with the status her request gives on his side, 2. After an
		// acceptance the status becomes 3, and after a removal it becomes 0.
		leo.await("<username>Nina</username><elo>1500</elo><level>1</level><online>true</online></infos><status>2</status>");

		// A request from Mia is added as a second row, at index 1 after Leo, with the status that
		// asks Nina to confirm.
		mia.send("<friend><action>add</action><userid>" + me + "</userid></friend>");
		untilRows(R.id.listFriends, 2);
		assertEquals("Mia", rowText(R.id.listFriends, 1, R.id.playername));
		assertEquals("Confirmer la demande", rowText(R.id.listFriends, 1, R.id.status));
		// Accepting turns Mia's row into a full friend shown as online, and Mia is told status 3.
		lobby.onContextItemSelected(item(contextMenu(lobby, list(R.id.listFriends), 1), "Accepter la requete d'ajout"));
		until(() -> rowText(R.id.listFriends, 1, R.id.status).equals("En ligne"));
		mia.await("<username>Nina</username><elo>1500</elo><level>1</level><online>true</online></infos><status>3</status>");

		// Removing Mia leaves Leo alone at row 0, and Mia is sent status 0.
		lobby.onContextItemSelected(item(contextMenu(lobby, list(R.id.listFriends), 1), "Supprimer de votre liste d'amis"));
		untilRows(R.id.listFriends, 1);
		assertEquals("Leo", rowText(R.id.listFriends, 0, R.id.playername));
		mia.await("<status>0</status>");
		leo.close();
		mia.close();
	}

	@Test
	public void broadcastToastsAndVibrates() throws Exception {
		lobby = newUser("Oscar").get();
		server.broadcast("Maintenance a midi");
		untilToast("Broadcast: Maintenance a midi");
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) lobby.getSystemService(android.content.Context.VIBRATOR_SERVICE));
		// The vibration length the shadow recorded must equal the app's broadcast delay.
		assertEquals(Scrabblet.VIBRATOR_DELAY_BROADCAST, vibrator.getMilliseconds());
	}

	/**
	 * A new account gets a first achievement as soon as the lobby opens, and it appears as a popup
	 * dialog.
	 */
	@Test
	public void achievementPopupShowsThenLetsTheNextThrough() throws Exception {
		lobby = newUser("Paul").get();
		final Dialog[] shown = new Dialog[1];
		// Only a shown dialog whose base context is this lobby and that holds the achievement
		// layout is kept. Any other dialog shown during the test is skipped.
		until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (((ContextWrapper) d.getContext()).getBaseContext() == lobby && d.findViewById(R.id.achievement_layout) != null)
					shown[0] = d;
			return shown[0] != null;
		});
		final Dialog popup = shown[0];
		// While the popup is up, the app reports an achievement in progress, which holds back any
		// further popup.
		assertTrue(app().concurrentAchievement());
		assertEquals("Nouvel Accomplissement", ((TextView) popup.findViewById(R.id.achievement_label)).getText().toString());
		// The title is polled rather than asserted, since it may be filled in after the dialog is
		// shown.
		until(() -> ((TextView) popup.findViewById(R.id.achievement_title)).getText().toString().equals("Premier pas"));
		assertEquals("Se connecter pour la premiere fois.", ((TextView) popup.findViewById(R.id.achievement_text)).getText().toString());
		assertNotNull(((ImageView) popup.findViewById(R.id.achievement_image)).getDrawable());
		popup.findViewById(R.id.achievement_layout).performClick();
		// Runs the main-thread work queued by the click, so the dismissal and the cleared flag are
		// in place before the asserts.
		ShadowLooper.idleMainLooper();
		assertFalse(popup.isShowing());
		assertFalse(app().concurrentAchievement());
	}

	@Test
	public void groupLedFromTheLobby() throws Exception {
		Peer quinn = new Peer("Quinn");
		lobby = newUser("Rose").get();
		type(lobby, R.id.searchPlayer, "Quinn");
		click(lobby, R.id.searchPlayerButton);
		untilRows(R.id.listFriendSearchResult, 1);
		// Inviting from a search result makes Rose the group leader and sends Quinn an "invited"
		// line with her id and name.
		lobby.onContextItemSelected(item(contextMenu(lobby, list(R.id.listFriendSearchResult), 0), "Inviter a une partie"));
		quinn.await("<action>invited</action><infos><id>" + app().getUID() + "</id><username>Rose</username>");
		// Row 0 is the leader and row 1 the invitee. The launch button stays disabled until every
		// other member is ready.
		untilRows(R.id.listMMPlayers, 2);
		assertEquals("Leader du groupe", rowText(R.id.listMMPlayers, 0, R.id.status));
		assertEquals("Invitation envoyee", rowText(R.id.listMMPlayers, 1, R.id.status));
		assertEquals("Lancer la partie", text(lobby, R.id.buttonSearchGame));
		assertFalse(lobby.findViewById(R.id.buttonSearchGame).isEnabled());

		quinn.send("<lobby><matchinvit><action>accept</action></matchinvit></lobby>");
		until(() -> rowText(R.id.listMMPlayers, 1, R.id.status).equals("Ce joueur n'est pas pret"));
		// launchGroup() is called directly because the button is still disabled. This lets the
		// server's refusal for an unready member be seen.
		lobby.launchGroup();
		untilToast("Erreur: Tous les joueurs ne sont pas prets.");

		quinn.send("<lobby><matchinvit><ready>true</ready></matchinvit></lobby>");
		until(() -> rowText(R.id.listMMPlayers, 1, R.id.status).equals("Ce joueur est pret"));
		assertTrue(lobby.findViewById(R.id.buttonSearchGame).isEnabled());
		// With Quinn ready, the launch sends everyone a ready check and shows the "Partie trouvee"
		// dialog.
		click(lobby, R.id.buttonSearchGame);
		quinn.await("<status>readycheck</status>");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Partie trouvee", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The negative button refuses the ready check, and Quinn is told that it failed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		quinn.await("<readycheck>fail</readycheck>");

		// Once Quinn leaves, Rose leads a group of one. The button is enabled again, but a launch
		// is refused for lack of players.
		quinn.send("<lobby><matchinvit><action>remove</action><userid>" + quinn.id + "</userid></matchinvit></lobby>");
		untilRows(R.id.listMMPlayers, 1);
		until(() -> lobby.findViewById(R.id.buttonSearchGame).isEnabled());
		click(lobby, R.id.buttonSearchGame);
		untilToast("Erreur: Il n'y a pas assez de joueurs dans le groupe.");
		// Disbanding from the leader's own row empties the group list.
		lobby.onContextItemSelected(item(contextMenu(lobby, list(R.id.listMMPlayers), 0), "Disband le groupe"));
		untilRows(R.id.listMMPlayers, 0);
		quinn.close();
	}

	@Test
	public void groupJoinedByInvitation() throws Exception {
		Peer sam = new Peer("Sam");
		lobby = newUser("Tina").get();
		int me = app().getUID();
		// Sam invites Tina by her id. The first invitation is declined through the dialog's
		// negative button.
		sam.send("<lobby><matchinvit><action>add</action><userid>" + me + "</userid></matchinvit></lobby>");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invitation", shadowOf(invitation).getTitle().toString());
		invitation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The decline reaches Sam as Tina's infos with status 5, and Tina's group list stays
		// empty.
		sam.await("<id>" + me + "</id><username>Tina</username><elo>1500</elo><level>1</level><online>true</online></infos><status>5</status>");
		untilRows(R.id.listMMPlayers, 0);

		sam.send("<lobby><matchinvit><action>add</action><userid>" + me + "</userid></matchinvit></lobby>");
		// The earlier dialog stays the latest one until a new one opens, so the wait requires a
		// different dialog that is showing.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != invitation && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After joining, the button reads "Ready" and Tina's row, at index 1 behind the leader,
		// says she is not ready.
		untilText(lobby, R.id.buttonSearchGame, "Ready");
		assertEquals("Ce joueur n'est pas pret", rowText(R.id.listMMPlayers, 1, R.id.status));
		click(lobby, R.id.buttonSearchGame);
		// Clicking toggles the label to "Not Ready" and reports status 4 to Sam.
		untilText(lobby, R.id.buttonSearchGame, "Not Ready");
		sam.await("<status>4</status>");
		// Sam leads the group, so his leaving clears Tina's group and returns the button to its
		// search label.
		sam.send("<lobby><matchinvit><action>remove</action><userid>" + sam.id + "</userid></matchinvit></lobby>");
		untilRows(R.id.listMMPlayers, 0);
		untilText(lobby, R.id.buttonSearchGame, "Chercher une partie");
		sam.close();
	}

	@Test
	public void disconnectGoesBackToAuthAndQuitSendsQuit() throws Exception {
		lobby = newUser("Ugo").get();
		RoboMenu menu = new RoboMenu(lobby);
		lobby.onCreateOptionsMenu(menu);
		// Disconnecting sends "done", turns off automatic login and starts Auth. Each step is
		// asserted in that order.
		lobby.onOptionsItemSelected(menu.findItem(R.id.disc));
		assertTrue(sent("<daemon><disc>done</disc></daemon>"));
		assertFalse(app().getConfigBoolean(Scrabblet.CONFIG_AUTH_AUTO));
		until(() -> {
			android.content.Intent next = shadowOf(lobby).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Auth.class.getName());
		});
		// Quit is taken from the same menu and sends "quit" instead of "done".
		lobby.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertTrue(sent("<daemon><disc>quit</disc></daemon>"));
	}
}
