/*
 * Walks the tutorial through its dialogs. start opens it from the menu, takes the tutorial view as
 * the content frame's first child and gives it a surface. ok presses the dialog now showing and
 * runs one GameHost step so the view reacts. lessons and loseLife are staged openings the later
 * tests build on; each leaves the clock at a known value, read by clock as total seconds.
 */
package sk.dorvaro.plumber;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sk.dorvaro.plumber.view.TutorialView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class, instrumentedPackages = "sk.dorvaro.plumber.view")
public class TutorialTest {
	private TutorialActivity tutorial;
	private TutorialView view;

	private void start() {
		tutorial = (TutorialActivity) MenuTest.follow(MenuTest.startMenu(), R.id.b_tutorial, TutorialActivity.class);
		view = (TutorialView) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
		GameHost.makeSurface(view);
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.t_message)).getText().toString();
	}

	/** Presses OK on the dialog showing now and returns it. */
	private static Dialog ok() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.b_ok).performClick();
		// The step lets the view act on the dismissal before the next dialog is looked up.
		GameHost.step();
		return d;
	}

	private int clock() {
		// Five minutes and no seconds read as 300.
		return view.minutes * 60 + view.seconds;
	}

	/** Welcome, the connected and disconnected lessons: the clock then stands at 0:03. */
	private void lessons() {
		start();
		ok();
		// Dragging along the solution path of pair 0 joins it. Dragging over only its first cell
		// then breaks the pair again, which brings up the disconnected lesson.
		List<int[]> path = GameHost.solutionPath(view.actualLevel, 0);
		GameHost.drag(view, path);
		GameHost.step();
		assertEquals(tutorial.getString(R.string.connected), message(ok()));
		GameHost.drag(view, path.subList(0, 1));
		GameHost.step();
		Dialog disconnected = ShadowDialog.getLatestDialog();
		assertEquals(tutorial.getString(R.string.disconnected), message(disconnected));
		// OK is pressed without a step, so the clock is read before the view runs again.
		disconnected.findViewById(R.id.b_ok).performClick();
		assertEquals(3, clock());
		GameHost.step();
	}

	/** Runs the clock out; the life-lost dialog's OK leads to the pause dialog, whose OK restarts. */
	private void loseLife() {
		// Ticking as many seconds as the clock shows runs it down to zero. The message carries the
		// lives left, and OK on the pause dialog resets the clock to 300.
		GameHost.tick(clock());
		assertEquals(tutorial.getString(R.string.lost_life_tutorial, view.lives), message(ok()));
		Dialog pause = ShadowDialog.getLatestDialog();
		assertEquals(tutorial.getString(R.string.pause_text), message(pause));
		pause.findViewById(R.id.b_ok).performClick();
		assertEquals(300, clock());
		GameHost.step();
	}

	@Test
	public void welcomeOkStartsTheClock() {
		start();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.findViewById(R.id.t_tut07) != null);
		GameHost.tick(3);
		// While the welcome dialog is open, three ticks leave the clock at 600, so it only starts
		// running after OK.
		assertEquals(600, clock());
		ok();
		assertFalse(GameHost.changeSurface(view).isAlive());
		int started = clock();
		GameHost.tick(3);
		// Once running, the clock drops one second per tick.
		assertEquals(started - 3, clock());
	}

	@Test
	public void joiningThenTouchingAPairTeachesConnectingAndErasing() {
		lessons();
		assertFalse(view.actualLevel.connected[0]);
	}

	@Test
	public void lostLifeLeadsToPauseAndAFreshStartWithHelp() {
		lessons();
		loseLife();
		assertEquals(2, view.lives);
		assertTrue(view.showHelp && view.drawPauseButton);
		// The restart clears the board, leaving every cell 0.
		for (int[] row : view.actualLevel.field) for (int cell : row) assertEquals(0, cell);
		// A touch on the view's last pixel, with the pause button drawn, finishes the tutorial.
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 1, view.getHeight() - 1);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void joiningAllPairsAfterThePauseFinishesTheTutorial() {
		lessons();
		loseLife();
		GameHost.tick(5);
		GameHost.solve(view, view.actualLevel);
		// Five seconds have passed since the restart at 300, so the clock is below it. The
		// completion message carries the seconds left.
		assertTrue(clock() < 300);
		Dialog done = ok();
		assertEquals(tutorial.getString(R.string.level_completed_tutorial, clock()), message(done));
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void runningOutOfLivesEndsTheTutorial() {
		lessons();
		while (view.lives > 0) loseLife();
		GameHost.tick(clock());
		Dialog over = ok();
		assertEquals("Your score: 0", message(over));
		assertTrue(tutorial.isFinishing());
	}
}
