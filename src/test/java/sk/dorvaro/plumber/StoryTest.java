/*
 * Plays story mode end to end. chooser opens the level chooser through the menu's resume button,
 * and cell finds chooser cells by their numeric ids. play starts a level and gives its GameView a
 * surface through GameHost, so the game can be stepped and solved. The tests cover paging and
 * locked cells, keeping the best time and stars, continuing a saved game, the solutions gallery,
 * and the mode the chooser reopens in.
 */
package sk.dorvaro.plumber;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.plumber.helper.DB;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.helper.level.LevelManager;
import sk.dorvaro.plumber.helper.level.LevelStat;
import sk.dorvaro.plumber.view.GameView;
import sk.dorvaro.plumber.view.SolutionView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric applies shadows only to instrumented classes, so the app's view package is listed
 * for the GameHost shadow to reach classes there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class, instrumentedPackages = "sk.dorvaro.plumber.view")
public class StoryTest {
	static LevelChooserActivity chooser() {
		return (LevelChooserActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_resume, LevelChooserActivity.class);
	}

	/** Cell n (1-based) of the chooser's page; the page must be on or beside the current one. */
	static View cell(LevelChooserActivity c, int page, int n) {
		// Cell ids are page times 1000 plus the cell number, so cell 5 of page 2 is 2005. The
		// search starts at the pager, which holds only the pages it has created.
		return c.findViewById(R.id.awesomepager).findViewById(page * 1000 + n);
	}

	static View page(LevelChooserActivity c, int page) {
		View v = cell(c, page, 1);
		ViewParent p = v.getParent();
		while (p.getParent() != c.findViewById(R.id.awesomepager)) p = p.getParent();
		return (View) p;
	}

	static boolean locked(View cell) {
		return cell.findViewById(R.id.i_locked).getVisibility() == View.VISIBLE;
	}

	static String time(View cell) {
		return ((TextView) cell.findViewById(R.id.t_levtime)).getText().toString();
	}

	static String galleryLabel(LevelChooserActivity c) {
		return ((TextView) c.findViewById(R.id.b_gallery)).getText().toString();
	}

