/*
 * Stand-in for scrabd, the game's server that Scrabblet talks to. The real server is not rebuilt:
 * this plain replacement answers the app's lines as the README's section on the stand-in
 * describes, from what it is sent and from its own in-memory state. It listens on the loopback
 * address only.
 */
package scrabd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.melrilor.scrablib.Board;
import net.melrilor.scrablib.ErrorCodes;
import net.melrilor.scrablib.Friend;
import net.melrilor.scrablib.GameTurn;
import net.melrilor.scrablib.GameTypes;
import net.melrilor.scrablib.Letter;
import net.melrilor.scrablib.MMInvitation;
import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.Word;
import net.melrilor.scrablib.WordCompare;
import net.melrilor.scrablib.WordFinder;
import net.melrilor.scrablib.XMLEvent;

public class Scrabd {

	/** The French bag: each letter with its count; '?' is the joker. */
	private static final String BAG_FR = "A9B2C2D3E15F2G2H2I8J1K1L5M3N6O6P2Q1R6S6T6U6V2W1X1Y1Z1?2";
	private static final int ELO_STEP = 12;
	private static final int IDLE_PING_SECONDS = 20;

	private final Map<String, String> options = new HashMap<String, String>();
	private final List<Account> accounts = new ArrayList<Account>();
	private final List<Client> clients = new ArrayList<Client>();
	private final List<Client> queue = new ArrayList<Client>();
	private final Map<Integer, Game> games = new HashMap<Integer, Game>();
	private final WordCompare words = new WordCompare();
	private final Random random = new Random();
	private final Timer timer = new Timer("scrabd-timer", true);
	private final Account robot;
	private ServerSocket server;
	private int nextGameId = 1;
	private int pingCount = 0;
	private String lastPong = null;

	class Account {
		int id;
		String login, password, username;
		int elo = 1500, level = 1, xp = 0;
		boolean welcomed = false;
		Client client;
		Game game;
		Group group;
		final Map<Integer, Integer> friends = new HashMap<Integer, Integer>();
	}

	class Group {
		Account leader;
		int gametype = GameTypes.GAMETYPE_BLITZ;
		final Map<Account, Integer> status = new LinkedHashMap<Account, Integer>();
	}

	class Game {
		int id, type;
		GameTypes.GameType rules;
		final List<Account> players = new ArrayList<Account>();
		final Map<Account, List<String>> trays = new HashMap<Account, List<String>>();
		final Map<Account, Integer> scores = new HashMap<Account, Integer>();
		final Map<Account, Integer> passes = new HashMap<Account, Integer>();
		final List<Account> ready = new ArrayList<Account>();
		final List<String> bag = new ArrayList<String>();
		final Board board = new Board(15);
		boolean running = false, first = true;
		int turn = 0, turnTime;
		long turnStart, gameStart;
	}

	class Client extends Thread {
		final Socket socket;
		final PrintWriter out;
		String challenge;
		Account account;
		int searching = 0;
		long lastIn = System.currentTimeMillis();

		Client(Socket s) throws IOException {
			socket = s;
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
		}

