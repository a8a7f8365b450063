/*
 * Parses one XML line into a tree of XMLEvent objects and builds XML strings for the same message
 * set. parseLine hands the text to a DOM parser. cast then takes the root element's tag as the
 * message kind, and castRec walks the children depth first, giving each child element a fresh
 * XMLEvent stored in its parent's Nodes table. A leaf keeps its text in value, which is read back
 * through getString, getInt and getBoolean, while node and nodeNext step into children. getRoot
 * maps the root tag to an XML_TYPE_* code, and the static generate overloads go the other way,
 * wrapping a value in a tag.
 */
package net.melrilor.scrablib;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A parsed message and each of its child elements are all XMLEvent instances, but only the top one
 * has xml, what and type set by parseLine.
 */
public class XMLEvent {
	/**
	 * Tag names that callers pass to node, nodeNext and generate(String, ...); several differ from
	 * their constant name, such as XML_NODE_COUNT for "nb".
	 */
	public static final String XML_NODE_ACHIEVEMENT = "achievement";
	public static final String XML_NODE_ACHIEVEMENTSCORE = "achievementscore";
	public static final String XML_NODE_ACTION = "action";
	public static final String XML_NODE_ARG1 = "arg1";
	public static final String XML_NODE_ARG2 = "arg2";
	public static final String XML_NODE_ARG3 = "arg3";
	public static final String XML_NODE_ARG4 = "arg4";
	public static final String XML_NODE_AUTH = "auth";
	public static final String XML_NODE_BAGSIZE = "bagsize";
	public static final String XML_NODE_BOARD = "board";
	public static final String XML_NODE_BROADCAST = "cast";
	public static final String XML_NODE_CHALLENGE = "challenge";
	public static final String XML_NODE_CHANNEL = "channel";
	public static final String XML_NODE_CHAR = "char";
	public static final String XML_NODE_CHAT = "chat";
	public static final String XML_NODE_CLIENT = "client";
	public static final String XML_NODE_CODE = "code";
	public static final String XML_NODE_CONTENT = "content";
	public static final String XML_NODE_COUNT = "nb";
	public static final String XML_NODE_COUNTPLAYERS = "nbplyr";
	public static final String XML_NODE_CREATE = "create";
	public static final String XML_NODE_CURRENT = "current";
	public static final String XML_NODE_CURRENTTURN = "currentturn";
	public static final String XML_NODE_DAEMON = "daemon";
	public static final String XML_NODE_DEFEAT = "defeat";
	public static final String XML_NODE_DELAY = "delay";
	public static final String XML_NODE_DISC = "disc";
	public static final String XML_NODE_DOWNLOAD = "dl";
	public static final String XML_NODE_DRAW = "draw";
	public static final String XML_NODE_ELO = "elo";
	public static final String XML_NODE_END = "end";
	public static final String XML_NODE_ENDGAME = "endgame";
	public static final String XML_NODE_ENDTURN = "endturn";
	public static final String XML_NODE_ERRCODE = "errcode";
	public static final String XML_NODE_ERROR = "error";
	public static final String XML_NODE_ETA = "eta";
	public static final String XML_NODE_FORFAIT = "forfait";
	public static final String XML_NODE_FRIEND = "friend";
	public static final String XML_NODE_FROM = "from";
	public static final String XML_NODE_GAME = "game";
	public static final String XML_NODE_GAMEID = "gameid";
	public static final String XML_NODE_GAMES = "games";
	public static final String XML_NODE_GAMETYPE = "gametype";
	public static final String XML_NODE_GLOBAL = "global";
	public static final String XML_NODE_ID = "id";
	public static final String XML_NODE_INFO = "info";
	public static final String XML_NODE_INFOS = "infos";
	public static final String XML_NODE_INGAME = "ingame";
	public static final String XML_NODE_INITGAME = "initgame";
	public static final String XML_NODE_INITTURN = "initturn";
	public static final String XML_NODE_JOIN = "join";
	public static final String XML_NODE_JOKER = "joker";
	public static final String XML_NODE_KEY = "key";
	public static final String XML_NODE_LETTER = "letter";
	public static final String XML_NODE_LETTERS = "letters";
	public static final String XML_NODE_LEVEL = "level";
	public static final String XML_NODE_LINE = "line";	
	public static final String XML_NODE_LIST = "list";
	public static final String XML_NODE_LOADCHECK = "loadcheck";
	public static final String XML_NODE_LOBBY = "lobby";
	public static final String XML_NODE_LOGIN = "login";
	public static final String XML_NODE_MATCHINVIT = "matchinvit";
	public static final String XML_NODE_MATCHMAKING = "matchmaking";
	public static final String XML_NODE_MAXIMUM = "max";
	public static final String XML_NODE_MAXPLAYERS = "maxplyr";
	public static final String XML_NODE_MINIMUM = "min";
	public static final String XML_NODE_MOVE = "move";
	public static final String XML_NODE_NAME = "name";
	public static final String XML_NODE_NAMES = "names";
	public static final String XML_NODE_NEEDED = "needed";
	public static final String XML_NODE_NEW = "new";
	public static final String XML_NODE_NEWACCOUNT = "newaccount";
	public static final String XML_NODE_NEWS = "news";
	public static final String XML_NODE_NOTES = "notes";
	public static final String XML_NODE_ONLINE = "online";
	public static final String XML_NODE_PART = "part";
	public static final String XML_NODE_PASSWORD = "password";
	public static final String XML_NODE_PING = "ping";
	public static final String XML_NODE_PLAYER = "player";
	public static final String XML_NODE_PLAYERS = "players";
	public static final String XML_NODE_POINT = "point";
	public static final String XML_NODE_PONG = "pong";
	public static final String XML_NODE_POSITION = "pos";
	public static final String XML_NODE_READY = "ready";
	public static final String XML_NODE_READYCHECK = "readycheck";
	public static final String XML_NODE_RESETTRAY = "resettray";
	public static final String XML_NODE_RESULT = "result";
	public static final String XML_NODE_RETREIVEPASSWORD = "retreivepassword";
	public static final String XML_NODE_SCORE = "score";
	public static final String XML_NODE_SCRABD = "scrabd";
	public static final String XML_NODE_SCREENSIZE = "size";
	public static final String XML_NODE_SEARCH = "search";
	public static final String XML_NODE_SILENCE = "silence";
	public static final String XML_NODE_SOLO = "solo";
	public static final String XML_NODE_SOURCE = "source";
	public static final String XML_NODE_STATE = "state";
	public static final String XML_NODE_STATUS = "status";
	public static final String XML_NODE_SUBDOWNLOAD = "subdl";
	public static final String XML_NODE_SUBVERSION = "subversion";
	public static final String XML_NODE_TIME = "time";
	public static final String XML_NODE_TIMER = "timer";
	public static final String XML_NODE_TITLE = "title";
	public static final String XML_NODE_TO = "to";
	public static final String XML_NODE_TOTAL = "total";
	public static final String XML_NODE_TRAY = "tray";
	public static final String XML_NODE_TRAYCOST = "traycost";
	public static final String XML_NODE_TRAYGAIN = "traygain";
	public static final String XML_NODE_TURN = "turn";
	public static final String XML_NODE_TYPE = "type";
	public static final String XML_NODE_USER = "user";
	public static final String XML_NODE_USERID = "userid";
	public static final String XML_NODE_USERNAME = "username";
	public static final String XML_NODE_VERSION = "version";
	public static final String XML_NODE_VICTORY = "victory";
	public static final String XML_NODE_WORD = "word";
	public static final String XML_NODE_WORDS = "words";	
	public static final String XML_NODE_X = "x";
	public static final String XML_NODE_XP = "xp";
	public static final String XML_NODE_Y = "y";