	/** The stars image shown in a chooser cell or the game's panel. */
	static int stars(View cell) {
		// getCreatedFromResId gives the drawable resource the image was set from, so callers
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) cell.findViewById(R.id.i_rating)).getDrawable()).getCreatedFromResId();
	}

	static GameActivity play(LevelChooserActivity c, int page, int n) {
		cell(c, page, n).performClick();
		GameActivity game = (GameActivity) MenuTest.follow(c, GameActivity.class);
		// The surface must exist before GameHost can step or solve the view.
		GameHost.makeSurface(ArcadeTest.view(game));
		return game;
	}

	@Test
	public void chooserHasSixPagesOfCellsOpenOnlyAtTheStart() {
		LevelChooserActivity c = chooser();
		ViewPager pager = (ViewPager) c.findViewById(R.id.awesomepager);
		assertEquals(6, pager.getAdapter().getCount());
		for (int p = 0; p < 6; p++) {
			assertEquals(p, pager.getCurrentItem());
			// MAXLEVELS holds the last 0-based level index, so a page has one more cell than that
			// value; if it held 9, the last cell would be 10 and page 0 would label it "1-10".
			int cells = LevelManager.MAXLEVELS[p] + 1;
			assertEquals((p + 1) + "-" + cells, ((TextView) cell(c, p, cells).findViewById(R.id.t_levnum)).getText().toString());
			// No cell exists past the last one.
			assertNull(cell(c, p, cells + 1));
			assertEquals("00:00", time(cell(c, p, 1)));
			// With nothing played, only the first cell of each page is open.
			assertTrue(!locked(cell(c, p, 1)) && locked(cell(c, p, 2)) && locked(cell(c, p, cells)));
			// The last page has no further page, so the next arrow is pressed only on pages 0 to
			// 4.
			if (p < 5) page(c, p).findViewById(R.id.i_next_level).performClick();
		}
		page(c, 5).findViewById(R.id.i_prev_level).performClick();
		assertEquals(4, pager.getCurrentItem());
		cell(c, 4, 2).performClick();
		// A locked cell only shows a toast and starts no activity.
		assertEquals(c.getString(R.string.level_locked), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void storyLevelKeepsBestTimeAndStarsAndUnlocksTheNext() {
		GameActivity game = play(chooser(), 0, 1);
		Intent started = game.getIntent();
		// The level extra is read with a default of -1, so a missing extra fails instead of
		// passing as level 0.
		assertEquals(6, started.getIntExtra("type", 0));
		assertEquals(0, started.getIntExtra("level", -1));
		GameView view = ArcadeTest.view(game);
		// "--" stands for a level that has no best time yet.
		assertTrue(GameHost.shownTexts().contains("--"));

		// Ten ticks and then a solve give a first completion, so the panel reports a new record of
		// 00:10 with three stars.
		GameHost.tick(10);
		GameHost.solve(view, view.actualLevel);
		assertEquals(game.getString(R.string.new_record) + "\n00:10", ArcadeTest.panel(game));
		assertEquals(R.drawable.stars_3, stars(game.findViewById(R.id.dialog)));
		// Cancel replays the same level, and its clock starts again. Solving it in 35 seconds is
		// no record, so the panel shows only the time, and OK moves on to level 1.
		ArcadeTest.press(game, R.id.b_cancel);
		assertEquals(0, view.actualLevel.level);
		GameHost.tick(35);
		GameHost.solve(view, view.actualLevel);
		assertEquals("00:35", ArcadeTest.panel(game));
		ArcadeTest.press(game, R.id.b_ok);
		assertEquals(1, view.actualLevel.level);

		// A fresh menu now finds a saved story game, so resume shows a dialog; its cancel leads to
		// the chooser.
		MenuActivity menu = MenuTest.startMenu();
		menu.findViewById(R.id.b_resume).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.b_cancel).performClick();
		LevelChooserActivity c = (LevelChooserActivity) MenuTest.follow(menu, LevelChooserActivity.class);
		// The chooser keeps the best time, 00:10 rather than 00:35, and unlocks the second cell
		// but not the third.
		assertEquals("00:10", time(cell(c, 0, 1)));
		assertEquals(R.drawable.stars_3, stars(cell(c, 0, 1)));
		assertTrue(!locked(cell(c, 0, 2)) && locked(cell(c, 0, 3)));
	}

	@Test
	public void resumeOffersToContinueTheSavedStoryGame() {
		GameActivity game = play(chooser(), 0, 1);
		int level = ArcadeTest.view(game).actualLevel.level;
		// The controller is the game's, set by the follow call inside play; pausing and stopping
		// it runs the game's lifecycle before the menu is opened again.
		MenuTest.controller.pause().stop();

		MenuActivity menu = MenuTest.startMenu();
		menu.findViewById(R.id.b_resume).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.continue_select), ((TextView) d.findViewById(R.id.t_message)).getText().toString());
		d.findViewById(R.id.b_ok).performClick();
		GameActivity resumed = (GameActivity) MenuTest.follow(menu, GameActivity.class);
		assertEquals(GameActivity.GAME_STORY, resumed.getGameType());
		assertEquals(level, ArcadeTest.view(resumed).actualLevel.level);

		// After the game is resumed, a second resume followed by cancel still opens the chooser.
		menu.findViewById(R.id.b_resume).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.b_cancel).performClick();
		MenuTest.follow(menu, LevelChooserActivity.class);
	}

	@Test
	public void galleryShowsSolutionsOfBeatenLevels() {
		// Records for the first two levels of page 0 are written directly. With these arguments
		// the second level counts as not beaten and the first as beaten.
		DB.update(org.robolectric.RuntimeEnvironment.getApplication(), new LevelStat(0, 0, 20, 2));
		DB.update(org.robolectric.RuntimeEnvironment.getApplication(), new LevelStat(0, 1, 0, 0));
		LevelChooserActivity c = chooser();
		// The gallery button switches the chooser to showing solutions, and its label then names
		// the way back to levels.
		c.findViewById(R.id.b_gallery).performClick();
		assertEquals(c.getString(R.string.choose_levels), galleryLabel(c));
		cell(c, 0, 2).performClick();
		assertEquals(c.getString(R.string.level_not_beaten), ShadowToast.getTextOfLatestToast());
		cell(c, 0, 1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		SolutionView solution = (SolutionView) d.findViewById(R.id.view_game);
		LevelManager lm = new LevelManager(c);
		Level expected = new Level();
		// The expected field is built the same way as the dialog's, from the level and its stored
		// solution, so the two arrays must match.
		expected.initialize(lm.loadLevel(0, 0), 0, 0, null);
		expected.initializeSolution(lm.loadLevelSolution(0, 0));
		assertArrayEquals(expected.field, solution.actualLevel.field);
		GameHost.makeSurface(solution);
		GameHost.step();
		// After one step the object changeSurface returns is no longer alive, yet the dialog stays
		// open until OK is pressed.
		assertFalse(GameHost.changeSurface(solution).isAlive());
		assertTrue(d.isShowing());
		d.findViewById(R.id.b_ok).performClick();
		assertTrue(!d.isShowing());
	}

	@Test
	public void chooserLeftInSolutionsModeReopensInLevelMode() {
		LevelChooserActivity c = chooser();
		c.findViewById(R.id.b_gallery).performClick();
		assertEquals(c.getString(R.string.choose_levels), galleryLabel(c));
		// The chooser is destroyed while in solutions mode. The next one starts with the
		// show_solutions label, and a cell click starts a game again.
		MenuTest.controller.pause().stop().destroy();
		c = chooser();
		assertEquals(c.getString(R.string.show_solutions), galleryLabel(c));
		play(c, 0, 1);
	}
}
