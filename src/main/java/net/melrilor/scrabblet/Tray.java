/*
 * Holds a fixed row of simple board tiles at coordinates (1,1) to (size,1). Positions are 1-based:
 * getTile(x) reads slot x-1, so valid x runs from 1 to size.
 */
package net.melrilor.scrabblet;

import net.melrilor.scrablib.BoardTile;
import net.melrilor.scrablib.Coordinates;

public class Tray {
	private BoardTile[] boardTiles;
	private int size;
			
	public Tray(int sz)
	{
		size = sz;
		boardTiles = new BoardTile[size];
		
		initTiles(BoardTile.TILE_TYPE_SIMPLE);
	}
	
	public int getSize()
	{
		return size;
	}
	
	public BoardTile getTile(int x)
	{
		return boardTiles[x-1];
	}
	
	public int getTileType(int x)
	{
		BoardTile b = getTile(x);
		// An empty slot reports type 0.
		return (b==null?0:b.getType());
	}	

	private void initTiles(int type)
	{
		for (int x = 0 ; x < size ; x++)
			boardTiles[x] = new BoardTile(new Coordinates(x+1, 1),type);
	}
}
