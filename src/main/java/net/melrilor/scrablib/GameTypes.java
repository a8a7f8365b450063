/*
 * Builds the list of playable game modes and looks them up by id. The constructor fills the list
 * once: Blitz is always present, and Solo is added only when the option passed in equals
 * GAMETYPE_BOTS_ALLOWED. Each GameType is an inner-class instance holding timing, matchmaking, ELO
 * and XP settings, and getString formats it as a one-line label.
 */
package net.melrilor.scrablib;

import java.util.ArrayList;

public class GameTypes {
    /**
     * Compared only against option in init. Its value 1 is the same as GAMETYPE_BLITZ, but it is a
     * constructor flag, not a game type id.
     */
    public static final int GAMETYPE_BOTS_ALLOWED = 1;
    
    public static final int GAMETYPE_BLITZ = 1;
    public static final int GAMETYPE_SOLO = 2;
    public static final int GAMETYPE_CLASSIC = 3;
    public static final int GAMETYPE_ARCADE = 4;

    private ArrayList<GameType> games = new ArrayList<GameTypes.GameType>();
    
    /**
     * Defaults to 0, so the no-argument constructor yields only Blitz.
     */
    private int option;
    
    public GameTypes() {
        init();
    }
    
    public GameTypes(int opt) {
        this.option = opt;
        init();
    }

    private void init() {
        games = new ArrayList<GameTypes.GameType>();
        
        // Blitz
        games.add(new GameType(GAMETYPE_BLITZ, "Scrabblitz", true, 60,720,true, 1));
        if (option == GAMETYPE_BOTS_ALLOWED) {
            games.add(new GameType(GAMETYPE_SOLO, "Solo", false, 60,600,false, 0));
        }
    }

    /**
     * Does a linear scan and returns the first entry with that id, or null when none matches. With
     * the default option, type(GAMETYPE_SOLO) returns null.
     */
    public GameType type(int typeid) {
        for (GameType gt : this.games) {
            if (gt.type() == typeid)
                return gt;
        }
        return null;
    }
    
    /**
     * Returns the internal list itself, so adding or removing entries through it changes what type
     * finds.
     */
    public ArrayList<GameType> list() {
        return this.games;
    }
    
    
    /**
     * A non-static inner class, so creating one outside GameTypes needs an enclosing instance, as
     * in gameTypes.new GameType(...).
     */
    public class GameType {
        private int type = 0;
        private String name = "";
        private boolean mmGroup = false;
        /**
         * -1 means no game time limit; getString then leaves out the per-game part.
         */
        private int timeGame = -1;
        private int timeTurn = 0;
        private String options = "";
        private double coefXP = 1;
        private boolean updateELO = false;

        public GameType(int t, String n, boolean mmg, int tt) {
            super();
            this.type = t;
            this.name = n;
            this.mmGroup = mmg; 
            this.timeTurn = tt;
        }

        public GameType(int t, String n, boolean mmg, int tt, int tg) {
            super();
            this.type = t;
            this.name = n;
            this.mmGroup = mmg;
            this.timeTurn = tt;
            this.timeGame = tg;
        }
        
        public GameType(int t, String n, boolean mmg, int tt, int tg, boolean elo, double d) {
            super();
            this.type = t;
            this.name = n;
            this.mmGroup = mmg;
            this.timeTurn = tt;
            this.timeGame = tg;
            this.updateELO = elo;
            this.coefXP = d;
        }
        
        /**
         * The float coefficient widens to double on assignment.
         */
        public GameType(int t, String n, boolean mmg, int tt, int tg, boolean elo, float coef, String opt) {
            super();
            this.type = t;
            this.name = n;
            this.mmGroup = mmg;
            this.timeTurn = tt;
            this.timeGame = tg;
            this.updateELO = elo;
            this.coefXP = coef;
            this.options = opt;
        }

        public void type(int t) {
            this.type = t;
        }
        
        public int type() {
            return type;
        }
        
        public void name(String n) {
            this.name = n;
        }
        
        public String name() {
            return this.name;
        }
        
        public boolean mmGroup(){
            return this.mmGroup;
        }
        
        public void options(String opt) {
            this.options = opt;
        }
        
        public String options() {
            return this.options;
        }
        
        public int timeGame() {
            return timeGame;
        }

        public int timeTurn(){
            return this.timeTurn;
        }

        public double coefXP(){
            return this.coefXP;
        }
        
        public boolean elo() {
            return this.updateELO;
        }
        
        /**
         * Times are in seconds, and the game time is shown in whole minutes by integer division.
         * Blitz gives "Scrabblitz (60s/tour, 12min/partie)" since 720 / 60 = 12. A type named X
         * with no game limit, 30 s turns and options set to "o" gives "X (30s/tour, o)".
         */
        public String getString() {
            String line = "";
            String opt = "";
            if (! this.options().isEmpty()) {
                opt = String.format(", %s", this.options());
            }
            if (this.timeGame() == -1) {
                line = String.format("%s (%ds/tour%s)", this.name(), this.timeTurn(),opt);
            } else {
                line = String.format("%s (%ds/tour, %dmin/partie%s)", this.name(), this.timeTurn(), this.timeGame()/60,opt);
            }
            return line;
        }

    }
}
