/*
 * Represents one board square: its bonus type, its position and grid area, and three letter slots.
 * The committed letter is what stays on the square. The temporary letter holds a tentative
 * placement until saveLetter keeps or drops it. The recent letter is a third slot that Board
 * clears on its own.
 */
package net.melrilor.scrablib;

public class BoardTile {
    // Type Values
    public static final int TILE_TYPE_SIMPLE = 1;
    public static final int TILE_TYPE_LETTER_DOUBLE = 2;
    public static final int TILE_TYPE_LETTER_TRIPLE = 3;
    public static final int TILE_TYPE_WORD_DOUBLE = 4;
    public static final int TILE_TYPE_WORD_TRIPLE = 5;
    public static final int TILE_TYPE_CENTER = 6;
    
    /**
     * Each slot starts as its own empty Letter rather than null, so Board's sweeps can call
     * methods on it directly.
     */
    private Letter letter = new Letter();
    private Letter recentletter = new Letter();
    private Letter templetter = new Letter();
    private Coordinates position = new Coordinates();
    private GridSquare grid = new GridSquare();
    private int type;
    
    public BoardTile(int type) {
        super();
        this.type = type;
    }
    
    public BoardTile(Coordinates coords) {
        super();
        this.position = coords;
    }
    
    public BoardTile(Coordinates coords,int type) {
        super();
        this.position = coords;
        this.type = type;
    }
    
    public BoardTile(GridSquare g) {
        super();
        this.grid = g;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Before storing the letter, hands it this tile's own Coordinates and GridSquare objects, so
     * the letter reports the square it sits on.
     */
    public void setLetter(Letter l) {
        l.setCoords(this.position);
        l.grid(this.grid);
        this.letter = l;
    }
    
    public Letter getLetter() {
        return letter;
    }
    
    public void setRecentLetter(Letter l) {
        this.recentletter = l;
    }
    
    public Letter getRecentLetter() {
        return recentletter;
    }
    
    public void setTempLetter(Letter l) {
        templetter = l;
    }
    
    public Letter getTempLetter() {
        return templetter;
    }
    
    public void saveLetter() {
        // Only keep the temporary letter when the tile holds no letter yet
        if (letter.getType() == 0) {
            letter = templetter;
        }
        // Runs in both cases. If the tile was occupied, the tentative letter is dropped. If it was
        // empty, the tile now holds that letter and templetter points to a new empty one, so the
        // two slots never share an object afterwards.
        clearTempLetter();
    }
    
    public void clearTempLetter() {
        templetter = new Letter();
    }

    public void clearRecentLetter() {
        recentletter = new Letter();
    }

    public void setCoords(Coordinates pos) {
        this.position = pos;
    }
    
    public Coordinates getCoords() {
        return position;
    }
    
    public void grid(GridSquare g) {
        this.grid = g;
    }
    
    public GridSquare grid() {
        return this.grid;
    }
    
}
