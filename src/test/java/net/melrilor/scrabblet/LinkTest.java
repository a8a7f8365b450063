/*
 * Robolectric checks of the live link between the app and the server that serve() starts before
 * each test and stop() ends after it. One test covers the version and challenge handshake on Auth,
 * and the other covers the ping and pong round trip.
 */
package net.melrilor.scrabblet;

import static net.melrilor.scrabblet.Harness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	@Before
	public void setUp() throws Exception {
		serve();
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void versionThenChallengeEnablesConnect() throws Exception {
		Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
		untilText(auth, R.id.textAuthVersionDaemon, "Scrabd v1.0");
		until(() -> auth.findViewById(R.id.authButtonConnect).isEnabled());
		assertEquals("", text(auth, R.id.textAuthMessage));
	}

	@Test
	public void pingIsAnsweredWithTheSameValue() throws Exception {
		auth();
		// pingAll gives the value it sent to every client. The pong comes back over the socket
		// later, so the test polls until the last pong equals that value instead of asserting at
		// once.
		int n = server.pingAll();
		until(() -> String.valueOf(n).equals(server.lastPong()));
	}
}
