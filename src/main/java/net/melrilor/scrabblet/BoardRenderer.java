/*
 * Draws a word-game board sized for a 15-by-15 grid onto a SurfaceView, along with the player's
 * eight-slot tray, a list of player names and scores, a turn clock and a popup for choosing the
 * letter of a blank tile. It also turns taps into selecting, placing, swapping and reordering
 * letters. setParent must run first: it stores the Lobby and its base, then init sizes every
 * bitmap and paint from the screen and seeds the tray and popup positions. A BoardThread started
 * in surfaceCreated keeps requesting invalidation, so onDraw repaints from the parent's board,
 * tray letters, timers and players on each pass, refilling the score-bubble lists as it walks the
 * tiles. Tap handling changes letter coordinates, then starts background word-finder threads whose
 * validity and recent flags the next onDraw shows as overlays and bubbles.
 */
package net.melrilor.scrabblet;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import net.melrilor.scrablib.BoardTile;
import net.melrilor.scrablib.Coordinates;
import net.melrilor.scrablib.Letter;
import net.melrilor.scrablib.Word;
import net.melrilor.scrablib.WordFinder;

/* EXTENSION PERMETTANT LE RENDU D'UNE GRILLE SUR UNE VIEW */

public class BoardRenderer extends SurfaceView implements SurfaceHolder.Callback {

	// typologie graphique et de position dans une grille
	public static final int	GRID_BOARD				= 1;
	/**
	 * Grid ids written into Coordinates: GRID_BOARD marks a board square and GRID_TRAY a tray
	 * slot, and moveToTray, letterOnTray, toWordFinder and onDown tell the two apart by comparing
	 * getGrid() with these values.
	 */
	public static final int	GRID_TRAY				= 2;

	public static final int	CANVAS_STATE_EMPTYBOARD	= 1;

	// typologie des tuiles affichées
	// TIPS: il s'agit souvent d'un bitmap superposé
	private static final int	TILE_NORMAL				= 1;			// tuile normale
	private static final int	TILE_RECENT				= 2;			// tuile récemment jouée
	private static final int	TILE_CURRENT			= 3;			// tuile dans le chevalet
	private static final int	TILE_SELECTED			= 4;			// tuile sélectionnée

	/**
	 * onDown counts a second tap as a double tap only if the earlier tap was on a board position
	 * and lastTapTime is later than the current time minus this value.
	 */
	private static final int	DOUBLE_TAP_DELAY		= 500;			// délai en ms de détection d'un double tap

	// données du renderer graphique
	private int					sizeX;
	private int					sizeY;
	/**
	 * Side of the square play area in pixels, set by init to the shorter screen side; the grid,
	 * the tray width and the two halves of the top band are laid out from it.
	 */
	private int					boardSize;
	/**
	 * init sets it to boardSize / 15 using integer division, so 1080 gives 72; nearly every text
	 * size, offset and bitmap size here is scaled from it.
	 */
	private int					sizeTile;								// taille d'une case
	/**
	 * Side of a word-score bubble, sizeTile / 1.5 rounded, which is 48 for a 72-pixel tile;
	 * drawWordPoint also centres the score text inside this square.
	 */
	private int					sizeWordscore;							// taille d'une bulle score de mot

	// dimension liées à la taille du texte
	private int					sizeWordscore_text1;					// taille texte d'une bulle score de mot 1 caractère
	private int					sizeWordscore_text2;					// taille texte d'une bulle score de mot 2 caractères
	private int					sizeWordscore_text3;					// taille texte d'une bulle score de mot 3 caractères

	// divers
	private Lobby				parent					= null;
	/**
	 * Its eight tiles carry the slot coordinates, indexed from 1. init and drawTray give them to
	 * tray letters that have no position yet, and moveToTray, letterOnTray and the reordering in
	 * onDown compare slot numbers against them.
	 */
	private Tray				tray;									// chevalet du joueur qui interagit avec le Board
	/**
	 * Taken from parent in setParent. It supplies the screen size to init and the word list;
	 * wordsLoaded() gates the overlays in drawBoard and drawTrayLetters and the marking done by
	 * both word-finder threads.
	 */
	private Scrabblet			base;									// accès à l'application (écran, dictionnaire)

	// paints
	private Paint				paint_bitmap			= new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * This paint and the ones below are configured only in init, where the text sizes come from
	 * sizeTile; afterwards only paint_timer_1 changes colour, through drawClock's animator and
	 * initTurn.
	 */
	private Paint				paint_bitmap_alpha		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_popup_alpha		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_popup_back		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_point		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_wordscore1	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_wordscore2	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_wordscore3	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_letter		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_text_joker		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_backturn_fill		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_backturn			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_back_fill			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_back				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_playername		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_playername_current= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_infos				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_score				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_timer_0			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_timer_1			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_timer				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_timer_end			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint				paint_result			= new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * ARGB colours for the clock. value0 fills the sector shown outside the player's own turn;
	 * paint_timer_1 starts at value1 and drawClock fades it to value2 and then to value3.
	 */
	private int					paint_timer_value0		= 0x33FFFFFF;
	private int					paint_timer_value1		= 0xFF2FD13E;
	private int					paint_timer_value2		= 0xFFD1B42F;
	private int					paint_timer_value3		= 0xFFE62E2E;

	// positions logiques (dimensions/facteurs)
	private int					draw_scale;
	/**
	 * Pixel offsets from a tile's top-left corner, filled by init. For a 72-pixel tile the letter
	 * is drawn at (10, 53) with text size 60 and the point value at (53, 58) with text size 17.
	 */
	private int					draw_letter_posX;
	private int					draw_letter_posY;
	private int					draw_letter_size;
	private int					draw_point_posX;
	private int					draw_point_posY;
	private int					draw_point_size;
	/**
	 * Bubble offsets from the tile of a word's end letter: horizontal words use the H pair and
	 * vertical ones the V pair. For a 72-pixel tile these are (-12, 34) and (36, -12), so the
	 * bubble straddles the tile's left edge or its top edge.
	 */
	private int					draw_wordscoreV_posY;
	private int					draw_wordscoreH_posY;
	private int					draw_wordscoreV_posX;
	private int					draw_wordscoreH_posX;
	private int					draw_wordscore_size1;
	private int					draw_wordscore_size2;
	private int					draw_wordscore_size3;

	// images bitmap
	private Bitmap				bmp_ctr;								// case centre
	/**
	 * Square backgrounds chosen by tile type in drawBoard, each rescaled by init to one sizeTile
	 * square.
	 */
	private Bitmap				bmp_lcd;								// case lettre x2
	private Bitmap				bmp_lct;								// case lettre x3
	private Bitmap				bmp_mcd;								// case mot x2
	private Bitmap				bmp_mct;								// case mot x3
	private Bitmap				bmp_simple;								// case classique
	private Bitmap				bmp_tray;								// case chevalet personnel

	/**
	 * Letter backgrounds picked by drawTile's type switch. The selected and tray variants are used
	 * for the player's own letters, whether these lie in the tray or on the board.
	 */
	private Bitmap				bmp_ltr;								// lettre
	private Bitmap				bmp_ltr_rct;							// lettre récemment jouée
	private Bitmap				bmp_ltr_tray;							// lettre chevalet
	private Bitmap				bmp_ltr_sel;							// lettre selectionnée

	/**
	 * Overlays drawn once the word through a letter has been checked or marked recent; each one
	 * covers a full tile and is drawn at the letter's position after the letter itself.
	 */
	private Bitmap				bmp_worderror_vert;						// validation mot (vertical) (invalide scrabble)
	private Bitmap				bmp_worderror_horiz;					// validation mot (horizontal)
	private Bitmap				bmp_wordvalid_vert;						// validation mot (vertical) (valide scrabble)
	private Bitmap				bmp_wordvalid_horiz;					// validation mot (horizontal)
	private Bitmap				bmp_wordrecent_vert;					// mot en cours (vertical)
	private Bitmap				bmp_wordrecent_horiz;					// mot en cours (horizontal)
	/**
	 * Both bubbles are scaled to sizeWordscore. bmp_wordscore backs the entries of wordPoint and
	 * bmp_wordscore_recent the entries of recentPoint.
	 */
	private Bitmap				bmp_wordscore;							// mot en cours validé
	private Bitmap				bmp_wordscore_recent;					// mot formée après coup du joueur

	// bulles de score des mots
	private List<WordPoint>		wordPoint				= new ArrayList<WordPoint>();
	/**
	 * Both lists are emptied early in every onDraw, refilled while tiles are drawn, and drawn
	 * afterwards, so each bubble lies over the neighbouring tiles.
	 */
	private List<WordPoint>		recentPoint				= new ArrayList<WordPoint>();