	/**
	 * getBoolean accepts XML_RESULT_TRUE in any letter case and treats every other string,
	 * including the empty default, as false.
	 */
	public static final String XML_RESULT_FALSE = "false";
	public static final String XML_RESULT_TRUE = "true";

	/**
	 * Root codes, mapped from and to the root tags by getRoot and generate(int, String).
	 */
	public static final int XML_TYPE_ACHIEVEMENT = 12;
	/**
	 * None of these codes is 0, which is what getRoot returns for an unmatched tag, while
	 * XML_TYPE_UNKNOWN is what type holds before any successful parse.
	 */
	public static final int XML_TYPE_CHAT = 4;
	public static final int XML_TYPE_DAEMON = 2;
	public static final int XML_TYPE_ERROR = 3;	
	public static final int XML_TYPE_FRIEND = 9;
	public static final int XML_TYPE_GAME = 7;
	public static final int XML_TYPE_GAMES = 5;
	public static final int XML_TYPE_LOBBY = 6;
	public static final int XML_TYPE_NEWS = 10;
	public static final int XML_TYPE_NOTES = 8;	
	public static final int XML_TYPE_SEARCH = 11;
	public static final int XML_TYPE_UNKNOWN = 1;

	/**
	 * Text values carried inside nodes, compared by callers against getString or passed to
	 * generate; XML_VALUE_ZERO is the string "0", not a number.
	 */
	public static final String XML_VALUE_ACCEPT = "accept";
	public static final String XML_VALUE_ADD = "add";
	public static final String XML_VALUE_CANCEL = "cancel";
	public static final String XML_VALUE_COMPLETE = "ok";
	public static final String XML_VALUE_CURRENT = "current";
	public static final String XML_VALUE_DECLINE = "decline";
	public static final String XML_VALUE_DISBAND = "disband";
	public static final String XML_VALUE_DONE = "done";
	public static final String XML_VALUE_END = "end";
	public static final String XML_VALUE_FAIL = "fail";
	public static final String XML_VALUE_FOUND = "found";
	public static final String XML_VALUE_GHOST = "ghost";
	public static final String XML_VALUE_INIT = "init";
	public static final String XML_VALUE_INVITED = "invited";
	public static final String XML_VALUE_NEW = "new";
	public static final String XML_VALUE_QUIT = "quit";
	public static final String XML_VALUE_READYCHECK = "readycheck";
	public static final String XML_VALUE_RECONNECT = "reconnect";
	public static final String XML_VALUE_REJECTED = "rejected";
	public static final String XML_VALUE_REMOVE = "remove";
	public static final String XML_VALUE_SEARCH = "search";
	public static final String XML_VALUE_SEARCHING = "searching";
	public static final String XML_VALUE_ZERO = "0";

