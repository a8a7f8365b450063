package net.melrilor.scrabblet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.XMLEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import scrabd.Scrabd;

/** Starts the scrabd stand-in for a test, points the app at it and drives the app's screens. */
public class Harness {
	public static Scrabd server;

	public static Scrabblet app() {
		return (Scrabblet) RuntimeEnvironment.getApplication();
	}

	/** A fresh stand-in on a free port, with the given options; the app's link connects to it. */
	public static Scrabd serve(String... options) throws IOException {
		List<String> args = new ArrayList<String>();
		args.add("port=0");
		Collections.addAll(args, options);
		server = new Scrabd(args.toArray(new String[0])).start();
		System.setProperty("scrabd.host", "localhost");
		Scrablib.SCRABD_PORT_FRENCH = server.port();
		return server;
	}

	public static void stop() throws Exception {
		app().disconnect("quit");
		server.stop();
		detach();
	}

	/**
	 * Ends what the test's app hands on, as its screens' pause would: its link is switched off for
	 * good with the app's own switch, so that it never reaches the next test's stand-in, and its
	 * screens' handlers are unset, so that its timers' late messages (an achievement 5 s after a
	 * lobby opens) wait in the app's queue. It then waits out the link's 100 ms read loop: what was
	 * posted by then is dropped with this test's main looper.
	 */
	public static void detach() throws Exception {
		Field link = Scrabblet.class.getDeclaredField("link");
		link.setAccessible(true);
		((Link) link.get(app())).set(false);
		app().unsetHandler(Scrabblet.HANDLER_AUTH);
		app().unsetHandler(Scrabblet.HANDLER_LOBBY);
		Thread.sleep(300);
	}

	/** Runs the main looper until the condition holds, for 30 s at most. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Scrabblet");
		for (ShadowLog.LogItem l : logs.subList(Math.max(0, logs.size() - 25), logs.size()))
			System.out.print("DEBUG " + l.msg);
		fail("condition not reached");
	}

	public static void untilText(final Activity a, final int id, final String text) throws Exception {
		until(() -> text(a, id).contains(text));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A click, with no wait: what the click itself does, before any answer is handled. */
	public static void press(Activity a, int id) {
		if (!a.findViewById(id).performClick())
			fail("not clickable: " + a.getResources().getResourceEntryName(id));
	}

	public static void click(Activity a, int id) {
		press(a, id);
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Whether the app's log shows this line sent. */
	public static boolean sent(String line) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Scrabblet"))
			if (item.msg.contains("Out: " + line))
				return true;
		return false;
	}

	/** Whether the app's log shows a line received with this text. */
	public static boolean received(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Scrabblet"))
			if (item.msg.contains("In: ") && item.msg.contains(text))
				return true;
		return false;
	}

	public static void untilToast(final String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The row a list shows at a position. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The context menu a row opens, its items carrying the row's menu info as Android's do. */
	public static List<MenuItem> contextMenu(Activity a, ListView list, int position) {
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(row(list, position), position, list.getAdapter().getItemId(position));
		final List<MenuItem> items = new ArrayList<MenuItem>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(Harness.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						RoboMenuItem item = new RoboMenuItem((Integer) args[1]) {
							@Override
							public ContextMenuInfo getMenuInfo() {
								return info;
							}
						};
						item.setTitle((CharSequence) args[3]);
						items.add(item);
						return item;
					}
					return method.getReturnType().isInstance(proxy) ? proxy : null;
				});
		a.onCreateContextMenu(menu, list, info);
		return items;
	}

	public static MenuItem item(List<MenuItem> items, String title) {
		for (MenuItem i : items)
			if (i.getTitle().toString().equals(title))
				return i;
		fail("no menu item " + title);
		return null;
	}

	/** Auth, connected to the stand-in and ready for a login. */
	public static Auth auth() throws Exception {
		final Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
		until(() -> app().getLinkStatus() >= 3 && auth.findViewById(R.id.authButtonConnect).isEnabled());
		return auth;
	}

	/** A new user: an account made on Auth, which logs in and opens the Lobby. */
	public static ActivityController<Lobby> newUser(String name) throws Exception {
		Auth auth = auth();
		click(auth, R.id.authButtonCreateAccount);
		type(auth, R.id.authLogin, name.toLowerCase() + "@test");
		type(auth, R.id.authPassword, "secret");
		type(auth, R.id.createAccountPasswordConfirm, "secret");
		type(auth, R.id.createAccountPlayername, name);
		click(auth, R.id.authButtonCreateAccount);
		return lobbyFrom(auth);
	}

	public static ActivityController<Lobby> lobbyFrom(final Auth auth) throws Exception {
		until(() -> app().isAuthed);
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(auth).getNextStartedActivity()) != null);
		ActivityController<Lobby> lobby = Robolectric.buildActivity(Lobby.class, next[0]).setup();
		until(() -> text(lobby.get(), R.id.textLobbyStatsOnline).length() > 0);
		return lobby;
	}

	/** Another player's device: a plain socket that speaks the protocol. */
	public static class Peer {
		final Socket socket;
		final PrintWriter out;
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		public int id;

		public Peer(String name) throws Exception {
			this(name, "pw", true);
		}

		/** Logs in as name (name@test), after making that account when asked. */
		public Peer(String name, String password, boolean create) throws Exception {
			socket = new Socket("localhost", server.port());
			out = new PrintWriter(socket.getOutputStream(), true);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					String line;
					while ((line = in.readLine()) != null)
						lines.add(line);
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			String login = name.toLowerCase() + "@test";
			if (create) {
				send("<daemon><newaccount>" + XMLEvent.generate("login", login, true) + XMLEvent.generate("password", password, true)
						+ XMLEvent.generate("username", name, true) + "</newaccount></daemon>");
				await("<newaccount>done");
			}
			XMLEvent challenge = new XMLEvent();
			challenge.parseLine(await("<challenge>"));
			send("<daemon><auth>" + XMLEvent.generate("login", login, true) + XMLEvent.generate("password",
					Auth.hashIt(password, challenge.node("auth").node("challenge").getString()), true) + "</auth></daemon>");
			XMLEvent auth = new XMLEvent();
			auth.parseLine(await("<userid>"));
			id = auth.node("auth").node("userid").getInt();
		}

		public void send(String line) {
			out.println(line);
		}

		/** The first line received that contains the text, waiting for it while the app's looper runs. */
		public String await(final String text) throws Exception {
			final String[] found = new String[1];
			until(() -> {
				synchronized (lines) {
					for (String l : lines)
						if (l.contains(text)) {
							found[0] = l;
							lines.remove(l);
							return true;
						}
				}
				return false;
			});
			return found[0];
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
