/*
 * Holds the data for one game turn: who played, which action it was, the score, any end-of-game
 * reason, the words formed, the tray contents and the forfait current and max values. Same-name
 * overloads serve as getter and setter.
 */
package net.melrilor.scrablib;

import java.util.ArrayList;
import java.util.List;

public class GameTurn {
    // PUBLIC CONSTANTS
    public static final int GAMETURN_ACTION_NOACTION = 1;
    public static final int GAMETURN_ACTION_MOVE = 2;
    public static final int GAMETURN_ACTION_RESETTRAY = 3;
    public static final int GAMETURN_ACTION_TRAYCOST = 4;
    public static final int GAMETURN_ACTION_TRAYGAIN = 5;
    public static final int GAMETURN_ACTION_VICTORY = 6;
    public static final int GAMETURN_ACTION_DRAW = 7;
    public static final int GAMETURN_ACTION_DEFEAT = 8;
    
    public static final int GAMETURN_ENDGAME_FORFAIT = 1;
    public static final int GAMETURN_ENDGAME_TIMEUP = 2;
    public static final int GAMETURN_ENDGAME_EMPTYBAG = 3;

    // Attributes
    private int action;
    private int turn;
    private int endGame;
    private int forfaitCurrent;
    private int forfaitMax;
    private int score;
    
    private Player player = new Player();
    /**
     * These start as empty lists. The setters store the caller's list itself, so later changes to
     * that list show through the getters.
     */
    private List<Word> words = new ArrayList<Word>();
    
    private List<Integer> tray = new ArrayList<Integer>();

    public Player player() {
        return player;
    }
    
    public void player(Player p) {
        this.player = p;
    }
    
    public void action(int a) {
        this.action = a;
    }
    
    public int action() {
        return this.action;
    }
    
    public void score(int s) {
        this.score = s;
    }
    
    public int score() {
        return score;
    }
    
    public void endGame(int e) {
        this.endGame = e;
    }
    
    public int endGame() {
        return this.endGame;
    }

    public void words(List<Word> w) {
        this.words = w;
    }
    
    public void tray(List<Integer> t) {
        this.tray = t;
    }
    
    public List<Integer> tray() {
        return this.tray;
    }
    
    public List<Word> words() {
        return this.words;
    }
    
    /**
     * Both values are written together by this one call; for example, forfait(1, 3) gives
     * forfaitCurrent 1 and forfaitMax 3.
     */
    public void forfait(int current, int max) {
        this.forfaitCurrent = current;
        this.forfaitMax = max;
    }
    
    public int forfaitCurrent() {
        return forfaitCurrent;
    }
    
    public int forfaitMax() {
        return forfaitMax;
    }

}
