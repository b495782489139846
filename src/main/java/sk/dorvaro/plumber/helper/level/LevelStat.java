/*
 * Plain holder of one level's saved score: difficulty, level number, time and rating, all set once
 * in the constructor.
 */
package sk.dorvaro.plumber.helper.level;

//contains score data for one level
public class LevelStat {
	public int difficulty;
	public int level;
	public int time;
	public int rating;
	
	public LevelStat(int difficulty, int level, int time, int rating) {
		this.difficulty = difficulty;
		this.level = level;
		this.time = time;
		this.rating = rating;
	}
}
