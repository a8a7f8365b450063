/*
 * Keeps the app-wide session state for a networked word game and routes everything the server
 * sends to the screens. onCreate restores saved credentials, starts the Link, schedules the AFK
 * check and may start loading the word list on its own thread. parseLine turns each incoming line
 * into an XMLEvent, answers pings, drives the challenge and response login, and wraps everything
 * else in a QueueMessage for the auth or lobby queue. A queue is delivered to its Handler once one
 * is registered; until then, tagged messages raise system notifications instead. The queues are
 * guarded by the instance lock, and achievements pass one at a time through an AtomicBoolean gate.
 */
package net.melrilor.scrabblet;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.WordCompare;
import net.melrilor.scrablib.XMLEvent;

/**
 * Its fields are read and written from the Timer threads, the word-loading thread and the callers
 * of its public methods.
 */
public class Scrabblet extends Application {
	
	public static final String SCRABBLET_VERSION_CODE = "ECRIVONS";
	
	public static final boolean SCRABBLET_TEST = false;
	/**
	 * lang() returns one of these values, and onCreate always sets French.
	 */
	public static final int SCRABBLET_LANGUAGE_FR = 1;
	public static final int SCRABBLET_LANGUAGE_EN = 2;
	
	public static final String SCRABBLET_DATAS_AUTH = "scrabblet_datas_auth";

	/**
	 * Destination keys for queueHandler. HANDLER_ALL is never a queue key of its own: it fans out
	 * to HANDLER_AUTH and HANDLER_LOBBY.
	 */
	public static final int HANDLER_LOBBY = 4;
	public static final int HANDLER_ALL = 1;
	public static final int HANDLER_AUTH = 3;
	
	/**
	 * Stored as the QueueMessage type. LINKSTATUS, LOADING_WORDCOMPARE, LOADING_WORDCOMPARE_DONE
	 * and NETWORK_TRAFFIC carry an int value, and the other types carry an XMLEvent.
	 */
	public static final int HANDLER_TYPE_LINKSTATUS = 1;
	public static final int HANDLER_TYPE_ERROR = 2;
	public static final int HANDLER_TYPE_BROADCAST = 3;
	public static final int HANDLER_TYPE_XMLDAEMON = 4;
	public static final int HANDLER_TYPE_XMLLOBBY = 5;
	public static final int HANDLER_TYPE_XMLGAME = 6;
	public static final int HANDLER_TYPE_XMLFRIEND = 7;
	public static final int HANDLER_TYPE_XMLNEWS = 8;
	public static final int HANDLER_TYPE_PLAYERSTATUS = 9;
	public static final int HANDLER_TYPE_SEARCHRESULT = 10;
	public static final int HANDLER_TYPE_LOADING_WORDCOMPARE = 11;
	public static final int HANDLER_TYPE_LOADING_WORDCOMPARE_DONE = 12;
	public static final int HANDLER_TYPE_NETWORK_TRAFFIC = 13;
	public static final int HANDLER_TYPE_ACHIEVEMENT = 14;
	
	/**
	 * Keys accepted by setConfig and getConfigBoolean; any other key is ignored on set and reads
	 * as false.
	 */
	public static final int CONFIG_AUTH_AUTO = 1;
	public static final int CONFIG_AUTH_RECO = 2;
	public static final int CONFIG_WORD_COMPARE = 3;
	
	/**
	 * Sent as the int value of HANDLER_TYPE_NETWORK_TRAFFIC messages: networkIsActive(true) sends
	 * IN and networkIsActive(false) sends OUT.
	 */
	public static final int NETWORK_TRAFFIC_OUT = 0;
	public static final int NETWORK_TRAFFIC_IN = 1;
	
	public static final int VIBRATOR_DELAY_SINGLE_TAP = 50;
	public static final int VIBRATOR_DELAY_DOUBLE_TAP = 100;
	public static final int VIBRATOR_DELAY_INITTURN = 300;
	public static final int VIBRATOR_DELAY_ACHIEVEMENT = 200;
	public static final int VIBRATOR_DELAY_FRIENDEVENT = 350;
	public static final int VIBRATOR_DELAY_BROADCAST = 350;
	public static final int VIBRATOR_DELAY_ERROR = 400;
	

	
	/**
	 * Used only as the divisor of the loading percentage. For example, after 200000 lines the
	 * report is 200000*100/382513 = 52.
	 */
	public static final int SCRABBLET_WORDS_COUNT = 382513;
	public static final String SCRABBLET_WORDS_FILENAME = "liste_fr.txt";

