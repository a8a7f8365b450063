/*
 * Holds a player's public profile (id, name, online flag, elo, level and xp) through same-name
 * getter and setter overloads.
 */
package net.melrilor.scrablib;

public class Player {
    /**
     * A new Player holds id 0, an empty name, offline, elo 1500, level 1 and xp 1. Friend,
     * GameTurn and MMInvitation each create such a Player as their starting value, so these
     * defaults show until a real one is set.
     */
    private int playerid = 0;
    private String playername = "";
    private boolean online = false;
    private int elo = 1500;
    private int level = 1;
    private int xp = 1;
    
    public void ID(int id){
        this.playerid = id; 
    }
    
    public int ID(){
        return this.playerid; 
    }
    
    public void name(String pname){
        this.playername = pname;
    }
    
    public String name(){
        return this.playername;
    }
    
    public void online(boolean o){
        this.online = o;
    }
    
    public boolean online(){
        return this.online;
    }
    
    public void elo(int e) {
        this.elo = e;
    }
    
    public int elo() {
        return this.elo;
    }
    
    public void level(int l) {
        this.level = l;
    }
    
    public int level() {
        return this.level;
    }    

    public void xp(int x) {
        this.xp = x;
    }
    
    public int xp() {
        return this.xp;
    }
}
