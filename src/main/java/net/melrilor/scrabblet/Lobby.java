/*
 * Runs the lobby screen: it takes queued server messages, parses them into its own fields, redraws
 * the screen blocks they affect, and sends the player's requests back as XML through the
 * application object. A Handler registered in onResume receives each QueueMessage and dispatches
 * it by type to a parse method. Redraws are deferred until the message flagged as the last of its
 * batch arrives, with a spinner shown meanwhile. Player and global status live on the application
 * object, while group, friend, news and game-turn lists live here. The board, tray, timers and
 * turn flag are read and driven by BoardRenderer through the public getters and callbacks near the
 * end.
 */
package net.melrilor.scrabblet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.melrilor.scrablib.Board;
import net.melrilor.scrablib.Friend;
import net.melrilor.scrablib.GameTurn;
import net.melrilor.scrablib.GameTypes;
import net.melrilor.scrablib.GameTypes.GameType;
import net.melrilor.scrablib.Letter;
import net.melrilor.scrablib.MMInvitation;
import net.melrilor.scrablib.News;
import net.melrilor.scrablib.Player;
import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.Word;
import net.melrilor.scrablib.XMLEvent;

/**
 * The activity owns every lobby block: collapsible Popup blocks for stats, matchmaking, game
 * turns, friends, news and the board, plus the dialogs that ask the player to confirm something.
 */
public class Lobby extends Activity {
	/**
	 * Toast kinds passed to toastIt, which chooses a text prefix and a top or bottom position from
	 * them.
	 */
	public static final int TOAST_BROADCAST = 1;
	public static final int TOAST_ERROR = 2;
	public static final int TOAST_GAME = 3;
	public static final int TOAST_ACHIEVEMENT = 4;

	/**
	 * Dialog kinds for dialogIt; dialogRemove has cases for the first three only, so an
	 * achievement dialog is never dismissed from here.
	 */
	public static final int DIALOG_READYCHECK = 1;
	public static final int DIALOG_MATCHINVIT = 2;
	public static final int DIALOG_FORFAITGAME = 3;
	public static final int DIALOG_ACHIEVEMENT = 4;

	/**
	 * Keys passed to soundIt, each mapped to one SoundPool sample loaded in onCreate.
	 */
	public static final int SOUND_TICTAC = 1;
	public static final int SOUND_GAMEREADY = 2;
	public static final int SOUND_INITTURN = 3;

	public static final int GAMETYPE_BLITZ_STRING = R.string.textGameTypeScrabblitz;
	public static final int GAMETYPE_CLASSIC_STRING = R.string.textGameTypeClassique;
	public static final int GAMETYPE_ARCADE_STRING = R.string.textGameTypeArcade;
	public static final int GAMETYPE_SOLO_STRING = R.string.textGameTypeSolo;

	/**
	 * Item IDs added in onCreateContextMenu and dispatched in onContextItemSelected.
	 */
	public static final int CONTEXT_MENU_FRIEND_ADD = 1;
	public static final int CONTEXT_MENU_FRIEND_REMOVE = 2;
	public static final int CONTEXT_MENU_PLAYER_MMINVIT = 3;
	public static final int CONTEXT_MENU_PLAYER_MMREMOVE = 4;

	/**
	 * Keys queued in viewToRefresh; when a batch ends, updateViews(int, boolean) runs the display
	 * method of each queued key.
	 */
	private static final int LOBBY_VIEW_STATS = 1;
	private static final int LOBBY_VIEW_MM = 2;
	private static final int LOBBY_VIEW_CURGAME = 3;
	private static final int LOBBY_VIEW_FRIENDS = 4;
	private static final int LOBBY_VIEW_NEWS = 5;
	private static final int LOBBY_VIEW_BOTTOM = 6;

	private Scrabblet base;
	private Handler lobbyHandler;

	private ImageView networkIcon = null;

	/**
	 * Pending redraw keys, with no duplicates, collected across a message batch and replaced by an
	 * empty list once the last message is handled.
	 */
	private List<Integer> viewToRefresh = new ArrayList<Integer>();

	private ScrollView scrollView = null;

	private ProgressBar loadingView;
	/**
	 * True while the loading spinner is shown, so a long batch only sets the spinner visible once.
	 */
	private boolean currentLoadingView = false;

	/**
	 * Each dialog field is non-null while its dialog is open; dialogRemove and the yes/no
	 * callbacks set it back to null.
	 */
	private ReadyCheck dialogReadyCheck = null;
	private MatchInvit dialogMatchInvit = null;
	private ForfaitGame dialogForfaitGame = null;
	private Achievement dialogAchievement = null;

	private Vibrator vibrator;
	private SoundPool soundPool;
	private int soundTicTac;
	private int soundGameReady;
	private int soundInitTurn;
	/**
	 * Set by the SoundPool load listener; soundIt plays a sample only once its flag is true, since
	 * a sample still loading cannot be played.
	 */
	private boolean soundTicTacLoaded = false;
	private boolean soundGameReadyLoaded = false;
	private boolean soundInitTurnLoaded = false;

	/**
	 * Local group role or readiness, compared against the Scrablib.PLAYER_MMGROUP_ values and set
	 * from the player's own matchinvit status.
	 */
	private int playerMMGroupStatus = 0;
	private Spinner spinnerGameType;
	private List<GameType> gameTypes = new ArrayList<>();
	/**
	 * Game type code the group leader last sent, so a spinner selection that repeats it sends
	 * nothing.
	 */
	private int currentGameTypesSelection = 0;
	/**
	 * Search start in epoch seconds and the server's estimated wait in seconds; both are turned
	 * into display text with convertMinut.
	 */
	private int timeMMSearchStart;
	private int timeMMSearchETA;
	private Timer timerMMSearchDisplay = null;
	/**
	 * Type code sent with the last search; displayMM shows the ETA label unless it is the solo
	 * type.
	 */
	private int currentGameType = 0;

	/**
	 * Game ID and player details of the pending ready check; built when a readycheck status
	 * arrives and handed to dialogIt to fill the ReadyCheck dialog.
	 */
	private Intent datasIntentMMLobby = null;

	private Paint paint_bitmap_alpha = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextView textLobbyInfoELO;
	private TextView textLobbyInfoLevel;
	private TextView textLobbyStatsOnline;
	private TextView textLobbyStatsIngame = null;
	private String valueStatsOnline;
	private String valueStatsIngame;

	private TextView textLobbySearchingLabel;
	private Button buttonSearchGame;
	/**
	 * When true, fillGameTypeSpinner builds GameTypes with bots allowed, which adds the types only
	 * available that way.
	 */
	private boolean soloEnable = false;

	private ProgressBar progressLevel;
	private int valueELO;
	private int valueLevel;
	private int valueXP;
	private int valueXPneeded;

	private TextView textLobbyWordCompareSize = null;
	private String valueWordCompare;

	private TextView blocLGTitle;
	private String valueLGTitle;
	private Button buttonForfait;

	private BoardRenderer boardRenderer = null;
	private RelativeLayout blocBoard;
	private Button minimizeBoard;
	private Button buttonEndTurn;
	private Button buttonResetTray;
	private Button buttonCleanBoard;

	/**
	 * Constructed with 15 and replaced on initBoard and on every full board message.
	 */
	private Board board = new Board(15);
	/**
	 * The player's letters; each Letter's coords record the grid it sits on, so letters placed on
	 * the board are the ones on BoardRenderer.GRID_BOARD.
	 */
	private List<Letter> lettersTray = new ArrayList<>();

	private Button buttonGameEndClose;
	private RelativeLayout blocGameEnd;
	private TextView textGameEndResult;
	private TextView textGameEndELO;

	private TextView detailNewsTitle;
	private TextView detailNewsContent;

	private TextView searchPlayer;
	private Button searchPlayerButton;

	private ListView listMMPlayers;
	private ListView listGameTurns;
	private ListView listFriends;
	private ListView listFriendSearchResult;
	private ListView listNews;

	private NewsAdapter newsAdapter;
	private FriendAdapter friendAdapter;
	private GameTurnAdapter gameTurnAdapter;

	private RelativeLayout blocPlayerInfos;
	private RelativeLayout blocMatchMaking;
	private RelativeLayout blocLastGameInfos;
	private RelativeLayout blocFriends;
	private RelativeLayout blocFriendsSearch;
	private RelativeLayout blocNews;

	/**
	 * Replaced in onCreate; every Popup receives this list and blocks are found by type with
	 * Popup.getPopup.
	 */
	private List<Popup> popups = new ArrayList<Popup>();

	private List<Friend> friends = new ArrayList<>();
	private List<News> news = new ArrayList<>();
	private List<MMInvitation> mmPlayers = new ArrayList<>();
	private List<Friend> resultSearchPlayer = new ArrayList<>();
	/**
	 * One entry per player of the current game, in server order; score and turn flags are updated
	 * in place.
	 */
	private List<GamePlayerInfos> playersInfos = new ArrayList<>();
	private List<GameTurn> currentGameTurn;

	/**
	 * timeTurn and timeGame are absolute deadlines in epoch seconds (message creation time plus a
	 * server delay); the global values are the game's configured turn and game durations.
	 */
	private int timeTurn;
	private int timeGame;
	private int globalTimeTurn;
	private int globalTimeGame;
	/**
	 * Last value returned by getTimeTurn, so the tick sound fires once per change of second rather
	 * than on every call.
	 */
	private int lastTimeTurnReturn = 0;
	/**
	 * Key returned by sendSearch for the latest player search; results carrying any other key are
	 * ignored.
	 */
	private String uuidSearchPlayer;

	/**
	 * Game ID from matchmaking notices, used by the ready check; gameID below holds the ID from
	 * game messages, used when sending moves.
	 */
	private int currentGameID;
	private boolean urTurn;

	private int gameID;
	/**
	 * Stops a second move from being sent in the same turn; cleared by initturn, currentturn or a
	 * game-turn error.
	 */
	private boolean alreadySentMove;
	/**
	 * Null until an end status arrives; drawEndGamePopup draws nothing while it is null.
	 */
	private GameResults gameResults = null;
	/**
	 * Remaining letters in the bag, taken from each initturn and exposed to BoardRenderer.
	 */
	private int bagSize;