		synchronized void send(String line) {
			out.print(line + "\n");
			out.flush();
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					lastIn = System.currentTimeMillis();
					XMLEvent xml = new XMLEvent();
					xml.parseLine(line);
					synchronized (Scrabd.this) {
						receive(this, xml);
					}
				}
			} catch (IOException e) {
			}
			synchronized (Scrabd.this) {
				close(this);
			}
		}
	}

	public Scrabd(String... args) {
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq > 0)
				options.put(a.substring(0, eq), a.substring(eq + 1));
		}
		words.generateList(option("words", "src/main/assets/liste_fr.txt"));
		robot = newAccount("robot@scrabd", UUID.randomUUID().toString(), "Robot");
	}

	private String option(String name, String fallback) {
		return options.containsKey(name) ? options.get(name) : fallback;
	}

	/** Opens the listening socket (port 0 takes a free one) and starts accepting. */
	public Scrabd start() throws IOException {
		server = new ServerSocket(Integer.parseInt(option("port", String.valueOf(Scrablib.SCRABD_PORT_FRENCH))), 50,
				InetAddress.getLoopbackAddress());
		Thread accept = new Thread("scrabd-accept") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Client c = new Client(server.accept());
						synchronized (Scrabd.this) {
							clients.add(c);
							c.send(versionLine());
							challenge(c);
						}
						c.start();
					} catch (IOException e) {
					}
				}
			}
		};
		accept.start();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (Scrabd.this) {
					for (Client c : clients) {
						if (System.currentTimeMillis() - c.lastIn > IDLE_PING_SECONDS * 1000) {
							c.lastIn = System.currentTimeMillis();
							ping(c);
						}
					}
				}
			}
		}, 1000, 1000);
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		timer.cancel();
		server.close();
		synchronized (this) {
			for (Client c : new ArrayList<Client>(clients))
				close(c);
		}
	}

	/** What a line typed on the standard input does: every client gets it as a broadcast. */
	public synchronized void broadcast(String text) {
		for (Client c : clients)
			c.send(daemon(gen("cast", text)));
	}

	/** Sends every client the same ping, and gives its value; the idle check pings one client. */
	public synchronized int pingAll() {
		int n = ++pingCount;
		for (Client c : clients)
			c.send(daemon(XMLEvent.generate("ping", n)));
		return n;
	}

	public synchronized String lastPong() {
		return lastPong;
	}

	private void ping(Client c) {
		c.send(daemon(XMLEvent.generate("ping", ++pingCount)));
	}

	public static void main(String[] args) throws IOException {
		Scrabd scrabd = new Scrabd(args).start();
		System.out.println("scrabd stand-in listening on " + scrabd.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			scrabd.broadcast(line);
	}

	/* ---------------------------------------------------------------- lines */

	private static String gen(String node, String value) {
		return XMLEvent.generate(node, value, true);
	}

	private static String gen(String node, int value) {
		return XMLEvent.generate(node, value);
	}

	private static String tag(String node, String children) {
		return XMLEvent.generate(node, children, false);
	}

	private static String daemon(String s) {
		return tag("daemon", s);
	}

	private static String lobby(String s) {
		return tag("lobby", s);
	}

	private static String game(Game g, String s) {
		return tag("game", gen("gameid", g.id) + s);
	}

	private static void error(Client c, int code) {
		c.send(tag("error", gen("errcode", code)));
	}

	private String versionLine() {
		return daemon(tag("version", gen("scrabd", "1.0") + gen("client", option("client", "10"))
				+ gen("min", option("min", "10")) + gen("subversion", option("subversion", String.valueOf(Scrablib.SCRABBLET_SUBVERSION)))
				+ gen("dl", option("dl", "")) + gen("subdl", option("subdl", ""))));
	}

	private void challenge(Client c) {
		c.challenge = UUID.randomUUID().toString().replace("-", "");
		c.send(daemon(tag("auth", gen("challenge", c.challenge))));
	}

	/** The app's own answer to a challenge: the MD5 of password and challenge, in 32 hex digits. */
	static String hash(String password, String challenge) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			String h = new BigInteger(1, m.digest((password + challenge).getBytes())).toString(16);
			while (h.length() < 32)
				h = "0" + h;
			return h;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String playerInfos(Account a) {
		return gen("id", a.id) + gen("username", a.username) + gen("elo", a.elo) + gen("level", a.level)
				+ gen("online", String.valueOf(a.client != null));
	}

	private static String idInfos(Account a) {
		return tag("infos", gen("id", a.id));
	}

	/* ------------------------------------------------------------- dispatch */

	private void receive(Client c, XMLEvent xml) {
		switch (xml.getType()) {
		case XMLEvent.XML_TYPE_DAEMON:
			daemonLine(c, xml);
			break;
		case XMLEvent.XML_TYPE_LOBBY:
			if (c.account != null)
				lobbyLine(c, xml);
			break;
		case XMLEvent.XML_TYPE_FRIEND:
			if (c.account != null)
				friend(c, xml);
			break;
		case XMLEvent.XML_TYPE_SEARCH:
			if (c.account != null)
				search(c, xml);
			break;
		case XMLEvent.XML_TYPE_GAME:
			Game g = c.account == null ? null : c.account.game;
			if (g != null && g.id == xml.node("gameid").getInt())
				gameLine(c, g, xml);
			break;
		}
	}

	private void daemonLine(Client c, XMLEvent xml) {
		if (xml.isNode("ping"))
			c.send(daemon(gen("pong", xml.node("ping").getString())));
		else if (xml.isNode("pong"))
			lastPong = xml.node("pong").getString();
		else if (xml.isNode("infos") && xml.node("infos").getString().equals("version"))
			c.send(versionLine());
		else if (xml.isNode("disc"))
			close(c);
		else if (xml.isNode("auth"))
			auth(c, xml.node("auth"));
		else if (xml.isNode("newaccount"))
			newAccount(c, xml.node("newaccount"));
		else if (xml.isNode("retreivepassword")) {
			String login = xml.node("retreivepassword").getString();
			if (byLogin(login) == null)
				error(c, ErrorCodes.ERROR_CODE_RETREIVE_UNKNOWN_EMAIL);
			else {
				System.out.println("mail to " + login);
				c.send(daemon(gen("retreivepassword", "done")));
			}
		}
	}

	private void close(Client c) {
		if (!clients.remove(c))
			return;
		queue.remove(c);
		if (c.account != null && c.account.client == c)
			c.account.client = null;
		try {
			c.socket.close();
		} catch (IOException e) {
		}
	}

	/* -------------------------------------------------------------- account */

	private Account newAccount(String login, String password, String username) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.login = login;
		a.password = password;
		a.username = username;
		accounts.add(a);
		return a;
	}

	private Account byLogin(String login) {
		for (Account a : accounts)
			if (a.login.equalsIgnoreCase(login))
				return a;
		return null;
	}

	private Account byId(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	private void auth(Client c, XMLEvent auth) {
		Account a = byLogin(auth.node("login").getString());
		// A refused login keeps its challenge for the next try: a new challenge line would clear
		// the refusal's message on Auth.
		if (a == null || a == robot || c.challenge == null || !hash(a.password, c.challenge).equals(auth.node("password").getString())) {
			c.send(daemon(tag("auth", gen("result", "false"))));
			return;
		}
		if (a.client != null && a.client != c) {
			Client old = a.client;
			old.send(daemon(gen("disc", "ghost")));
			close(old);
		}
		a.client = c;
		c.account = a;
		c.send(daemon(tag("auth", gen("result", "true") + gen("username", a.username) + gen("userid", a.id))));
	}

	private void newAccount(Client c, XMLEvent n) {
		String login = n.node("login").getString(), username = n.node("username").getString();
		if (!login.contains("@"))
			error(c, ErrorCodes.ERROR_CODE_NEWACCOUNT_EMAIL_INVALID);
		else if (byLogin(login) != null)
			error(c, ErrorCodes.ERROR_CODE_NEWACCOUNT_EMAIL_KNOWN);
		else if (byName(username) != null)
			error(c, ErrorCodes.ERROR_CODE_NEWACCOUNT_PLAYERNAME_KNOWN);
		else {
			newAccount(login, n.node("password").getString(), username);
			c.send(daemon(gen("newaccount", "done")));
		}
	}

	private Account byName(String username) {
		for (Account a : accounts)
			if (a.username.equalsIgnoreCase(username))
				return a;
		return null;
	}

	/* ---------------------------------------------------------------- lobby */

	private void lobbyLine(Client c, XMLEvent xml) {
		Account a = c.account;
		if (xml.node("status").getString().equals("init")) {
			c.send(info(a));
			for (Map.Entry<Integer, Integer> f : a.friends.entrySet())
				c.send(friendLine(byId(f.getKey()), f.getValue()));
			c.send(tag("news", gen("id", 1) + gen("title", "Bienvenue") + gen("content", "[b]Scrabblet[/b] ouvre ses portes.")));
			c.send(tag("news", gen("id", 2) + gen("title", "Mode Solo") + gen("content", "Jouez contre le [b]Robot[/b] quand vous voulez.")));
			if (!a.welcomed) {
				a.welcomed = true;
				c.send(tag("achievement", gen("id", 1) + gen("title", "Premier pas") + gen("content", "Se connecter pour la premiere fois.") + gen("score", 10)));
			}
			if (a.game != null && a.game.running)
				comeBack(c, a.game);
		} else if (xml.isNode("matchmaking"))
			matchmaking(c, xml.node("matchmaking"));
		else if (xml.isNode("matchinvit"))
			matchInvit(c, xml.node("matchinvit"));
	}

	private String info(Account a) {
		int online = 0, ingame = 0;
		for (Client cl : clients)
			if (cl.account != null)
				online++;
		for (Game g : games.values())
			if (g.running)
				for (Account p : g.players)
					if (p != robot)
						ingame++;
		boolean playing = a.game != null && a.game.running;
		return lobby(tag("info", gen("elo", a.elo) + gen("level", a.level) + tag("xp", gen("current", a.xp) + gen("needed", 100))
				+ gen("solo", "true") + gen("status", playing ? Scrablib.PLAYER_STATUS_INGAME : Scrablib.PLAYER_STATUS_ONLINE)
				+ gen("global", Scrablib.PLAYER_GLOBAL_NORMAL) + gen("online", online) + gen("ingame", ingame)));
	}

	private String friendLine(Account other, int status) {
		return tag("friend", tag("infos", playerInfos(other)) + gen("status", status));
	}

	private void friend(Client c, XMLEvent xml) {
		Account a = c.account, b = byId(xml.node("userid").getInt());
		if (b == null || b == a)
			return;
		String action = xml.node("action").getString();
		int mine, theirs;
		if (action.equals("add")) {
			Integer asked = a.friends.get(b.id);
			if (asked != null && asked == Friend.FRIEND_STATUS_PENDING)
				mine = theirs = Friend.FRIEND_STATUS_OK;
			else {
				mine = Friend.FRIEND_STATUS_REQUEST;
				theirs = Friend.FRIEND_STATUS_PENDING;
			}
		} else if (action.equals("remove"))
			mine = theirs = Friend.FRIEND_STATUS_NOTFRIEND;
		else
			return;
		setFriend(a, b, mine);
		setFriend(b, a, theirs);
	}

	private void setFriend(Account a, Account other, int status) {
		if (status == Friend.FRIEND_STATUS_NOTFRIEND)
			a.friends.remove(other.id);
		else
			a.friends.put(other.id, status);
		if (a.client != null)
			a.client.send(friendLine(other, status));
	}

	private void search(Client c, XMLEvent xml) {
		String name = xml.node("player").getString(), key = xml.node("key").getString();
		if (name.length() < 3) {
			error(c, ErrorCodes.ERROR_CODE_SEARCH_NOTENOUGH_CHAR);
			return;
		}
		StringBuilder found = new StringBuilder();
		int n = 0;
		for (Account a : accounts) {
			if (a != c.account && a.username.toLowerCase().contains(name.toLowerCase())) {
				Integer st = c.account.friends.get(a.id);
				found.append(tag("p" + ++n, playerInfos(a) + gen("status", st == null ? Friend.FRIEND_STATUS_NOTFRIEND : st)));
			}
		}
		if (n == 0)
			error(c, ErrorCodes.ERROR_CODE_SEARCH_NORESULT);
		else
			c.send(tag("search", gen("key", key) + tag("players", gen("nb", n) + found)));
	}

	/* ---------------------------------------------------------- matchmaking */

	private void matchmaking(Client c, XMLEvent mm) {
		if (mm.isNode("search")) {
			if (!mm.node("search").getBoolean()) {
				queue.remove(c);
				c.send(lobby(gen("matchmaking", "cancel")));
				return;
			}
			int type = mm.node("gametype").getInt();
			if (type != GameTypes.GAMETYPE_BLITZ && type != GameTypes.GAMETYPE_SOLO) {
				error(c, ErrorCodes.ERROR_CODE_GAMES_GAMETYPE_UNKNOWN);
				return;
			}
			c.searching = type;
			c.send(lobby(gen("matchmaking", "searching") + gen("eta", 30)));
			if (type == GameTypes.GAMETYPE_SOLO) {
				List<Account> players = new ArrayList<Account>();
				players.add(c.account);
				players.add(robot);
				match(type, players);
			} else {
				for (Client other : queue) {
					if (other.searching == type) {
						queue.remove(other);
						List<Account> players = new ArrayList<Account>();
						players.add(other.account);
						players.add(c.account);
						match(type, players);
						return;
					}
				}
				queue.add(c);
			}
			return;
		}
		Game g = games.get(mm.node("gameid").getInt());
		if (g == null || g.running || !g.players.contains(c.account))
			return;
		String answer = mm.node("readycheck").getString();
		if (answer.equals("done")) {
			if (!g.ready.contains(c.account))
				g.ready.add(c.account);
			readyDone(g, c.account);
			if (!g.ready.contains(robot) && g.players.contains(robot) && g.ready.size() == g.players.size() - 1) {
				g.ready.add(robot);
				readyDone(g, robot);
			}
			if (g.ready.size() == g.players.size()) {
				for (Account p : g.players)
					if (p.client != null)
						p.client.send(lobby(tag("matchmaking", gen("gameid", g.id) + gen("readycheck", "ok"))));
				startGame(g);
			}
		} else if (answer.equals("fail")) {
			games.remove(g.id);
			for (Account p : g.players) {
				p.game = null;
				if (p.client == null)
					continue;
				if (p == c.account)
					p.client.send(lobby(tag("matchmaking", gen("gameid", g.id) + gen("readycheck", "rejected"))));
				else {
					p.client.send(lobby(tag("matchmaking", gen("gameid", g.id) + gen("readycheck", "fail")
							+ tag("player", idInfos(c.account)))));
					if (!queue.contains(p.client))
						queue.add(p.client);
				}
			}
		}
	}

	private void readyDone(Game g, Account who) {
		for (Account p : g.players)
			if (p.client != null)
				p.client.send(lobby(tag("matchmaking", gen("gameid", g.id) + gen("readycheck", "done") + tag("player", idInfos(who)))));
	}

	private void match(int type, List<Account> players) {
		Game g = new Game();
		g.id = nextGameId++;
		g.type = type;
		g.rules = new GameTypes(GameTypes.GAMETYPE_BOTS_ALLOWED).type(type);
		g.turnTime = Integer.parseInt(option("turn", String.valueOf(g.rules.timeTurn())));
		g.players.addAll(players);
		games.put(g.id, g);
		StringBuilder list = new StringBuilder();
		int n = 0;
		for (Account p : players) {
			p.game = g;
			list.append(tag("p" + ++n, tag("infos", gen("id", p.id) + gen("username", p.username))
					+ tag("elo", gen("current", p.elo) + gen("victory", p.elo + ELO_STEP) + gen("draw", p.elo) + gen("defeat", p.elo - ELO_STEP))));
		}
		for (Account p : players)
			if (p.client != null)
				p.client.send(lobby(tag("matchmaking", gen("gameid", g.id) + gen("status", "readycheck")
						+ tag("players", gen("nb", n) + list))));
	}

	/* --------------------------------------------------------------- groups */

	private void sendGroup(Group gr, String line) {
		for (Account m : gr.status.keySet())
			if (m.client != null)
				m.client.send(line);
	}

	private void groupStatus(Group gr, Account who, int status) {
		sendGroup(gr, lobby(tag("matchinvit", tag("infos", playerInfos(who)) + gen("status", status))));
	}

	private void matchInvit(Client c, XMLEvent mi) {
		Account a = c.account;
		Group gr = a.group;
		String action = mi.node("action").getString();
		if (action.equals("add")) {
			Account b = byId(mi.node("userid").getInt());
			if (b == null || b.client == null) {
				error(c, ErrorCodes.ERROR_CODE_GROUP_PLAYER_OFFLINE);
				return;
			}
			if (gr == null) {
				gr = new Group();
				gr.leader = a;
				gr.status.put(a, Scrablib.PLAYER_MMGROUP_LEAD);
				a.group = gr;
			}
			if (gr.status.size() >= MMInvitation.INVITATION_GROUP_MAXSIZE) {
				error(c, ErrorCodes.ERROR_CODE_GROUP_ALREADY_FULL);
				return;
			}
			gr.status.put(b, Scrablib.PLAYER_MMGROUP_PENDING);
			b.group = gr;
			for (Map.Entry<Account, Integer> m : gr.status.entrySet())
				groupStatus(gr, m.getKey(), m.getValue());
			b.client.send(lobby(tag("matchinvit", gen("action", "invited") + tag("infos", gen("id", a.id) + gen("username", a.username)))));
		} else if (gr == null)
			return;
		else if (mi.isNode("gametype")) {
			gr.gametype = mi.node("gametype").getInt();
			sendGroup(gr, lobby(tag("matchinvit", gen("gametype", gr.gametype))));
		} else if (action.equals("accept") || mi.isNode("ready")) {
			int st = action.equals("accept") || !mi.node("ready").getBoolean() ? Scrablib.PLAYER_MMGROUP_NOTREADY : Scrablib.PLAYER_MMGROUP_READY;
			gr.status.put(a, st);
			groupStatus(gr, a, st);
		} else if (action.equals("decline") || action.equals("remove")) {
			Account gone = action.equals("remove") && a == gr.leader ? byId(mi.node("userid").getInt()) : a;
			if (gone == gr.leader) {
				sendGroup(gr, lobby(tag("matchinvit", gen("action", "disband"))));
				for (Account m : gr.status.keySet())
					m.group = null;
			} else if (gone != null && gr.status.containsKey(gone)) {
				groupStatus(gr, gone, Scrablib.PLAYER_MMGROUP_GONE);
				gr.status.remove(gone);
				gone.group = null;
			}
		} else if (mi.getString().equals("search") && a == gr.leader) {
			if (gr.status.size() < 2) {
				error(c, ErrorCodes.ERROR_CODE_GROUP_NOT_ENOUGH_PLAYER);
				return;
			}
			for (Map.Entry<Account, Integer> m : gr.status.entrySet())
				if (m.getKey() != gr.leader && m.getValue() != Scrablib.PLAYER_MMGROUP_READY) {
					error(c, ErrorCodes.ERROR_CODE_GROUP_PLAYER_NOT_READY);
					return;
				}
			match(gr.gametype, new ArrayList<Account>(gr.status.keySet()));
		}
	}

	/* ----------------------------------------------------------------- game */

	private List<String> newBag() {
		List<String> bag = new ArrayList<String>();
		String given = option("bag", null);
		if (given != null) {
			for (char ch : given.toCharArray())
				bag.add(String.valueOf(ch).toUpperCase());
			return bag;
		}
		for (int i = 0; i < BAG_FR.length();) {
			String ch = BAG_FR.substring(i, i + 1);
			int j = i + 1;
			while (j < BAG_FR.length() && Character.isDigit(BAG_FR.charAt(j)))
				j++;
			for (int n = Integer.parseInt(BAG_FR.substring(i + 1, j)); n > 0; n--)
				bag.add(ch);
			i = j;
		}
		Collections.shuffle(bag, random);
		return bag;
	}

	private void draw(Game g, List<String> tray) {
		while (tray.size() < 7 && !g.bag.isEmpty())
			tray.add(g.bag.remove(0));
	}

	private void sendAll(Game g, String s) {
		String line = game(g, s);
		for (Account p : g.players)
			if (p.client != null)
				p.client.send(line);
	}

	private String trayLine(Game g, Account p) {
		StringBuilder l = new StringBuilder();
		int n = 0;
		for (String ch : g.trays.get(p))
			l.append(tag("l" + ++n, gen("char", ch) + gen("point", Letter.getPoint(Letter.getType(ch)))));
		return game(g, tag("tray", gen("nb", n) + tag("letters", l.toString())));
	}

	private String playersInfos(Game g) {
		StringBuilder l = new StringBuilder();
		int n = 0;
		for (Account p : g.players)
			l.append(tag("p" + ++n, tag("infos", gen("id", p.id) + gen("username", p.username)) + gen("score", g.scores.get(p))));
		return tag("infos", gen("nbplyr", n) + tag("players", l.toString()) + gen("turn", g.turnTime) + gen("time", g.rules.timeGame()));
	}

	private int timeLeft(Game g) {
		return Math.max(0, g.rules.timeGame() - (int) ((System.currentTimeMillis() - g.gameStart) / 1000));
	}

	private void startGame(Game g) {
		g.running = true;
		g.bag.addAll(newBag());
		for (Account p : g.players) {
			List<String> tray = new ArrayList<String>();
			draw(g, tray);
			g.trays.put(p, tray);
			g.scores.put(p, 0);
			g.passes.put(p, 0);
		}
		g.gameStart = System.currentTimeMillis();
		for (Account p : g.players) {
			if (p.client == null)
				continue;
			p.client.send(game(g, gen("status", "new") + playersInfos(g)));
			p.client.send(game(g, tag("initgame", gen("time", g.rules.timeGame()))));
			p.client.send(trayLine(g, p));
		}
		g.turn = g.players.get(0) == robot ? 1 : 0;
		initTurn(g);
	}

	private void initTurn(Game g) {
		g.turnStart = System.currentTimeMillis();
		final Account p = g.players.get(g.turn);
		sendAll(g, tag("timer", gen("turn", g.turnTime) + gen("game", timeLeft(g)))
				+ tag("initturn", gen("bagsize", g.bag.size()) + gen("delay", g.turnTime) + tag("player", idInfos(p))));
		if (p == robot) {
			final Game rg = g;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (Scrabd.this) {
						if (rg.running && rg.players.get(rg.turn) == robot)
							pass(rg, robot);
					}
				}
			}, 1000);
		}
	}

	private void nextTurn(Game g) {
		g.turn = (g.turn + 1) % g.players.size();
		initTurn(g);
	}

	private String action(Account p, int type, String more) {
		return tag("action", tag("player", tag("infos", playerInfos(p))) + gen("type", type) + more);
	}

	private void comeBack(Client c, Game g) {
		c.send(game(g, gen("status", "current") + playersInfos(g)));
		StringBuilder l = new StringBuilder();
		int n = 0;
		for (int x = 1; x <= 15; x++)
			for (int y = 1; y <= 15; y++) {
				Letter letter = g.board.getTile(x, y).getLetter();
				if (letter.getType() > 0)
					l.append(tag("l" + ++n, gen("char", Letter.getChar(letter.getType())) + gen("point", Letter.getPoint(letter.getType()))
							+ gen("x", x) + gen("y", y)));
			}
		c.send(game(g, tag("board", gen("nb", n) + tag("letters", l.toString()))));
		c.send(trayLine(g, c.account));
		c.send(game(g, scoreLine(g)));
		int delay = Math.max(0, g.turnTime - (int) ((System.currentTimeMillis() - g.turnStart) / 1000));
		c.send(game(g, tag("currentturn", gen("delay", delay) + tag("player", idInfos(g.players.get(g.turn))))));
	}

	private String scoreLine(Game g) {
		StringBuilder l = new StringBuilder();
		int n = 0;
		for (Account p : g.players)
			l.append(tag("p" + ++n, idInfos(p) + gen("point", g.scores.get(p))));
		return tag("score", gen("nb", n) + l);
	}

	private void gameLine(Client c, Game g, XMLEvent xml) {
		Account a = c.account;
		if (!g.running)
			return;
		if (xml.isNode("forfait")) {
			end(g, a);
			return;
		}
		if (xml.isNode("loadcheck"))
			return;
		if (!xml.isNode("move") && !xml.isNode("resettray"))
			return;
		if (g.players.get(g.turn) != a) {
			error(c, ErrorCodes.ERROR_CODE_PLAYER_WRONG_TURN);
			return;
		}
		if (xml.isNode("move"))
			move(c, g, xml.node("move"), xml.isNode("silence"));
		else
			resetTray(c, g, xml.node("resettray"));
	}

	/** Takes the listed chars out of a copy of the tray; null when one of them is not there. */
	private List<String> takeFromTray(Game g, Account a, XMLEvent letters, int nb) {
		List<String> left = new ArrayList<String>(g.trays.get(a));
		for (int n = 1; n <= nb; n++)
			if (!left.remove(letters.node("l" + n).node("char").getString().toUpperCase()))
				return null;
		return left;
	}

	private void resetTray(Client c, Game g, XMLEvent rt) {
		int nb = rt.node("nb").getInt();
		if (nb == 0) {
			error(c, ErrorCodes.ERROR_CODE_RESETTRAY_EMPTY);
			return;
		}
		List<String> left = takeFromTray(g, c.account, rt.node("letters"), nb);
		if (left == null) {
			error(c, ErrorCodes.ERROR_CODE_NOTLINKED_TRAY);
			return;
		}
		for (int n = 1; n <= nb; n++)
			g.bag.add(rt.node("letters").node("l" + n).node("char").getString().toUpperCase());
		while (left.size() < g.trays.get(c.account).size())
			left.add(g.bag.remove(0));
		g.trays.put(c.account, left);
		g.passes.put(c.account, 0);
		c.send(trayLine(g, c.account));
		sendAll(g, action(c.account, GameTurn.GAMETURN_ACTION_RESETTRAY, ""));
		nextTurn(g);
	}

	private void pass(Game g, Account a) {
		int passes = g.passes.get(a) + 1;
		g.passes.put(a, passes);
		sendAll(g, action(a, GameTurn.GAMETURN_ACTION_NOACTION, tag("forfait", gen("current", passes) + gen("max", Scrablib.GAMES_MINTURN_FORFAIT))));
		if (passes >= Scrablib.GAMES_MINTURN_FORFAIT)
			end(g, a);
		else
			nextTurn(g);
	}

	/** A move the app's timer sent (silence) that cannot be played passes the turn instead. */
	private void refuse(Client c, Game g, int code, boolean silence) {
		if (silence)
			pass(g, c.account);
		else
			error(c, code);
	}

	private void move(Client c, Game g, XMLEvent mv, boolean silence) {
		Account a = c.account;
		int nb = mv.node("nb").getInt();
		if (nb == 0) {
			pass(g, a);
			return;
		}
		XMLEvent letters = mv.node("letters");
		List<String> left = takeFromTray(g, a, letters, nb);
		if (left == null) {
			refuse(c, g, ErrorCodes.ERROR_CODE_NOTLINKED_TRAY, silence);
			return;
		}
		WordFinder finder = new WordFinder(g.board, WordFinder.WORDFINDER_TYPE_PARSER);
		List<Letter> placed = new ArrayList<Letter>();
		boolean center = false;
		for (int n = 1; n <= nb; n++) {
			XMLEvent l = letters.node("l" + n);
			int x = l.node("x").getInt(), y = l.node("y").getInt();
			if (x < 1 || y < 1 || x > 15 || y > 15 || g.board.getTile(x, y).getLetter().getType() > 0) {
				refuse(c, g, ErrorCodes.ERROR_CODE_ALREADY_FILLED_TILE, silence);
				return;
			}
			center |= x == 8 && y == 8;
			Letter letter = new Letter();
			letter.setType(Letter.getType(l.node("char").getString()));
			if (letter.getType() == Letter.LETTER_TYPE_JOKER)
				letter.setJoker(Letter.getType(l.node("joker").getString()));
			letter.setCoords(g.board.getTile(x, y).getCoords());
			placed.add(letter);
			finder.addNewLetter(letter);
		}
		if (g.first && !center) {
			refuse(c, g, ErrorCodes.ERROR_CODE_INIT_BADPLACE, silence);
			return;
		}
		List<Word> found = finder.retreiveWords();
		boolean linked = false;
		for (Word w : found) {
			if (!words.test(w.getString())) {
				refuse(c, g, ErrorCodes.ERROR_CODE_INVALID_WORD, silence);
				return;
			}
			linked |= w.countLetterOld() > 0;
		}
		if (found.isEmpty()) {
			refuse(c, g, ErrorCodes.ERROR_CODE_NOWORD, silence);
			return;
		}
		if (!g.first && !linked) {
			refuse(c, g, ErrorCodes.ERROR_CODE_NOTLINKED_BOARD, silence);
			return;
		}
		g.first = false;
		StringBuilder moved = new StringBuilder(), list = new StringBuilder();
		int n = 0, total = 0;
		for (Letter letter : placed) {
			g.board.getTile(letter.getCoords().getX(), letter.getCoords().getY()).saveLetter();
			moved.append(tag("l" + ++n, gen("char", Letter.getChar(letter.getType()))
					+ (letter.getJoker() > 0 ? gen("joker", Letter.getChar(letter.getJoker())) : "")
					+ gen("x", letter.getCoords().getX()) + gen("y", letter.getCoords().getY()) + gen("point", Letter.getPoint(letter.getType()))));
		}
		n = 0;
		for (Word w : found) {
			total += w.getScore();
			list.append(tag("w" + ++n, gen("word", w.getString()) + gen("point", w.getScore()) + gen("x", w.getX()) + gen("y", w.getY())));
		}
		g.scores.put(a, g.scores.get(a) + total);
		g.passes.put(a, 0);
		draw(g, left);
		g.trays.put(a, left);
		sendAll(g, tag("move", gen("nb", placed.size()) + tag("letters", moved.toString())));
		sendAll(g, action(a, GameTurn.GAMETURN_ACTION_MOVE, tag("words", gen("nb", found.size()) + tag("list", list.toString()))));
		sendAll(g, scoreLine(g));
		sendAll(g, tag("endturn", ""));
		c.send(trayLine(g, a));
		if (left.isEmpty() && g.bag.isEmpty())
			emptyBag(g, a);
		else
			nextTurn(g);
	}

	private void emptyBag(Game g, Account out) {
		int gain = 0;
		for (Account p : g.players) {
			if (p == out)
				continue;
			int cost = 0;
			StringBuilder l = new StringBuilder();
			int n = 0;
			for (String ch : g.trays.get(p)) {
				cost += Letter.getPoint(Letter.getType(ch));
				l.append(tag("l" + ++n, gen("char", ch)));
			}
			gain += cost;
			g.scores.put(p, g.scores.get(p) - cost);
			sendAll(g, action(p, GameTurn.GAMETURN_ACTION_TRAYCOST, gen("total", cost) + tag("letters", gen("nb", n) + tag("list", l.toString()))));
		}
		g.scores.put(out, g.scores.get(out) + gain);
		sendAll(g, action(out, GameTurn.GAMETURN_ACTION_TRAYGAIN, gen("total", gain)));
		Account loser = null;
		for (Account p : g.players)
			if (loser == null || g.scores.get(p) < g.scores.get(loser))
				loser = p;
		end(g, loser);
	}

	/** Ends the game with the given player losing and every other one winning. */
	private void end(Game g, Account loser) {
		g.running = false;
		games.remove(g.id);
		StringBuilder l = new StringBuilder();
		int n = 0;
		for (Account p : g.players) {
			p.elo += p == loser ? -ELO_STEP : ELO_STEP;
			p.game = null;
			l.append(tag("p" + ++n, idInfos(p) + gen("elo", p.elo) + gen("pos", p == loser ? 2 : 1)));
		}
		sendAll(g, gen("status", "end") + tag("infos", gen("nbplyr", n) + tag("players", l.toString())));
		for (Account p : g.players)
			if (p.client != null)
				p.client.send(info(p));
	}
}