	/**
	 * Children are keyed by tag name, with the numeric suffix that addNode assigns to repeats; the
	 * table is never cleared, so parsing a second line into the same object adds to the first
	 * line's children.
	 */
	private Hashtable<String, XMLEvent> Nodes = new Hashtable<String, XMLEvent>(); 
	/**
	 * Per-tag cursor for nodeNext, holding the next suffix to try; it is created at 1 on first
	 * use.
	 */
	private Hashtable<String, Integer> pos = new Hashtable<String, Integer>(); 
	/**
	 * Text of the first child when that child is a text node; it stays empty for elements with
	 * element children or with no children.
	 */
	private String value = "";
	/**
	 * Last successful result of getInt; a failed parse leaves it unchanged and returns 0 instead.
	 */
	private int intValue = 0;
	/**
	 * Set before parsing, so getXML returns the line even when parsing fails.
	 */
	private String xml = "";
	/**
	 * Root tag name; null until a parseLine call succeeds.
	 */
	private String what = null;
	/**
	 * Stays XML_TYPE_UNKNOWN if parsing fails, and becomes 0 for a well-formed line whose root tag
	 * is not in getRoot's list.
	 */
	private int type = XML_TYPE_UNKNOWN;
  
	public void parseLine(String xml) {
		this.xml = xml;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document doc;

  		try {
  			// No DOCTYPE, so no external entities can be pulled in
  			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  			db = dbf.newDocumentBuilder();
  			// The string is wrapped as a character stream, so the parser reads already decoded
  			// text rather than bytes.
  			InputSource is = new InputSource();
  			StringReader reader = new StringReader(xml);
  			is.setCharacterStream(reader);
  			doc = db.parse(is);
  		} catch (ParserConfigurationException e) {
  			System.err.println("XMLEvent ParserConfigurationException:"+e);
  			return;
	  	} catch (SAXException e) {
	  		return;
	  	} catch (IOException e) {
	  		System.err.println("XMLEvent IOException:"+e);
			return;
	  	}
	  	
  	    // cast fills this object's value and Nodes from the root's children and returns the root
  	    // tag, which getRoot then turns into type.
  	    what = cast(doc);
		type = getRoot(what);
  	}
 
