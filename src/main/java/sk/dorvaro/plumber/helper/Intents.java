/*
 * Intent action names for the game's screens. Activities are started by these action strings,
 * which are matched exactly, so changing a value breaks matching wherever the old string is still
 * registered.
 */
package sk.dorvaro.plumber.helper;

public final class Intents {
	public final static String GAME = "sk.dorvaro.plumber.intent.action.Game";
	public final static String GAME_RESUME = "sk.dorvaro.plumber.intent.action.GameResume";
	public final static String CHOOSELEVEL = "sk.dorvaro.plumber.intent.action.LevelChooser";
	public final static String HIGHSCORES = "sk.dorvaro.plumber.intent.action.Highscores";
	public final static String TUTORIAL = "sk.dorvaro.plumber.intent.action.Tutorial";
	public final static String ABOUT = "sk.dorvaro.plumber.intent.action.About";
	public final static String PREFERENCES = "sk.dorvaro.plumber.intent.action.Preferences";
}