	// listes Letters
	private List<Letter>		jokerList				= new ArrayList<Letter>();				// lettres à afficher pour choix du joker
	/**
	 * While this is non-null, drawJokerPopup shows the letter choice and locks the board, and
	 * onDown treats every tap as a popup tap; a successful pick sets it back to null.
	 */
	private Letter				drawJoker				= null;									// activation popup joker

	// informations sur le déplacement d'objet à l'écran
	private Coordinates			lastTapCoords			= null;
	/**
	 * Set only in onDown when a letter is tapped, along with lastTapCoords, which holds the tapped
	 * letter's coordinates after any swap.
	 */
	public long					lastTapTime;

	// communication + verrous
	private BoardThread			threadRenderer;
	/**
	 * Receives every touch that onTouchEvent forwards; all tap handling lives in
	 * GestureListener.onDown.
	 */
	private GestureDetector		gestureDetector;
	/**
	 * Set by drawJokerPopup and endGame, cleared when a popup letter is picked; while it is true,
	 * onDown skips all tray and board handling.
	 */
	private boolean				gameLocked;								// plateau non modifiable (en attente)
	/**
	 * Makes sure parent.canvasDone() is called only once, on the first onDraw after init in which
	 * the game id is positive.
	 */
	private boolean				canvasDone				= false;		// affichage sur le canvas effectué
	/**
	 * When true, onDraw skips the clock and the info text, and onTouchEvent consumes touches
	 * without passing them to the gesture detector.
	 */
	private boolean				gameEnded;								// partie terminée

	/**
	 * Set by redraw() after each handled tap and cleared at the end of every onDraw.
	 */
	public boolean				redraw					= true;

	/**
	 * Keeps drawClock from restarting its colour fade on every frame while the turn time stays at
	 * 22 or 12; it is cleared once the value moves on, and by initTurn.
	 */
	private boolean 				clockAnimated = false;

	/**
	 * Kept so that initTurn can cancel a fade that is still running before it resets the colour.
	 */
	private ValueAnimator clockColorAnim = null;

