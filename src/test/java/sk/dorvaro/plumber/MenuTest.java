/*
 * Drives the menu activity under Robolectric. startMenu builds it through its lifecycle. The
 * follow helpers take the intent the activity recorded, check that the manifest resolves it to the
 * expected class, and start that class with it. Other test classes reuse these static helpers and
 * the shared controller, so each follow call replaces the controller a later step pauses or stops.
 * The tests check that every menu button shows text and opens its screen; arcade shows a dialog
 * instead.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sk.dorvaro.plumber.helper.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/** The controller of the activity that follow started last, for the host's later steps. */
	static ActivityController<? extends Activity> controller;

	static MenuActivity startMenu() {
		// setup() takes the activity from creation to a resumed, visible state, so its views are
		// laid out and respond to clicks.
		return Robolectric.buildActivity(MenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Clicks a button and returns the activity its intent resolves to, started with that intent. */
	static Activity follow(Activity from, int button, Class<? extends Activity> expected) {
		from.findViewById(button).performClick();
		return follow(from, expected);
	}

	static Activity follow(Activity from, Class<? extends Activity> expected) {
		// getNextStartedActivity removes the intent from the recorded queue, so successive calls
		// see successive starts; it gives null when nothing was started.
		Intent sent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no intent sent", sent);
		// Resolving through the package manager proves the manifest declares the target, not only
		// that the intent names a class.
		ResolveInfo target = from.getPackageManager().resolveActivity(sent, 0);
		assertNotNull("manifest resolves no activity for " + sent, target);
		assertEquals(expected.getName(), target.activityInfo.name);
		// The new activity is built with the intent that was sent, so any extras the sender put in
		// reach it.
		controller = Robolectric.buildActivity(expected, sent).setup();
		return controller.get();
	}

	@Test
	public void startShowsMenuButtonsWithWords() {
		MenuActivity menu = startMenu();
		int[] ids = { R.id.b_resume, R.id.b_arcade, R.id.b_tutorial, R.id.b_options, R.id.b_about, R.id.b_highscore, R.id.b_facebook };
		for (int id : ids) {
			Button b = (Button) menu.findViewById(id);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.getText().length() > 0);
		}
	}

	@Test
	public void buttonsOpenTheirScreens() {
		MenuActivity menu = startMenu();
		assertTrue(follow(menu, R.id.b_options, Prefs.class) instanceof Prefs);
		follow(menu, R.id.b_about, AboutActivity.class);
		follow(menu, R.id.b_highscore, HighscoreActivity.class);
		follow(menu, R.id.b_tutorial, TutorialActivity.class);
		follow(menu, R.id.b_resume, LevelChooserActivity.class);

		// The Facebook button sends a view intent for a URL rather than opening one of the app's
		// activities, so it is checked by hand instead of through follow.
		menu.findViewById(R.id.b_facebook).performClick();
		Intent fb = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals(Uri.parse(menu.getString(R.string.url_fb)), fb.getData());

		menu.findViewById(R.id.b_arcade).performClick();
		// getLatestDialog returns the last dialog shown, here the one the arcade click opened.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.findViewById(R.id.b_new_sprint).getVisibility());
		// no arcade game saved: Continue is not offered
		assertEquals(View.GONE, d.findViewById(R.id.b_continue).getVisibility());
	}
}