	/**
	 * The match ignores case, so <Chat> and <chat> both give XML_TYPE_CHAT; XML_TYPE_UNKNOWN is
	 * never returned here, since any unmatched tag gives 0, and what must not be null.
	 */
	public int getRoot(String what) {
		return(what.equalsIgnoreCase(XML_NODE_DAEMON) ? XML_TYPE_DAEMON :
		(what.equalsIgnoreCase(XML_NODE_CHAT) ? XML_TYPE_CHAT :
		(what.equalsIgnoreCase(XML_NODE_GAME) ? XML_TYPE_GAME :
		(what.equalsIgnoreCase(XML_NODE_ERROR) ? XML_TYPE_ERROR :
		(what.equalsIgnoreCase(XML_NODE_GAMES) ? XML_TYPE_GAMES :
		(what.equalsIgnoreCase(XML_NODE_LOBBY) ? XML_TYPE_LOBBY :
		(what.equalsIgnoreCase(XML_NODE_NOTES) ? XML_TYPE_NOTES : 
		(what.equalsIgnoreCase(XML_NODE_FRIEND) ? XML_TYPE_FRIEND :
		(what.equalsIgnoreCase(XML_NODE_NEWS) ? XML_TYPE_NEWS : 
		(what.equalsIgnoreCase(XML_NODE_SEARCH) ? XML_TYPE_SEARCH : 
		(what.equalsIgnoreCase(XML_NODE_ACHIEVEMENT) ? XML_TYPE_ACHIEVEMENT : 0)))))))))));
  }

  public String getString() {	
		return(value);
	}
  
	public String getXML() {	
		return(xml);
	}
  
  public int getType() {	
		return(type);
	}
  