	/**
	 * Both constructors only create the gesture detector; setParent must still follow before
	 * drawing starts, because onDraw dereferences parent.
	 */
	public BoardRenderer(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Constructor used when the view is inflated from a layout, with the same setup.
	 */
	public BoardRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Must run after parent and base are set, since it reads base.getScreenSize() and the parent's
	 * tray letters; setParent calls it. It also registers this view as the surface callback that
	 * starts the render thread.
	 */
	public void init() {

		/********************
		 * initialization *
		 ********************/

		this.canvasDone = false;
		// Resetting these lets a view re-initialised through setParent report its first draw again
		// and accept taps.
		this.gameLocked = false;
		this.gameEnded = false;

		// création du Tray du renderer (8 cases)
		tray = new Tray(8);

		// création de l'écouteur de changement du renderer graphique
		getHolder().addCallback(this);

		// The board side is the shorter screen dimension, so a 1080 by 1920 portrait screen gives
		// boardSize 1080 in either orientation.
		boolean landscape = true;
		Point size = base.getScreenSize();
		if (size.x < size.y)
			landscape = false;

		sizeX = size.x;
		sizeY = size.y;

		if (landscape) {
			boardSize = size.y;
		} else {
			boardSize = size.x;
		}

		// boardSize / 15 is already an integer division, so the floor changes nothing. 1080 gives
		// 72 with no remainder, while 1000 gives 66 and leaves 10 pixels that drawBoard splits as
		// margins.
		sizeTile = (int)Math.floor(boardSize / 15);
		// For a 72-pixel tile: draw_scale 42, font_scale 40, smallfont_scale 28 and sizeWordscore
		// 48.
		this.draw_scale = (int)Math.round(sizeTile / 1.7);
		int font_scale = (int)Math.round(sizeTile / 1.8);
		int smallfont_scale = (int)Math.round(sizeTile / 2.6);
		this.sizeWordscore = (int)Math.round((sizeTile / 1.5));
		// sizeTile / 2.5 divides as a double, while the next two lines divide integers before
		// rounding, so a 72-pixel tile gives text sizes 29, 24 and 18 for scores of one, two and
		// three digits.
		this.sizeWordscore_text1 = (int)Math.round((sizeTile / 2.5));
		this.sizeWordscore_text2 = Math.round((sizeTile / 3));
		this.sizeWordscore_text3 = Math.round((sizeTile / 4));

		/**********************************
		 * definitions bitmap + redim *
		 **********************************/

		bmp_simple = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_simple), sizeTile, sizeTile);
		// Every tile and letter bitmap in this block is decoded and rescaled once to a sizeTile
		// square, so the drawing code never rescales and places each one by its top-left pixel.
		bmp_lcd = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_lcd), sizeTile, sizeTile);
		bmp_lct = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_lct), sizeTile, sizeTile);
		bmp_mcd = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_mcd), sizeTile, sizeTile);
		bmp_mct = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_mct), sizeTile, sizeTile);
		bmp_ctr = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_center), sizeTile, sizeTile);

		bmp_ltr = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_board), sizeTile, sizeTile);
		bmp_ltr_tray = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_tray), sizeTile, sizeTile);
		bmp_ltr_rct = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_board_recent), sizeTile, sizeTile);
		bmp_ltr_sel = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_sel), sizeTile, sizeTile);

		bmp_tray = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tile_tray), sizeTile, sizeTile);
		bmp_worderror_vert = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_error_vertical), sizeTile, sizeTile);
		bmp_worderror_horiz = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_error_horizontal), sizeTile, sizeTile);
		bmp_wordvalid_vert = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_valid_vertical), sizeTile, sizeTile);
		bmp_wordvalid_horiz = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_valid_horizontal), sizeTile, sizeTile);
		bmp_wordrecent_vert = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_recent_vertical), sizeTile, sizeTile);
		bmp_wordrecent_horiz = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_recent_horizontal), sizeTile, sizeTile);

		// Bubble images are scaled to sizeWordscore, two thirds of a tile, rather than to
		// sizeTile.
		bmp_wordscore = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.letter_wordscore), sizeWordscore, sizeWordscore);
		bmp_wordscore_recent = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.recent_wordscore), sizeWordscore, sizeWordscore);

		/***************************
		 * initialisation des positions *
		 ***************************/

		// position des éléments en fonction de la taille de base des cases
		this.draw_letter_posX = Math.round(sizeTile / 7);
		// These are added to a tile's top-left pixel in drawTile; sizeTile / 7 is an integer
		// division, so Math.round receives a value that is already truncated.
		this.draw_letter_posY = (int)Math.round(sizeTile / 1.35);
		this.draw_letter_size = (int)Math.round(sizeTile / 1.2);
		this.draw_point_posX = (int)Math.round(sizeTile / 1.35);
		this.draw_point_posY = (int)Math.round(sizeTile / 1.25);
		this.draw_point_size = (int)Math.round(sizeTile / 4.15);
		// Negative offsets push a bubble left of, or above, the tile it is anchored to.
		this.draw_wordscoreH_posX = -Math.round(sizeTile / 6);
		this.draw_wordscoreH_posY = (int)Math.round(sizeTile / 2.1);
		this.draw_wordscoreV_posX = Math.round(sizeTile / 2);
		this.draw_wordscoreV_posY = -Math.round(sizeTile / 6);
		this.draw_wordscore_size1 = Math.round(sizeWordscore_text1);
		this.draw_wordscore_size2 = Math.round(sizeWordscore_text2);
		this.draw_wordscore_size3 = Math.round(sizeWordscore_text3);

		/***************************
		 * initialisation des dessins *
		 ***************************/

		// paint bitmap
		this.paint_bitmap.setStyle(Paint.Style.STROKE);

		// paint_bitmap_alpha
		this.paint_bitmap_alpha.setStyle(Paint.Style.STROKE);
		// An alpha of 0xAA makes the score-bubble backgrounds drawn by drawWordPoint partly
		// transparent.
		this.paint_bitmap_alpha.setAlpha(0xAA);

		// paint_popup_alpha
		this.paint_popup_alpha.setStyle(Paint.Style.STROKE);
		// The FILL call replaces the STROKE set just before, so drawJokerPopup shades the whole
		// screen behind the popup rather than outlining it.
		this.paint_popup_alpha.setStyle(Paint.Style.FILL);
		this.paint_popup_alpha.setColor(0x88000000);

		// paint_popup_back
		this.paint_popup_back.setStyle(Paint.Style.STROKE);
		this.paint_popup_back.setStyle(Paint.Style.FILL);
		this.paint_popup_back.setColor(0xFFFFFFFF);

		// paint_text_letter
		this.paint_text_letter.setStyle(Paint.Style.STROKE);
		this.paint_text_letter.setColor(0xFF000000);
		this.paint_text_letter.setTextSize(draw_letter_size);

		// paint_text_joker
		this.paint_text_joker.setStyle(Paint.Style.STROKE);
		// A blank that has been given a letter draws that letter with this paint, whose alpha is
		// lower than paint_text_letter's, and shows no point value.
		this.paint_text_joker.setColor(0x55000000);
		this.paint_text_joker.setTextSize(draw_letter_size);

		// paint_text_point
		this.paint_text_point.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		this.paint_text_point.setStyle(Paint.Style.STROKE);
		this.paint_text_point.setColor(0xEE000000);
		this.paint_text_point.setTextSize(draw_point_size);

		// paint_text_wordscore1
		this.paint_text_wordscore1.setStyle(Paint.Style.STROKE);
		this.paint_text_wordscore1.setColor(0xCCFFFFFF);
		this.paint_text_wordscore1.setTextSize(draw_wordscore_size1);

		// paint_text_wordscore2
		this.paint_text_wordscore2.setStyle(Paint.Style.STROKE);
		this.paint_text_wordscore2.setColor(0xCCFFFFFF);
		this.paint_text_wordscore2.setTextSize(draw_wordscore_size2);

		// paint_text_wordscore3
		this.paint_text_wordscore3.setStyle(Paint.Style.STROKE);
		this.paint_text_wordscore3.setColor(0xCCFFFFFF);
		this.paint_text_wordscore3.setTextSize(draw_wordscore_size3);

		// paint_playername_current
		this.paint_playername_current.setStyle(Paint.Style.STROKE);
		// The current player's name uses font_scale while the other names use draw_scale, so for a
		// 72-pixel tile the sizes are 40 and 42.
		this.paint_playername_current.setColor(0xFF0000FF);
		this.paint_playername_current.setTextSize(font_scale);

		// paint_playername
		this.paint_playername.setStyle(Paint.Style.STROKE);
		this.paint_playername.setColor(0xFFFFFFFF);
		this.paint_playername.setTextSize(draw_scale);

		// paint_score
		this.paint_score.setStyle(Paint.Style.STROKE);
		this.paint_score.setColor(0xFFFFFFFF);
		this.paint_score.setTextSize(font_scale);

		// paint_timer_0
		this.paint_timer_0.setStyle(Paint.Style.STROKE);
		// FILL makes drawClock's drawArc calls paint solid pie sectors rather than outlines.
		this.paint_timer_0.setStyle(Paint.Style.FILL);
		this.paint_timer_0.setColor(paint_timer_value0);

		// paint_timer_1
		this.paint_timer_1.setStyle(Paint.Style.STROKE);
		this.paint_timer_1.setStyle(Paint.Style.FILL);
		this.paint_timer_1.setColor(paint_timer_value1);

		// paint_timer
		this.paint_timer.setStyle(Paint.Style.STROKE);
		this.paint_timer.setColor(0xFFFFFFFF);
		// drawPlayersBoard measures score widths with this paint; its text size equals
		// paint_score's, so the measured width fits the text actually drawn.
		this.paint_timer.setTextSize(font_scale);

		// paint_timer_end
		this.paint_timer_end.setStyle(Paint.Style.STROKE);
		this.paint_timer_end.setColor(0xFFFF0000);
		this.paint_timer_end.setTextSize(font_scale);

		// paint_infos
		this.paint_infos.setStyle(Paint.Style.STROKE);
		this.paint_infos.setColor(0xFFFFFFFF);
		this.paint_infos.setTextSize(smallfont_scale);

		// paint_backturn
		this.paint_backturn.setStyle(Paint.Style.STROKE);
		// Outline and fill of the tray's turn bar: the backturn pair is used on the player's own
		// turn and the back pair otherwise, both with 2-pixel strokes for the outline.
		this.paint_backturn.setColor(0xFFFF0000);
		this.paint_backturn.setStrokeWidth(2);

		// paint_back
		this.paint_back.setStyle(Paint.Style.STROKE);
		this.paint_back.setColor(0xAAFFFFFF);
		this.paint_back.setStrokeWidth(2);

		// paint_backturn_fill
		this.paint_backturn_fill.setStyle(Paint.Style.STROKE);
		this.paint_backturn_fill.setColor(0xFFFF0000);
		this.paint_backturn_fill.setStyle(Paint.Style.FILL);

		// paint_back_fill
		this.paint_back_fill.setStyle(Paint.Style.STROKE);
		this.paint_back_fill.setColor(0x88FFFFFF);
		this.paint_back_fill.setStyle(Paint.Style.FILL);

		// paint_result
		this.paint_result.setStyle(Paint.Style.STROKE);
		this.paint_result.setColor(0xCCFFFFFF);
		// A fixed 60-pixel text size, unlike the other text paints, which scale with sizeTile.
		this.paint_result.setTextSize(60);

		/*************
		 * évenement *
		 *************/

		// Initialiser les lettres de l'utilisateur en reprenant les cases du
		// chevalet
		for (int x = 0; x < this.tray.getSize(); x++) {
			// Gives each tray letter that has no position the coordinates of the slot with the
			// same index, so letter 0 goes to slot 1. Letters already placed keep their position,
			// and any letter past the eighth gets no slot.
			BoardTile tile = this.tray.getTile(x + 1);
			Coordinates coords = tile.getCoords();
			if (x < this.parent.getLettersTray().size()) {
				Letter lt = this.parent.getLettersTray().get(x);
				if (!lt.getCoords().isSet()) {
					lt.setCoords(coords);
				}
			}
		}

		/********
		 * setup *
		 ********/

		// positions des lettres proposées dans le popup du joker
		int baseX = (int)Math.floor((this.sizeX - (this.sizeTile * 11)) / 2);
		// Top-left corner of the popup box, which is 11 tiles wide and 6.5 tiles high; with a 1080
		// by 1920 screen and 72-pixel tiles this is (144, 726).
		int baseY = (int)Math.floor((this.sizeY - (this.sizeTile * 6.5)) / 2);

		int x = 0;
		int y = 0;
		int m = 0;

		// Lays out 26 choices in rows of 7, 6, 7 and 6. Four rows spaced 1.5 tiles apart, starting
		// half a tile down, end at 6 tiles, leaving half a tile of margin inside the 6.5-tile box.
		for (int i = 1; i <= 26; i++) {

			Letter l = new Letter();

			Coordinates c = new Coordinates();
			c.onBoard(false);
			// Each column sits 1.5 tiles after the previous one, starting half a tile in; with
			// baseX 144 and 72-pixel tiles, a seven-letter row puts its tiles' left edges from 180
			// to 828.
			c.setXPx(baseX + m + (int)Math.floor((sizeTile / 2) + ((x * 1.5) * sizeTile)));
			c.setYPx((int)Math.floor((sizeTile / 2) + ((y * 1.5) * sizeTile)) + baseY);
			// The hit area matches the tile drawn at that pixel, so onDown can test these
			// positions with isClicked.
			c.setClickableArea(0, 0, sizeTile, sizeTile);

			l.setCoords(c);
			// Types 1 to 26 are the letters offered; onDown copies the chosen type into the blank
			// with setJoker.
			l.setType(i);

			jokerList.add(l);

			x++;
			// Rows break after the 7th, 13th and 20th letters, so the second and fourth rows hold
			// six letters each.
			if (i == 7 || i == 13 || i == 20) {
				x = 0;
				y++;
				if (i == 7 || i == 20) {
					// Three quarters of a tile centres a six-letter row under a seven-letter one:
					// seven tiles span 10 tiles, six span 8.5, and (10 - 8.5) / 2 = 0.75.
					m = (int)Math.floor((sizeTile * 3) / 4);
				} else {
					m = 0;
				}
			}
		}
	}

	/**
	 * Paints in layers from top to bottom: the player list and clock in a band draw_scale * 2
	 * high, the board 10 pixels below it, and the tray 20 pixels below the board. For a 72-pixel
	 * tile on a 1080 board this puts the board at y 94 and the tray at y 1184. Bubbles and the
	 * popup come last so they cover the tiles.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		// dessin du tableau des joueurs
		this.drawPlayersBoard(canvas, 30, 0, (this.boardSize / 2) - 40, this.draw_scale * 2);

		// dessin du chrono (si non terminé)
		if (!this.gameEnded) {
			// The clock is a circle draw_scale * 2 across at the middle of the top band, with the
			// info text to its right; both are hidden once the game has ended.
			this.drawClock(canvas, this.boardSize / 2, 4, this.draw_scale * 2, this.draw_scale * 2);
			// informations de partie diverses à droite du chrono
			this.drawInfosBoard(canvas, (this.boardSize / 2) + (this.draw_scale * 2), 0, (this.boardSize / 2) - (this.draw_scale * 2), this.draw_scale * 2);
		}

		// création des conteneurs d'affichage (ils seront remplis lors du rendu
		// des tuiles)
		this.recentPoint.clear();
		// Both lists must be empty before drawBoard and drawTrayLetters add this frame's bubbles,
		// or bubbles from earlier frames would pile up.
		this.wordPoint.clear();

		// dessin du plateau de jeu et des tuiles
		// (tableau de surface carré supposé)
		this.drawBoard(canvas, 0, (this.draw_scale * 2) + 10, this.boardSize, this.boardSize);

		// dessin du chevalet du joueur et des tuiles
		this.drawTray(canvas, 3, this.boardSize + (this.draw_scale * 2) + 20, this.boardSize - 3, this.sizeTile + 2);
		// Tray letters are drawn after the board, so letters the player has placed on the board
		// appear over the board squares.
		this.drawTrayLetters(canvas);

		// dessin des mots validé après rebalayage effectué par paramètre et des
		// mots composés par le joueur
		this.drawWordPointRecent(canvas);
		// Bubbles for the current move are drawn after the recent ones, so they stay on top where
		// the two overlap.
		this.drawWordPointNew(canvas);

		// dessin des lettres possible lors de la sélection du joker
		this.drawJokerPopup(canvas);

		// gestion de l'appel de finalisation du canvas
		if (!this.canvasDone && this.parent.getGameID() > 0) {
			// The first draw of a game with a positive id tells the parent once that the canvas
			// has been drawn.
			this.parent.canvasDone();
			this.canvasDone = true;
		}

		// Cleared at the end of every draw; redraw() sets it again after a handled tap.
		this.redraw = false;
	}

	/*******************
	 * fonctions utils *
	 *******************/

	public Bitmap getResizedBitmap(final Bitmap bm, final int newHeight, final int newWidth) {
		// Scales by a Matrix so that each axis can differ; for example, a 128-pixel source becomes
		// 72 pixels with a scale of 0.5625. Height comes first in the parameter list, and every
		// call here passes a square size.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = (float)newWidth / width;
		float scaleHeight = (float)newHeight / height;

		// redimensionnement de l'image
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/*******************
	 * fonctions board *
	 *******************/

	// dessin du tableau avec les tuiles
	private void drawBoard(Canvas canvas, int baseX, int baseY, int width, int height) {

		// Centres the 15-tile square in the area: width 1000 with 66-pixel tiles gives (1000 - 1 -
		// 990) / 2 = 4, and height 1000 gives 5. Width 1080 with 72-pixel tiles gives -1 / 2,
		// which Java integer division rounds to 0.
		baseX = baseX + ((width - 1 - (this.sizeTile * 15)) / 2);
		baseY = baseY + ((height - (this.sizeTile * 15)) / 2);

		// Board tiles are indexed from 1 to getSize() inclusive.
		for (int x = 1; x <= this.parent.getBoard().getSize(); x++) {
			for (int y = 1; y <= this.parent.getBoard().getSize(); y++) {

				Bitmap filePNG;
				BoardTile tile = this.parent.getBoard().getTile(x, y);

				// Any tile type not listed draws the plain square.
				switch (tile.getType()) {
				case BoardTile.TILE_TYPE_LETTER_DOUBLE:
					filePNG = this.bmp_lcd;
					break;
				case BoardTile.TILE_TYPE_LETTER_TRIPLE:
					filePNG = this.bmp_lct;
					break;
				case BoardTile.TILE_TYPE_WORD_DOUBLE:
					filePNG = this.bmp_mcd;
					break;
				case BoardTile.TILE_TYPE_WORD_TRIPLE:
					filePNG = this.bmp_mct;
					break;
				case BoardTile.TILE_TYPE_CENTER:
					filePNG = this.bmp_ctr;
					break;
				default:
					filePNG = this.bmp_simple;
					break;
				}

				Coordinates coords = tile.getCoords();
				// Re-based on every frame, so the pixel positions used here for drawing, and by
				// onDown for hit tests, follow the current layout.
				coords.setGridSize(this.sizeTile);
				coords.setGrid(GRID_BOARD);
				coords.setBase(baseX, baseY);
				canvas.drawBitmap(filePNG, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

				// dessin d'une lettre si la touile en contient une
				Letter l = tile.getLetter();
				// Only squares holding a letter get a letter tile and word overlays; recent
				// letters use the recent background.
				if (l.getType() != Letter.LETTER_TYPE_NONE) {

					if (l.isRecent()) {
						this.drawTile(canvas, l, TILE_RECENT);
					} else {
						this.drawTile(canvas, l, TILE_NORMAL);
					}

					// tests si la librairie de mots a bien été chargé
					if (this.base.wordsLoaded()) {

						// création d'une bulle de points lors
						// de la fin de formation d'un mot
						// et dessin d'une box verte/rouge sur la lettre
						// concernée

						if (l.wordRecent(Word.WORD_HORIZONTAL)) {

							// Recent-word overlays for this letter are skipped while the word list
							// is not loaded, because the enclosing test requires it.
							canvas.drawBitmap(this.bmp_wordrecent_horiz, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

							// Only the letter for which recentLastChar is true adds a bubble, so
							// each recent word gets one bubble showing that word's score.
							if (l.recentLastChar(Word.WORD_HORIZONTAL)) {
								WordPoint cW = new WordPoint(coords.getXPx() + this.draw_wordscoreH_posX, coords.getYPx() + this.draw_wordscoreH_posY, l.getRecentWordGenerated(Word.WORD_HORIZONTAL).getScore());
								this.recentPoint.add(cW);
							}
						}

						if (l.wordRecent(Word.WORD_VERTICAL)) {

							canvas.drawBitmap(this.bmp_wordrecent_vert, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

							if (l.recentLastChar(Word.WORD_VERTICAL)) {
								WordPoint cW = new WordPoint(coords.getXPx() + this.draw_wordscoreV_posX, coords.getYPx() + this.draw_wordscoreV_posY, l.getRecentWordGenerated(Word.WORD_VERTICAL).getScore());
								this.recentPoint.add(cW);
							}
						}

						// wordChecked says the word finder has looked at this direction.
						// wordCorrect then chooses between the valid overlay, plus a bubble on the
						// word's end letter, and the error overlay with no bubble.
						if (l.wordChecked(Word.WORD_HORIZONTAL)) {
							if (l.wordCorrect(Word.WORD_HORIZONTAL)) {

								canvas.drawBitmap(this.bmp_wordvalid_horiz, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

								if (l.wordLastChar(Word.WORD_HORIZONTAL)) {
									WordPoint cW = new WordPoint(coords.getXPx() + this.draw_wordscoreH_posX, coords.getYPx() + this.draw_wordscoreH_posY, l.getWordGenerated(Word.WORD_HORIZONTAL).getScore());
									this.wordPoint.add(cW);
								}
							} else {
								canvas.drawBitmap(this.bmp_worderror_horiz, coords.getXPx(), coords.getYPx(), this.paint_bitmap);
							}
						}

						if (l.wordChecked(Word.WORD_VERTICAL)) {
							if (l.wordCorrect(Word.WORD_VERTICAL)) {

								canvas.drawBitmap(this.bmp_wordvalid_vert, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

								if (l.wordLastChar(Word.WORD_VERTICAL)) {
									WordPoint cW = new WordPoint(coords.getXPx() + this.draw_wordscoreV_posX, coords.getYPx() + this.draw_wordscoreV_posY, l.getWordGenerated(Word.WORD_VERTICAL).getScore());
									this.wordPoint.add(cW);
								}
							} else {
								canvas.drawBitmap(this.bmp_worderror_vert, coords.getXPx(), coords.getYPx(), this.paint_bitmap);
							}
						}
					}
				}
			}
		}
	}

	// dessin d'une tuile (case)
	private void drawTile(Canvas canvas, Letter l, int type) {

		// 27 : joker
		if (l.getType() == Letter.LETTER_TYPE_JOKER) {
			// Blanks pass the letter chosen for them, and other letters go through the overload
			// that passes 0.
			this.drawTile(canvas, l.getCoords().getXPx(), l.getCoords().getYPx(), l.getType(), l.getJoker(), type);
		} else {
			this.drawTile(canvas, l.getCoords().getXPx(), l.getCoords().getYPx(), l.getType(), type);
		}
	}

	/**
	 * Overload for letters that are not blanks: passing 0 as the chosen letter makes drawTile draw
	 * the letter and its points.
	 */
	private void drawTile(Canvas canvas, int x, int y, int l, int type) {
		this.drawTile(canvas, x, y, l, 0, type);
	}

	// dessin d'une tuile
	private void drawTile(Canvas canvas, int x, int y, int l, int joker, int type) {

		// An unknown type draws no background, and the text below is still drawn.
		switch (type) {
		case TILE_NORMAL:
			canvas.drawBitmap(this.bmp_ltr, x, y, this.paint_bitmap);
			break;
		case TILE_SELECTED:
			canvas.drawBitmap(this.bmp_ltr_sel, x, y, this.paint_bitmap);
			break;
		case TILE_CURRENT:
			canvas.drawBitmap(this.bmp_ltr_tray, x, y, this.paint_bitmap);
			break;
		case TILE_RECENT:
			canvas.drawBitmap(this.bmp_ltr_rct, x, y, this.paint_bitmap);
			break;
		}

		// A chosen letter, meaning any value above 0, is drawn faintly with no points.
		if (joker > 0) {
			canvas.drawText(Letter.getChar(joker), this.draw_letter_posX + x, this.draw_letter_posY + y, this.paint_text_joker);
		} else {
			// A blank with no chosen letter shows only its background.
			if (l != Letter.LETTER_TYPE_JOKER) {
				canvas.drawText(Letter.getChar(l), this.draw_letter_posX + x, this.draw_letter_posY + y, this.paint_text_letter);
				canvas.drawText(String.valueOf(Letter.getPoint(l)), this.draw_point_posX + x, this.draw_point_posY + y, this.paint_text_point);
			}
		}
	}

	private void drawTray(Canvas canvas, int baseX, int baseY, int width, int height) {

		// perc is the filled width of the bar, capped at the full width once the elapsed float
		// time reaches the global turn time.
		int perc;
		if (this.parent.isPlayerTurn()) {

			if (this.parent.getFloatTimeTurn() >= this.parent.getGlobalTimeTurn()) {
				perc = width;
			} else {
				// For example, a float time of 15 against a global time of 60 on a 1077-pixel bar
				// gives round(15 * 1077 / 60) = 269.
				perc = Math.round((this.parent.getFloatTimeTurn() * width) /this.parent.getGlobalTimeTurn());
			}

			// The fill is inset 3 pixels inside the outline on every side, so a perc of 269 fills
			// from baseX + 3 to baseX + 266.
			canvas.drawRect(baseX, baseY, baseX + width, baseY + height, this.paint_backturn);
			canvas.drawRect(baseX + 3, baseY + 3, baseX + perc - 3, baseY + height - 3, this.paint_backturn_fill);

		} else {

			if (this.parent.getFloatTimeTurn() >= this.parent.getGlobalTimeTurn()) {
				perc = width;
			} else {
				perc = Math.round((this.parent.getFloatTimeTurn() * width) / this.parent.getGlobalTimeTurn());
			}

			canvas.drawRect(baseX, baseY, baseX + width, baseY + height, this.paint_back);
			canvas.drawRect(baseX + 3, baseY + 3, baseX + perc - 3, baseY + height - 3, this.paint_back_fill);
		}

		// Slot coordinates are re-based on every frame, the same way drawBoard does it for board
		// squares.
		for (int x = 0; x < this.tray.getSize(); x++) {

			BoardTile tile = this.tray.getTile(x + 1);
			Coordinates coords = tile.getCoords();
			coords.setGridHeight(this.sizeTile);
			// Each slot is one eighth of the bar wide (1077 / 8 = 134 pixels) and one tile high;
			// the base adds half a tile on the left and centres the tile vertically within the
			// bar.
			coords.setGridWidth(width / this.tray.getSize());
			coords.setBase((this.sizeTile / 2) + baseX, ((height - this.sizeTile) / 2) + baseY);
			coords.setGrid(GRID_TRAY);
			canvas.drawBitmap(this.bmp_tray, coords.getXPx(), coords.getYPx(), this.paint_bitmap);

			// Initialiser les lettres de l'utilisateur en reprenant les cases
			// du chevalet
			if (x < this.parent.getLettersTray().size()) {
				// Repeats init's assignment, so letters that lose their position get a slot again
				// on the next frame.
				Letter lt = this.parent.getLettersTray().get(x);
				if (!lt.getCoords().isSet()) {
					lt.setCoords(coords);
				}
			}
		}
	}

	private void drawTrayLetters(Canvas canvas) {

		// Covers every letter the player holds, including those already placed on the board, which
		// is why they use the tray background even there.
		for (Letter l : this.parent.getLettersTray()) {
			if (l.getType() != Letter.LETTER_TYPE_NONE) {

				// Refreshed on every frame so that onDown can hit-test each letter over a full
				// letter bitmap at its current position.
				l.getCoords().setClickableArea(0, 0, this.bmp_ltr.getWidth(), this.bmp_ltr.getHeight());

				// A selected letter gets the selected background and no word overlays.
				if (l.isSelected()) {

					this.drawTile(canvas, l, TILE_SELECTED);

				} else {

					this.drawTile(canvas, l, TILE_CURRENT);

					// tests si la librairie de mots a bien été chargé
					if (this.base.wordsLoaded()) {

						// création d'une bulle de points lors
						// de la fin de formation d'un mot
						// et dessin d'une box verte/rouge sur la lettre
						// concernée

						if (l.wordChecked(Word.WORD_HORIZONTAL)) {
							// Same valid and error overlays and bubbles as on the board; no recent
							// overlay is drawn for the player's own letters.
							if (l.wordCorrect(Word.WORD_HORIZONTAL)) {

								canvas.drawBitmap(this.bmp_wordvalid_horiz, l.getCoords().getXPx(), l.getCoords().getYPx(), this.paint_bitmap);

								if (l.wordLastChar(Word.WORD_HORIZONTAL)) {
									WordPoint cW = new WordPoint(l.getCoords().getXPx() + this.draw_wordscoreH_posX, l.getCoords().getYPx() + this.draw_wordscoreH_posY, l.getWordGenerated(Word.WORD_HORIZONTAL).getScore());
									this.wordPoint.add(cW);
								}
							} else {
								canvas.drawBitmap(this.bmp_worderror_horiz, l.getCoords().getXPx(), l.getCoords().getYPx(), this.paint_bitmap);
							}
						}

						if (l.wordChecked(Word.WORD_VERTICAL)) {
							if (l.wordCorrect(Word.WORD_VERTICAL)) {

								canvas.drawBitmap(this.bmp_wordvalid_vert, l.getCoords().getXPx(), l.getCoords().getYPx(), this.paint_bitmap);

								if (l.wordLastChar(Word.WORD_VERTICAL)) {
									WordPoint cW = new WordPoint(l.getCoords().getXPx() + this.draw_wordscoreV_posX, l.getCoords().getYPx() + this.draw_wordscoreV_posY, l.getWordGenerated(Word.WORD_VERTICAL).getScore());
									this.wordPoint.add(cW);
								}
							} else {
								canvas.drawBitmap(this.bmp_worderror_vert, l.getCoords().getXPx(), l.getCoords().getYPx(), this.paint_bitmap);
							}
						}
					}
				}
			}
		}
	}

	// dessin des scores des mots venant d'être joués
	private void drawWordPointRecent(Canvas canvas) {
		this.drawWordPoint(canvas, this.recentPoint, this.bmp_wordscore_recent);
	}

	// dessin des scores des mots en cours de formation
	private void drawWordPointNew(Canvas canvas) {
		this.drawWordPoint(canvas, this.wordPoint, this.bmp_wordscore);
	}

	// dessin des bulles de scores
	private void drawWordPoint(Canvas canvas, List<WordPoint> words, Bitmap bmp) {

		// Bubbles are drawn with the partly transparent bitmap paint, and their text uses one of
		// three paints depending on the score's digit count.
		for (WordPoint wP : words) {
			canvas.drawBitmap(bmp, wP.X(), wP.Y(), this.paint_bitmap_alpha);

			// A score of four or more digits matches no case, so only its bubble is drawn.
			String score = String.valueOf(wP.point());
			Rect bounds = new Rect();
			switch (score.length()) {
			case 1:
				this.paint_text_wordscore1.getTextBounds(score, 0, score.length(), bounds);
				// Centres the text inside the bubble: in a 48-pixel bubble, text 20 wide and 17
				// high starts 14 pixels in and has its baseline 32 pixels down.
				canvas.drawText(score, wP.X() + (this.sizeWordscore - bounds.width()) / 2, wP.Y() + (this.sizeWordscore + bounds.height()) / 2, this.paint_text_wordscore1);
				break;
			case 2:
				this.paint_text_wordscore2.getTextBounds(score, 0, score.length(), bounds);
				canvas.drawText(score, wP.X() + (this.sizeWordscore - bounds.width()) / 2, wP.Y() + (this.sizeWordscore + bounds.height()) / 2, this.paint_text_wordscore2);
				break;
			case 3:
				this.paint_text_wordscore3.getTextBounds(score, 0, score.length(), bounds);
				canvas.drawText(score, wP.X() + (this.sizeWordscore - bounds.width()) / 2, wP.Y() + (this.sizeWordscore + bounds.height()) / 2, this.paint_text_wordscore3);
				break;
			}
		}
	}

	// dessin des informations connexes du jeu (temps restant, lettres
	// restantes)
	private void drawInfosBoard(Canvas canvas, int baseX, int baseY, int width, int height) {

		// The text starts 100 pixels right of baseX, on lines at draw_scale and 2 * draw_scale
		// below baseY.
		int timegame = this.parent.getTimeGame();

		// A value of -1 or below hides the remaining-time line, and the letter count is always
		// shown.
		if (timegame > -1) {
			canvas.drawText(String.format("Temps restant: %d", timegame), baseX + 100, this.draw_scale + baseY, this.paint_infos);
		}
		canvas.drawText(String.format("Lettres restantes: %d", this.parent.getLetterBagSize()), baseX + 100, (this.draw_scale * 2) + baseY, this.paint_infos);
	}

	// dessin du timer de partie
	private void drawClock(Canvas canvas, int baseX, int baseY, int width, int height) {

		// Nothing is drawn once the turn time is 0 or below.
		if (this.parent.getTimeTurn() > 0) {

			// At 22 the colour starts a 4-second ARGB fade from value1 to value2; ObjectAnimator
			// sets it through the Paint's setColor.
			if (this.parent.getTimeTurn() == 22 && !this.clockAnimated) {
				this.clockColorAnim = ObjectAnimator.ofInt(this.paint_timer_1, "color", new int[] { paint_timer_value1, paint_timer_value2 });
				this.clockColorAnim.setDuration(4000);
				this.clockColorAnim.setEvaluator(new ArgbEvaluator());
				this.clockColorAnim.setRepeatCount(0);
				this.clockColorAnim.start();
			}

			// At 12 a second 4-second fade runs from value2 to value3, replacing the reference to
			// the first animator.
			if (this.parent.getTimeTurn() == 12 && !this.clockAnimated) {
				this.clockColorAnim = ObjectAnimator.ofInt(this.paint_timer_1, "color", new int[] { paint_timer_value2, paint_timer_value3 });
				this.clockColorAnim.setDuration(4000);
				this.clockColorAnim.setEvaluator(new ArgbEvaluator());
				this.clockColorAnim.setRepeatCount(0);
				this.clockColorAnim.start();
			}

			// The flag stays true for as long as the value reads 22 or 12, so each fade starts
			// once, and it resets on the next value.
			if (this.parent.getTimeTurn() == 12 || this.parent.getTimeTurn() == 22) {
				this.clockAnimated = true;
			} else {
				this.clockAnimated = false;
			}

			RectF oval = new RectF();
			oval.set(baseX, baseY, baseX + width, baseY + height);
			if (this.parent.isPlayerTurn()) {
				// On the player's turn the arc starts at the top (270 degrees) and sweeps
				// counter-clockwise by the time fraction, so 15 of 60 gives a sweep of -90.
				canvas.drawArc(oval, 270, -((this.parent.getFloatTimeTurn() * 360) / this.parent.getGlobalTimeTurn()), true, this.paint_timer_1);
			} else {
				// Otherwise the arc sweeps clockwise over the rest of the circle, so 15 of 60
				// gives 270 degrees.
				canvas.drawArc(oval, 270, 360 - ((this.parent.getFloatTimeTurn() * 360) / this.parent.getGlobalTimeTurn()), true, this.paint_timer_0);
			}

		}
	}

	private void drawPlayersBoard(Canvas canvas, int baseX, int baseY, int width, int height) {

		// Rows are draw_scale apart, starting draw_scale below baseY.
		int row = 0;
		int textY = baseY + this.draw_scale;
		for (GamePlayerInfos infos : this.parent.getGamePlayerInfos()) {
			Rect bounds = new Rect();
			String score =  String.valueOf(infos.getScore());
			// Measures the score so it can be right-aligned.
			this.paint_timer.getTextBounds(score, 0, score.length(), bounds);
    		int size_score = bounds.width();
			// Right-aligns with a 20-pixel gap: on a 1080 board baseX is 30 and width 500, so a
			// score 60 pixels wide starts at 530 - 80 = 450.
			canvas.drawText(score, (baseX + width) - (size_score + 20), (this.draw_scale * row) + textY,	this.paint_score);
			// The player whose turn it is stands out, and their turn is checked for running out.
			if (infos.isTurn())
				this.parent.getTimeTurn(infos);
			canvas.drawText(infos.getPlayername(), baseX, (this.draw_scale * row) + textY, infos.isTurn() ? this.paint_playername_current : this.paint_playername);
			row++;
		}
	}

	// dessin du popup pour le choix de la lettre en cas de joker
	private void drawJokerPopup(Canvas canvas) {

		if (this.drawJoker != null) {

			// vérouillage de la grille de jeu (cliquer sur le popup n'agit
			// pas sur le tableau)
			this.gameLocked = true;
			canvas.drawRect(0, 0, sizeX, sizeY, this.paint_popup_alpha);
			// Popup box 11 tiles by 6.5 tiles, centred on the screen, with the same corner init
			// used for the letter positions.
			canvas.drawRect((int)Math.floor((this.sizeX - (this.sizeTile * 11)) / 2), (int)Math.floor((this.sizeY - (this.sizeTile * 6.5)) / 2), (int)Math.floor((this.sizeX + (this.sizeTile * 11)) / 2), (int)Math.floor((this.sizeY + (this.sizeTile * 6.5)) / 2), this.paint_popup_back);

			// Draws all 26 choices at the fixed positions init gave them.
			for (Letter l : this.jokerList) {
				this.drawTile(canvas, l, TILE_CURRENT);
			}
		}
	}

	/**
	 * Passing a letter opens the choice popup for it on the next draw, and the popup closes when
	 * onDown records the choice.
	 */
	public void setJoker(Letter las) {
		this.drawJoker = las;
	}

	/**
	 * Clears the letter chosen for a blank, so it draws empty until a new one is chosen.
	 */
	public void unsetJoker(Letter l) {
		l.unsetJoker();
	}

	/*********
	 * event *
	 *********/

	/* création d'une classe et utilisation d'un objet gestureDetector */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Takes the same holder lock that BoardThread holds around each invalidate request. After
		// endGame every touch is consumed without reaching the gesture listener.
		boolean result = false;
		synchronized (this.threadRenderer.getSurfaceHolder()) {
			if (this.gameEnded) {
				result = true;
			} else {
				result = this.gestureDetector.onTouchEvent(e);
			}
		}
		return result;
	}

	// lance en parallèle la wordfinder afin de vérifier le contenu du plateau
	public void toWordFinder() {
		// Runs the check on a new thread each call, so it returns at once; the letters' flags
		// change later and show up on a later onDraw.
		if (this.parent != null) {
			Runnable runnable = new Runnable() {

				public void run() {
					WordFinder wfinder = new WordFinder(BoardRenderer.this.parent.getBoard(), WordFinder.WORDFINDER_TYPE_PARSER);
					for (Letter l : BoardRenderer.this.parent.getLettersTray()) {
						// Only the player's letters now lying on the board are handed to the
						// finder as new letters.
						if (l.getCoords().getGrid() == BoardRenderer.GRID_BOARD) {
							wfinder.addNewLetter(l);
						}
					}
					List<Word> foundWords = wfinder.retreiveWords();
					// Words are found even when the word list is not loaded, but no letter is
					// marked in that case.
					if (BoardRenderer.this.base.wordsLoaded()) {

						for (Word fw : foundWords) {
							// Every letter of a word gets checked set for that word's orientation,
							// and correct set to whether the word list accepts the word's string.
							if (BoardRenderer.this.base.getWordCompare().test(fw.getString())) {

								for (Letter l : fw.usedLetter()) {
									l.wordCorrect(fw.getOrientation(), true);
									l.wordChecked(fw.getOrientation(), true);
								}

							} else {

								for (Letter l : fw.usedLetter()) {
									l.wordCorrect(fw.getOrientation(), false);
									l.wordChecked(fw.getOrientation(), true);
								}
							}
						}

					}
				}
			};
			// A plain Thread with no reference kept, so nothing waits for it or stops it.
			Thread wordFinderThread = new Thread(runnable);
			wordFinderThread.start();
		}
	}

	public void toWordRecent() {
		// Does nothing until the word list is loaded; otherwise it scans the board on a new
		// thread.
		if (this.parent != null) {
			if (this.base.wordsLoaded()) {

				Runnable runnable = new Runnable() {

					public void run() {
						WordFinder wfinder = new WordFinder(BoardRenderer.this.parent.getBoard(), WordFinder.WORDFINDER_TYPE_RECENT);

						for (int x = 1; x <= BoardRenderer.this.parent.getBoard().getSize(); x++) {
							for (int y = 1; y <= BoardRenderer.this.parent.getBoard().getSize(); y++) {

								BoardTile tile = BoardRenderer.this.parent.getBoard().getTile(x, y);
								Letter l = tile.getLetter();
								// Every letter flagged recent anywhere on the board is passed to
								// the finder.
								if (l.isRecent()) {
									wfinder.addRecentLetter(l);
								}

							}
						}

						List<Word> foundWords = wfinder.retreiveWords();
						// Each letter in a found word is marked recent for that word's
						// orientation, which drawBoard then shows with the recent overlay and a
						// bubble.
						for (Word fw : foundWords) {
							for (Letter l : fw.usedLetter()) {
								l.wordRecent(fw.getOrientation(), true);
							}
						}
					}
				};
				Thread wordFinderThread = new Thread(runnable);
				wordFinderThread.start();
			}
		}
	}

	/**
	 * Only sets the flag; the render thread keeps requesting draws either way.
	 */
	public void redraw() {
		this.redraw = true;
	}

	/**
	 * Puts a letter that is not already in the tray into the first free slot, checked from 1 to 8;
	 * with slots 1, 2 and 4 taken it goes to 3. If every slot is taken, the letter stays where it
	 * is.
	 */
	public void moveToTray(Letter letter) {

		if (letter.getCoords().getGrid() != GRID_TRAY) {
			for (int tx = 0; tx < this.tray.getSize(); tx++) {
				if (this.letterOnTray(tx + 1) == null) {
					letter.setCoords(this.tray.getTile(tx + 1).getCoords());
					return;
				}
			}
		}
		return;
	}

	/**
	 * Returns the first player letter whose coordinates are in the tray grid with X equal to slot,
	 * or null.
	 */
	private Letter letterOnTray(int slot) {

		for (Letter lt : this.parent.getLettersTray()) {
			if (lt.getCoords().getGrid() == GRID_TRAY && lt.getCoords().getX() == slot) {
				return lt;
			}
		}

		return null;
	}

	/**
	 * Returns the first selected player letter, or null. onDown selects a new letter only when
	 * this returns null.
	 */
	private Letter letterAlreadySelected() {

		for (Letter l : this.parent.getLettersTray()) {
			if (l.isSelected()) {
				return l;
			}
		}

		return null;
	}

	/*****************************************************
	 * Callback appelé sur le changement du renderer graphique *
	 *****************************************************/
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * SurfaceView skips onDraw unless willNotDraw is cleared, so this must happen before the
	 * render thread starts requesting draws.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		// permet le rendu du canvas
		this.setWillNotDraw(false);

		// A new thread is created each time the surface is created, because a stopped Thread
		// cannot be restarted.
		this.threadRenderer = new BoardThread(holder, this);
		this.threadRenderer.setRunning(true);
		this.threadRenderer.start();
	}

	/**
	 * Stops the loop and waits for the thread to finish its current pass before the surface goes
	 * away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {

		try {
			this.threadRenderer.setRunning(false);
			this.threadRenderer.join();
		} catch (InterruptedException e) {}
	}

	/********
	 * get *
	 ********/

	public Tray getTray() {
		return this.tray;
	}

	/**
	 * Render loop that asks the view to redraw as long as run is true; it paints nothing itself.
	 */
	class BoardThread extends Thread {

		private SurfaceHolder holder;
		private BoardRenderer panel;
		private boolean run = false;

		public BoardThread(SurfaceHolder boardHolder, BoardRenderer boardPanel) {

			holder = boardHolder;
			panel = boardPanel;
		}

		public SurfaceHolder getSurfaceHolder() {
			return this.holder;
		}

		public void setRunning(boolean runState) {
			this.run = runState;
		}

		@Override
		public void run() {

			Canvas c;
			// Each pass locks the whole surface and posts it back unchanged; the visible drawing
			// is done by onDraw, which postInvalidate schedules on the UI thread.
			while (this.run) {
				c = null;
				try {
					// lockCanvas returns null when the surface is not ready, and the finally block
					// then skips the unlock.
					c = this.holder.lockCanvas(null);
					synchronized (holder) {
						BoardRenderer.this.postInvalidate();
					}
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	/**
	 * base must be read from parent before init runs, since init reads the screen size through it.
	 */
	public void setParent(Lobby parent) {
		this.parent = parent;
		this.base = this.parent.getBase();
		this.init();
	}

	/**
	 * All gestures are handled in onDown; the other callbacks keep their default behaviour except
	 * onDoubleTap.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Order of handling: the blank-letter popup, then a tap on one of the player's letters,
		 * then placing the selected letter on the board, then tray slots and reordering. Every
		 * path returns true.
		 */
		@Override
		public boolean onDown(MotionEvent e) {

			// activation du popup sur la sélection du joker
			if (BoardRenderer.this.drawJoker != null) {
				// While the popup is open every tap is consumed. A hit on one of the 26 choices
				// gives the blank that letter, closes the popup, unlocks the board and reruns the
				// word check; a miss leaves the popup open.
				for (Letter l : BoardRenderer.this.jokerList) {
					if (l.getType() != Letter.LETTER_TYPE_NONE) {
						if (l.getCoords() != null) {
							if (l.getCoords().isClicked(e.getX(), e.getY())) {
								BoardRenderer.this.drawJoker.setJoker(l.getType());
								BoardRenderer.this.drawJoker = null;
								BoardRenderer.this.gameLocked = false;
								BoardRenderer.this.toWordFinder();
								break;
							}
						} else {
							return true;
						}
					} else {
						return true;
					}
				}
				return true;
			}

			// verrouillage de la grille de jeu
			if (!BoardRenderer.this.gameLocked) {

				// test existence d'une tuile du chevalet 'active'
				// (cad. déjà sélectionnée
				Letter las = BoardRenderer.this.letterAlreadySelected();

				// A hit on one of the player's letters, whether in the tray or on the board, takes
				// priority over board squares and tray slots.
				for (Letter l : BoardRenderer.this.parent.getLettersTray()) {
					if (l.getCoords().isClicked(e.getX(), e.getY())) {

						// vibration sur un clic simple sur une tuile
						BoardRenderer.this.parent.vibrateIt(Scrabblet.VIBRATOR_DELAY_SINGLE_TAP);

						// test si une double tap a été effectué sur une tuile
						// du plateau
						// Tips : désactivé si valeur supérieur à la limite
						// (valeur DOUBLE_TAP_DELAY en millisecondes)
						if (BoardRenderer.this.lastTapCoords != null && BoardRenderer.this.lastTapCoords.getGrid() == GRID_BOARD && BoardRenderer.this.lastTapCoords.isClicked(e.getX(), e.getY()) && BoardRenderer.this.lastTapTime > System.currentTimeMillis() - DOUBLE_TAP_DELAY) {
							// vibration sur un double clic sur une tuile du tableau
							BoardRenderer.this.parent.vibrateIt(Scrabblet.VIBRATOR_DELAY_DOUBLE_TAP);
							// Double tap: the previous tap hit the same board position less than
							// DOUBLE_TAP_DELAY ago, so the letter goes back to the first free
							// slot, a blank loses its letter, and the words are rechecked. Taps at
							// 1000 and 1499 qualify, while 1000 and 1500 do not.
							BoardRenderer.this.moveToTray(l);
							if (l.getType() == Letter.LETTER_TYPE_JOKER) {
								BoardRenderer.this.unsetJoker(l);
							}
							l.selected(false);
							BoardRenderer.this.toWordFinder();

							// demande de ré-affichage du canvas
							BoardRenderer.this.redraw();
							return true;
						}

						// gestion de la sélection d'une tuile (si déjà
						// selectionnée, désélection de la tuile)
						if (l.isSelected()) {
							// Tapping the selected letter again deselects it.
							l.selected(false);
						} else {
							if (las == null) {
								// With nothing selected, the tapped letter becomes the single
								// selection.
								l.switchSelection();
							} else {
								// notes: las = letter already select

								// échange des positions des deux lettres
								Coordinates ncoords = las.getCoords();

								// gestion du resetJoker (remise à 0 du joker si
								// dans le chevalet)
								if (las.getType() == Letter.LETTER_TYPE_JOKER) {
									// A selected blank that takes l's position opens the letter
									// popup for itself, and a blank l has its chosen letter
									// cleared.
									BoardRenderer.this.setJoker(las);
								}
								if (l.getType() == Letter.LETTER_TYPE_JOKER) {
									BoardRenderer.this.unsetJoker(l);
								}

								// The Coordinates references are swapped: ncoords holds las's
								// position before las takes l's, so neither position is lost.
								las.setCoords(l.getCoords());
								l.setCoords(ncoords);
								las.selected(false);
								BoardRenderer.this.toWordFinder();
							}
						}

						// mémorisation du dernier tap (définition de la
						// dernière pression sur une tuile et son nombre de tap)
						BoardRenderer.this.lastTapCoords = l.getCoords();
						// Stored after any swap, so the double-tap test compares against the
						// position l now holds.
						BoardRenderer.this.lastTapTime = System.currentTimeMillis();

						// demande de ré-affichage du canvas
						BoardRenderer.this.redraw();

						return true;
					}
				}

				// placement de la lettre sélectionnée sur une case libre du
				// plateau
				if (las != null) {
					// With a letter selected, a tap on a board square places it there.
					for (int x = 1; x <= BoardRenderer.this.parent.getBoard().getSize(); x++) {
						for (int y = 1; y <= BoardRenderer.this.parent.getBoard().getSize(); y++) {

							BoardTile tile = BoardRenderer.this.parent.getBoard().getTile(x, y);
							if (tile.getCoords().isClicked(e.getX(), e.getY())) {
								// case déjà occupée
								if (tile.getLetter().getType() > 0) {
									// An occupied square holds a letter type above 0; the tap is
									// consumed and the selection is kept.
									return true;
								}
								// Placing a blank opens the popup so a letter can be chosen for
								// it.
								if (las.getType() == Letter.LETTER_TYPE_JOKER) {
									BoardRenderer.this.setJoker(las);
								}
								BoardRenderer.this.parent.vibrateIt(Scrabblet.VIBRATOR_DELAY_SINGLE_TAP);
								las.selected(false);
								las.setCoords(tile.getCoords());
								BoardRenderer.this.toWordFinder();
								// demande de ré-affichage du canvas
								BoardRenderer.this.redraw();
								return true;
							}
						}
					}
				}

				// remise dans le chevalet (si actif et en dehors du plus grand
				// rectangle du chevalet)
				if (las != null) {
					// From this point the selection is dropped, even if the tap hits no tray slot.
					las.selected(false);

					for (int x = 1; x <= BoardRenderer.this.tray.getSize(); x++) {

						BoardTile tile = BoardRenderer.this.tray.getTile(x);

						// test sur l'affectation d'une lettre sur une case
						// du chevalet
						if (tile.getCoords().isClicked(e.getX(), e.getY())) {
							// A tap on a slot moves the selected letter there, and a blank moved
							// this way loses its chosen letter.
							BoardRenderer.this.parent.vibrateIt(Scrabblet.VIBRATOR_DELAY_SINGLE_TAP);
							las.setCoords(tile.getCoords());
							if (las.getType() == Letter.LETTER_TYPE_JOKER) {
								BoardRenderer.this.unsetJoker(las);
							}
							BoardRenderer.this.toWordFinder();
							// demande de ré-affichage du canvas
							BoardRenderer.this.redraw();
							return true;
						}

						// test sur le reclassement des lettres
						if (tile.getCoords().isGridClickedOutOfElement(e.getX(), e.getY())) {
							// Only a letter already in a tray slot is reordered; a letter on the
							// board stays where it is, and the tap is consumed.
							if (las.getCoords().getGrid() == GRID_TRAY) {
								if (las.getCoords().getX() < tile.getCoords().getX()) {
									// Moving right: each letter from the slot after las up to the
									// target shifts one slot left. With las in slot 2 and target
									// 5, the letters of 3, 4 and 5 move to 2, 3 and 4, then las
									// takes 5.
									for (int i = las.getCoords().getX(); i < tile.getCoords().getX(); i++) {
										Letter lt = BoardRenderer.this.letterOnTray(i + 1);
										if (lt != null) {
											lt.setCoords(BoardRenderer.this.tray.getTile(i).getCoords());
										}
									}
									las.setCoords(tile.getCoords());
								}
								if (las.getCoords().getX() > tile.getCoords().getX()) {
									// Moving left: the letters from slot target + 1 up to las - 1
									// shift one slot right and las takes target + 1. With las in 6
									// and target 2, the letters of 3, 4 and 5 move to 4, 5 and 6
									// and las moves to 3.
									for (int i = las.getCoords().getX(); i > tile.getCoords().getX() + 1; i--) {
										Letter lt = BoardRenderer.this.letterOnTray(i - 1);
										if (lt != null) {
											lt.setCoords(BoardRenderer.this.tray.getTile(i).getCoords());
										}
									}
									las.setCoords(BoardRenderer.this.tray.getTile(x + 1).getCoords());
								}
								// demande de ré-affichage du canvas
								BoardRenderer.this.redraw();
								return true;
							} else {
								// demande de ré-affichage du canvas
								BoardRenderer.this.redraw();
								return true;
							}
						}

						// déplacement d'une case vers la gauche si le clic est
						// dans la surface en deça du chevalet
						if (e.getX() < BoardRenderer.this.tray.getTile(1).getCoords().getXPx() && e.getY() > BoardRenderer.this.tray.getTile(1).getCoords().getYPx() && e.getY() < BoardRenderer.this.tray.getTile(1).getCoords().getYPx() + BoardRenderer.this.sizeTile) {
							// tile is the slot of the current pass, slot 1 on the first pass. If
							// las's X is greater, every letter from las - 1 down to 1 shifts one
							// slot right and las takes slot 1; from 4, the letters of 3, 2 and 1
							// move to 4, 3 and 2.
							if (las.getCoords().getX() > tile.getCoords().getX()) {
								for (int i = las.getCoords().getX(); i > 0; i--) {
									Letter lt = BoardRenderer.this.letterOnTray(i - 1);
									if (lt != null) {
										lt.setCoords(BoardRenderer.this.tray.getTile(i).getCoords());
									}
								}
								las.setCoords(BoardRenderer.this.tray.getTile(1).getCoords());
							}
							// demande de ré-affichage du canvas
							BoardRenderer.this.redraw();
							return true;
						}
					}
				}
			}
			// Taps outside every handled area are still consumed.
			return true;
		}

		/**
		 * Double taps are detected in onDown by time and position; this override only consumes the
		 * detector's own double-tap callback.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}

	/********************
	 * definitions classes *
	 ********************/

	public class WordPoint {

		/**
		 * Top-left pixel of the bubble, which already includes the draw_wordscore offsets, and the
		 * word score shown in it.
		 */
		private int	_x;
		private int	_y;
		private int	_point;

		public WordPoint(int x, int y, int point) {
			this._x = x;
			this._y = y;
			this._point = point;
		}

		public int X() {
			return this._x;
		}

		public int Y() {
			return this._y;
		}

		public int point() {
			return this._point;
		}

	}

	/*******************************
	 * fonctions de fin de partie *
	 *******************************/

	public void endGame() {
		// Locks the board and marks the game ended, so onDraw hides the clock and info text and
		// touches are no longer forwarded.
		this.gameLocked = true;
		this.gameEnded = true;
	}

	public void initTurn() {
		// The animator is cancelled before the colour is reset, so a fade still running cannot
		// overwrite value1 on its next frame; clearing the flag lets the 22 and 12 fades run again
		// this turn.
		if (this.clockColorAnim != null) {
			this.clockColorAnim.cancel();
		}
		this.paint_timer_1.setColor(paint_timer_value1);
		this.clockAnimated = false;
	}
}
