/*
 * Plays the arcade modes through the real screens, with GameHost shadowing SurfaceView so the game
 * view draws on a real thread into bitmaps and its clock follows the shadow system clock. Helpers
 * start a game from the menu's arcade dialog and give it a surface, read the message panel, press
 * a button and let one frame and the main looper run, and run the clock out until the game is
 * over.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.plumber.helper.HighScore;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.view.GameView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class, instrumentedPackages = "sk.dorvaro.plumber.view")
public class ArcadeTest {
	static Dialog arcadeDialog(MenuActivity menu) {
		menu.findViewById(R.id.b_arcade).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The returned game already has its surface and one drawn frame. GameHost waits on the surface
	 * made last, so this must come before any step, tick or solve.
	 */
	static GameActivity newGame(int button) {
		MenuActivity menu = MenuTest.startMenu();
		arcadeDialog(menu).findViewById(button).performClick();
		GameActivity game = (GameActivity) MenuTest.follow(menu, GameActivity.class);
		GameHost.makeSurface(view(game));
		return game;
	}

	static GameView view(Activity game) {
		return (GameView) game.findViewById(R.id.game);
	}

	static String panel(GameActivity game) {
		assertEquals(View.VISIBLE, game.findViewById(R.id.dialog).getVisibility());
		return ((TextView) game.findViewById(R.id.t_message)).getText().toString();
	}

	static void press(Activity a, int button) {
		a.findViewById(button).performClick();
		// step waits for the drawing thread to draw a frame after the click, then idles the looper
		// for what it posted back, such as a new panel.
		GameHost.step();
	}

	/** Lets the clock run out on each level until the game is over. */
	static void loseAllLives(GameActivity game) {
		GameView view = view(game);
		// lives is the count left after each time-out, so the game starts with three: the first
		// loss reads 2, the second 1, and the tick after the loop ends the game with score 0.
		for (int lives = 2; lives >= 1; lives--) {
			GameHost.tick(view.minutes * 60 + view.seconds);
			assertEquals(game.getString(R.string.lost_life, lives), panel(game));
			// Cancel after the first loss and OK after the second both carry on, each resetting
			// the clock to sixty seconds.
			game.findViewById(lives == 2 ? R.id.b_cancel : R.id.b_ok).performClick();
			assertEquals(60, view.minutes * 60 + view.seconds);
			GameHost.step();
			assertEquals(View.GONE, game.findViewById(R.id.dialog).getVisibility());
		}
		GameHost.tick(60);
		assertTrue(game.gameOver);
		assertEquals("Your score: 0", panel(game));
	}

	@Test
	public void sprintLevelsAreSolvedUntilTheGameIsWon() {
		GameActivity game = newGame(R.id.b_new_sprint);
		GameView view = view(game);
		assertEquals(2, view.levelsToGo);
		assertFalse(GameHost.changeSurface(view).isAlive());
		// Three seconds pass first, so each solve adds less than the full clock.
		GameHost.tick(3);
		int score = 0;
		for (int level = 1; level <= 10; level++) {
			Level before = view.actualLevel;
			// (level - 1) / 2 gives difficulty 0, 0, 1, 1 up to 4, 4 over the ten levels;
			// levelsToGo below falls to 1 after an odd level and is back at 2 after an even one.
			assertEquals((level - 1) / 2, before.difficulty);
			GameHost.solve(view, before);
			score += view.minutes * 60 + view.seconds;
			assertEquals(game.getString(R.string.congratulations), ((TextView) game.findViewById(R.id.t_title)).getText().toString());
			assertEquals(game.getString(R.string.level_completed, score), panel(game));
			press(game, R.id.b_ok);
			if (level < 10) {
				assertNotSame(before, view.actualLevel);
				assertEquals(level % 2 == 1 ? 1 : 2, view.levelsToGo);
			}
		}
		assertTrue(game.gameOver);
		// The winning line adds 30000 (3 * 10000) to the summed seconds.
		assertEquals("You won! Your score: " + (score + 3 * 10000), panel(game));
	}

	@Test
	public void summerRunAndMarathonLoadTheirFirstLevel() {
		assertEquals(8, view(newGame(R.id.b_new_summer_run)).levelsToGo);
		GameActivity marathon = newGame(R.id.b_marathon);
		assertEquals(12, view(marathon).levelsToGo);
		assertEquals(0, view(marathon).actualLevel.difficulty);
	}

	@Test
	public void timeOutCostsLivesUntilTheGameIsOver() {
		loseAllLives(newGame(R.id.b_new_sprint));
	}

	@Test
	public void namedScoreIsStoredSharedAndClosesTheGame() {
		GameActivity game = newGame(R.id.b_new_sprint);
		loseAllLives(game);
		press(game, R.id.b_ok);
		Dialog score = ShadowDialog.getLatestDialog();
		((EditText) score.findViewById(R.id.e_name)).setText("");
		score.findViewById(R.id.b_ok).performClick();
		assertTrue(score.isShowing());
		assertFalse(game.isFinishing());
		((EditText) score.findViewById(R.id.e_name)).setText("Ann");
		((CheckBox) score.findViewById(R.id.ch_share)).setChecked(true);
		// With a name and sharing checked, OK stores the score as the best local sprint score,
		// starts a share chooser with text built from the app name and score 0, and finishes the
		// game.
		score.findViewById(R.id.b_ok).performClick();
		GameHost.step();
		assertTrue(game.isFinishing());
		HighScore[] stored = HighscoreActivity.getLocalHighScores(game, GameActivity.GAME_SPRINT, 10, 0, System.currentTimeMillis());
		assertEquals("Ann", stored[0].player);
		Intent share = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(game.getString(R.string.share_message, game.getString(R.string.app_name), 0), text.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void noStoresTheScoreAndEndsTheSavedGame() {
		GameActivity game = newGame(R.id.b_new_sprint);
		loseAllLives(game);
		// Cancel on the game-over panel still stores the score and finishes the game.
		press(game, R.id.b_cancel);
		assertTrue(game.isFinishing());
		assertEquals(1, HighscoreActivity.getLocalHighScores(game, GameActivity.GAME_SPRINT, 10, 0, System.currentTimeMillis()).length);
		// Stops the first menu before a fresh one is started; continue is hidden there, so the
		// finished game left nothing to resume.
		MenuTest.controller.pause().stop();
		assertEquals(View.GONE, arcadeDialog(MenuTest.startMenu()).findViewById(R.id.b_continue).getVisibility());
	}

	@Test
	public void trainingKeepsTheClockAndScoreAndHasControls() {
		GameActivity game = newGame(R.id.b_training);
		Dialog note = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.training_note), ((TextView) note.findViewById(R.id.t_message)).getText().toString());
		note.findViewById(R.id.b_ok).performClick();
		assertFalse(note.isShowing());
		GameView view = view(game);
		GameHost.tick(3);
		// The training clock has not moved after three seconds; minutes and seconds are joined
		// unpadded, so one minute reads 1:0.
		assertEquals("1:0", view.minutes + ":" + view.seconds);
		GameHost.solve(view, view.actualLevel);
		assertEquals(game.getString(R.string.level_completed, 0), panel(game));
		press(game, R.id.b_ok);

		GameHost.touch(view, android.view.MotionEvent.ACTION_DOWN, view.getWidth() - 1, view.getHeight() - 1);
		assertEquals(View.VISIBLE, game.findViewById(R.id.controls).getVisibility());
		int level = view.actualLevel.level, toGo = view.levelsToGo;
		press(game, R.id.b_prev_level);
		assertNotEquals(level, view.actualLevel.level);
		// Going back a level leaves one more to go; going forward restores both the level and the
		// count.
		assertEquals(toGo + 1, view.levelsToGo);
		press(game, R.id.b_next_level);
		assertEquals(level, view.actualLevel.level);
		assertEquals(toGo, view.levelsToGo);
		press(game, R.id.b_next_diff);
		assertEquals(1, view.actualLevel.difficulty);
		press(game, R.id.b_prev_diff);
		assertEquals(0, view.actualLevel.difficulty);
		press(game, R.id.b_exit);
		assertTrue(game.isFinishing());
	}

	@Test
	public void continueResumesTheSavedGame() {
		GameActivity game = newGame(R.id.b_new_sprint);
		GameView view = view(game);
		GameHost.solve(view, view.actualLevel);
		press(game, R.id.b_ok);
		// With the first level solved the score is positive; one pair of the second level is
		// joined and five seconds pass before the state is captured.
		GameHost.drag(view, GameHost.solutionPath(view.actualLevel, 0));
		GameHost.tick(5);
		String state = view.getLevelState();
		int level = view.actualLevel.level, left = view.minutes * 60 + view.seconds, score = view.score;
		assertTrue(score > 0);
		// Stopping the menu's controller is expected to finish the game, which by then has saved
		// what the resumed game is compared against.
		MenuTest.controller.pause().stop();
		assertTrue(game.isFinishing());

		MenuActivity menu = MenuTest.startMenu();
		Dialog d = arcadeDialog(menu);
		assertEquals(View.VISIBLE, d.findViewById(R.id.b_continue).getVisibility());
		d.findViewById(R.id.b_continue).performClick();
		GameActivity resumed = (GameActivity) MenuTest.follow(menu, GameActivity.class);
		GameView again = view(resumed);
		assertEquals(level, again.actualLevel.level);
		assertEquals(state, again.getLevelState());
		assertEquals(left, again.minutes * 60 + again.seconds);
		assertEquals(3, again.lives);
		assertEquals(score, again.score);
		assertEquals(1, again.levelsToGo);
		// The pair joined before saving is connected again after the reload.
		assertTrue(again.actualLevel.isConnected(again.actualLevel.baseElements[0].type));
	}

	@Test
	public void continueWithNoSavedLevelsShowsAnErrorAndCloses() {
		MenuActivity menu = MenuTest.startMenu();
		// Marks an unfinished game at difficulty 0 in the game's preferences, with no saved level
		// to load, so continue shows the resume error and closes.
		menu.getSharedPreferences(GameActivity.PREFS_NAME, 0).edit().putInt("diff", 0).putBoolean("gameOver", false).commit();
		arcadeDialog(menu).findViewById(R.id.b_continue).performClick();
		GameActivity game = (GameActivity) MenuTest.follow(menu, GameActivity.class);
		assertTrue(game.isFinishing());
		assertEquals(game.getString(R.string.resume_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shakeClearsEveryFlow() {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		GameActivity game = newGame(R.id.b_new_sprint);
		GameView view = view(game);
		GameHost.drag(view, GameHost.solutionPath(view.actualLevel, 0));
		GameHost.drag(view, GameHost.solutionPath(view.actualLevel, 1));
		// This reading, vector length about 10.3, leaves the pairs joined; the next, about 26.6,
		// empties every cell and disconnects both pairs.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 3, 4, 9 }).build());
		assertTrue(view.actualLevel.connected[1]);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 20, 15, 9 }).build());
		for (int[] row : view.actualLevel.field) for (int cell : row) assertEquals(0, cell);
		assertFalse(view.actualLevel.connected[0] || view.actualLevel.connected[1]);
	}

	@Test
	public void soundsAndVibrationFollowTheSettings() {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
			.putBoolean("game_sound", false).putBoolean("game_vibrate", false).commit();
		GameActivity game = newGame(R.id.b_new_sprint);
		GameView view = view(game);
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the sound manager's pool by reflection; the vibrate setting is checked through the
		// notification count.
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) GameHost.field(GameHost.field(game, "soundManager"), "mSoundPool"));
		GameHost.drag(view, GameHost.solutionPath(view.actualLevel, 0));
		assertFalse(pool.wasResourcePlayed(R.raw.connected));
		assertEquals(0, shadowOf(nm).size());
		// Turning both on mid-game takes effect at the next joined pair, so the settings are read
		// again then, not only at start.
		PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("game_sound", true).putBoolean("game_vibrate", true).commit();
		GameHost.drag(view, GameHost.solutionPath(view.actualLevel, 1));
		assertTrue(pool.wasResourcePlayed(R.raw.connected));
		assertEquals(1, shadowOf(nm).size());
	}
}
