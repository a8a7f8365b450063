package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android would run it, on Robolectric: the scrabd stand-in, then the
 * Scrabblet application and its launcher Auth, where a new user makes an account and reaches the
 * Lobby. Each screen's texts are printed. Run alone: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		serve();
		Auth auth = auth();
		untilText(auth, R.id.textAuthWordCompareSize, "Mots valides");
		show("Auth", auth, R.id.textAuthVersionClient, R.id.textAuthVersionDaemon, R.id.textAuthWordCompareSize,
				R.id.authButtonConnect, R.id.authButtonCreateAccount, R.id.authButtonRetreive);
		Lobby lobby = newUser(System.getProperty("player", "Joueur")).get();
		show("Lobby", lobby, R.id.textLobbyInfoPlayername, R.id.textLobbyInfoELO, R.id.textLobbyInfoLevel,
				R.id.textLobbyStatsOnline, R.id.textLobbyStatsIngame, R.id.buttonSearchGame, R.id.textLobbyWordCompareSize);
		stop();
	}

	private static void show(String screen, Activity a, int... ids) {
		System.out.println("== " + screen);
		for (int id : ids)
			System.out.println("  " + a.getResources().getResourceEntryName(id) + ": " + text(a, id));
	}
}
