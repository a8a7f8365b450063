/*
 * Holds a square's 1-based board position and a pixel rectangle, and tests whether a point falls
 * strictly inside that rectangle.
 */
package net.melrilor.scrablib;

public class GridSquare {
	private int _x = 0;
	private int _y = 0;
	
	/**
	 * With the (x, y) constructor, all four bounds stay 0 until area is called. Until then clicked
	 * returns false for every point, since x > 0 and x < 0 cannot both hold.
	 */
	private int _grid_X1;
	private int _grid_X2;
	private int _grid_Y1;
	private int _grid_Y2;
	
	public GridSquare() {
		super();
	}
	
	public GridSquare(int x,int y) {
		super();
		this._x = x;
		this._y = y;
	}
	
	public GridSquare(int x1, int y1, int x2, int y2) {
		super();
		this._grid_X1 = x1;
		this._grid_X2 = x2;
		this._grid_Y1 = y1;
		this._grid_Y2 = y2;
	}
	
	public int X() {
		return this._x;
	}
	
	public int Y() {
		return this._y;
	}
	
	public void area(int x1, int y1, int x2, int y2) {
		this._grid_X1 = x1;
		this._grid_X2 = x2;
		this._grid_Y1 = y1;
		this._grid_Y2 = y2;		
	}
	
	public int topX() {
		return this._grid_X1;
	}

	public int topY() {
		return this._grid_Y1;
	}
	
	/**
	 * The comparisons are strict: a point exactly on an edge counts as outside, unlike the
	 * inclusive test in Coordinates.isClicked.
	 */
	public boolean clicked(int x, int y) {
		if ((x > this._grid_X1) && (x < this._grid_X2) && (y > this._grid_Y1) && (y < this._grid_Y2) )
			return true;
		else
			return false;
	}

}
