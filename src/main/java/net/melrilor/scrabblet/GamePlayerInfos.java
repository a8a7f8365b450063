/*
 * Holds one player's data for a game: id, name, score, current ELO, the ELO after a victory, draw
 * or defeat, plus ready and turn flags. It can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, since
 * values are read back by position.
 */
package net.melrilor.scrabblet;

import android.os.Parcel;
import android.os.Parcelable;

public class GamePlayerInfos implements Parcelable
{
	private int uid = 0;
	private String playername = "";
	private int score = 0;
	private int currentELO = 0;
	private int victoryELO = 0;
	private int drawELO = 0;
	private int defeatELO = 0;
	
	/**
	 * readySet records whether ready(boolean) was ever called, so a false ready() can be told
	 * apart from no answer yet.
	 */
	private boolean readySet = false;
	private boolean ready = false;
	private boolean turn = false;
	
	public GamePlayerInfos() {}
	/**
	 * readySet, ready and turn are not in the parcel, so a copy rebuilt through CREATOR has all
	 * three false.
	 */
	private GamePlayerInfos(Parcel in)
	{
		uid = in.readInt();
		playername = in.readString();
		score = in.readInt();
		currentELO = in.readInt();
		victoryELO = in.readInt();
		drawELO = in.readInt();
		defeatELO = in.readInt();
	}
	
	public void setUID(int uid) { this.uid = uid; }
	public void setPlayername(String playername) { this.playername = playername; }
	public void setTurn(boolean t) { turn = t; }
	public void setCurrentELO(int elo) { currentELO = elo; }
	public void setVictoryELO(int elo) { victoryELO = elo; }
	public void setDrawELO(int elo) { drawELO = elo; }
	public void setDefeatELO(int elo) { defeatELO = elo; }
	
	public int getCurrentELO() { return currentELO; }
	public int getVictoryELO() { return victoryELO; }
	public int getDrawELO() { return drawELO; }
	public int getDefeatELO() { return defeatELO; }
	
	public boolean isTurn() { return turn; }
	public int getUID() { return uid; }
	public void ready(boolean ready) { this.ready = ready; readySet = true; }
	public boolean ready() { return ready; }
	public boolean readySet() { return readySet; }
	public String getPlayername() { return playername; }
	public void setScore(int score) { this.score = score; }
	public int getScore() { return score; }
	
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(uid);
		out.writeString(playername);
		out.writeInt(score);
		out.writeInt(currentELO);
		out.writeInt(victoryELO);
		out.writeInt(drawELO);
		out.writeInt(defeatELO);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<GamePlayerInfos> CREATOR = new Parcelable.Creator<GamePlayerInfos>()
	{
		@Override
		public GamePlayerInfos createFromParcel(Parcel in) {
			return new GamePlayerInfos(in);
		}

		@Override
		public GamePlayerInfos[] newArray(int size) {
			return new GamePlayerInfos[size];
		}
	};
}
