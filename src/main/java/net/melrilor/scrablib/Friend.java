/*
 * Pairs a Player with a friendship status taken from the FRIEND_STATUS constants, using same-name
 * overloads as getter and setter.
 */
package net.melrilor.scrablib;

public class Friend {
    
    public static final int FRIEND_STATUS_NOTFRIEND = 0;
    public static final int FRIEND_STATUS_REQUEST = 1;
    public static final int FRIEND_STATUS_PENDING = 2;
    public static final int FRIEND_STATUS_OK = 3;
    public static final int FRIEND_STATUS_BLOCKED = 4;
    public static final int FRIEND_STATUS_BLOCKED_BY_FRIEND = 5;
    
    /**
     * Starts as NOTFRIEND (0) with an empty default Player, so player() returns null only if null
     * was passed to the setter.
     */
    private int status = FRIEND_STATUS_NOTFRIEND;
    private Player friend = new Player();

    public Player player() {
        return friend;
    }
    
    public void player(Player p) {
        this.friend = p;
    }
    
    public void status(int value) {
        status = value;
    }
    
    public int status() {
        return status;
    }
    
}
