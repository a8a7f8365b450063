/*
 * Pairs a Player with an int status that starts at 1, alongside a group size constant of 2.
 */
package net.melrilor.scrablib;

public class MMInvitation {
    
    public static final int INVITATION_GROUP_MAXSIZE = 2;
    
    private int status = 1;
    private Player player = new Player();

    public Player player() {
        return player;
    }
    
    public void player(Player p) {
        this.player = p;
    }
    
    public void status(int value) {
        status = value;
    }
    
    public int status() {
        return status;
    }
    
}
