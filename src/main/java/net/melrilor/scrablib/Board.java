/*
 * Builds and holds a square grid of BoardTile objects addressed by 1-based (x, y) coordinates,
 * where x picks the outer array and y the inner one. The constructor allocates the array, fills
 * every slot with a simple tile carrying its own Coordinates and GridSquare, then stamps the fixed
 * premium squares over them. The clear and restore methods sweep all tiles to reset per-letter
 * flags or to drop each tile's temporary or recent letter. Committed letters survive those sweeps,
 * so a tentative placement or recent marking can be rolled back without losing what is already on
 * the board.
 */
package net.melrilor.scrablib;

public class Board {
    /**
     * Side length of the grid; both array dimensions use it, and the sweeping methods loop from 0
     * to size - 1.
     */
    private int size = 0;
    /**
     * Indexed [x - 1][y - 1], so public 1-based coordinates map to 0-based slots: (1,1) is
     * boardTiles[0][0] and (15,15) is boardTiles[14][14].
     */
    private BoardTile[][] boardTiles;

    public Board(int size) {
        super();
        this.size = size;
        // Every slot is null until initTiles fills it.
        boardTiles = new BoardTile[size][size];
        // Must run before initBoard, because setTileType calls a method on the stored tile.
        initTiles(BoardTile.TILE_TYPE_SIMPLE);
        // initBoard writes to fixed positions up to (15,15), so a size below 15 makes it throw
        // ArrayIndexOutOfBoundsException; any size of at least 15 fits the layout.
        initBoard();
    }

    public int getSize() {
        return size;
    }

    private void setTileType(int x, int y, int type) {
        // There is no bounds check: x or y outside 1..size throws ArrayIndexOutOfBoundsException.
        // The slot must already hold a tile, which initTiles ensures for every position.
        BoardTile tile = boardTiles[x - 1][y - 1];
        tile.setType(type);

    }

    /**
     * Returns the live tile, not a copy, so changes a caller makes to it are seen by the board; it
     * uses the same 1-based mapping and exceptions as setTileType.
     */
    public BoardTile getTile(int x, int y) {
        return boardTiles[x - 1][y - 1];
    }
    
    public int getTileType(int x, int y) {
        BoardTile tile = getTile(x, y);
        // The null branch yields 0, a type value BoardTile does not name. Every slot is filled by
        // initTiles and the array is private, so for valid coordinates this returns the stored
        // type.
        return (tile == null ? 0 : tile.getType());
    }

    private void initTiles(int type) {
        for (int x = 1; x <= size; x++) {
            for (int y = 1; y <= size; y++) {
                // Each tile gets fresh Coordinates and GridSquare objects holding the same 1-based
                // (x, y), so no two tiles share position state.
                BoardTile bt = new BoardTile(new Coordinates(x, y));
                bt.grid(new GridSquare(x, y));
                bt.setType(type);
                boardTiles[x - 1][y - 1] = bt;
            }
        }
    }
    
    /**
     * Clears the recent marker only on committed letters; the temporary and recent letter slots
     * are left as they are.
     */
    public void clearRecent() {
        for (int x=0;x<size;x++) {
            for (int y=0;y<size;y++) {
                boardTiles[x][y].getLetter().isRecent(false);
            }
        }
    }
    
    /**
     * Resets the parsed, checked and last-character flags on both the committed and the temporary
     * letter of every tile, so the next word scan starts from unmarked letters; recent letters are
     * not touched.
     */
    public void clearParsedWords() {
        for (int x=0;x<size;x++) {
            for (int y=0;y<size;y++) {
                boardTiles[x][y].getLetter().wordParsed(false);
                boardTiles[x][y].getTempLetter().wordParsed(false);
                boardTiles[x][y].getLetter().wordChecked(false);
                boardTiles[x][y].getTempLetter().wordChecked(false);
                boardTiles[x][y].getLetter().wordLastChar(false);
                boardTiles[x][y].getTempLetter().wordLastChar(false);
            }
        }
    }
    
    /**
     * Resets the recent-word, recent-parsed and recent-last-character flags on the committed
     * letter and on the recent letter, leaving temporary letters alone.
     */
    public void clearRecentWords() {
        for (int x=0;x<size;x++) {
            for (int y=0;y<size;y++) {
                boardTiles[x][y].getLetter().wordRecent(false);
                boardTiles[x][y].getRecentLetter().wordRecent(false);
                boardTiles[x][y].getLetter().wordRecentParsed(false);
                boardTiles[x][y].getRecentLetter().wordRecentParsed(false);
                boardTiles[x][y].getLetter().recentLastChar(false);
                boardTiles[x][y].getRecentLetter().recentLastChar(false);
            }
        }
    }
    
    /**
     * Gives every tile a fresh empty temporary letter, which undoes any placement that was never
     * kept with BoardTile.saveLetter; committed letters stay.
     */
    public void restoreState() {
        for (int x =0; x < size; x++) {
            for (int y=0;y<size;y++) {
                boardTiles[x][y].clearTempLetter();
            }
        }
    }

    /**
     * The same sweep for the recent-letter slot, replacing each one with an empty Letter.
     */
    public void restoreRecentState() {
        for (int x =0; x < size; x++) {
            for (int y=0;y<size;y++) {
                boardTiles[x][y].clearRecentLetter();
            }
        }
    }

    /**
     * Stamps the premium layout over the simple tiles: the centre at (8,8), 8 triple-word, 16
     * double-word, 24 double-letter and 12 triple-letter squares, arranged symmetrically about the
     * centre. A later call on the same square would overwrite an earlier one, so the order of the
     * groups decides any overlap.
     */
    private void initBoard() {
        // Set CENTER
        setTileType(8,8, BoardTile.TILE_TYPE_CENTER);
        
        // Set WORD TRIPLES 
        setTileType(1,1,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(1,8,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(1,15,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(8,1,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(8,15,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(15,1,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(15,8,BoardTile.TILE_TYPE_WORD_TRIPLE);
        setTileType(15,15,BoardTile.TILE_TYPE_WORD_TRIPLE);

        // Set WORD DOUBLES
        setTileType(2,2,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(3,3,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(4,4,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(5,5,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(14,2,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(13,3,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(12,4,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(11,5,BoardTile.TILE_TYPE_WORD_DOUBLE);

        setTileType(2,14,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(3,13,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(4,12,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(5,11,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(14,14,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(13,13,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(12,12,BoardTile.TILE_TYPE_WORD_DOUBLE);
        setTileType(11,11,BoardTile.TILE_TYPE_WORD_DOUBLE);
   
        // Set LETTER DOUBLES
        setTileType(4,1,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(12,1,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(7,3,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(9,3,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(1,4,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(8,4,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(15,4,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(3,7,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(7,7,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(9,7,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(13,7,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(4,8,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(12,8,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(3,9,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(7,9,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(9,9,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(13,9,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(1,12,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(8,12,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(15,12,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(7,13,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(9,13,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(4,15,BoardTile.TILE_TYPE_LETTER_DOUBLE);
        setTileType(12,15,BoardTile.TILE_TYPE_LETTER_DOUBLE);

        
        // Set LETTER TRIPLES
        setTileType(6,2,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(10,2,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(2,6,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(6,6,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(10,6,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(14,6,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(2,10,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(6,10,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(10,10,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(14,10,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(6,14,BoardTile.TILE_TYPE_LETTER_TRIPLE);
        setTileType(10,14,BoardTile.TILE_TYPE_LETTER_TRIPLE);

    }
}