	/**
	 * Sets up the locale, the message handler, the first server requests, views, sounds and the
	 * Popup blocks; the handler only starts receiving once onResume registers it.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force locale language to show notifications and achievements in
		// french
		String languageToLoad = "fr";
		// Locale.setDefault changes the default for the whole process, and updateConfiguration
		// makes the base context's resources resolve strings for that locale from here on.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// init
		base = (Scrabblet) getApplicationContext();
		// A Handler created here is bound to the main thread's looper, so every parse and display
		// method it calls may touch views directly.
		lobbyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				QueueMessage qm = (QueueMessage) msg.obj;
				boolean lastQm = false;
				// arg1 set to 1 marks the last message of a batch, which makes the parse methods
				// run the deferred redraws.
				if (msg.arg1 == 1)
					lastQm = true;

				// A message with no payload only serves to end a batch; with the last flag it
				// redraws every block.
				if (qm == null) {
					if (lastQm)
						updateViews(true);
				} else {
					switch (qm.getType()) {
					case Scrabblet.HANDLER_TYPE_BROADCAST:
						XMLEvent xml = qm.getXML();
						toastIt(TOAST_BROADCAST, xml.node("cast").getString());
						vibrateIt(Scrabblet.VIBRATOR_DELAY_BROADCAST);
						break;
					case Scrabblet.HANDLER_TYPE_ERROR:
						parseXMLError(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_LINKSTATUS:
						updateLinkStatus(qm.getValue());
						break;
					case Scrabblet.HANDLER_TYPE_XMLDAEMON:
						parseXMLDaemon(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_XMLLOBBY:
						parseXmlLobby(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_XMLFRIEND:
						parseXmlFriend(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_XMLNEWS:
						parseXmlNews(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_SEARCHRESULT:
						parseSearchResult(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_XMLGAME:
						parseXMLGame(qm, lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_LOADING_WORDCOMPARE:
						updateLoadingWordCompare(qm.getValue(), lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_LOADING_WORDCOMPARE_DONE:
						updateLoadingWordCompareDone(qm.getValue(), lastQm);
						break;
					case Scrabblet.HANDLER_TYPE_NETWORK_TRAFFIC:
						// network status icon
						if (networkIcon != null) {
							// The network icon is shown while a request is outgoing and hidden
							// when incoming traffic arrives.
							if (qm.getValue() == Scrabblet.NETWORK_TRAFFIC_IN)
								networkIcon.setVisibility(View.GONE);

							if (qm.getValue() == Scrabblet.NETWORK_TRAFFIC_OUT)
								networkIcon.setVisibility(View.VISIBLE);
						}
						break;
					// Last case, so no break is needed.
					case Scrabblet.HANDLER_TYPE_ACHIEVEMENT:
						parseXMLAchievement(qm, lastQm);
					}
				}
			}
		};

		// init lists
		currentGameTurn = new ArrayList<>();

		// Requests the lobby state and daemon version info; answers come back as XMLLOBBY and
		// XMLDAEMON messages.
		base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("status", "init",
				false));
		base.sendXml(XMLEvent.XML_TYPE_DAEMON, XMLEvent.generate("infos",
				"version", false));

		setContentView(R.layout.activity_lobby);

		// init local data
		networkIcon = (ImageView) findViewById(R.id.network);
		// Fresh list; each Popup added below gets this same list so it can find and act on its
		// sibling blocks.
		popups = new ArrayList<>();

		// init vibrator and loading view
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		loadingView = (ProgressBar) this.findViewById(R.id.loadingView);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		// board
		boardRenderer = (BoardRenderer) this.findViewById(R.id.boardRenderer);

		// init view, bloc
		blocPlayerInfos = (RelativeLayout) this.findViewById(R.id.blocPlayerInfos);
		// The header popup wraps the player info block.
		Popup phead = new Popup(base, Popup.POPUP_HEADER, popups);
		phead.base(blocPlayerInfos);
		popups.add(phead);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// audio
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The listener is registered before the load calls, so no completion is missed; status 0
		// means the sample loaded, and the sample ID picks which flag to set.
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sId,
							int status) {
						if (status == 0) {
							if (sId == soundTicTac)
								soundTicTacLoaded = true;

							if (sId == soundGameReady)
								soundGameReadyLoaded = true;

							if (sId == soundInitTurn)
								soundInitTurnLoaded = true;
						}
					}
				});

		// load returns the sample IDs that the listener and soundIt compare against.
		soundTicTac = soundPool.load(this, R.raw.tictac, 1);
		soundGameReady = soundPool.load(this, R.raw.gameready, 1);
		soundInitTurn = soundPool.load(this, R.raw.initturn, 1);

		// get playerinfos (username, stats)
		TextView textLobbyInfoPlayername = (TextView) this.findViewById(R.id.textLobbyInfoPlayername);
		textLobbyInfoPlayername.setText(base.getUsername());
		textLobbyInfoELO = (TextView) this.findViewById(R.id.textLobbyInfoELO);
		textLobbyInfoLevel = (TextView) this.findViewById(R.id.textLobbyInfoLevel);
		textLobbyStatsOnline = (TextView) this.findViewById(R.id.textLobbyStatsOnline);
		textLobbyStatsIngame = (TextView) this.findViewById(R.id.textLobbyStatsIngame);
		progressLevel = (ProgressBar) this.findViewById(R.id.progressLevel);

		// block matchmaking
		blocMatchMaking = (RelativeLayout) this.findViewById(R.id.blocMatchMaking);
		// game type
		spinnerGameType = (Spinner) this.findViewById(R.id.spinnerGameType);
		// mmPlayers is still empty here, so the spinner lists every game type allowed by
		// soloEnable.
		fillGameTypeSpinner();

		// Selections made by setSelection in parseXmlLobby also reach this listener. For a leader,
		// picking a type different from currentGameTypesSelection sends it to the group and
		// records it; when the server echoes that type back, the recorded value matches and the
		// else branch runs instead.
		spinnerGameType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// group leader changes the game type for the whole group
						if ((playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_LEAD)
								&& (currentGameTypesSelection != gameTypes
										.get(position).type())) {
							base.sendXml(
									XMLEvent.XML_TYPE_LOBBY,
									XMLEvent.generate("matchinvit", XMLEvent
											.generate("gametype", gameTypes
													.get(position).type()),
											false));
							currentGameTypesSelection = gameTypes.get(position)
									.type();
						} else {
							// solo available
							if (gameTypes.get(position).type() == GameTypes.GAMETYPE_SOLO) {
								// Solo games need no other player, so choosing solo re-enables the
								// button even if it was disabled.
								buttonSearchGame.setEnabled(true);
							}

							// if not solo, but already ingame, don't launch
							if ((gameTypes.get(position).type() != GameTypes.GAMETYPE_SOLO)
									&& (globalStatus() == Scrablib.PLAYER_GLOBAL_FORFAIT))
								buttonSearchGame.setEnabled(false);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		TextView spinnerGameTypeHelp = (TextView) this.findViewById(R.id.spinnerGameTypeHelp);
		spinnerGameTypeHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpSpinnerGameType();
			}
		});

		// listeners
		listMMPlayers = (ListView) this.findViewById(R.id.listMMPlayers);
		listMMPlayers.setSelector(R.drawable.list_selector);
		// A tap opens the same context menu as a long press, because the list is registered for
		// context menus below.
		listMMPlayers.setOnItemClickListener(new ListView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				openContextMenu(view);
			}
		});
		registerForContextMenu(listMMPlayers);

		textLobbySearchingLabel = (TextView) findViewById(R.id.textLobbySearchingLabel);
		buttonSearchGame = (Button) this.findViewById(R.id.buttonSearchGame);

		// Whether the player has a group decides the action: launchGroup when mmPlayers holds any
		// invitation, searchGame otherwise.
		buttonSearchGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// with invited players launch the group, else search a game
				if (mmPlayers.size() > 0)
					launchGroup();
				else
					searchGame();
			}
		});

		// add popup
		Popup pmm = new Popup(base, Popup.POPUP_MM, popups);
		pmm.base(blocMatchMaking);
		popups.add(pmm);

		// last game infos
		blocLastGameInfos = (RelativeLayout) this.findViewById(R.id.blocLastGameInfos);
		blocLGTitle = (TextView) this.findViewById(R.id.blocLGTitle);
		listGameTurns = (ListView) this.findViewById(R.id.listGameTurns);
		listGameTurns.setSelector(R.drawable.list_selector);

		// add popup
		Popup pgi = new Popup(base, Popup.POPUP_GAMEINFOS, popups);
		// The game info block starts hidden; displayGameTurns shows it once the player is in a
		// game.
		pgi.base(blocLastGameInfos);
		// force current game if need
		pgi.current(Popup.POPUP_HIDDEN);
		popups.add(pgi);

		// friends
		blocFriends = (RelativeLayout) findViewById(R.id.blocFriends);
		blocFriendsSearch = (RelativeLayout) findViewById(R.id.blocFriendsSearch);

		// friend list
		listFriends = (ListView) this.findViewById(R.id.listFriends);
		listFriends.setSelector(R.drawable.list_selector);
		listFriends.setOnItemClickListener(new ListView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openContextMenu(view);
			}
		});
		registerForContextMenu(listFriends);

		// friend search player
		searchPlayer = (TextView) this.findViewById(R.id.searchPlayer);
		searchPlayerButton = (Button) this.findViewById(R.id.searchPlayerButton);
		searchPlayerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) base.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Disabled until parseSearchResult handles the matching reply or parseXMLError
				// reports a search error.
				searchPlayerButton.setEnabled(false);
				searchPlayer();
			}
		});

		// friend search result
		listFriendSearchResult = (ListView) findViewById(R.id.listFriendSearchResult);
		listFriendSearchResult.setSelector(R.drawable.list_selector);
		listFriendSearchResult
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						openContextMenu(view);
					}
				});
		registerForContextMenu(listFriendSearchResult);
		// Binds the empty search result list so the block gets its initial height.
		displayFriendSearchResult();

		// add popup
		Popup pf = new Popup(base, Popup.POPUP_FRIENDS, popups);
		// force full friends
		pf.retract(blocFriends);
		// The friends list is the retracted state and the search block the expanded one; the two
		// action buttons switch between them.
		pf.expand(blocFriendsSearch);
		// add action
		pf.action(
				(Button) findViewById(R.id.blocFriendsAction),
				(Button) findViewById(R.id.blocFriendsActionBack));
		popups.add(pf);

		// news
		blocNews = (RelativeLayout) findViewById(R.id.blocNews);
		detailNewsTitle = (TextView) findViewById(R.id.detailNewsTitle);
		detailNewsContent = (TextView) findViewById(R.id.detailNewsContent);
		detailNewsContent.setMovementMethod(LinkMovementMethod.getInstance());
		listNews = (ListView) this.findViewById(R.id.listNews);
		listNews.setSelector(R.drawable.list_selector);
		listNews.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Expands the news detail view, then fills it from the news item at the tapped
				// position, which relies on the adapter showing news in list order.
				Popup.getPopup(Popup.POPUP_NEWS, popups).action(view);
				detailNewsTitle.setText(news.get(position).title());
				detailNewsContent.setText(Html.fromHtml(news.get(position)
						.content()));
			}
		});

		// add popup
		Popup pn = new Popup(base, Popup.POPUP_NEWS, popups);
		// The news list is the retracted state and the detail the expanded one; either back button
		// returns to the list.
		pn.base(blocNews);
		// retracted news list, expanded news detail
		pn.retract((RelativeLayout) findViewById(R.id.blocListNews));
		pn.expand((RelativeLayout) findViewById(R.id.blocDetailNews));
		// add action button
		pn.action(false, (Button) findViewById(R.id.blocNewsActionBack),
				(Button) findViewById(R.id.blocNewsActionBack2));

		popups.add(pn);

		// bottom line
		textLobbyWordCompareSize = (TextView) findViewById(R.id.textLobbyWordCompareSize);

		// block board
		blocBoard = (RelativeLayout) findViewById(R.id.blocBoard);
		blocGameEnd = (RelativeLayout) findViewById(R.id.blocGameEnd);
		textGameEndResult = (TextView) findViewById(R.id.textGameEndResult);
		textGameEndELO = (TextView) findViewById(R.id.textGameEndELO);
		buttonForfait = (Button) findViewById(R.id.buttonForfait);
		// The forfeit button stays disabled while the confirm dialog is open; forfaitGameNo or a
		// forfeit error re-enables it.
		buttonForfait.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonForfait.setEnabled(false);
				dialogIt(DIALOG_FORFAITGAME);
			}
		});
		minimizeBoard = (Button) findViewById(R.id.minimizeBoard);
		minimizeBoard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
		buttonEndTurn = (Button) findViewById(R.id.endTurn);
		buttonEndTurn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMove();
			}
		});
		buttonResetTray = (Button) findViewById(R.id.resetTray);
		buttonResetTray.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetTray();
			}
		});
		buttonCleanBoard = (Button) findViewById(R.id.cleanBoard);
		buttonCleanBoard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cleanBoard();
			}
		});

		buttonGameEndClose = (Button) findViewById(R.id.buttonGameEndClose);
		buttonGameEndClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blocGameEnd.setVisibility(View.GONE);

				// and redraw view
				hideBoard();
			}
		});

		// add popup
		Popup pbb = new Popup(base, Popup.POPUP_BOARD, popups, true);
		// The board block toggles between minimized and expanded through minimizeBoard and the
		// game info action button.
		pbb.base(blocBoard);
		pbb.action(false, minimizeBoard, (Button) findViewById(R.id.blocLGIAction));

		// force current game popups infos if need
		pbb.current(Popup.POPUP_HIDDEN);

		popups.add(pbb);
	}

	/**
	 * Shows a one-button dialog whose message is HTML rendered with Html.fromHtml.
	 */
	protected void helpSpinnerGameType() {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.helpSpinnerGameTypeTitle));
		builder.setMessage(Html.fromHtml(getResources().getString(R.string.helpSpinnerGameTypeMessage)));
		builder.setPositiveButton(R.string.helpClose, null);

		// Create and show the AlertDialog
		builder.show();
	}

	/**
	 * Rebuilds the spinner from a fresh GameTypes list on every call. gameTypes keeps the full
	 * list, while the labels shown skip types whose mmGroup() is false whenever the player has
	 * group invitations. The previous position is reselected only if it is still below the new
	 * item count.
	 */
	private void fillGameTypeSpinner() {
		// get position if need
		int curpos = spinnerGameType.getSelectedItemPosition();

		// gameType list datas
		List<String> listGameType = new ArrayList<String>();
		GameTypes gts;

		if (soloEnable)
			gts = new GameTypes(GameTypes.GAMETYPE_BOTS_ALLOWED);
		else
			gts = new GameTypes();
		// gameTypes is the list the listeners and searchGame index with spinner positions.
		gameTypes = gts.list();

		for (GameType gt : gameTypes) {
			// With no group, every type is listed; with one, only the types that allow a group.
			if ((mmPlayers.size() == 0) || (gt.mmGroup() != false)) {
				listGameType.add(gt.getString());
			}
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listGameType);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinnerGameType.setAdapter(dataAdapter);

		// select previous position selected
		if (curpos < spinnerGameType.getCount())
			spinnerGameType.setSelection(curpos);
	}

	/**
	 * Builds the menu for a tapped row. info.id first indexes the row's backing list and is then
	 * overwritten with the player's user ID, which onContextItemSelected reads from the same menu
	 * info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because every list registered for context menus here is an AdapterView.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		if (v.getId() == R.id.listMMPlayers) {
			// The row ID is used as an index into mmPlayers.
			Player player = mmPlayers.get((int) (info.id)).player();
			menu.setHeaderTitle(String.format("%s (%d)", player.name(), player.elo()));
			// playerId ~ userId
			if (player.ID() != base.getUID()) {
				menu.add(Menu.NONE, CONTEXT_MENU_PLAYER_MMREMOVE, 1, "Retirer du groupe");
			} else {
				// On the player's own row, the group leader disbands the group and a member leaves
				// it; both use MMREMOVE with the player's own ID.
				if (playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_LEAD)
					menu.add(Menu.NONE, CONTEXT_MENU_PLAYER_MMREMOVE, 1, "Disband le groupe");
				else
					menu.add(Menu.NONE, CONTEXT_MENU_PLAYER_MMREMOVE, 1, "Quitter le groupe");
			}

			// set info to playerID
			info.id = player.ID();
		} else if ((v.getId() == R.id.listFriendSearchResult)
				|| (v.getId() == R.id.listFriends)) {
			Player friend = new Player();

			switch (v.getId()) {
			case R.id.listFriends:
				friend = friends.get((int) info.id).player();
				break;
			case R.id.listFriendSearchResult:
				friend = resultSearchPlayer.get((int) info.id).player();
				break;
			}

			menu.setHeaderTitle(String.format("%s (%d)", friend.name(), friend.elo()));

			// The lookup passes false, so a search result that is not a friend yields a new Friend
			// that is not added to the friends list.
			switch (getFriend(friend.ID(), false).status()) {
			case Friend.FRIEND_STATUS_NOTFRIEND:
				menu.add(Menu.NONE, CONTEXT_MENU_FRIEND_ADD, 0, "Rajouter dans votre liste d'amis");
				break;
			case Friend.FRIEND_STATUS_REQUEST:
				menu.add(Menu.NONE, CONTEXT_MENU_FRIEND_REMOVE, 0, "Annuler votre requete d'ajout");
				break;
			case Friend.FRIEND_STATUS_PENDING:
				menu.add(Menu.NONE, CONTEXT_MENU_FRIEND_ADD, 0, "Accepter la requete d'ajout");
				break;
			case Friend.FRIEND_STATUS_OK:
				menu.add(Menu.NONE, CONTEXT_MENU_FRIEND_REMOVE, 0, "Supprimer de votre liste d'amis");
				break;
			}

			// The invite item is offered for every friend or search result, whatever the friend
			// status.
			menu.add(Menu.NONE, CONTEXT_MENU_PLAYER_MMINVIT, 1, "Inviter a une partie");

			// Replaces the row index with the user ID read by onContextItemSelected.
			info.id = friend.ID();
		}
	}

	/**
	 * Sends the friend or group request for the chosen item, using the user ID stored in info.id
	 * by onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Same menu info object whose id was replaced by the player's user ID.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_FRIEND_ADD:
			base.sendXml(XMLEvent.XML_TYPE_FRIEND,
			new StringBuilder()
			.append(XMLEvent.generate("action", "add", false))
			.append(XMLEvent.generate("userid", String.valueOf(info.id), false))
			.toString());
			return true;
		case CONTEXT_MENU_FRIEND_REMOVE:
			base.sendXml(XMLEvent.XML_TYPE_FRIEND,
			new StringBuilder()
			.append(XMLEvent.generate("action", "remove", false))
			.append(XMLEvent.generate("userid", String.valueOf(info.id), false))
			.toString());
			return true;
		// Friend requests send the ID as a string, while group requests cast it to int.
		case CONTEXT_MENU_PLAYER_MMINVIT:
			base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchinvit", new StringBuilder()
					.append(XMLEvent.generate("action", "add", false))
					.append(XMLEvent.generate("userid", (int)info.id)).toString(),
				false));
			// first player joining, send gametype
			if (mmPlayers.size() == 0) {
				// Inviting the first player also sends the spinner's game type, so a new group
				// starts with the selected type.
				base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchinvit",
						XMLEvent.generate("gametype", gameTypes.get(spinnerGameType.getSelectedItemPosition()).type()),
					false));
			}
			return true;
		case CONTEXT_MENU_PLAYER_MMREMOVE:
			base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchinvit", new StringBuilder()
					.append(XMLEvent.generate("action", "remove", false))
					.append(XMLEvent.generate("userid", (int) info.id)).toString(),
				false));
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Resets the board and tray for a new game, sets up the renderer's surface and expands the
	 * board block.
	 */
	protected void initBoard() {
		board = new Board(15);
		lettersTray = new ArrayList<>();

		// set parent
		boardRenderer.setParent(this);

		// hide over game info
		blocGameEnd.setVisibility(View.GONE);

		// and redraw view
		boardRenderer.setZOrderOnTop(true);
		// getHolder and setZOrderOnTop are SurfaceView calls: the surface is drawn above the
		// window with a pixel format that keeps alpha.
		boardRenderer.getHolder().setFormat(PixelFormat.RGBA_8888);

		showBoard();
	}

	/**
	 * Builds and shows a long toast centred horizontally. For example, TOAST_ERROR with "x" shows
	 * "Erreur: x" at the bottom; an unknown type shows the line unchanged, centred horizontally
	 * only.
	 */
	public final void toastIt(int type, String line) {
		int gravity = Gravity.CENTER_HORIZONTAL;
		switch (type) {
		case TOAST_BROADCAST:
			line = "Broadcast: " + line;
			gravity = Gravity.TOP | gravity;
			break;
		case TOAST_ERROR:
			gravity = Gravity.BOTTOM | gravity;
			line = "Erreur: " + line;
			break;
		case TOAST_GAME:
			gravity = Gravity.BOTTOM | gravity;
			break;
		case TOAST_ACHIEVEMENT:
			gravity = Gravity.TOP | gravity;
			break;
		}

		// The application context is used, so the toast does not hold onto this activity.
		Toast toast = Toast.makeText(getApplicationContext(), line,
				Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * Plays a loaded sample at the music stream's relative volume on both channels, with priority
	 * 1, no loop and normal rate.
	 */
	public void soundIt(int sType) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A volume of 7 on a stream whose maximum is 15 gives 7/15 ≈ 0.47; the floats avoid
		// integer division rounding it to 0.
		float volume = actualVolume / maxVolume;
		Scrabblet.log("SOUND " + sType);
		// play only if the sound is loaded already
		switch (sType) {
		case SOUND_TICTAC:
			if (soundTicTacLoaded)
				soundPool.play(soundTicTac, volume, volume, 1, 0, 1f);
			break;
		case SOUND_GAMEREADY:
			if (soundGameReadyLoaded)
				soundPool.play(soundGameReady, volume, volume, 1, 0, 1f);
			break;
		case SOUND_INITTURN:
			if (soundInitTurnLoaded)
				soundPool.play(soundInitTurn, volume, volume, 1, 0, 1f);
			break;
		}
	}

	/**
	 * Only a disconnect is handled: it returns to the Auth screen.
	 */
	protected void updateLinkStatus(int status) {
		switch (status) {
		case Link.LINK_STATUS_DISCONNECTED:
			// reload auth activity
			Intent intent = new Intent(this, Auth.class);
			// CLEAR_TOP reuses an Auth activity already in the task and finishes the activities
			// above it, this lobby included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Re-registers the handler so queued messages reach this activity again, then redraws
	 * everything.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Scrabblet.log("Lobby.resume");

		// Turn buttons are re-enabled only when it is the player's turn; otherwise they keep their
		// state.
		if (urTurn) {
			buttonEndTurn.setEnabled(urTurn);
			buttonResetTray.setEnabled(urTurn);
		}

		base.setHandler(Scrabblet.HANDLER_LOBBY, lobbyHandler);

		base.isAFK(false);
		// Passes isLast false, so the spinner stays visible until a message marked last ends the
		// batch.
		updateViews();
	}

	/**
	 * Unregisters the handler and marks the player away; messages arriving while paused are not
	 * dispatched here.
	 */
	@Override
	public void onPause() {
		Scrabblet.log("Lobby.pause");
		// Done before super.onPause so no message is dispatched to a pausing activity.
		base.unsetHandler(Scrabblet.HANDLER_LOBBY);
		base.isAFK(true);
		super.onPause();
	}

	/**
	 * Stops the search display timer and frees the sound samples.
	 */
	@Override
	public void onDestroy() {
		if (timerMMSearchDisplay != null)
			timerMMSearchDisplay.cancel();
		// Releasing the pool invalidates the loaded samples; soundIt must not run after this.
		soundPool.release();
		super.onDestroy();
	}

	// Lobby & Game generic
	public void parseXMLDaemon(QueueMessage qm, boolean isLast) {
		// The daemon reply is read but none of its content is used here.
		qm.getXML();
	}

	/**
	 * Shows the error text and vibrates, then re-enables the control whose request the error
	 * answers, since each of these controls was disabled when its request was sent.
	 */
	protected void parseXMLError(QueueMessage qm, boolean isLast) {
		XMLEvent xml = qm.getXML();
		// The code picks both the message and the control categories below; an error can match
		// more than one category.
		int errcode = xml.node("errcode").getInt();
		toastIt(Lobby.TOAST_ERROR, Errors.getErrorLine(getResources(), errcode,
				xml.node("arg1").getString(), xml.node("arg2").getString(),
				xml.node("arg3").getString(), xml.node("arg4").getString()));
		vibrateIt(Scrabblet.VIBRATOR_DELAY_ERROR);

		// button were disabled, if error in valid || resettray, activate buttons (parseGame)
		Errors errors = new Errors();

		// if error in game move, reactivat buttons - set alreadySentMove false
		if (errors.isGameTurnError(errcode)) {
			// A failed move or tray reset gives the turn back: both buttons return and a new move
			// may be sent.
			buttonResetTray.setEnabled(true);
			buttonEndTurn.setEnabled(true);
			alreadySentMove = false;
		}

		// if error during search player, reactivate button
		if (errors.isSearchError(errcode))
			searchPlayerButton.setEnabled(true);

		// if error during forfait, reactivate button
		if (errors.isForfaitError(errcode))
			buttonForfait.setEnabled(true);

		// if error during matchmaking, reactivate button
		if (errors.isGameStartError(errcode))
			buttonSearchGame.setEnabled(true);
	}

	// Achievement
	protected void parseXMLAchievement(QueueMessage qm, boolean isLast) {
		// Reads the achievement's ID, title, content and score and opens its dialog.
		XMLEvent xml = qm.getXML();
		displayAchievement(xml.node("id").getInt(),
				xml.node("title").getString(), xml.node("content").getString(),
				xml.node("score").getInt());
	}

	private void displayAchievement(int id, String title, String content,
			int point) {
		// The values travel in an Intent because dialogIt takes its data that way.
		Intent datas = new Intent();
		datas.putExtra("id", id);
		datas.putExtra("title", title);
		datas.putExtra("content", content);
		datas.putExtra("point", point);
		dialogIt(Lobby.DIALOG_ACHIEVEMENT, datas);

		vibrateIt(Scrabblet.VIBRATOR_DELAY_ACHIEVEMENT);
	}

	// Lobby
	protected void parseXmlLobby(QueueMessage qm, boolean isLast) {
		// Handles one of three exclusive branches: info, matchmaking or matchinvit.
		XMLEvent xml = qm.getXML();

		// info, matchmaking, matchinvit
		if (xml.isNode("info")) {
			// Each info field is updated only when present, so a partial info message keeps the
			// other values.
			if (xml.node("info").isNode("elo"))
				valueELO = xml.node("info").node("elo").getInt();

			if (xml.node("info").isNode("level"))
				valueLevel = xml.node("info").node("level").getInt();

			// current and needed come from the same xp node, so both are read whenever xp is
			// present.
			if (xml.node("info").isNode("xp"))
				valueXP = xml.node("info").node("xp").node("current").getInt();

			if (xml.node("info").isNode("xp"))
				valueXPneeded = xml.node("info").node("xp").node("needed")
						.getInt();

			if (xml.node("info").isNode("solo"))
				soloEnable = xml.node("info").node("solo").getBoolean();

			if (xml.node("info").isNode("status"))
				playerStatus(xml.node("info").node("status").getInt());

			if (xml.node("info").isNode("global"))
				globalStatus(xml.node("info").node("global").getInt());

			if (xml.node("info").isNode("online"))
				valueStatsOnline = xml.node("info").node("online").getString();

			if (xml.node("info").isNode("ingame"))
				valueStatsIngame = xml.node("info").node("ingame").getString();

			// Only queues redraws; they run when the batch's last message arrives.
			updateViews(LOBBY_VIEW_STATS, isLast);
			updateViews(LOBBY_VIEW_MM, isLast);
		}

		// matchmaking
		else if (xml.isNode("matchmaking")) {
			// The display timer ticks every second, starting one second in, on a timer thread.
			// runOnUiThread is needed because it touches the button. It cancels itself once the
			// status is no longer 2; a new searching notice, or the lobby's end, cancels it too.
			if (xml.node("matchmaking").getString().equalsIgnoreCase("searching")) {
				// get the current starting time in seconds (GMT)
				timeMMSearchStart = (int) (System.currentTimeMillis() / 1000);
				// Remaining estimated seconds, shown in the searching label by displayMM.
				timeMMSearchETA = xml.node("eta").getInt();

				// Cancels any previous display timer so only one updates the button.
				if (timerMMSearchDisplay != null)
					timerMMSearchDisplay.cancel();
				timerMMSearchDisplay = new Timer();
				// A Timer runs its task on its own thread, hence the hop to the UI thread inside.
				timerMMSearchDisplay.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Example: 75 seconds after the search started, the button text is
								// the cancel string formatted with convertMinut(75).
								if (playerStatus() == Scrablib.PLAYER_STATUS_MMSEARCH) {
									buttonSearchGame.setText(String.format(
											getResources().getString(
													R.string.textLobbySearchCancel),
											Scrabblet
													.convertMinut((int) (System
															.currentTimeMillis()
															/ 1000)
															- timeMMSearchStart)));
								} else {
									if (timerMMSearchDisplay != null)
										timerMMSearchDisplay.cancel();
									timerMMSearchDisplay = null;
								}
							}
						});
					}
				}, 1000, 1000);
				// The first tick comes one second later, after this status is already stored.
				playerStatus(Scrablib.PLAYER_STATUS_MMSEARCH);
			}

			// A cancelled search returns the player to the online state; displayMM resets the
			// button text.
			if (xml.node("matchmaking").getString().equalsIgnoreCase("cancel"))
				playerStatus(Scrablib.PLAYER_STATUS_ONLINE);

			// The readycheck and loadcheck tests below are independent ifs, so one message can
			// change status through more than one of them.
			if (xml.node("matchmaking").isNode("gameid")) {
				// Kept for the ready check dialog.
				currentGameID = xml.node("matchmaking").node("gameid").getInt();
				if (xml.node("matchmaking").node("status").getString()
						.equalsIgnoreCase("readycheck")) {
					// generate popup, go to wait window
					if (!qm.notificationDone())
						soundIt(SOUND_GAMEREADY);
					// A new Intent per ready check, so details from an earlier match are not
					// reused.
					datasIntentMMLobby = new Intent();

					// currentGameID
					datasIntentMMLobby.putExtra("currentGameID", currentGameID);

					// get players infos
					for (int b = 1; b <= xml.node("matchmaking").node("players").node("nb").getInt(); b++) {
						// Players are numbered from p1 to the count in nb.
						GamePlayerInfos gpi = new GamePlayerInfos();
						gpi.setUID(xml.node("matchmaking").node("players").node("p" + b).node("infos").node("id").getInt());
						gpi.setPlayername(xml.node("matchmaking").node("players").node("p" + b).node("infos").node("username").getString());
						// ELO projections are optional; without them the player entry keeps its
						// default values.
						if (xml.node("matchmaking").node("players").node("p" + b).isNode("elo")) {
							gpi.setCurrentELO(xml.node("matchmaking").node("players").node("p" + b).node("elo").node("current").getInt());
							gpi.setVictoryELO(xml.node("matchmaking").node("players").node("p" + b).node("elo").node("victory").getInt());
							gpi.setDrawELO(xml.node("matchmaking").node("players").node("p" + b).node("elo").node("draw").getInt());
							gpi.setDefeatELO(xml.node("matchmaking").node("players").node("p" + b).node("elo").node("defeat").getInt());
						}
						datasIntentMMLobby.putExtra("p" + b, gpi);
					}
					datasIntentMMLobby.putExtra("nbplayers", xml.node("matchmaking").node("players").node("nb").getInt());

					// displayMM opens the ready check dialog from datasIntentMMLobby when it sees
					// this status.
					playerStatus(Scrablib.PLAYER_STATUS_MMLOBBY);
				}

				// readycheck done marks that player as ready in the ready-check dialog, which is
				// opened first when the notice comes in the same batch as the ready check.
				if (xml.node("matchmaking").node("readycheck").getString().equalsIgnoreCase("done")) {
					// Opens the dialog first if this notice arrives in the same batch as the ready
					// check, before displayMM has run.
					if (playerStatus() == Scrablib.PLAYER_STATUS_MMLOBBY && datasIntentMMLobby != null)
						dialogIt(DIALOG_READYCHECK, datasIntentMMLobby);
					// Marks that player as ready in the dialog.
					if (dialogReadyCheck != null)
						dialogReadyCheck.readyPlayer(xml.node("matchmaking").node("player").node("infos").node("id").getInt());
				}

				// failed? go back to search status, and display standart text
				if (xml.node("matchmaking").node("readycheck").getString().equalsIgnoreCase("fail")) {
					// A refusal of this player's own has closed the dialog already.
					if (dialogReadyCheck != null)
						dialogReadyCheck.readyNotPlayer(xml.node("matchmaking").node("player").node("infos").node("id").getInt());
					// Back to searching with the elapsed time counted from now; the dialog closes
					// after one second, leaving the refusal visible briefly.
					playerStatus(Scrablib.PLAYER_STATUS_MMSEARCH);
					// restart the search time count
					timeMMSearchStart = (int) (System.currentTimeMillis() / 1000);

					// popup will disappear
					dialogRemove(DIALOG_READYCHECK, 1);
				}

				// player rejected match, from readycheck
				if (xml.node("matchmaking").node("readycheck").getString().equalsIgnoreCase("rejected")) {
					// Rejecting the match leaves matchmaking altogether, unlike a fail, which
					// resumes the search.
					playerStatus(Scrablib.PLAYER_STATUS_ONLINE);
					// popup will disappear
					dialogRemove(DIALOG_READYCHECK, 1);
				}

				// all ready, launch game
				if (xml.node("matchmaking").node("readycheck").getString().equalsIgnoreCase("ok"))
					playerStatus(Scrablib.PLAYER_STATUS_INGAME);

				// failed to load game - back to search
				if (xml.node("matchmaking").node("loadcheck").getString().equalsIgnoreCase("fail")) {
					// Loading the board failed: the player goes back to searching, and the ready
					// dialog and board are closed.
					playerStatus(Scrablib.PLAYER_STATUS_MMSEARCH);
					dialogRemove(DIALOG_READYCHECK, 1);
					hideBoard();
				}
				// rejected game, back to lobby
				if (xml.node("matchmaking").node("loadcheck").getString().equalsIgnoreCase("rejected")) {
					// Same cleanup as a load failure, but the player returns to the online state
					// instead of searching.
					playerStatus(Scrablib.PLAYER_STATUS_ONLINE);
					hideBoard();
					dialogRemove(DIALOG_READYCHECK, 1);
				}
			}
			// Queues the matchmaking redraw for every matchmaking notice, whichever branch
			// applied.
			updateViews(LOBBY_VIEW_MM, isLast);
		} else if (xml.isNode("matchinvit")) {
			// Selects the spinner entry whose type matches; setSelection then calls the spinner's
			// selection listener.
			if (xml.node("matchinvit").isNode("gametype")) {
				for (GameType gt : gameTypes) {
					// The index comes from the full gameTypes list and is used as a spinner
					// position.
					if (gt.type() == xml.node("matchinvit").node("gametype").getInt())
						spinnerGameType.setSelection(gameTypes.indexOf(gt));
				}
			}
			// a match is offered
			if (xml.node("matchinvit").node("action").getString().equalsIgnoreCase("invited")) {
				// An invitation opens the accept or decline dialog showing the inviter's name.
				Intent datas = new Intent();
				datas.putExtra("from", xml.node("matchinvit").node("infos").node("username").getString());
				dialogIt(DIALOG_MATCHINVIT, datas);
			} else if (xml.node("matchinvit").node("action").getString().equalsIgnoreCase("disband")) {
				// Clears the group and closes any invitation dialog before the redraw.
				disbandGroup();
				displayMM();
			} else if (xml.node("matchinvit").isNode("status")) {
				// already exists?
				MMInvitation mmi = getMMInvit(xml.node("matchinvit").node("infos").node("id").getInt(), true);
				// getMMInvit was called with true, so an unknown player is added to the group
				// before its details and status are filled in.
				mmi.player(parseXmlPlayerDatas(xml.node("matchinvit").node("infos")));
				// Statuses are Scrablib.PLAYER_MMGROUP_ values; purgeMMGroup removes GONE entries
				// below.
				mmi.status(xml.node("matchinvit").node("status").getInt());

				// update for this player
				if (xml.node("matchinvit").node("infos").node("id").getInt() == base.getUID()) {
					// left the group? remove invitation dialog
					playerMMGroupStatus(xml.node("matchinvit").node("status").getInt());
					// When the player has left the group, a still-open invitation dialog is
					// closed.
					if (playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_GONE)
						dialogRemove(DIALOG_MATCHINVIT);
					// Re-enables the button disabled by launchGroup now that the player's own
					// status has come back.
					buttonSearchGame.setEnabled(true);
				}

				// if the player left, delete all group
				purgeMMGroup();

				// Redrawn at once rather than queued, so the group list updates even mid-batch.
				displayMM();
			}
		}
	}

	/**
	 * Parse game xml
	 * 
	 * @param qm
	 * @param isLast
	 */
	protected void parseXMLGame(QueueMessage qm, boolean isLast) {
		// Each game message updates one part of the game state; tray, timer, turn, move, action,
		// board and score are handled in the mutually exclusive branches below.
		XMLEvent xml = qm.getXML();
		int gid = xml.node("gameid").getInt();
		// Only a positive ID replaces gameID, so messages without one keep the current game.
		if (gid > 0)
			gameID = gid;

		// parse last and current game
		if (xml.isNode("status")) {
			if (xml.node("status").getString().equalsIgnoreCase("end")) {
				// An ended game stays listed as the previous game.
				valueLGTitle = "Partie precedente";
				playerStatus(Scrablib.PLAYER_STATUS_ONLINE);

				// draw endgame power
				gameResults = new GameResults();

				// End game
				boardRenderer.endGame();

				// Results are taken from the entry whose ID is the player's own; position 1 counts
				// as a win.
				int nbplrs = xml.node("infos").node("nbplyr").getInt();
				for (int n = 1; n <= nbplrs; n++) {
					// if it's us
					if (xml.node("infos").node("players").node("p" + n)
							.node("infos").node("id")
							.getInt() == base.getUID()) {
						gameResults
								.setELO(xml.node("infos").node("players")
										.node("p" + n).node("elo").getInt());
						if (xml.node("infos").node("players").node("p" + n)
								.node("pos").getInt() == 1)
							gameResults.isWinner(true);
						else
							gameResults.isWinner(false);
					}
				}

				// draw popup
				drawEndGamePopup();

			}
			// Both a resumed and a new game reset the board, turn history and player list.
			if (xml.node("status").getString().equalsIgnoreCase("current") ||
				xml.node("status").getString().equalsIgnoreCase("new")) {
				// init new game
				initBoard();

				// Title of the game info block while a game is running.
				valueLGTitle = "Partie en cours";
				playerStatus(Scrablib.PLAYER_STATUS_INGAME);
				currentGameTurn = new ArrayList<>();

				// set playerProfile
				int nbplyrs = xml.node("infos").node("nbplyr").getInt();
				// Replaced, not cleared, so objects held from the previous game are left
				// untouched.
				playersInfos = new ArrayList<>();
				for (int p = 1; p <= nbplyrs; p++) {
					GamePlayerInfos infos = new GamePlayerInfos();
					infos.setUID(xml.node("infos").node("players")
							.node("p" + p).node("infos").node("id")
							.getInt());
					infos.setPlayername(xml.node("infos").node("players")
							.node("p" + p).node("infos").node("username")
							.getString());
					infos.setScore(xml.node("infos").node("players")
							.node("p" + p).node("score").getInt());
					playersInfos.add(infos);
				}

				// set global timer
				globalTimeTurn = xml.node("infos").node("turn").getInt();
				// globalTimeGame ≤ 0 makes getTimeGame return that value unchanged, with no
				// countdown.
				globalTimeGame = xml.node("infos").node("time").getInt();
			}
			// Queues redraws only for status messages.
			updateViews(LOBBY_VIEW_MM, isLast);
			updateViews(LOBBY_VIEW_CURGAME, isLast);
		}

		// initgame closes the ready dialog and starts the game clock.
		if (xml.isNode("initgame")) {
			// get timers
			dialogRemove(DIALOG_READYCHECK);
			// Deadline = creation time + remaining seconds: created at 1000 with time 600 gives
			// 1600. Using the creation time keeps queue delays out of the countdown.
			timeGame = qm.getCreationTimeInSeconds()
					+ xml.node("initgame").node("time").getInt();
		}

		// A tray message replaces the whole tray; no other branch is read from the same message.
		if (xml.isNode("tray")) {
			lettersTray = new ArrayList<>();
			int nbltrs = xml.node("tray").node("nb").getInt();
			for (int n = 1; n <= nbltrs; n++) {
				Letter l = new Letter();
				l.setType(Letter.getType(xml.node("tray").node("letters")
						.node("l" + n).node("char").getString()));
				l.setPoint(xml.node("tray").node("letters").node("l" + n)
						.node("point").getInt());
				lettersTray.add(l);
			}
		} else {
			// Both deadlines are based on the message creation time, like initgame.
			if (xml.isNode("timer")) {
				// get timers
				timeTurn = qm.getCreationTimeInSeconds()
						+ xml.node("timer").node("turn").getInt();
				// Overwrites the game deadline set by initgame.
				timeGame = qm.getCreationTimeInSeconds()
						+ xml.node("timer").node("game").getInt();
			}

			// start a player turn
			if (xml.isNode("initturn")) {
				// alreadySent to false (in case of error in last turn)
				alreadySentMove = false;
				
				// Bag size for display by BoardRenderer.
				bagSize = xml.node("initturn").node("bagsize").getInt();
				// Example: a message created at 5000 with delay 60 gives a turn deadline of 5060.
				timeTurn = qm.getCreationTimeInSeconds()
						+ xml.node("initturn").node("delay").getInt();
				// us?
				if (xml.node("initturn").node("player").node("infos").node("id").getInt() == base.getUID()) {
					// Vibrates only when the new turn is the player's own.
					vibrateIt(Scrabblet.VIBRATOR_DELAY_INITTURN);
					urTurn = true;
				} else {
					urTurn = false;
				}

				// active disc button
				buttonEndTurn.setEnabled(urTurn);
				// Disables both buttons when the turn belongs to another player.
				buttonResetTray.setEnabled(urTurn);
				// make it active to user
				for (GamePlayerInfos gpi : playersInfos) {
					// Exactly one player, the one named in initturn, is flagged as having the
					// turn.
					if (gpi.getUID() == xml.node("initturn").node("player").node("infos").node("id").getInt())
						gpi.setTurn(true);
					else
						gpi.setTurn(false);
				}
				// Lets the renderer reset its per-turn state.
				if (boardRenderer != null)
					boardRenderer.initTurn();
			} else if (xml.isNode("currentturn")) {
				// alreadySent to false (in case of reconnect after first play)
				alreadySentMove = false;
				
				// get player and current turn
				timeTurn = qm.getCreationTimeInSeconds()
						+ xml.node("currentturn").node("delay").getInt();
				// Same turn setup as initturn, used when resuming a game in progress; the bag size
				// is not updated here.
				if (xml.node("currentturn").node("player").node("infos")
						.node("id").getInt() == base.getUID()) {
					urTurn = true;
					vibrateIt(Scrabblet.VIBRATOR_DELAY_INITTURN);
				} else {
					urTurn = false;
				}

				// active disc button
				buttonEndTurn.setEnabled(urTurn);
				// A reconnected player whose turn it is gets the turn buttons back.
				buttonResetTray.setEnabled(urTurn);
				// make it active to user
				for (GamePlayerInfos gpi : playersInfos) {
					// Only the player named in currentturn has the turn flag set.
					if (gpi.getUID() == xml.node("currentturn").node("player")
							.node("infos").node("id").getInt())
						gpi.setTurn(true);
					else
						gpi.setTurn(false);
				}
			} else if (xml.isNode("endturn")) {
				// receive endturn
				boardRenderer.toWordRecent();
				// Refreshes the renderer's word views once the turn ends.
				boardRenderer.toWordFinder();
			} else if (xml.isNode("move")) {
				// purge isRecent
				board.clearRecent();

				// add new letter
				int nbltrs = xml.node("move").node("nb").getInt();
				// Letters l1 to lnb are placed at their x,y tile and flagged recent, after the
				// previous recent flags were cleared.
				for (int n = 1; n <= nbltrs; n++) {
					Letter l = new Letter();
					l.setType(Letter.getType(xml.node("move").node("letters").node("l" + n).node("char").getString()));
					// The joker node, when present, holds the letter the joker stands for.
					if (xml.node("move").node("letters").node("l" + n).isNode("joker")) {
						l.setJoker(Letter.getType(xml.node("move").node("letters").node("l" + n).node("joker").getString()));
					}
					l.setPoint(xml.node("move").node("letters").node("l" + n).node("point").getInt());
					// Recent marks the letters of the last move only.
					l.isRecent(true);
					int x = xml.node("move").node("letters").node("l" + n).node("x").getInt();
					int y = xml.node("move").node("letters").node("l" + n).node("y").getInt();
					// The letter is set on the existing tile, so earlier letters stay on the
					// board.
					board.getTile(x, y).setLetter(l);

					// send matching placed letters back to tray
					for (Letter lt : getLettersTray()) {
						// A tray letter the player had placed on the board at the same coordinates
						// is sent back to the tray, so it does not overlap the played letter.
						if ((lt.getCoords().getGrid() == BoardRenderer.GRID_BOARD)
								&& (lt.getCoords().getX() == l.getCoords().getX()) 
								&& (lt.getCoords().getY() == l.getCoords().getY()))
							boardRenderer.moveToTray(lt);
					}
				}
			} else {
				// An action message adds one entry to the turn history; its type decides which
				// extra fields are read.
				if (xml.isNode("action")) {
					// new game turn
					GameTurn turn = new GameTurn();
					// The acting player's details are read from the infos node.
					turn.player(parseXmlPlayerDatas(xml.node("action").node("player").node("infos")));
					turn.action(xml.node("action").node("type").getInt());

					// inside infos by type
					switch (xml.node("action").node("type").getInt()) {
					// Tray cost and tray gain take their score from total; a move sums its word
					// points instead.
					case GameTurn.GAMETURN_ACTION_TRAYCOST:
						turn.score(xml.node("action").node("total").getInt());
						parseXmlActionTrayCost(turn, xml.node("action").node("letters"));
						break;
					case GameTurn.GAMETURN_ACTION_MOVE:
						parseXmlActionWords(turn, xml.node("action").node("words"));
						break;
					case GameTurn.GAMETURN_ACTION_RESETTRAY:
						break;
					case GameTurn.GAMETURN_ACTION_NOACTION:
						turn.forfait(xml.node("action").node("forfait").node("current").getInt(), xml.node("action").node("forfait").node("max").getInt());
						break;
					case GameTurn.GAMETURN_ACTION_TRAYGAIN:
						turn.score(xml.node("action").node("total").getInt());
						break;
					// An unknown action type ends parsing here, so a board or score node in the
					// same message is skipped.
					default:
						return;
					}

					// Only recognized actions reach the history and its redraw.
					currentGameTurn.add(turn);
					updateViews(LOBBY_VIEW_CURGAME, isLast);
				}

				// redraw visual game
				if (xml.isNode("board")) {
					// A full board message rebuilds the board from scratch with every listed
					// letter.
					int nbltrs = xml.node("board").node("nb").getInt();
					board = new Board(15);

					for (int n = 1; n <= nbltrs; n++) {
						Letter l = new Letter();
						l.setType(Letter.getType(xml.node("board").node("letters").node("l" + n).node("char").getString()));
						l.setPoint(xml.node("board").node("letters").node("l" + n).node("point").getInt());
						int x = xml.node("board").node("letters").node("l" + n).node("x").getInt();
						int y = xml.node("board").node("letters").node("l" + n).node("y").getInt();
						board.getTile(x, y).setLetter(l);
					}
				} else if (xml.isNode("score")) {
					// Scores are matched to players by ID, so the order of p1..pnb need not match
					// playersInfos.
					int nbplrs = xml.node("score").node("nb").getInt();

					for (int n = 1; n <= nbplrs; n++) {
						for (GamePlayerInfos gpi : playersInfos) {
							if (xml.node("score").node("p" + n).node("infos").node("id").getInt() == gpi.getUID())
								gpi.setScore(xml.node("score").node("p" + n).node("point").getInt());
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the words of a move and sums their points into the turn score: words worth 12 and 8
	 * give a score of 20.
	 */
	private void parseXmlActionWords(GameTurn turn, XMLEvent xml) {
		int score = 0;
		int nbwrds = xml.node("nb").getInt();
		List<Word> words = new ArrayList<>();

		for (int n = 1; n <= nbwrds; n++) {
			Word w = new Word();
			w.setString(xml.node("list").node("w" + n).node("word").getString());
			w.setPoint(xml.node("list").node("w" + n).node("point").getInt());
			w.setCoords(xml.node("list").node("w" + n).node("x").getInt(),
					xml.node("list").node("w" + n).node("y").getInt());
			words.add(w);
			score += xml.node("list").node("w" + n).node("point").getInt();
		}
		turn.words(words);
		turn.score(score);
	}

	/**
	 * Reads the letter types involved in a tray-cost action into the turn, as letter type codes.
	 */
	private void parseXmlActionTrayCost(GameTurn turn, XMLEvent xml) {
		int nbletters = xml.node("nb").getInt();
		List<Integer> tray = new ArrayList<>();
		for (int n = 1; n <= nbletters; n++)
			tray.add(Letter.getType(xml.node("list").node("l" + n).node("char").getString()));
		turn.tray(tray);
	}

	/**
	 * Parse friends xml datas
	 * 
	 * @param qm
	 * @param isLast
	 */
	protected void parseXmlFriend(QueueMessage qm, boolean isLast) {
		// Inserts or updates the friend by ID, mirrors its new status into any search results,
		// drops ended friendships and queues the friends redraw.
		XMLEvent xml = qm.getXML();

		// set datas
		Friend f = getFriend(xml.node("infos").node("id").getInt(), true);
		// getFriend was called with true, so an unknown user is added first.
		f.player(parseXmlPlayerDatas(xml.node("infos")));
		f.status(xml.node("status").getInt());

		// AFK reloaded, vibrate
		if (base.isAFKReloaded())
			vibrateIt(Scrabblet.VIBRATOR_DELAY_FRIENDEVENT);

		// set resultSearch to new status
		if (resultSearchPlayer.size() > 0) {
			// Keeps the search results' add or remove menu labels in line with the friend's new
			// status.
			for (Friend rs : resultSearchPlayer)
				if (rs.player().ID() == f.player().ID())
					rs.status(f.status());
		}

		// if friend is not active (deleted), delete it
		purgeFriends();
		// The friends redraw also refreshes the search result list.
		updateViews(LOBBY_VIEW_FRIENDS, isLast);
	}

	/**
	 * Parse news xml datas
	 * 
	 * @param qm
	 * @param isLast
	 */
	protected void parseXmlNews(QueueMessage qm, boolean isLast) {
		// Inserts or updates a news item by ID with its title and content.
		XMLEvent xml = qm.getXML();

		// set datas
		News n = getNews(xml.node("id").getInt());
		n.title(xml.node("title").getString());
		// Square brackets become angle brackets so the content renders as HTML: "[b]x[/b]" becomes
		// "<b>x</b>" in the detail view.
		n.content(xml.node("content").getString().replace("[", "<").replace("]", ">"));
		updateViews(LOBBY_VIEW_NEWS, isLast);
	}

	/**
	 * Replaces the search results with the players in the reply whose key matches the latest
	 * search.
	 */
	protected void parseSearchResult(QueueMessage qm, boolean isLast) {
		XMLEvent xml = qm.getXML();
		// only the answer to the last search
		if (xml.node("key").getString().equalsIgnoreCase(uuidSearchPlayer)) {
			// A new list, so the adapter bound to the old one keeps its rows until
			// displayFriendSearchResult rebinds.
			resultSearchPlayer = new ArrayList<>();
			int nbplrs = xml.node("players").node("nb").getInt();
			for (int n = 1; n <= nbplrs; n++) {
				Friend f = new Friend();
				f.player(parseXmlPlayerDatas(xml.node("players").node("p" + n)));
				f.status(xml.node("players").node("p" + n).node("status").getInt());
				resultSearchPlayer.add(f);
			}
			displayFriendSearchResult();
			searchPlayerButton.setEnabled(true);
		}
	}

	/**
	 * Builds a Player from the id, username, elo, level and online nodes of one player element.
	 */
	private Player parseXmlPlayerDatas(XMLEvent xml) {
		Player p = new Player();
		p.ID(xml.node("id").getInt());
		p.name(xml.node("username").getString());
		p.elo(xml.node("elo").getInt());
		p.level(xml.node("level").getInt());
		p.online(xml.node("online").getBoolean());
		return p;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scrabblet, menu);
		return true;
	}

	/**
	 * Disconnect turns off automatic login before disconnecting, so the Auth screen does not log
	 * straight back in; Quit disconnects and ends the process.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.disc:
			base.setConfig(Scrabblet.CONFIG_AUTH_AUTO, false);
			base.disconnect("done");
			break;
		case R.id.quit:
			base.disconnect("quit");
			exit();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Search for a game or cancel the search, depending on player status:
	 * Ready -> Search for a game, Search -> Cancel search
	 */
	public void searchGame() {
		// correspond to selected gametype
		if (playerStatus() == Scrablib.PLAYER_STATUS_ONLINE) {
			// The type comes from the full gameTypes list at the spinner's current position.
			currentGameType = (gameTypes.get(spinnerGameType
					.getSelectedItemPosition())).type();
			// Starts a search with the selected type; the button stays disabled until a
			// matchmaking notice makes displayMM enable it again, or an error does.
			base.sendXml(
					XMLEvent.XML_TYPE_LOBBY,
					XMLEvent.generate(
							"matchmaking",
							new StringBuilder()
									.append(XMLEvent.generate("search", "true",
											false))
									.append(XMLEvent.generate("gametype",
											currentGameType)).toString(),
							false), true);
		} else if (playerStatus() == Scrablib.PLAYER_STATUS_MMSEARCH) {
			// A second press while searching cancels the search.
			base.sendXml(
					XMLEvent.XML_TYPE_LOBBY,
					XMLEvent.generate("matchmaking",
							XMLEvent.generate("search", "false", false), false),
					true);
		}

		// and disable button
		buttonSearchGame.setEnabled(false);
	}

	/**
	 * A group leader starts the group's search; a member toggles ready. The button is disabled
	 * until the reply comes.
	 */
	protected void launchGroup() {
		// correspond to groupe status
		if (playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_LEAD) {
			// Only the leader may launch; displayMMGroup enables this button for the leader only
			// once readyMMGroup holds.
			base.sendXml(XMLEvent.XML_TYPE_LOBBY,
					XMLEvent.generate("matchinvit", "search", false), true);
		} else if (playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_NOTREADY) {
			base.sendXml(XMLEvent.XML_TYPE_LOBBY,
					XMLEvent.generate("matchinvit",
							XMLEvent.generate("ready", "true", false), false), true);
		} else if (playerMMGroupStatus() == Scrablib.PLAYER_MMGROUP_READY) {
			base.sendXml(XMLEvent.XML_TYPE_LOBBY,
					XMLEvent.generate("matchinvit",
							XMLEvent.generate("ready", "false", false), false), true);
		}

		// disable button
		buttonSearchGame.setEnabled(false);
	}

	/**
	 * Searches players by the entered name and keeps the request key so that only this search's
	 * reply is shown.
	 */
	protected void searchPlayer() {
		String playerName = searchPlayer.getText().toString();
		uuidSearchPlayer = base.sendSearch(XMLEvent.generate("player", playerName, true));
	}

	/**
	 * Exit the game
	 */
	public void exit() {
		finish();
		// Kills the process after finish, so no background part of the app keeps running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Activate Dialog
	 * 
	 * @param type
	 *            of dialog to go (DIALOG_READYCHECK DIALOG_MATCHINVIT)
	 */
	public void dialogIt(int type) {
		// Only valid for the forfeit and invitation dialogs, which read no data.
		dialogIt(type, null);
	}

	/**
	 * Opens the requested dialog; READYCHECK and ACHIEVEMENT read their details from datas, so
	 * datas must not be null for them.
	 */
	public void dialogIt(int type, Intent datas) {
		switch (type) {
		case DIALOG_READYCHECK:
			// The ready check dialog is built once; later calls leave the open one as is, which
			// lets both displayMM and the readycheck handling call here.
			if (dialogReadyCheck == null) {
				dialogReadyCheck = new ReadyCheck(this);
				// The game ID defaults to 1 if the extra is missing.
				dialogReadyCheck.initDialog(datas.getIntExtra("currentGameID", 1));
				// Adds players p1 to pN from the extras built in parseXmlLobby.
				for (int b = 1; b <= datas.getIntExtra("nbplayers", 0); b++)
					dialogReadyCheck.addPlayer((GamePlayerInfos) datas.getParcelableExtra("p" + b));
				dialogReadyCheck.displayPlayers();
			}
			break;
		case DIALOG_MATCHINVIT:
			// A new invitation dialog replaces the field even if one was already open.
			dialogMatchInvit = new MatchInvit(this);
			dialogMatchInvit.initDialog();
			break;
		case DIALOG_FORFAITGAME:
			dialogForfaitGame = new ForfaitGame(this);
			dialogForfaitGame.initDialog();
			break;
		case DIALOG_ACHIEVEMENT:
			// Achievement dialogs are only created here; nothing in this class removes them.
			dialogAchievement = new Achievement(this,
					datas.getIntExtra("id", 0),
					datas.getStringExtra("title"),
					datas.getStringExtra("content"));
			dialogAchievement.point(datas.getIntExtra("point", 0));
			dialogAchievement.initDialog();
			break;
		}

	}

	/**
	 * Remove dialog
	 * 
	 * @param type
	 *            of dialog to remove (DIALOG_READYCHECK DIALOG_MATCHINVIT )
	 */
	public void dialogRemove(final int type) {
		// Closes the dialog of the given type and clears its field; a type whose dialog is not
		// open is ignored.
		switch (type) {
		case DIALOG_READYCHECK:
			if (dialogReadyCheck != null) {
				dialogReadyCheck.remove();
				dialogReadyCheck = null;
			}
			break;
		case DIALOG_MATCHINVIT:
			if (dialogMatchInvit != null) {
				dialogMatchInvit.remove();
				dialogMatchInvit = null;
			}
			break;
		case DIALOG_FORFAITGAME:
			if (dialogForfaitGame != null) {
				dialogForfaitGame.remove();
				dialogForfaitGame = null;
			}
			break;
		}
	}

	/**
	 * Remove dialog, after delay
	 * 
	 * @param type
	 *            of dialog to remove (DIALOG_READYCHECK DIALOG_MATCHINVIT )
	 * @param delay
	 *            before remove (in sec)
	 */
	public void dialogRemove(final int type, int delay) {
		// remove the dialog after the delay
		Timer delayTimer = new Timer();
		// Runs on the Timer's own thread after delay seconds: a delay of 1 closes the dialog 1000
		// ms later.
		delayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				dialogRemove(type);
			}
		}, delay * 1000);
	}

	/**
	 * Get a friend from its playerId fill if necessary
	 * 
	 * @param userid
	 *            player id
	 * @param generate
	 *            true adds a new friend into the list, false only checks
	 * @return friend
	 */
	private Friend getFriend(int userid, boolean generate) {
		// Linear search by user ID; when none matches, a new Friend with that ID is returned and
		// added only when generate is true.
		for (Friend f1 : friends) {
			if (f1.player().ID() == userid) {
				return f1;
			}
		}

		Friend f = new Friend();
		// The new Friend's player is filled in by the caller.
		f.player().ID(userid);
		if (generate)
			friends.add(f);
		return f;
	}

	/**
	 * Get a MMInvitation from its playerId fill if necessary
	 * 
	 * @param userid
	 *            player id
	 * @param generate
	 *            true adds a new invitation into the group, false only checks
	 * @return MMInvitation
	 */
	private MMInvitation getMMInvit(int userid, boolean generate) {
		// Same lookup as getFriend, over the group's invitations.
		for (MMInvitation mmf1 : mmPlayers) {
			if (mmf1.player().ID() == userid) {
				return mmf1;
			}
		}

		MMInvitation mmf = new MMInvitation();
		mmf.player().ID(userid);
		if (generate)
			mmPlayers.add(mmf);
		return mmf;
	}

	/**
	 * Remove non active friend
	 */
	private void purgeFriends() {
		// Removes every friend whose status is NOTFRIEND, through the iterator so the list can
		// shrink while walking it.
		try {
			Iterator<Friend> it = friends.iterator();
			while (it.hasNext()) {
				Friend f = it.next();
				if (f.status() == Friend.FRIEND_STATUS_NOTFRIEND)
					it.remove();
			}
		} catch (ConcurrentModificationException e) {
			Scrabblet.log("CME CME CME CME 2!!!" + e.toString());
		}
	}

	/**
	 * Remove players who left the MM group
	 */
	private void purgeMMGroup() {
		// Removes players who left; if the player is among them, the whole group is dropped
		// instead.
		try {
			Iterator<MMInvitation> it = mmPlayers.iterator();
			while (it.hasNext()) {
				MMInvitation mmi = it.next();
				// Returning straight after disbandGroup matters: mmPlayers is then a new list, and
				// this iterator still walks the old one.
				if (mmi.status() == Scrablib.PLAYER_MMGROUP_GONE) {
					// if the player himself left, disband the whole group
					if (mmi.player().ID() == base.getUID()) {
						disbandGroup();
						return;
					} else
						it.remove();
				}
			}
		} catch (ConcurrentModificationException e) {
			Scrabblet.log("CME CME CME CME 3!!!" + e.toString());
		}
	}

	private void disbandGroup() {
		// A new list rather than a cleared one; the adapter still holds the old list until
		// displayMM rebinds.
		mmPlayers = new ArrayList<>();
		dialogRemove(DIALOG_MATCHINVIT);
	}

	/**
	 * Returns the news item with this ID, adding a new one to the list if none matches.
	 */
	private News getNews(int id) {
		for (int i = 0; i < news.size(); i++) {
			if (news.get(i).id() == id) {
				return news.get(i);
			}
		}
		News n = new News();
		n.id(id);
		news.add(n);
		return n;
	}

	private void updateLoadingWordCompare(int value, boolean isLast) {
		// Progress shown on the bottom line while valid words load, as a percentage.
		valueWordCompare = "Mise en memoire des mots valides : " + value + "%";
		updateViews(LOBBY_VIEW_BOTTOM, isLast);
	}

	/**
	 * Store player status
	 * 
	 * @param s
	 *            status
	 */
	public void playerStatus(int s) {
		// Player status is kept on the application object, so it outlives this activity's fields.
		base.playerStatus(s);
	}

	/**
	 * Return player status
	 * 
	 * @return playerStatus.
	 */
	public int playerStatus() {
		return base.playerStatus();
	}

	/**
	 * Store global status
	 * 
	 * @param s
	 *            status
	 */
	public void globalStatus(int s) {
		// Global status is also kept on the application object; the spinner listener compares it
		// with PLAYER_GLOBAL_FORFAIT.
		base.globalStatus(s);
	}

	/**
	 * Return global status
	 * 
	 * @return globalStatus.
	 */
	public int globalStatus() {
		return base.globalStatus();
	}

	/**
	 * Group status lives in this activity only.
	 */
	public void playerMMGroupStatus(int s) {
		playerMMGroupStatus = s;
	}

	public int playerMMGroupStatus() {
		return playerMMGroupStatus;
	}

	/**
	 * Ready check play, send
	 * 
	 * @param gameID
	 */
	protected void readyCheckYes(int gameID) {
		// Accepts the ready check for the given game.
		base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchmaking",
				XMLEvent.generate("gameid", gameID)
						+ XMLEvent.generate("readycheck", "done", false), false), true);
	}

	/**
	 * Ready check not play, send
	 * 
	 * @param gameID
	 */
	protected void readyCheckNo(int gameID) {
		// Clears the field before sending the refusal, so a later dialogIt may build a new ready
		// check.
		dialogReadyCheck = null;
		base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchmaking",
				XMLEvent.generate("gameid", gameID)
						+ XMLEvent.generate("readycheck", "fail", false), false), true);
	}

	/**
	 * MatchInvit accepted
	 */
	protected void matchInvitYes() {
		// Accepting or declining clears the dialog field; the server's status notices drive the
		// group view.
		dialogMatchInvit = null;
		base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchinvit",
				XMLEvent.generate("action", "accept", true), false), true);
	}

	/**
	 * MatchInvit refused
	 */
	protected void matchInvitNo() {
		dialogMatchInvit = null;
		base.sendXml(XMLEvent.XML_TYPE_LOBBY, XMLEvent.generate("matchinvit",
				XMLEvent.generate("action", "decline", true), false), true);
	}

	/**
	 * ForfaitGame Yes, send
	 */
	protected void forfaitGameYes() {
		// Sends the forfeit for the current gameID; the button stays disabled unless an error
		// re-enables it.
		dialogForfaitGame = null;
		base.sendXml(XMLEvent.XML_TYPE_GAME,
				XMLEvent.generate("gameid", gameID),
				XMLEvent.generate("forfait", "true", true), true);
	}

	/**
	 * ForfaitGame No
	 */
	protected void forfaitGameNo() {
		// Cancelling returns the forfeit button to the player.
		buttonForfait.setEnabled(true);
		dialogForfaitGame = null;
	}

	/**
	 * Shows the count of valid words and asks the renderer to refresh its word finder with them.
	 */
	private void updateLoadingWordCompareDone(int value, boolean isLast) {
		valueWordCompare = "Mots valides : " + value;
		updateViews(LOBBY_VIEW_BOTTOM, isLast);

		if (boardRenderer != null)
			boardRenderer.toWordFinder();
	}

	/**
	 * Send redraw view
	 * 
	 * @param viewID
	 *            (see LOBBY_VIEW_ values)
	 * @param isLast
	 *            is last action on queue, if not set loading View on
	 */
	private void updateViews(int viewID, boolean isLast) {
		// Queues the view key once, however many messages in the batch ask for it.
		if (!viewToRefresh.contains(viewID))
			viewToRefresh.add(viewID);

		// The spinner appears while a batch is still arriving.
		if (!isLast && !currentLoadingView) {
			loadingView.setVisibility(View.VISIBLE);
			currentLoadingView = true;
		}

		// Example: an info message (not last) queues STATS and MM and shows the spinner; a friend
		// message (last) adds FRIENDS, then displayStats, displayMM, displayFriends and
		// displayFriendSearchResult run, the spinner hides and the queue resets.
		if (isLast) {
			if (viewToRefresh.contains(LOBBY_VIEW_STATS))
				displayStats();
			if (viewToRefresh.contains(LOBBY_VIEW_MM))
				displayMM();
			if (viewToRefresh.contains(LOBBY_VIEW_CURGAME))
				displayGameTurns();
			if (viewToRefresh.contains(LOBBY_VIEW_FRIENDS)) {
				displayFriends();
				displayFriendSearchResult();
			}
			if (viewToRefresh.contains(LOBBY_VIEW_NEWS))
				displayNews();
			if (viewToRefresh.contains(LOBBY_VIEW_BOTTOM))
				displayBottomLine();

			currentLoadingView = false;
			loadingView.setVisibility(View.GONE);

			// clear
			viewToRefresh = new ArrayList<>();
		}
	}

	/**
	 * Redraws everything but keeps the spinner up until a batch end hides it.
	 */
	private void updateViews() {
		updateViews(false);
	}

	/**
	 * Redraws every block except the friend search results, hiding the spinner only when isLast is
	 * true.
	 */
	private void updateViews(boolean isLast) {
		if (!isLast && !currentLoadingView) {
			loadingView.setVisibility(View.VISIBLE);
			currentLoadingView = true;
		}

		displayStats();
		displayMM();
		displayGameTurns();
		displayBottomLine();
		displayFriends();
		displayNews();

		if (isLast) {
			currentLoadingView = false;
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each view is null-checked and the online and in-game counts are skipped until received.
	 */
	private void displayStats() {
		// basic stats
		if (textLobbyInfoELO != null)
			textLobbyInfoELO.setText(String.valueOf(valueELO));

		if (textLobbyInfoLevel != null)
			textLobbyInfoLevel.setText(String.format("Level: %d - XP: %d / %d", valueLevel, valueXP, valueXPneeded));

		if ((textLobbyStatsOnline != null) && (valueStatsOnline != null))
			textLobbyStatsOnline.setText("En ligne: " + valueStatsOnline);

		if ((textLobbyStatsIngame != null) && (valueStatsIngame != null))
			textLobbyStatsIngame.setText("Dans une partie: " + valueStatsIngame);

		// Progress is out of the XP needed: 150 XP of 400 fills the bar to 150/400.
		if (progressLevel != null) {
			progressLevel.setMax(valueXPneeded);
			progressLevel.setProgress(valueXP);
		}
	}

	/**
	 * Rebuilds the spinner, sets the label and button from the player status, then rebinds the
	 * group list and resizes its block.
	 */
	private void displayMM() {
		// Send datas to Spinner
		fillGameTypeSpinner();

		// set buttons and label
		switch (playerStatus()) {
		// In the online state, a group shows its ready or launch button and otherwise the plain
		// search button.
		case Scrablib.PLAYER_STATUS_ONLINE:
			textLobbySearchingLabel.setText("");
			buttonSearchGame.setEnabled(true);
			// if not a group, diplay standart mm else display invite mm
			if (mmPlayers.size() > 0)
				displayMMGroup();
			else {
				spinnerGameType.setEnabled(true);
				buttonSearchGame.setText(getResources().getString(R.string.textLobbySearchGame));
			}

			break;
		// Solo search shows no ETA; the button text starts at zero time until the display timer
		// updates it.
		case Scrablib.PLAYER_STATUS_MMSEARCH:
			// display MM or solo time solo
			if (currentGameType != GameTypes.GAMETYPE_SOLO)
				textLobbySearchingLabel.setText(String.format(getResources().getString(R.string.textLobbySearchingGameETA), Scrabblet.convertMinut(timeMMSearchETA)));
			else
				textLobbySearchingLabel.setText(getResources().getString(R.string.textLobbySearchingGame));

			// Searching leaves the button enabled, so a second press cancels.
			buttonSearchGame.setText(String.format(getResources().getString(R.string.textLobbySearchCancel), Scrabblet.convertMinut(0)));
			spinnerGameType.setEnabled(false);
			buttonSearchGame.setEnabled(true);
			break;
		// The button is locked during the ready check; the dialog handles the answer.
		case Scrablib.PLAYER_STATUS_MMLOBBY:
			textLobbySearchingLabel.setText(getResources().getString(R.string.textLobbyReadyCheck));
			buttonSearchGame.setEnabled(false);
			spinnerGameType.setEnabled(false);

			// if datas predefined, create popup
			if (datasIntentMMLobby != null)
				dialogIt(Lobby.DIALOG_READYCHECK, datasIntentMMLobby);
			break;
		case Scrablib.PLAYER_STATUS_MMREADY:
			textLobbySearchingLabel.setText("Chargement du plateau");
			buttonSearchGame.setEnabled(false);
			spinnerGameType.setEnabled(false);
			break;
		case Scrablib.PLAYER_STATUS_MMNOTREADY:
			textLobbySearchingLabel.setText("not ready");
			buttonSearchGame.setEnabled(false);
			spinnerGameType.setEnabled(false);
			break;
		case Scrablib.PLAYER_STATUS_INGAME:
			textLobbySearchingLabel.setText("Vous etes deja dans une partie");
			buttonSearchGame.setEnabled(false);
			spinnerGameType.setEnabled(false);
			break;
		}

		// Adapt MM players listview
		MMPlayerAdapter mmAdapter = new MMPlayerAdapter(this, mmPlayers);
		listMMPlayers.setAdapter(mmAdapter);
		mmAdapter.notifyDataSetInvalidated();
		// Block height = list height + a fixed 350 px for the rest of the block.
		blocMatchMaking.getLayoutParams().height = getListViewHeight(listMMPlayers) + 350;
		blocMatchMaking.setLayoutParams(blocMatchMaking.getLayoutParams());

	}

	/**
	 * Sets the button text and the spinner lock for the player's group role; the leader alone can
	 * change the game type.
	 */
	private void displayMMGroup() {
		switch (playerMMGroupStatus()) {
		case Scrablib.PLAYER_MMGROUP_LEAD:
			buttonSearchGame.setText("Lancer la partie");
			buttonSearchGame.setEnabled(readyMMGroup());
			spinnerGameType.setEnabled(true);
			break;
		case Scrablib.PLAYER_MMGROUP_NOTREADY:
			buttonSearchGame.setText("Ready");
			spinnerGameType.setEnabled(false);
			break;
		case Scrablib.PLAYER_MMGROUP_READY:
			buttonSearchGame.setText("Not Ready");
			spinnerGameType.setEnabled(false);
			break;
		}
	}

	/**
	 * The group can launch when no member is NOTREADY or PENDING; an empty group passes.
	 */
	private boolean readyMMGroup() {
		// test if the group can be launched
		for (MMInvitation mmi : mmPlayers) {
			// some player status disable launch game
			if ((mmi.status() == Scrablib.PLAYER_MMGROUP_NOTREADY)
					|| (mmi.status() == Scrablib.PLAYER_MMGROUP_PENDING))
				return false;
		}

		return true;
	}

	/**
	 * Shows the word loading progress or final count.
	 */
	private void displayBottomLine() {
		if (textLobbyWordCompareSize != null)
			textLobbyWordCompareSize.setText(valueWordCompare);
	}

	/**
	 * Sets the game block title, shows the block during a game, allows forfeit only in a game and
	 * resizes the block to the turn list.
	 */
	private void displayGameTurns() {
		blocLGTitle.setText(valueLGTitle);
		// The block is only ever forced to shown here; hiding relies on its own state.
		if (playerStatus() == Scrablib.PLAYER_STATUS_INGAME)
			Popup.getPopup(Popup.POPUP_GAMEINFOS, popups).current(Popup.POPUP_SHOWN);

		// forfait only if ingame
		if (playerStatus() == Scrablib.PLAYER_STATUS_INGAME)
			buttonForfait.setEnabled(true);
		else
			buttonForfait.setEnabled(false);

		// ListView playerProfile
		gameTurnAdapter = new GameTurnAdapter(this, currentGameTurn);
		// A new adapter over the current turn list on every redraw.
		listGameTurns.setAdapter(gameTurnAdapter);
		gameTurnAdapter.notifyDataSetChanged();

		// change block size
		blocLastGameInfos.getLayoutParams().height = getListViewHeight(listGameTurns) + 320;
		// Block height = list height + 320 px.
		blocLastGameInfos.setLayoutParams(blocLastGameInfos.getLayoutParams());
	}

	/**
	 * Rebinds the friend list and resizes its block to list height + 250 px.
	 */
	private void displayFriends() {
		// Adapt listview
		friendAdapter = new FriendAdapter(this, friends);
		listFriends.setAdapter(friendAdapter);
		friendAdapter.notifyDataSetInvalidated();
		blocFriends.getLayoutParams().height = getListViewHeight(listFriends) + 250;
		blocFriends.setLayoutParams(blocFriends.getLayoutParams());
	}

	/**
	 * Rebinds the search results and resizes their block to list height + 350 px.
	 */
	private void displayFriendSearchResult() {
		// Adapt search listview
		FriendAdapter friendSearchAdapter = new FriendAdapter(this, resultSearchPlayer);
		listFriendSearchResult.setAdapter(friendSearchAdapter);
		friendSearchAdapter.notifyDataSetInvalidated();
		blocFriendsSearch.getLayoutParams().height = getListViewHeight(listFriendSearchResult) + 350;
		blocFriendsSearch.setLayoutParams(blocFriendsSearch.getLayoutParams());
	}

	/**
	 * Rebinds the news list, sizes its block to list height + 150 px and scrolls the page to the
	 * top.
	 */
	private void displayNews() {
		// Adapt listView
		newsAdapter = new NewsAdapter(this, news);
		listNews.setAdapter(newsAdapter);
		newsAdapter.notifyDataSetInvalidated();
		blocNews.getLayoutParams().height = getListViewHeight(listNews) + 150;
		blocNews.setLayoutParams(blocNews.getLayoutParams());

		// focus scrollview to top
		scrollView.fullScroll(View.FOCUS_UP);
	}

	/**
	 * Estimates a list's full height from a single unconstrained measure. The measured height is
	 * multiplied by the item count and one divider is added per item: a measure of 60 px with 4
	 * items and 2 px dividers gives 60·4 + 4·2 = 248 px. An empty adapter gives 0.
	 */
	private static final int getListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return list.getMeasuredHeight() * adapter.getCount() + adapter.getCount() * list.getDividerHeight();
	}

	/**
	 * Gives helper classes access to the application object.
	 */
	public Scrabblet getBase() {
		return base;
	}

	/**
	 * Vibrates for mtime milliseconds.
	 */
	public void vibrateIt(int mtime) {
		vibrator.vibrate(mtime);
	}

	/**
	 * Returns the live tray list, not a copy, so changes made by the renderer are seen here.
	 */
	public List<Letter> getLettersTray() {
		return lettersTray;
	}

	public int getGameID() {
		return gameID;
	}

	/**
	 * Sent once the board is drawn, telling the server the game loaded for this player.
	 */
	public void canvasDone() {
		Scrabblet.log("CANVASDONE");
		base.sendXml(XMLEvent.XML_TYPE_GAME, XMLEvent.generate(
				"gameid", gameID), XMLEvent.generate("loadcheck", "done",
				false));
	}

	protected void hideBoard() {
		// Toggles only when expanded, so repeated calls leave a hidden board hidden.
		if (Popup.getPopup(Popup.POPUP_BOARD, popups).actual() == Popup.POPUP_ACTUAL_EXPANDED)
			Popup.getPopup(Popup.POPUP_BOARD, popups).action(
					getWindow().getDecorView());
	}

	protected void showBoard() {
		// Toggles only when not expanded, so repeated calls keep the board shown.
		if (Popup.getPopup(Popup.POPUP_BOARD, popups).actual() != Popup.POPUP_ACTUAL_EXPANDED)
			Popup.getPopup(Popup.POPUP_BOARD, popups).action(
					getWindow().getDecorView());
	}

	/**
	 * The live board, replaced on initBoard and full board messages.
	 */
	public Board getBoard() {
		return board;
	}

	/**
	 * True during the player's own turn, as set by initturn or currentturn.
	 */
	public boolean isPlayerTurn() {
		return urTurn;
	}

	/**
	 * Remaining turn time in tenths of a second, capped by the remaining game time. Example:
	 * deadline 1000 s and current time 995.37 s give (10000 − 9953) / 10 = 4.7.
	 */
	public float getFloatTimeTurn() {
		long tt = timeTurn * 10L;
		float turn = (float)(tt - (System.currentTimeMillis() / 100)) / 10f;
		float game = getFloatTimeGame();
		// A game time of −1 means no cap.
		if (game != -1f && turn > game) {
			turn = game;
		}

		return turn;
	}

	public int getGlobalTimeTurn() {
		return globalTimeTurn;
	}

	public List<GamePlayerInfos> getGamePlayerInfos() {
		return playersInfos;
	}

	public int getLetterBagSize() {
		return bagSize;
	}

	/**
	 * Get actual turn time delta, in seconds
	 * 
	 * @return delta time
	 */
	public int getTimeTurn() {
		// Without a player nothing is ever auto-sent; only the countdown and tick sound apply.
		return getTimeTurn(null);
	}
	
	/**
	 * Get actual turn time delta, send turn if 0, in seconds, based on int GMT turn - actual time || global
	 * 
	 * @param gpi
	 *            player to send auto move XML for
	 *            
	 * @return delta time
	 */
	public int getTimeTurn(GamePlayerInfos gpi) {
		// get diff between actual time, based on GMT clean seconds
		int turn = timeTurn - (int) (System.currentTimeMillis() / 1000);
		// Returns remaining turn seconds, capped by game time, and plays the tick under 6 seconds.
		// Called with the player's own info after the deadline, it sends the current letters as a
		// silent move; alreadySentMove keeps that to once per turn.
		int game = getTimeGame();

		// if it's player turn, send move
		if (turn < 0) {
			// Example: deadline 100 and current time 102 give −2; the move is sent only if gpi is
			// the player, then the value is clamped to 0.
			if ((gpi != null) && (gpi.getUID() == base.getUID()))
				sendMove(true);
			
			turn = 0;
		}
		
		// Example: 40 s left in the turn but 25 s left in the game returns 25.
		if (game > -1 && turn > game)
			turn = game;
		
		// tic tac when time is short
		if ((turn < 6) && (lastTimeTurnReturn != turn))
			soundIt(Lobby.SOUND_TICTAC);
		
		// Ticks once per change: with 5 s left and repeated calls in the same second, only the
		// first plays the sound.
		lastTimeTurnReturn = turn;

		return turn;
	}

	/**
	 * Get actual game time, in seconds, based on int GLOBAL turn - actual time
	 * 
	 * @return delta time
	 */
	public int getTimeGame() {
		// Returns remaining game seconds from the deadline, floored at 0; a globalTimeGame of 0 or
		// less is returned as it is, with no countdown.
		int game;

		if (globalTimeGame <= 0) {
			game = globalTimeGame;
		} else {
			game = timeGame - (int) (System.currentTimeMillis() / 1000);
			// normale if at the end, delta < 0, but necessary to compare
			// timeTurn & TimeGame
			if (game < 0)
				game = 0;
		}

		return game;
	}

	/**
	 * Same as getTimeGame in tenths of a second, as getFloatTimeTurn needs.
	 */
	public float getFloatTimeGame() {
		float game;
		if (globalTimeGame <= 0) {
			game = globalTimeGame;
		} else {
			long tg = timeGame * 10L;
			game = (float)(tg - (System.currentTimeMillis() / 100)) / 10f;
			// normale if at the end, delta < 0, but necessary to compare
			// timeTurn & TimeGame
			if (game < 0)
				game = 0;
		}

		return game;

	}

	/**
	 * Sends every tray letter back to the tray and refreshes the word finder.
	 */
	protected void cleanBoard() {
		for (Letter l : lettersTray)
			boardRenderer.moveToTray(l);
		boardRenderer.toWordFinder();
	}

	protected void sendMove() {
		sendMove(false);
	}
	
	/**
	 * Sends the tray letters on the board as the turn's move, numbered l1 to lb, with a joker's
	 * chosen letter and an optional silence flag. Two placed letters give nb 2 with l1 and l2.
	 * Both turn buttons stay disabled until the next turn or an error.
	 */
	protected void sendMove(boolean silence) {
		if (!alreadySentMove) {
			buttonEndTurn.setEnabled(false);
			buttonResetTray.setEnabled(false);
			int b = 0;
			String lxml = "";
			for (Letter l : lettersTray) {
				// Only letters on the board grid are sent; the rest stay in the tray.
				if (l.getCoords().getGrid() == BoardRenderer.GRID_BOARD) {
					b++;
					if (l.getType() == Letter.LETTER_TYPE_JOKER) {
						lxml += XMLEvent.generate("l" + b, 
								XMLEvent.generate("char", Letter.getChar(l.getType()), true) + 
								XMLEvent.generate("joker", Letter.getChar(l.getJoker()), true) +
								XMLEvent.generate("x", l.getCoords().getX()) +
								XMLEvent.generate("y", l.getCoords().getY()),
							false);
					} else {
						lxml += XMLEvent.generate("l" + b, 
								XMLEvent.generate("char", Letter.getChar(l.getType()), true) + 
								XMLEvent.generate("x", l.getCoords().getX()) +
								XMLEvent.generate("y", l.getCoords().getY()),
							false);
					}
				}
			}

			// The silence node marks a move that getTimeTurn sent automatically after the
			// deadline.
			String silxml = "";
			if (silence)
				silxml = XMLEvent.generate("silence", "true", false);
			
			base.sendXml(XMLEvent.XML_TYPE_GAME,
					XMLEvent.generate("gameid", gameID),
					XMLEvent.generate(
						"move",
						XMLEvent.generate("nb", b) + XMLEvent.generate("letters", lxml, false),
						false) +
					silxml);
			// Set after sending, so no further move is sent until a new turn or an error clears
			// it.
			alreadySentMove = true;
		}
	}

	/**
	 * Sends the board letters' characters only, without coordinates, as a tray reset, and disables
	 * both turn buttons until the next turn or an error.
	 */
	protected void resetTray() {
		buttonEndTurn.setEnabled(false);
		buttonResetTray.setEnabled(false);
		int b = 0;
		String lxml = "";
		for (Letter l : lettersTray) {
			if (l.getCoords().getGrid() == BoardRenderer.GRID_BOARD) {
				b++;
				lxml += XMLEvent.generate("l" + b, 
						XMLEvent.generate("char", Letter.getChar(l.getType()), true),
					false);
			}
		}

		base.sendXml(XMLEvent.XML_TYPE_GAME,
				XMLEvent.generate("gameid", gameID),
				XMLEvent.generate("resettray",
						XMLEvent.generate("nb", b)
								+ XMLEvent.generate("letters", lxml, false),
						false));
	}

	/**
	 * Null until a game ends.
	 */
	public GameResults getResults() {
		return gameResults;
	}

	/**
	 * Shows the end-of-game block with the win or loss text and the new ELO; nothing is shown
	 * while gameResults is null.
	 */
	private void drawEndGamePopup() {
		if (gameResults != null) {
			blocGameEnd.setVisibility(View.VISIBLE);
			String txt;
			if (gameResults.isWinner())
				txt = "Victoire !";
			else
				txt = "Defaite";

			String elo = String.format("Votre nouveau classement ELO: %d", gameResults.getELO());

			textGameEndResult.setText(txt);
			textGameEndELO.setText(elo);
		}
	}
}
