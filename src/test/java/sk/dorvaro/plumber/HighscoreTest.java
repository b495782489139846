/*
 * Exercises the high-score screen, which renders scores as HTML into a WebView: local scores
 * filtered by game and period with names escaped and the best first, and a finished game's score
 * sent to a ScoreServer on port 8380 and shown among the remote scores. It also covers a
 * network-problems dialog when no server answers, and scores stored offline posted once at menu
 * start. Network work runs on other threads, so results are polled through the main looper.
 */
package sk.dorvaro.plumber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;
import sk.dorvaro.plumber.helper.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class, instrumentedPackages = "sk.dorvaro.plumber.view")
public class HighscoreTest {
	private static String page(HighscoreActivity h) {
		return shadowOf((WebView) h.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
	}

	/** Waits, up to five seconds, for what a network thread hands to the main thread. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps for the network thread and idles the main looper for what it posted;
		// on timeout it just returns and the caller's assertions fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for a new page, which a request to the score server builds. */
	private static String remotePage(final HighscoreActivity h, final String old) throws InterruptedException {
		// The null check comes first because page dereferences the last load; old is null when any
		// page will do.
		until(() -> shadowOf((WebView) h.findViewById(R.id.wv)).getLastLoadDataWithBaseURL() != null && !page(h).equals(old));
		return page(h);
	}

	private static void choose(HighscoreActivity h, int spinner, int position) {
		((Spinner) h.findViewById(spinner)).setSelection(position);
		// Idling lets the selection listener run and reload the page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localScoresShowBestFirstForTheChosenGameAndPeriod() {
		Context ctx = RuntimeEnvironment.getApplication();
		// No active network, so this test sees only the local page.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long now = System.currentTimeMillis();
		HighscoreActivity.insertScoreTodatabase(ctx, GameActivity.GAME_SPRINT, 50, "Ann", false, now);
		HighscoreActivity.insertScoreTodatabase(ctx, GameActivity.GAME_SPRINT, 70, "<b>Bob</b>", false, now);
		// Ten days old, so it falls outside the period at position 0 but shows for all periods.
		HighscoreActivity.insertScoreTodatabase(ctx, GameActivity.GAME_SPRINT, 90, "Old", false, now - 10L * 24 * 60 * 60 * 1000);
		HighscoreActivity.insertScoreTodatabase(ctx, GameActivity.GAME_MARATHON, 99, "Max", false, now);

		HighscoreActivity h = (HighscoreActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_highscore, HighscoreActivity.class);
		choose(h, R.id.s_game, 0);
		String week = page(h);
		assertTrue(week.contains(h.getString(R.string.local_scores)));
		// Markup in a name is escaped, and the higher score comes first.
		assertTrue(week.indexOf("&lt;b&gt;Bob&lt;/b&gt;") < week.indexOf("Ann"));
		assertFalse(week.contains("<b>Bob") || week.contains("Old") || week.contains("Max"));
		choose(h, R.id.s_period, Constants.PERIOD_ALL);
		String all = page(h);
		// For all periods the order is 90, 70, 50.
		assertTrue(all.indexOf("Old") < all.indexOf("Bob") && all.indexOf("Bob") < all.indexOf("Ann"));

		// A new screen comes back with the last game and period and the same page, so the choice
		// is kept between visits.
		HighscoreActivity again = (HighscoreActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_highscore, HighscoreActivity.class);
		assertEquals(0, ((Spinner) again.findViewById(R.id.s_game)).getSelectedItemPosition());
		assertEquals(Constants.PERIOD_ALL, ((Spinner) again.findViewById(R.id.s_period)).getSelectedItemPosition());
		assertEquals(all, page(again));
	}

	@Test
	public void finishedGameScoreGoesToTheServerAndShowsRemotely() throws Exception {
		// Stopped in finally so the port is free again for later tests.
		ScoreServer server = new ScoreServer(8380);
		try {
			GameActivity game = ArcadeTest.newGame(R.id.b_new_sprint);
			ArcadeTest.loseAllLives(game);
			ArcadeTest.press(game, R.id.b_ok);
			android.app.Dialog score = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			((android.widget.EditText) score.findViewById(R.id.e_name)).setText("Zed");
			score.findViewById(R.id.b_ok).performClick();
			until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(game.getString(R.string.sucess_insert), ShadowToast.getTextOfLatestToast());
			assertEquals(1, server.count());

			HighscoreActivity h = (HighscoreActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_highscore, HighscoreActivity.class);
			String summerRun = remotePage(h, null);
			assertFalse(summerRun.contains("Zed"));
			choose(h, R.id.s_game, 0);
			String page = remotePage(h, summerRun);
			// lastIndexOf finds the name after the remote heading even if it also appears earlier
			// on the page.
			assertTrue(page.indexOf(h.getString(R.string.remote_scores)) < page.lastIndexOf("Zed"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noServerAnsweringShowsNetworkProblems() throws Exception {
		HighscoreActivity h = (HighscoreActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_highscore, HighscoreActivity.class);
		// No server runs in this test, so the request fails.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(h.getString(R.string.network_problems), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void scoresStoredOfflineArePostedOnceWhenTheMenuStarts() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The true argument makes this a pending upload, which the wait below expects to empty.
		HighscoreActivity.insertScoreTodatabase(ctx, GameActivity.GAME_RUN, 40, "Offline", true, System.currentTimeMillis());
		ScoreServer server = new ScoreServer(8380);
		try {
			MenuTest.startMenu();
			until(() -> HighscoreActivity.getHighScoresToUpload(ctx).length == 0);
			assertEquals(1, server.count());
			assertEquals(0, HighscoreActivity.getHighScoresToUpload(ctx).length);
			MenuTest.startMenu();
			// A second menu start, given half a second, must not post the uploaded score again.
			Thread.sleep(500);
			assertEquals(1, server.count());
		} finally {
			server.stop();
		}
	}
}