	public static final int NOTIFICATION_ACTION_ACCEPT = 1;
	public static final int NOTIFICATION_ACTION_REFUSE = 2;
	/**
	 * Tags that a queued lobby message may carry. READYCHECK is also the id of the posted
	 * notification, which is why READYCHECK_DONE can cancel it.
	 */
	private static final int NOTIFICATION_LOBBY_READYCHECK = 1;
	private static final int NOTIFICATION_LOBBY_READYCHECK_DONE = 2;
	
	
	
	/**
	 * Any message with level 9 or lower goes to logcat. Only levels 0 and below reach the file, so
	 * the default level 1 never does.
	 */
	public static final int VERBOSE_LIVE_LEVEL = 9;
	public static final int VERBOSE_FILE_LEVEL = 0;

	/**
	 * The link is switched off on the fourth check that finds the user AFK. With checks every 400
	 * s, that is 1200 to 1600 s after isAFK(true).
	 */
	private static final int SCRABBLET_CHECKAFK_COUNT = 3;
	// in seconds
	private static final int SCRABBLET_CHECKAFK_TIMER = 400;

	private int lang = Scrabblet.SCRABBLET_LANGUAGE_FR;
	private Link link = null;
	private Handler authHandler;
	private Handler lobbyHandler = null;
	/**
	 * Pending messages for each destination. Only HANDLER_AUTH and HANDLER_LOBBY are ever used as
	 * keys, and a list is created the first time something is queued for its key.
	 */
	private Hashtable<Integer, List<QueueMessage>> queueMessage = new Hashtable<Integer, List<QueueMessage>>();
	/**
	 * Reset only by isAFK(false).
	 */
	private int countAFK = 0;
	private boolean isAFK = false;
	/**
	 * Set false at once by isAFK(true), and set true 5 s after isAFK(false).
	 */
	private boolean isAFKReloaded = false;

	
	/**
	 * While true, authIt declines every attempt, forced or not.
	 */
	public boolean versionDeprecated = false;
	public boolean updateAvailable = false;
	public boolean subVersionAvailable = false;
	/**
	 * Stays -1 until the first updateLinkStatus call.
	 */
	private int current_status = -1;
	private String username;
	private int elo;
	private int userid;
	/**
	 * The last challenge the server sent. authIt refuses to run while it is null.
	 */
	private String challenge = null;
	private String authLogin = null;
	private String authPassword = null;
	/**
	 * The server's minimum version from the daemon version message. It is compared with the
	 * package versionCode only when auto-login is on.
	 */
	private int minVersion = 0;
	/**
	 * Set once any attempt passes the guards in authIt. After that, a new challenge is answered
	 * whenever reconnect is on, even with auto-login off.
	 */
	private boolean authFirst = false;
	
	/**
	 * The comma list saved by setOldLogin. Its trailing comma adds no element, because split drops
	 * trailing empty strings.
	 */
	private String[] configOldEmail;
	private boolean configAuthAuto = false;
	private boolean configAuthReco = true;
	private boolean configWordCompare = true;

	private int playerStatus = 0;
	private int globalStatus = 1;

	private String infosVersion;
	private String infosScreensize;
	/**
	 * Filled by the loader thread. wordsLoaded turns true only after the whole file has been read.
	 */
	private WordCompare wordCompare = new WordCompare();
	private boolean wordsLoaded = false;
	public boolean isAuthed = false;
	private int currentApiVersion;
	
	/**
	 * True means the gate is closed. It starts closed, so achievements wait until a login
	 * succeeds.
	 */
	private AtomicBoolean concurrentAchievement = new AtomicBoolean(true);
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// compatibleApi compares against this value.
		currentApiVersion = android.os.Build.VERSION.SDK_INT;
	

		// A login or password that was never saved stays null, so authIt declines until
		// setAuthLogin and setAuthPassword provide them.
		SharedPreferences sharedPref = this.getSharedPreferences(Scrabblet.SCRABBLET_DATAS_AUTH, Context.MODE_PRIVATE);
		authLogin = sharedPref.getString("login", null);
		authPassword = sharedPref.getString("password", null);
		configAuthAuto = sharedPref.getBoolean("auto", configAuthAuto);
		configAuthReco = sharedPref.getBoolean("reco", configAuthReco);
		configOldEmail = sharedPref.getString("oldemail", "").split(",");
		configWordCompare = sharedPref.getBoolean("wordcompare", configWordCompare);
		
