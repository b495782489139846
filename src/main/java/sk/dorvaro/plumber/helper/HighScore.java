/*
 * Holds one score entry; the constructor leaves id at its default of 0.
 */
package sk.dorvaro.plumber.helper;

public class HighScore {
	public int gametype;
	public String player;
	public int score;
	public long when;
    public int id;
    
	public HighScore(int gametype, String player, int score, long when) {
		this.gametype = gametype;
		this.player = player;
		this.score = score;
		this.when = when;
	}
}
