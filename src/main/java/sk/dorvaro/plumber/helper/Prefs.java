package sk.dorvaro.plumber.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import sk.dorvaro.plumber.R;

/**
 * The preference screen, plus static accessors for the default shared preferences.
 */
public class Prefs extends PreferenceActivity {
	// -------------------- Keys --------------------
	// preference keys
	private static final String LAST_GAMETYPE = "last.gametype";
	private static final String LAST_PERIOD = "last.period";
	
	// -------------------- PreferenceActivity --------------------
	// function for showing Preferences Screen
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	// The theme is set before super.onCreate so the screen is built with it.
	setTheme(R.style.settings_theme);    
	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
	
	// -------------------- Game Preferences --------------------
	// get if sound is allowed
	public static boolean isSoundAllowed(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("game_sound", true);
	}
	
	// get if vibrate is allowed
	public static boolean isVibrateAllowed(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("game_vibrate", true);
	}
	
	// get if shake is allowed
	public static boolean isShakeAllowed(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("game_shake", true);
	}
	
	// get player name
	public static String getPlayerName(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("player_name", "");
	}
	
	// get if is allowed to post 1 unique score
	public static boolean isUniqueAllowed(final Context context) {
		return true;
	}
	
	// get number of positions to post
	public static int getPositions(final Context context) {
		// A missing key gives 50, but an empty string gives 6. Non-numeric text makes parseInt
		// throw NumberFormatException.
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("highscores_count", "50");
		if ("".equals(s)) s = "6";
		return Integer.parseInt(s);
    }
	
	// get number of steps from the right position which accelerate to shake 
	public static int getShakeValue(final Context context) {
		// Both a missing key and an empty string give 5. Non-numeric text throws
		// NumberFormatException.
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("game_shake_value", "5");
		if ("".equals(s)) s = "5";
		return Integer.parseInt(s);
    }
	
	// get if flashing is off
	public static boolean isFlashingOff(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("game_flickering", true);
	}
	
	// -------------------- Game Design Preferences&Helper functions--------------------
	// get image id using design and color by static image
	public static int getColor(final int design, final int color) {
		// color must be 0 to 6. Any other value throws ArrayIndexOutOfBoundsException before the
		// switch. Any design other than DESIGN_FLOWERS gets the classic images.
		int retId = Constants.CLASSIC_STATIC[color];
		switch (design){
		case Constants.DESIGN_FLOWERS:
			retId = Constants.FLOWERS_STATIC[color];
			break;
		case Constants.DESIGN_CLASSIC:
		default:
			retId = Constants.CLASSIC_STATIC[color];
		}
		return retId;
	}
	
	// get image using design and color by dynamic image
	public static int getColorDynamic(final int design, final int color) {
		int retId = Constants.CLASSIC_DYNAMIC[color];
		switch (design){
		case Constants.DESIGN_FLOWERS:
			retId = Constants.FLOWERS_DYNAMIC[color];
			break;
		case Constants.DESIGN_CLASSIC:
		default:
			retId = Constants.CLASSIC_DYNAMIC[color];
		}
		return retId;
	}
	
	// get design id
	public static int getDesign(final Context context) {
		int design = Constants.DESIGN_FLOWERS;
		// Only the exact value "flowers" selects DESIGN_FLOWERS. The default "flowersy" and any
		// other value give DESIGN_CLASSIC.
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("list_design", "flowersy");
		if ("flowers".equals(s)) 
			design = Constants.DESIGN_FLOWERS;
		else 
			design = Constants.DESIGN_CLASSIC;
		return design;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	// get the display name of the given design value
	private String getDesignString(final String newValue) {
		// Returns the display entry for newValue, relying on entries and entry values being
		// parallel arrays. If newValue is not found, the current stored value is returned
		// unchanged.
		ListPreference listPref = (ListPreference) findPreference("list_design");
		CharSequence entry = listPref.getValue();
		int i = 0;
		CharSequence[] entries = listPref.getEntries(); 
		CharSequence[] values = listPref.getEntryValues();
		for (CharSequence c : values) {
			if (newValue.equals(c)) {
				entry = entries[i].toString();
				break;
			}
			i++;
		}
		return entry.toString();
		
	}
	
	// function for getting theme name
	private String getThemeName() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("list_design", "flowersy");
	}
	
	// -------------------- Last game type of highscores preference --------------------
	// function for returning last gametype in highscores
	public static int getLastGametype(final Context context) {
		// When nothing is stored, this returns 1, the value of PERIOD_WEEK.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(LAST_GAMETYPE, Constants.PERIOD_WEEK);
	}
	// function for setting last gametype in highscores
	public static void setLastGametype(final Context context, final int gametype) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(LAST_GAMETYPE, gametype);
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}

	// -------------------- Last time period in highscores preference --------------------
	// function for returning last period
	public static int getLastPeriod(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(LAST_PERIOD, Constants.PERIOD_WEEK);
	}
	// function for setting last period
	public static void setLastPeriod(final Context context, final int period) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(LAST_PERIOD, period);
		editor.commit();
	}
	
	// function for returning the start time of the last period
	public static long getFrom(final Context context) {
		// One day back is also the result for any unrecognised period value.
		long from = System.currentTimeMillis() - 24*60*60*1000;
		switch (Prefs.getLastPeriod(context)) {
			case Constants.PERIOD_DAY:
				from = System.currentTimeMillis() - 24*60*60*1000; // millis in day
				break;
			case Constants.PERIOD_WEEK:
				// 7*24*60*60*1000 = 604,800,000, which fits in an int. Thirty days is
				// 2,592,000,000, which overflows an int, hence the 30L below.
				from = System.currentTimeMillis() - 7*24*60*60*1000; // 7x millis in day
				break;
			case Constants.PERIOD_MONTH:
				from = System.currentTimeMillis() - 30L*24*60*60*1000; // 30x millis in day
				break;
			case Constants.PERIOD_ALL:
				// Zero is the epoch, so every score counts.
				from = 0;
				break;
		}
		return from;
	}
	
	// -------------------- Animation --------------------
	public static boolean isMenuAnimationAllowed(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("menu_animations", true);
	}
}
