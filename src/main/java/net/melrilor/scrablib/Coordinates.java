/*
 * Stores a logical board position plus the pixel data needed to draw and hit-test it: a base
 * origin, a cell width and height, an optional absolute pixel position and a clickable
 * sub-rectangle. getXPx and getYPx turn the logical position into pixels. isClicked and
 * isGridClickedOutOfElement test a touch point against those pixels. The set flag records whether
 * any position or size setter has run since construction or the last reset.
 */
package net.melrilor.scrablib;

public class Coordinates {

    private int grid;
    private int _x = 0;
    private int _y = 0;
    
    private int _base_x = 0;
    private int _base_y = 0;
    
    private int _pos_x = 0;
    private int _pos_y = 0;
    
    private int _clic_x1 = 0;
    private int _clic_y1 = 0;
    private int _clic_x2 = 0;
    private int _clic_y2 = 0;
    
    private int _grid_x = 0;
    private int _grid_y = 0;
    
    /**
     * Set by every setter except setGrid and onBoard, and cleared only by reset.
     */
    private boolean set = false;
    
    /**
     * When true, pixel positions are computed from the grid; when false, the absolute _pos_x and
     * _pos_y values are used. reset leaves this flag and the grid field unchanged.
     */
    private boolean onBoard = true;
    
    public Coordinates() {
        super();
    }
    
    public Coordinates(int x, int y) {
        super();
        set(x,y);
    }
    
    public boolean isSet() {
        return set;
    }
    
    public void onBoard(boolean board) {
        this.onBoard = board;
    }
    
    public void reset() {
        _x = 0;
        _y = 0;
    
        _base_x = 0;
        _base_y = 0;
    
        _pos_x = 0;
        _pos_y = 0;
    
        _clic_x1 = 0;
        _clic_y1 = 0;
        _clic_x2 = 0;
        _clic_y2 = 0;
    
        _grid_x = 0;
        _grid_y = 0;
    
        set = false; 
    }
    
    public void set(int x, int y) {
        _x = x;
        _y = y;
        set = true;
    }
    
    public void setX(int x) {
        _x = x;
        set = true;
    }
    
    public void setY(int y) {
        _y = y;        
        set = true;
    }
    
    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }
    
    public void setXPx(int px) {
        _pos_x = px;
        set = true;
    }
    
    public void setYPx(int py) {
        _pos_y = py;
        set = true;
    }
    
    public void setBase(int bx, int by ) {
        _base_x = bx;
        _base_y = by;
        set = true;
    }
    
    public void setGrid(int grid) {
        this.grid = grid;
    }
    
    public int getGrid() {
        return this.grid;
    }
    
    /**
     * On the board, the cell is found from its 1-based column: with base 10, width 40 and x 3, the
     * result is 10 + 2 * 40 = 90.
     */
    public int getXPx(){
        return (onBoard == false ? _pos_x : _base_x + ((_x-1) * _grid_x));
    }

    public int getYPx(){
        return (onBoard == false ? _pos_y : _base_y + ((_y-1) * _grid_y));
    }
    
    public void setGridWidth(int w) {
        _grid_x = w;
        set = true;
    }
    
    public void setGridHeight(int h) {
        _grid_y = h;
        set = true;
    }
    
    /**
     * Set on both x & y
     */
    public void setGridSize(int size) {
        this.setGridHeight(size);
        this.setGridWidth(size);
    }
    
    @Override
    public String toString(){
        return "Coordinates: ("+this.getX()+"/"+this.getY()+")";
    }
    
    public void setClickableArea(int x1, int y1, int x2, int y2) {
        _clic_x1 = x1;
        _clic_y1 = y1;
        _clic_x2 = x2;
        _clic_y2 = y2;
        set = true;
    }

    /**
     * Bounds are inclusive on all four sides. The defaults are written back into the fields, so
     * later calls keep that size even if the grid width changes afterwards. Example: pixel x 90
     * with an area of 0..40 accepts x from 90 to 130.
     */
    public boolean isClicked(float x, float y ) {
        // An unset clickable area defaults to the whole grid square
        if (_clic_x2 == 0 ) {
            _clic_x2 = _grid_x;
        }
        if (_clic_y2 == 0 ) {
            _clic_y2 = _grid_y;
        }
        
        if (x < this.getXPx()+_clic_x1 )
            return false;
        if (x > this.getXPx()+_clic_x2 )
            return false;
        if (y < this.getYPx()+_clic_y1 )
            return false;
        if (y > this.getYPx()+_clic_y2 )
            return false;
        
        return true;
    }
    
    /**
     * True only when the point misses the clickable area yet lies inside the full cell rectangle,
     * which is also tested inclusively. Because isClicked runs first, its zero-size defaults are
     * already applied here.
     */
    public boolean isGridClickedOutOfElement(float x, float y) {
        if (! this.isClicked(x, y)) {
            if (x < this.getXPx() )
                return false;
            if (x > this.getXPx()+_grid_x )
                return false;
            if (y < this.getYPx() )
                return false;
            if (y > this.getYPx()+_grid_y )
                return false;
            return true;
        }
        return false;
    }
    
}
