/*
 * Records a game's outcome; isSet becomes true only once isWinner(boolean) is called, whatever
 * setELO does.
 */
package net.melrilor.scrabblet;

public class GameResults
{
	private boolean resultDone = false;
	private boolean resultWinner;
	private int elo;
	
	public boolean isSet()
	{
		return resultDone;
	}
	
	public void isWinner(boolean is)
	{
		resultWinner = is;
		resultDone = true;
	}
	
	public boolean isWinner()
	{
		return resultWinner;
	}
	
	public void setELO(int elo)
	{
		this.elo = elo;
	}
	
	public int getELO()
	{
		return elo;
	}
	
}