  public int getInt() {	
		// value is parsed on every call, so "42" gives 42, while "abc", the empty default and a
		// number outside int range all give 0.
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return(0);		
		}
		return(intValue);
	}
  
  private String cast(Document doc) {
  	// The document's first child is taken as the root element; its tag is returned, and its own
  	// text, if any, goes into this object's value.
  	Element elem = (Element)doc.getChildNodes().item(0);
  	String tag = elem.getNodeName();

  	castRec(elem);
  	return(tag);
  }

  private void castRec(Element elem) {
  	NodeList nodes = elem.getChildNodes();
  	String tag;

  	// An empty element such as <ready/> leaves value and Nodes untouched.
  	if (nodes.getLength() == 0) {
  		return;
  	} else if (nodes.item(0).getNodeType() == Node.TEXT_NODE) {
  		value = nodes.item(0).getNodeValue();
  	} else {
  		for (int i = 0; i < nodes.getLength(); i++) {
  			Element subelem = (Element)nodes.item(i);
  			tag = subelem.getNodeName();
  			// Each child gets its own XMLEvent, so children keep separate value, Nodes and pos;
  			// their xml stays empty and their type stays XML_TYPE_UNKNOWN.
  			XMLEvent recurse = new XMLEvent();
  			recurse.castRec(subelem);
  			addNode(tag, recurse);
  		}
  	}
  }

  // Repeated tags are stored as name, name0, name1, ...
  private void addNode(String name, XMLEvent recurse) {
  	String tag = name;
  	// name is tried first, then name0, name1 and so on until a key is free; for three <player>
  	// children the keys are player, player0 and player1.
  	for(int b = 0; isNode(tag); b++)
  		tag = name+b;
  	Nodes.put(tag, recurse);
  }

  public boolean isNode(String tag) {
  	return(Nodes.containsKey(tag));
  }
  
  public XMLEvent node(String tag) {
  	// A missing child gives an empty XMLEvent rather than null, so a chain like
  	// node("a").node("b").getString() yields "" instead of failing.
  	if (!isNode(tag))
  		return(new XMLEvent());
	return(Nodes.get(tag));
  }

  public XMLEvent nodeNext(String tag) {
	  // The first call for a tag reads tag+"1", the next tag+"2", and so on, returning null once a
	  // key is missing; the cursor still advances on that null and is kept per object and per tag,
	  // so later calls go on past the end rather than restarting.
	  if (!pos.containsKey(tag))
		  pos.put(tag, 1);
	  int p = pos.get(tag);
	  pos.put(tag, p+1);
	  if (!isNode(tag+p))
		  return(null);
	  return(Nodes.get(tag+p));
  }

  /**
   * Only the value is escaped, and only when asked; the node name is always inserted as is. For
   * example, generate("chat", "a<b", true) gives "<chat>a&lt;b</chat>".
   */
  public static String generate(String node, String value, boolean escaped) {
  	return String.format("<%s>%s</%s>", node, (escaped) ? StringEscapeUtils.escapeXml11(value) : value, node);
  }
  
  /**
   * Digits and a minus sign need no escaping, so the number is inserted as is: generate("score",
   * 15) gives "<score>15</score>".
   */
  public static String generate(String node, int value) {
  	return(generate(node, String.valueOf(value), false));
  }
  
  /**
   * The root code is mapped back to its tag and value is wrapped unescaped, so value may itself be
   * generated XML; a code not handled below, including XML_TYPE_UNKNOWN and 0, yields null.
   */
  public static String generate(int type, String value) {
	  String s=null;
	  
	  switch(type) {  
		case XML_TYPE_DAEMON: s = generate(XML_NODE_DAEMON, value, false);
		break;

		case XML_TYPE_ERROR: s = generate(XML_NODE_ERROR, value, false);
		break;
	
		case XML_TYPE_CHAT: s = generate(XML_NODE_CHAT, value, false);
		break;

		case XML_TYPE_GAMES: s = generate(XML_NODE_GAMES, value, false);
		break;

		case XML_TYPE_LOBBY: s = generate(XML_NODE_LOBBY, value, false);
		break;

		case XML_TYPE_GAME: s = generate(XML_NODE_GAME, value, false);
		break;

		case XML_TYPE_NOTES: s = generate(XML_NODE_NOTES, value, false);
		break;

		case XML_TYPE_FRIEND: s = generate(XML_NODE_FRIEND, value, false);
		break;
		
		case XML_TYPE_NEWS: s = generate(XML_NODE_NEWS, value, false);
		break;
		
		case XML_TYPE_SEARCH: s = generate(XML_NODE_SEARCH, value, false);
		break;
		
		case XML_TYPE_ACHIEVEMENT: s = generate(XML_NODE_ACHIEVEMENT, value, false);
		break;
	  }
	  
	  return(s);
  }
  
  public static String generate(int type, int value) {
  	// For example, generate(XML_TYPE_CHAT, 3) gives "<chat>3</chat>".
  	return(generate(type, String.valueOf(value)));
  }
  
  public boolean getBoolean() {
	  // This reads the same value as getString, so a node with child elements, whose value is
	  // empty, reads as false.
	  return(getString().equalsIgnoreCase(XML_RESULT_TRUE));
  }
}
