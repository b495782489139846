/*
 * Checks that the static getters of Prefs read what its preference screen writes. Each test opens
 * the screen through the menu, changes preferences by key, then reads them back through the
 * getters with the activity as context. The first test also pins the defaults seen before any
 * change: sound allowed and the classic design.
 */
package sk.dorvaro.plumber;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	@Test
	public void valuesChangedOnTheScreenAreWhatTheGettersReturn() {
		Prefs prefs = (Prefs) MenuTest.follow(MenuTest.startMenu(), R.id.b_options, Prefs.class);
		assertTrue(Prefs.isSoundAllowed(prefs));
		assertEquals(Constants.DESIGN_CLASSIC, Prefs.getDesign(prefs));
		((CheckBoxPreference) prefs.findPreference("game_sound")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("game_vibrate")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("game_shake")).setChecked(false);
		((EditTextPreference) prefs.findPreference("game_shake_value")).setText("9");
		((EditTextPreference) prefs.findPreference("player_name")).setText("Ann");
		((EditTextPreference) prefs.findPreference("highscores_count")).setText("10");
		((ListPreference) prefs.findPreference("list_design")).setValue("flowers");

		// setChecked, setText and setValue each persist their value to the shared preferences, so
		// the getters see the changes without the screen being closed or saved.
		assertFalse(Prefs.isSoundAllowed(prefs));
		assertFalse(Prefs.isVibrateAllowed(prefs));
		assertFalse(Prefs.isShakeAllowed(prefs));
		// The shake value and the highscore count are stored as text, so "9" and "10" coming back
		// as ints show the getters parse them.
		assertEquals(9, Prefs.getShakeValue(prefs));
		assertEquals("Ann", Prefs.getPlayerName(prefs));
		assertEquals(10, Prefs.getPositions(prefs));
		assertEquals(Constants.DESIGN_FLOWERS, Prefs.getDesign(prefs));
	}

	@Test
	public void emptyCountsFallBackToTheirDefaults() {
		Prefs prefs = (Prefs) MenuTest.follow(MenuTest.startMenu(), R.id.b_options, Prefs.class);
		((EditTextPreference) prefs.findPreference("game_shake_value")).setText("");
		((EditTextPreference) prefs.findPreference("highscores_count")).setText("");
		// An empty text holds no number, so these two values are what the getters fall back to: 5
		// for the shake value and 6 for the positions.
		assertEquals(5, Prefs.getShakeValue(prefs));
		assertEquals(6, Prefs.getPositions(prefs));
	}
}