		lang = Scrabblet.SCRABBLET_LANGUAGE_FR;
		
		link = new Link(this);
		link.start();
		link.setName("ScrabbletLink");
		
		Timer timer = new Timer();
		// Fixed rate: the first AFK check runs 15 s after start, then one every 400 s for the life
		// of the process.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				timerCheckAFK();
			}
		}, 15000, SCRABBLET_CHECKAFK_TIMER * 1000);
		
		// Only the stored preference at startup decides this. setConfig(CONFIG_WORD_COMPARE, true)
		// later does not start loading.
		if (configWordCompare) {
			generateWordCompareList();
		}
	}
	
	public void newconnect() {
	}
	
	public int lang() {
		return lang;
	}
	
	public void setAuthLogin(String login) {
		authLogin = login;
	}
	
	public void setAuthPassword(String pwd) {
		authPassword = pwd;
	}
	
	protected String getAuthLogin() {
		return authLogin;
	}
	
	protected String getAuthPassword() {
		return authPassword;
	}
	
	public void setUsername(String n) {
		username = n;
	}
	
	public void setUID(int uid) {
		userid = uid;
	}
	
	public int getUID() {
		return userid;
	}
	
	public String getUsername() {
		return username;
	}	

	public void setELO(int e) {
		elo = e;
	}
	
	public int getELO() {
		return elo;
	}	
	
	public WordCompare getWordCompare() {
		return wordCompare;
	}
	
	/**
	 * The shorter overloads fill the missing parts with "" and lines with true.
	 */
	public void sendXml(int to, String xml) {
		sendXml(to, xml, "", "");
	}
	
	public void sendXml(int to, String xml, String xml2) {
		sendXml(to, xml, xml2, "");
	}
	
	public void sendXml(int to, String xml, boolean lines) {
		sendXml(to, xml, "", "", lines);
	}
	
	public void sendXml(int to, String xml, String xml2, boolean lines) {
		sendXml(to, xml, xml2, "", lines);
	}
	
	public void sendXml(int to, String xml, String xml2, String xml3) {
		sendXml(to, xml, xml2, xml3, true);
	}
	
	/**
	 * The parts are concatenated and wrapped in an element named after the destination. Types
	 * without a case, and any call made while link is null, send nothing.
	 */
	public void sendXml(int to, String xml, String xml2, String xml3, boolean lines) {
		if (link != null) {
			switch (to) {
			case XMLEvent.XML_TYPE_DAEMON:
				link.sendLine(XMLEvent.generate("daemon", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_CHAT:
				link.sendLine(XMLEvent.generate("chat", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_GAMES:
				link.sendLine(XMLEvent.generate("games", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_LOBBY:
				link.sendLine(XMLEvent.generate("lobby", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_GAME:
				link.sendLine(XMLEvent.generate("game", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_FRIEND:
				link.sendLine(XMLEvent.generate("friend", xml+xml2+xml3, false), lines);
				break;
			case XMLEvent.XML_TYPE_SEARCH:
				link.sendLine(XMLEvent.generate("search", xml+xml2+xml3, false), lines);
				break;
			}
		}	
	}
	
	protected void parseLine(String line) {
		
		XMLEvent xml = new XMLEvent();
		xml.parseLine(line);
		
		// Every line is logged at level 9 except daemon pings.
		if (xml.getType() != XMLEvent.XML_TYPE_DAEMON || !xml.isNode("ping"))log("In: "+line, 9);
			
		switch (xml.getType()) {
		case XMLEvent.XML_TYPE_DAEMON:
			if (xml.isNode("ping")) {
				// A ping is answered at once with a pong that echoes its text. It goes straight to
				// the link and is never queued.
				if (link != null) link.sendLine(XMLEvent.generate("daemon", XMLEvent.generate("pong", xml.node("ping").getString(), true), false), true, false);
			}
			else if (xml.isNode("newaccount")) toHandler(HANDLER_AUTH, HANDLER_TYPE_XMLDAEMON, xml);
			else if (xml.isNode("retreivepassword")) toHandler(HANDLER_AUTH, HANDLER_TYPE_XMLDAEMON, xml);
			else if (xml.isNode("version")) {
				// minVersion is stored before the handlers see the event, so a login that follows
				// already checks against it.
				minVersion = xml.node("version").node("min").getInt();
				toHandler(HANDLER_ALL, HANDLER_TYPE_XMLDAEMON, xml);
			}
			else if (xml.isNode("disc")) {
				// After a ghost disconnect, neither auto-login nor reconnect answers the next
				// challenge unless forced. Auth shows the notice.
				if (xml.node("disc").getString().equalsIgnoreCase("ghost")) {
					configAuthAuto = configAuthReco = false;
				}
				toHandler(HANDLER_AUTH, HANDLER_TYPE_XMLDAEMON, xml);
			}
			else if (xml.isNode("auth")) {
				// An auth node without a result is a challenge. It is stored, and a login is tried
				// at once; if authIt declines, the status becomes AUTHNEEDED so the auth screen
				// can ask for credentials.
				if (!xml.node("auth").isNode("result")) {
					if (xml.node("auth").isNode("challenge")) {
						isAuthed = false;
						challenge = xml.node("auth").node("challenge").getString();
						updateLinkStatus(Link.LINK_STATUS_GOTCHALLENGE);
						if (!authIt()) updateLinkStatus(Link.LINK_STATUS_AUTHNEEDED);
					}
				}
				else {
					// isAuthed is set before updateLinkStatus(AUTHED), which clears the flag only
					// for other statuses.
					if (xml.node("auth").node("result").getString().equals("true")) {
						setUsername(xml.node("auth").node("username").getString());
						setUID(xml.node("auth").node("userid").getInt());
						isAuthed = true;
						updateLinkStatus(Link.LINK_STATUS_AUTHED);
						
						// Opens the achievement gate 5 s after the login succeeds.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								concurrentAchievement(false);
							}
						}, 5000);

					}
					else updateLinkStatus(Link.LINK_STATUS_AUTHFAILED);
				}
			}
			else if (xml.isNode("cast")) {
				toHandler(HANDLER_LOBBY, HANDLER_TYPE_BROADCAST, xml);
			}
			break;
		case XMLEvent.XML_TYPE_ERROR:
			toHandler(HANDLER_ALL, HANDLER_TYPE_ERROR, xml);
			break;
		case XMLEvent.XML_TYPE_LOBBY:
			// A readycheck message is tagged so that a notification is posted while no lobby
			// handler is set. A rejected readycheck is tagged so that this notification is
			// cancelled.
			if (xml.node("matchmaking").node("status").getString().equalsIgnoreCase("readycheck")) toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLLOBBY, xml, Scrabblet.NOTIFICATION_LOBBY_READYCHECK);
			else if (xml.node("matchmaking").node("readycheck").getString().equalsIgnoreCase("rejected")) toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLLOBBY, xml, Scrabblet.NOTIFICATION_LOBBY_READYCHECK_DONE);
			else toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLLOBBY, xml);
			break;
		case XMLEvent.XML_TYPE_GAME:
			toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLGAME, xml);
			break;
		case XMLEvent.XML_TYPE_FRIEND:
			toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLFRIEND, xml);
			break;
		case XMLEvent.XML_TYPE_NEWS:
			toHandler(HANDLER_LOBBY, HANDLER_TYPE_XMLNEWS, xml);
			break;
		case XMLEvent.XML_TYPE_SEARCH:
			toHandler(HANDLER_LOBBY, HANDLER_TYPE_SEARCHRESULT, xml);
			break;
		case XMLEvent.XML_TYPE_ACHIEVEMENT:
			// Each achievement is handed over after 5 s on its own Timer thread, then waits in
			// manageAchievement for its turn; the thread ends with it.
			final XMLEvent event = xml;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					manageAchievement(event);
				}
			}, 5000);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Polls every 500 ms until the flag is false, and claims it in the same step. The flag starts
	 * true and is cleared 5 s after a successful login, so no achievement is shown before then.
	 * After each one, only a later concurrentAchievement(false) lets the next one through.
	 */
	private void manageAchievement(XMLEvent event) {
		while (!concurrentAchievement.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
		}

		toHandler(HANDLER_LOBBY, HANDLER_TYPE_ACHIEVEMENT, event);
	}
	
	/**
	 * set(false) lets the next waiting achievement through, and set(true) holds all of them back.
	 */
	public void concurrentAchievement(boolean status) {
		concurrentAchievement.set(status);
	}
	
	public boolean concurrentAchievement() {
		return concurrentAchievement.get();
	}
	
	
	/**
	 * Both values are sent in the infos element of every auth message.
	 */
	public void setInfos(String v, String s) {
		infosVersion = v;
		infosScreensize = s;
	}
	
	public boolean authIt() {
		return authIt(false);
	}
	
	/**
	 * Guards in order: not deprecated, credentials and challenge present, then a first login needs
	 * auto-login or force, and every later one needs reconnect or force. For example, with auto
	 * off and no earlier attempt, an unforced call returns false; after one forced call, the next
	 * challenge is answered if reconnect is on.
	 */
	public boolean authIt(boolean force) {
		if (versionDeprecated) return false;
		if (authLogin == null || challenge == null || authPassword == null) return false;
		if (!configAuthAuto && authFirst == false && !force) return false;
		if (!configAuthReco && !force) return false;
		
		authFirst = true;
		// A package versionCode below the server's minimum, or a failed package lookup, stops
		// auto-login before anything is sent.
		if (configAuthAuto) {
			try {
	            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
	            int versionNumber = pinfo.versionCode;
	            if (versionNumber < minVersion) return false;
	        }
	        catch (android.content.pm.PackageManager.NameNotFoundException e) {
	        	return false;
	        }
		}
		
		
		// The AUTHTRY status and the preference writes below happen even when hashIt later returns
		// null and no message goes out.
		updateLinkStatus(Link.LINK_STATUS_AUTHTRY);
		
		// The login and both flags are persisted on every attempt. This is also what saves a
		// ghost disconnect's cleared flags. The password is kept only for the auto-login.
		SharedPreferences sharedPref = this.getSharedPreferences(SCRABBLET_DATAS_AUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editPref = sharedPref.edit();
		editPref.putString("login", authLogin);
		if (configAuthAuto) editPref.putString("password", authPassword);
		else editPref.remove("password");
		editPref.putBoolean("auto", configAuthAuto);
		editPref.putBoolean("reco", configAuthReco);
		editPref.commit();
		
		// The password is combined with the current challenge. A null result means nothing is sent
		// and false is returned.
		String chalpwd = Auth.hashIt(authPassword, challenge);
		if (chalpwd != null) {

			// Sends a daemon element holding auth, with login and the hashed password, followed by
			// infos, with version and size.
			sendXml(XMLEvent.XML_TYPE_DAEMON, XMLEvent.generate("auth", 
					XMLEvent.generate("login", authLogin, true) + 
					XMLEvent.generate("password", chalpwd, true), false)+
					XMLEvent.generate("infos", 
							XMLEvent.generate("version", infosVersion, false) + 
							XMLEvent.generate("size", infosScreensize, false), false
					), true
					);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Any status other than AUTHED clears isAuthed. Every status is queued for both the auth and
	 * the lobby destination.
	 */
	public void updateLinkStatus(int status) {
		current_status = status;
		if (current_status != Link.LINK_STATUS_AUTHED) isAuthed = false;
		toHandler(HANDLER_ALL, HANDLER_TYPE_LINKSTATUS, status);
	}
	
	public int getLinkStatus() {
		return current_status;
	}
	
	public void setHandler(int to, Handler h) {
		setHandler(to, h, false);
	}
	
	public void setHandler(int to, Handler h, boolean purge) {
		switch (to) {
		case HANDLER_AUTH:
			authHandler = h;
			break;
		case HANDLER_LOBBY:
			lobbyHandler = h;
			break;
		}
		
		// Delivers the backlog first, then sends a message with a null obj and arg1 = 1 to the new
		// handler.
		operateQueueHandler(to);
		messageToHandler(h, null, false);
	}
	
	/**
	 * After this, messages pile up for the destination and tagged ones raise notifications instead
	 * of being delivered.
	 */
	public void unsetHandler(int to) {
		switch (to) {
		case HANDLER_AUTH:
			authHandler = null;
			break;
		case HANDLER_LOBBY:
			lobbyHandler = null;
			break;
		}
	}
	
	public void toHandler(int to, int type, int value) {
		toHandler(to, type, value, 0);
	}
	
	/**
	 * A notification value of 0 or less means the message carries no tag.
	 */
	private void toHandler(int to, int type, int value, int notification) {
		
		QueueMessage qm = new QueueMessage();
		qm.setType(type);
		qm.setValue(value);
		if (notification > 0) qm.setNotification(notification);
		queueHandler(to, qm);
	}
	
	public void toHandler(int to, int type, XMLEvent xml) {
		toHandler(to, type, xml, 0);
	}
	
	private void toHandler(int to, int type, XMLEvent xml, int notification) {
		QueueMessage qm = new QueueMessage();
		qm.setType(type);
		qm.setXML(xml);
		if (notification > 0) qm.setNotification(notification);
		queueHandler(to, qm);
	}
	
	/**
	 * HANDLER_ALL fans out to the auth and lobby queues. Both lists then hold the same
	 * QueueMessage instance, so a notification marked done through one queue counts as done in the
	 * other. Other threads queue while the UI thread drains, so both run under the app's lock.
	 */
	private synchronized void queueHandler(int dest, QueueMessage qm) {
		
		if (dest == Scrabblet.HANDLER_ALL) {
			queueHandler(Scrabblet.HANDLER_AUTH, qm);
			queueHandler(Scrabblet.HANDLER_LOBBY, qm);
		}
		else {
			List<QueueMessage> queue;
			if (queueMessage.containsKey(dest)) queue = queueMessage.get(dest);
			else queue = new ArrayList<QueueMessage>();
			
			queue.add(qm);
			queueMessage.put(dest, queue);

			// Delivery is tried at once, so a registered handler gets the message without waiting
			// for the next setHandler.
			operateQueueHandler(dest);
		}
	}
	
	/**
	 * With no handler set, each tagged message fires its notification once and stays queued. With
	 * a handler set, the messages are sent in order and removed. Only the last one gets arg1 = 1;
	 * with three queued, arg1 is 0, 0 and 1.
	 */
	private synchronized void operateQueueHandler(int dest) {

		if (queueMessage.containsKey(dest)) {
			Handler to = destHandler(dest);
		
			try {
				if (to == null) {
					Iterator<QueueMessage> i = queueMessage.get(dest).iterator();
					while (i.hasNext()) {
						QueueMessage qm = i.next();
						if (qm.getNotification() > 0 && !qm.notificationDone()) {
							operateNotification(dest, qm);
							qm.notificationDone(true);
						}
					}
				}
				else {
					Iterator<QueueMessage> i = queueMessage.get(dest).iterator();
					while (i.hasNext()) {
						QueueMessage qm = i.next();
						messageToHandler(to, qm, i.hasNext());
						i.remove();
					}
				}
		
			}
			catch (ConcurrentModificationException e) {
				Scrabblet.log("CME CME CME CME !!!"+e.toString());
			}
		}
		
	}
	
	@SuppressLint("NewApi")
	private void operateNotification(int target, QueueMessage qm) {
		
		Scrabblet.log("!!!"+qm.getNotification());
		
		// DONE cancels the ready-check notification. Every other tag posts a notification that
		// opens Lobby with the queue key in the "dest" extra.
		switch (qm.getNotification()) {
		case Scrabblet.NOTIFICATION_LOBBY_READYCHECK_DONE:
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Scrabblet.NOTIFICATION_LOBBY_READYCHECK);
			break;
		default:
			Intent intent = new Intent(this, Lobby.class);
			intent.putExtra("dest", target);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

			Notification.Builder nb = new Notification.Builder(this);
			nb.setSmallIcon(R.drawable.scrabblet_notification_bar);
			nb.setContentIntent(pIntent);
			nb.setAutoCancel(true);
			
			switch (qm.getNotification()) {
			case Scrabblet.NOTIFICATION_LOBBY_READYCHECK:
				nb.setContentTitle("Scrabblet: Votre partie est prete.");
				nb.setContentText("Vous avez 20 secondes pour accepter cette partie.");
				break;
			}
		
			NotificationManager n = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Notification.Builder.build() exists from API 16; older systems use
			// getNotification().
			if (compatibleApi(android.os.Build.VERSION_CODES.JELLY_BEAN)) {
				// Every notification is posted under the id NOTIFICATION_LOBBY_READYCHECK, so a
				// new one replaces the one shown before.
				n.notify(Scrabblet.NOTIFICATION_LOBBY_READYCHECK, nb.build());
			}
			else {
				Scrabblet.log("GETNOTIF");
				n.notify(Scrabblet.NOTIFICATION_LOBBY_READYCHECK, nb.getNotification());
			}
			
			break;
		}
	}
	
	/**
	 * Drops every pending message for the destination, including notifications that have not fired
	 * yet.
	 */
	public void purgeQueueHandler(int dest) {
		if (queueMessage.containsKey(dest)) {
			queueMessage.remove(dest);
		}
	}
	
	/**
	 * arg1 = 1 marks the end of a batch. Returns false and sends nothing when the handler is null.
	 */
	private static final boolean messageToHandler(Handler to, QueueMessage qm, boolean hasMore) {
	
		if (to != null) {
			Message toH = to.obtainMessage();
			toH.obj = qm;
			if (!hasMore) toH.arg1 = 1;

			to.sendMessage(toH);
			return true;
		}
		else return false;
	}
	
	/**
	 * Returns null for HANDLER_ALL and for unknown keys, and operateQueueHandler then takes the
	 * notification path.
	 */
	private Handler destHandler(int dest) {
		Handler to = null;
		switch (dest) {
		case Scrabblet.HANDLER_AUTH:
			to = authHandler;
			break;
		case Scrabblet.HANDLER_LOBBY:
			to = lobbyHandler;
			break;
		}
		return to;
	}
	
	/**
	 * Returns the size of the default display in pixels.
	 */
	public Point getScreenSize() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		return size;
	}
	
	public boolean compatibleApi(int api) {
		
		return (currentApiVersion >= api);
	}
	/**
	 * Each entry is prefixed with its level and a timestamp, and a newline is appended.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void log(String s, int level) {
		
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd/HHmmss");
	    String text = String.format("%s/%s %s\n", level, sdf.format(new Date()), s);
		
		if (VERBOSE_LIVE_LEVEL >= level) {
			Log.d("Scrabblet", text);
		}
		
		if (level <= VERBOSE_FILE_LEVEL) {
		    File file = new File(".", "Scrabblet.log");
			try (OutputStream os = new FileOutputStream(file, true)) {
				os.write(text.getBytes());
				os.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	public static void log(String s) {
		log(s,1);
	}
	
	/**
	 * Puts the id in brackets in front of the message.
	 */
	public static void log(String s, int level, int id) {
		log("["+id+"] "+s, level);
	}
	
	/**
	 * Changes memory only. The auto and reco flags are saved on the next authIt call, and nothing
	 * shown here saves the word-compare flag.
	 */
	public void setConfig(int which, boolean val) {
		switch (which) {
		case CONFIG_AUTH_AUTO:
			configAuthAuto = val;
			break;
		case CONFIG_AUTH_RECO:
			configAuthReco = val;
			break;
		case CONFIG_WORD_COMPARE:
			configWordCompare = val;
			break;
		}
	}

	public boolean getConfigBoolean(int which) {
		boolean val = false;
		switch (which) {
		case CONFIG_AUTH_AUTO:
			val = configAuthAuto;
			break;
		case CONFIG_AUTH_RECO:
			val = configAuthReco;
			break;
		case CONFIG_WORD_COMPARE:
			val = configWordCompare;
			break;
		}
		return val;
	}
	
	public String[] getOldEmail() {
		return configOldEmail;
	}
	
	/**
	 * Rewrites the whole list with the new login and a trailing comma. The configOldEmail array is
	 * not updated, so alreadyOldLogin sees the new login only after onCreate reads the preferences
	 * again.
	 */
	public void setOldLogin(String login) {
		if (!alreadyOldLogin(login)) {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<configOldEmail.length; i++) {
				sb.append(configOldEmail[i]).append(",");
			}
			sb.append(login).append(",");
			
			SharedPreferences sharedPref = this.getSharedPreferences(SCRABBLET_DATAS_AUTH, Context.MODE_PRIVATE);
			SharedPreferences.Editor editPref = sharedPref.edit();
			editPref.putString("oldemail", sb.toString());
			
			editPref.commit();
		}
	}
	
	/**
	 * Matching ignores case.
	 */
	public boolean alreadyOldLogin(String login) {
		for (int i=0; i<configOldEmail.length; i++) {
			if (configOldEmail[i].equalsIgnoreCase(login)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean wordsLoaded() {
		return wordsLoaded;
	}
	
	
	/**
	 * Reads the asset line by line on a new thread and passes each uppercased word, with its
	 * length, to wordCompare.generateList. Both the auth and the lobby queues receive the progress
	 * and the final line count.
	 */
	private void generateWordCompareList() {
		
		Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	        	
	    		InputStream is = null;	
	    		AssetManager assets = getAssets();
	    		try {
	    			is = assets.open(SCRABBLET_WORDS_FILENAME);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
	    		BufferedReader br = new BufferedReader(new InputStreamReader(is));


	    		String line;
	    		int curl = 0;
				try {
					while ( ( line = br.readLine()) != null){
						// report loading progress every 20000 words
						if ( (curl % 20000) == 0) {
							// Integer division comes first. For example, 40000 lines give
							// 4000000/382513 = 10.
							int cip = (int)Math.ceil(curl * 100 / SCRABBLET_WORDS_COUNT);
							toHandler(HANDLER_AUTH, HANDLER_TYPE_LOADING_WORDCOMPARE, cip);
							toHandler(HANDLER_LOBBY, HANDLER_TYPE_LOADING_WORDCOMPARE, cip);
						}		
						wordCompare.generateList(line.length(), line.toUpperCase());
						curl++;
					}
					// An IOException while reading skips this, so wordsLoaded stays false and no
					// DONE message is sent.
					wordsLoaded = true;
					toHandler(HANDLER_AUTH, HANDLER_TYPE_LOADING_WORDCOMPARE_DONE, curl);
					toHandler(HANDLER_LOBBY, HANDLER_TYPE_LOADING_WORDCOMPARE_DONE, curl);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		Thread mThread = new Thread(runnable);
		mThread.start();

	}
	
	/**
	 * The random key travels with the search and is returned so the caller can match the
	 * SEARCHRESULT message that comes back to the lobby.
	 */
	public String sendSearch(String search) {
		String key = UUID.randomUUID().toString();
		sendXml(XMLEvent.XML_TYPE_SEARCH, XMLEvent.generate("key", key, true), search);
		return key;
	}
	
	/**
	 * Clearing reconnect first means the next challenge is not answered unless forced. The disc
	 * message is queued on the link before it is told to disconnect.
	 */
	public void disconnect(String reason) {
		configAuthReco = false;
		sendXml(XMLEvent.XML_TYPE_DAEMON, XMLEvent.generate("disc", reason, true));
		if (link != null) link.disconnect();
	}
	
	public void networkIsActive(boolean is) {
		if (is) toHandler(Scrabblet.HANDLER_ALL, Scrabblet.HANDLER_TYPE_NETWORK_TRAFFIC, Scrabblet.NETWORK_TRAFFIC_IN);
		else toHandler(Scrabblet.HANDLER_ALL, Scrabblet.HANDLER_TYPE_NETWORK_TRAFFIC, Scrabblet.NETWORK_TRAFFIC_OUT);
	}
	
	public void playerStatus(int stat) {
		playerStatus = stat;
	}
	
	public int playerStatus() {
		return playerStatus;
	}
	
	public void globalStatus(int stat) {
		globalStatus = stat;
	}
	
	public int globalStatus() {
		return globalStatus;
	}
	
	/**
	 * Leaving AFK turns the link on again and restarts the count. Each call that leaves AFK starts
	 * its own Timer thread, which sets isAFKReloaded 5 s later.
	 */
	public void isAFK(boolean afk) {
		if (!afk) {
			if (link != null) link.set(true);
			countAFK = 0;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					isAFKReloaded = true;
				}
			}, 5000);
		}
		else {
			isAFKReloaded = false;
		}
		isAFK = afk;
	}
	
	public boolean isAFK() {
		return isAFK;
	}
	
	public boolean isAFKReloaded() {
		return isAFKReloaded;
	}
	
	/**
	 * The count grows only while the user is AFK and is either not authed or not in a game. While
	 * authed and in a game it stays as it is, and it is not reset.
	 */
	protected void timerCheckAFK() {
		if (isAFK()) {
			if (!isAuthed || playerStatus() != Scrablib.PLAYER_STATUS_INGAME) {
				countAFK += 1;
				Scrabblet.log("countAFK_"+countAFK);
				if (countAFK > SCRABBLET_CHECKAFK_COUNT) if (link != null) link.set(false);
			}
		}
	}
	
	/**
	 * For 125 s, m = 2 and s = 5, which gives "02:05". Minutes are not capped, so 6000 s gives
	 * "100:00".
	 */
	public static String convertMinut(int s) {
		int m = (int)Math.floor(s / 60);
		s = s - (m * 60);
		
		String ss = (s<10) ? String.format("0%d", s) : String.format("%d", s);
		String mm = (m<10) ? String.format("0%d", m) : String.format("%d", m);
		return String.format("%s:%s", mm, ss);
	}
	
	/**
	 * The target height comes before the width. Each axis is scaled separately, so the aspect
	 * ratio is not kept, and filtering is on.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		
		final int width = bm.getWidth();
		final int height = bm.getHeight();
		
		final float scaleWidth = ((float) newWidth) / width;
		final float scaleHeight = ((float) newHeight) / height;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		final Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		
		// "RECREATE" THE NEW BITMAP
		final Bitmap resizedBitmap = Bitmap.createBitmap(
		bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}
	
	/**
	 * For example, 10 dp at density 1.5 is 15.0 px, which floors to 15.
	 */
	public static int dp2px(Resources r, int dp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return (int)Math.floor(px);
	}
	
}
