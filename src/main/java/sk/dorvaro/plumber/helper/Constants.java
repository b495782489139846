/*
 * Holds the app's shared constants: the log tag, names for the scores table and its fields,
 * handler message codes, saved-state bundle keys, colour indices with their drawable arrays,
 * design ids and highscore period codes.
 */
package sk.dorvaro.plumber.helper;

import sk.dorvaro.plumber.R;

public final class Constants {
	// General app constants
    public final static String tag = "plumber";
    
	// -------------------- Local database --------------------
	// Local database constants
	public final static String DATABASE_TABLE = "scores210";
	/**
	 * Short field names used alongside the table named by DATABASE_TABLE; note that the time field
	 * is spelled "whena".
	 */
	public final static String TABLE_GAMETYPE = "gametype";
	public final static String TABLE_PLAYERNAME = "player";
	public final static String TABLE_SCORE = "score";
	public final static String TABLE_WHEN = "whena";
	public final static String TABLE_SEND = "send";
	
	// message constants
    public static final int MSG_NO_NETWORK = 0;
    /**
     * Message codes are distinct ints from 0 to 5 and are matched by value, so each must stay
     * unique.
     */
    public static final int MSG_INSERT = 1;
    public static final int MSG_DB_ERROR = 2;
    public static final int MSG_SCORE_READ = 3;
    public static final int MSG_DONE = 4;
    public static final int MSG_SHUTDOWN = 5;
    
    // Flurry application id
    public static final String FLURRYID = "YOUR_FLURRY_API_KEY";

	// -------------------- Bundle --------------------
	// state bundle keys
    public final static String VERSION = "version";
    /**
     * Keys for saved-state bundles; renaming one means state saved under the old key is no longer
     * found.
     */
    public final static String TRAINING = "training";
	public final static String ACTUAL_LEVEL = "actualLevel";
	public final static String GAME_OVER = "gameOver";
	public final static String LIVES = "lives";
	public final static String LEVEL = "level";
	public final static String GENERATED_LEVELS = "generatedLevels";
	public static final String GAME_TYPE = "gameType";	
	public static final String LEVEL_STAT = "levelState";
	public static final String MINUTES = "minutes";
	public static final String SECONDS = "seconds";
	public static final String DIFF = "diff";
	public static final String BUTTON_PRESSED = "buttonPressed";
	public static final String SCORE = "score";
	public static final String SCORE_ADDED = "score.added";
	
	// -------------------- Images --------------------
	public final static int COLOR_RED = 0;
	/**
	 * Colour codes double as indices into the four drawable arrays below, in the order red, green,
	 * blue, black, orange, yellow, purple; for example COLOR_BLUE = 2 picks R.drawable.blue_s from
	 * CLASSIC_STATIC. A new colour needs an entry at the same position in each array.
	 */
	public final static int COLOR_GREEN = 1;
	public final static int COLOR_BLUE = 2;
	public final static int COLOR_BLACK = 3;
	public final static int COLOR_ORANGE = 4;
	public final static int COLOR_YELLOW = 5;
	public final static int COLOR_PURPLE = 6;
	public final static int[] CLASSIC_STATIC = {R.drawable.red_s, R.drawable.green_s, R.drawable.blue_s, R.drawable.black_s, R.drawable.orange_s, R.drawable.yellow_s, R.drawable.purple_s};
	public final static int[] CLASSIC_DYNAMIC = {R.drawable.red_base, R.drawable.green_base, R.drawable.blue_base, R.drawable.black_base, R.drawable.orange_base, R.drawable.yellow_base, R.drawable.purple_base};
	/**
	 * The flower arrays are the same array objects as the classic ones, so both designs resolve to
	 * identical drawables, and a write to an element of one shows through the other.
	 */
	public final static int[] FLOWERS_STATIC = CLASSIC_STATIC;
	public final static int[] FLOWERS_DYNAMIC = CLASSIC_DYNAMIC;
	
	// -------------------- Designs --------------------
	public static final String SD_PATH = ".PlumberMeltdownDash";
	/**
	 * Prefs.getColor and getColorDynamic choose the flower arrays for 201 and the classic arrays
	 * for any other value.
	 */
	public static final int DESIGN_FLOWERS = 201;
	public static final int DESIGN_CLASSIC = 202;
	
	// -------------------- Layout --------------------
	public static final String STORY_PREFIX = "story_";
	
	// -------------------- Highscores --------------------
    public static final int PERIOD_DAY = 0;
    /**
     * Prefs.getFrom turns each code into a start time: now minus one day, seven days or thirty
     * days, or 0 for PERIOD_ALL.
     */
    public static final int PERIOD_WEEK = 1;
    public static final int PERIOD_MONTH = 2;
    public static final int PERIOD_ALL = 3;
	/**
	 * Separate from DB.DATABASE_NAME, which is "levels.db".
	 */
	public static final String DATABASE_NAME = "plumber";
}
