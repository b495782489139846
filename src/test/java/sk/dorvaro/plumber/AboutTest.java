/*
 * Follows the menu's about button and checks the screen's name-and-version line and about text. It
 * then checks that the homepage button views the homepage address, the email button opens a
 * chooser around a send intent to the app's email string, and the tutorial button opens the
 * tutorial screen.
 */
package sk.dorvaro.plumber;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsVersionAndOffersHomepageEmailAndTutorial() {
		AboutActivity about = (AboutActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_about, AboutActivity.class);
		// The expected version suffix is a literal, so this must track the version the screen
		// shows.
		assertEquals(about.getString(R.string.app_name) + " 1.2", ((TextView) about.findViewById(R.id.t_app_name)).getText().toString());
		assertEquals(about.getText(R.string.about_text).toString(), ((TextView) about.findViewById(R.id.t_about)).getText().toString());

		about.findViewById(R.id.b_homepage).performClick();
		Intent home = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals(Uri.parse(about.getString(R.string.about_homepage)), home.getData());

		about.findViewById(R.id.b_email).performClick();
		// Started intents are queued in order, so each read takes the one from the click just
		// before.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { about.getString(R.string.email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		MenuTest.follow(about, R.id.b_tutorial, TutorialActivity.class);
	}
}
