/*
 * Runs one timed game session made of a sequence of levels, either starting fresh or resuming from
 * state saved in shared preferences, as the launching intent's action selects. The level numbers
 * to play sit in levelsToGo, walked by the index actualLevel; next() moves through them and raises
 * the difficulty when the list runs out. The GameView drives the clock through updateTimer and
 * calls the show*Dialog methods, which fill one in-layout dialog panel whose buttons feed back
 * into next(). Score, clock, lives and the level list are written by saveProgress and read back by
 * resumeGame, with story-mode keys kept apart by a prefix.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.ByteArrayBuffer;

import sk.dorvaro.plumber.helper.Alerts;
import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.DB;
import sk.dorvaro.plumber.helper.Intents;
import sk.dorvaro.plumber.helper.Prefs;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.helper.level.LevelManager;
import sk.dorvaro.plumber.helper.level.LevelStat;
import sk.dorvaro.plumber.sound.SoundManager;
import sk.dorvaro.plumber.view.GameView;

/**
 * The view, the dialog callbacks and the button listener all read and write the fields below on
 * the UI thread; only the score upload runs elsewhere, and it reports back through handler.
 */
public class GameActivity extends Activity
{

    /**
     * Name of the shared-preferences file used by saveProgress, resumeGame and the score-flag
     * helpers, so all saved game state lives in this one file.
     */
    public static final String PREFS_NAME = "skhalmiconnectoo";

    /**
     * Sound ids are the keys registered with SoundManager in onCreate and passed to playSound;
     * each must match an addSound call or nothing plays.
     */
    public static final int SOUND_CONNECTED = 1;

    public static final int SOUND_DISCONNECTED = 2;

    public static final int SOUND_GAME_OVER = 3;

    public static final int SOUND_LEVEL_FINISH = 4;

    public static final int SOUND_LOST_LIFE = 5;

    public static final int SOUND_ROUND_TICK = 6;

    /**
     * Game types come from the intent's "type" extra and are also saved under GAME_TYPE; each
     * picks how many random levels are drawn per difficulty in newGame.
     */
    public static final int GAME_SPRINT = 1;

    public static final int GAME_RUN = 2;

    public static final int GAME_MARATHON = 3;

    public static final int GAME_TRAINING = 5;

    public static final int GAME_STORY = 6;

    /**
     * Static, so it is shared by every instance of the activity; it is saved and restored with the
     * progress so a resumed training game keeps its frozen clock and skips scoring.
     */
    private static boolean training; 

    /**
     * Actions understood by next(); ACTION_RETRY has no case there and falls to the default, so it
     * reloads the current level unchanged.
     */
    public static final int ACTION_LEVELUP = 1;

    public static final int ACTION_LEVELDOWN = 2;

    public static final int ACTION_DIFFUP = 3;

    public static final int ACTION_DIFFDOWN = 4;

    public static final int ACTION_RETRY = 5;

    /**
     * One shared notification used only to trigger vibration; callers swap its vibrate pattern
     * before notify and set it back to shortVibes afterwards, so the per-second warning in
     * updateTimer always uses the short pattern.
     */
    private static Notification notif = new Notification();

    /**
     * Android vibrate patterns alternate wait and buzz times in milliseconds, so this waits 10 ms
     * and then buzzes for 50 ms.
     */
    private static final long[] shortVibes =
            { 10, 50 };

    private static final long[] longerVibes =
            { 10, 200 };

    /**
     * Three buzzes of 200, 100 and 50 ms, each after a 10 ms pause, used for level finish and game
     * over.
     */
    private static final long[] levelVibes =
            { 10, 200, 10, 100, 10, 50 };

    /**
     * Running total for the session; in story mode it is reset to zero for each level, so after
     * addScoreFlag it holds only that level's remaining seconds.
     */
    private int score = 0;


    private int popupsShown = 0;

    private GameView view;

    private SoundManager soundManager;

    public boolean gameOver;

    private int gameType;

    /**
     * Level numbers to play at the current difficulty, in play order; random and distinct in the
     * timed modes, consecutive in story mode.
     */
    private Integer[] levelsToGo;

    /**
     * Index into levelsToGo, not a level number; view.levelsToGo is always refreshed as
     * levelsToGo.length - actualLevel after it changes.
     */
    private int actualLevel;

    private LevelManager lmanager;

    /**
     * While true updateTimer leaves the clock alone, so time does not run while the level-finished
     * dialog is showing.
     */
    private boolean levelFinished;

    /**
     * Set when the clock hits zero and a life is taken; it stops both the clock and any further
     * life deduction until a dialog button or next() clears it.
     */
    public boolean lostLife;

    /**
     * Time of the last clock tick, in the units passed to updateTimer; a new tick happens only
     * once more than 1000 of those units have passed.
     */
    private long localTimer;

    /**
     * Set only when the last level of the highest difficulty is completed, which makes
     * showGameOverDialog show the winning title.
     */
    private boolean gameFinished;

    public int getGameType() {
        return gameType;
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before setContentView, which is why the full-screen
        // setup comes first.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Created before the content view, since newGame and resumeGame use it from onStart to
        // load level data.
        lmanager = new LevelManager(this);

        setContentView(R.layout.game);

        view = findViewById(R.id.game);

        soundManager = new SoundManager();
        // initSounds must run before the addSound calls, which bind each SOUND_* id to a raw
        // resource.
        soundManager.initSounds(getBaseContext());
        soundManager.addSound(SOUND_CONNECTED, R.raw.connected);
        soundManager.addSound(SOUND_DISCONNECTED, R.raw.erased);
        soundManager.addSound(SOUND_GAME_OVER, R.raw.lost_life);
        soundManager.addSound(SOUND_LEVEL_FINISH, R.raw.level_finish);
        soundManager.addSound(SOUND_ROUND_TICK, R.raw.round_tick);
        soundManager.addSound(SOUND_LOST_LIFE, R.raw.salka);
        setFonts();
    
        // Banner ad is requested once per creation and loads asynchronously.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
			// The analytics session opened here is closed in onStop, so the two calls stay paired
			// across the visible lifetime.
			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.onStartSession(this, Constants.FLURRYID);
        // Only the two known actions start play; any other action, or none, leaves the level list
        // empty and the view with no level.
        if (getIntent() != null && getIntent().getAction() != null)
        {
            if (Intents.GAME.equals(getIntent().getAction()))
            {
                newGame();
            }
            else if (Intents.GAME_RESUME.equals(getIntent().getAction()))
            {
                resumeGame();
            }
        }
        // The shaker is registered only when the preference allows it; onPause checks the same
        // preference before unregistering.
        if (Prefs.isShakeAllowed(this))
        {
            view.registerShaker();
        }
        setListeners();
    }

    /**
     * Fills levelsToGo with count distinct level numbers from 0 to MAXLEVELS[diff] inclusive, or
     * with all max of them when count is -1, and resets actualLevel to 0. Distinct values are
     * found by retrying random draws, so count may not exceed max + 1 or the loop cannot finish.
     * For example with max 20 and count 2, two different numbers from 0 to 20 are picked in draw
     * order. Story mode keeps its list untouched here.
     */
    private void generateRandomLevels(int count, int diff)
    {
        if (gameType != GAME_STORY)
        {
            Random rand = new Random();
            int max = LevelManager.MAXLEVELS[diff];
            if (count == -1)
            {
                levelsToGo = new Integer[max];
            }
            else
            {
                levelsToGo = new Integer[count];
            }
            Integer temp = Integer.valueOf(-1);
            Vector<Integer> levels = new Vector<Integer>();
            // The Vector only grows on a value not yet seen, so duplicate draws are thrown away
            // and the loop stops at exactly levelsToGo.length entries.
            while (levels.size() < levelsToGo.length)
            {
                temp = rand.nextInt(max + 1);
                if (!levels.contains(temp))
                {
                    levels.add(temp);
                }
            }
            // The array already has the right length, so toArray fills it in place with the draw
            // order.
            levelsToGo = levels.toArray(levelsToGo);
            actualLevel = 0;
        }
        // Runs even in story mode, restoring the default vibration pattern at the start of each
        // difficulty.
        notif.vibrate = shortVibes;
    }

    /**
     * Starts a session from the intent extras: the type chooses how many levels to draw and the
     * "diff" extra the difficulty to load. The chosen level is loaded before actualLevel is reset,
     * and a level that cannot be loaded closes the activity with a toast.
     */
    private void newGame()
    {
    	training = false;
    	Intent intent = getIntent(); 
        int level, diff = getIntent().getIntExtra("diff", 0);
        switch (getIntent().getIntExtra("type", GAME_SPRINT))
        {
        case GAME_SPRINT:
            gameType = GAME_SPRINT;
            // 2 levels for sprint and 8 for run.
            generateRandomLevels(2, 0);
            break;
        case GAME_RUN:
            gameType = GAME_RUN;
            generateRandomLevels(8, 0);
            break;
        case GAME_MARATHON:
            gameType = GAME_MARATHON;
            generateRandomLevels(12, 0);
            break;
        case GAME_TRAINING:
        	training = true;
        	// The training note is a non-cancelable dialog shown over the game; the level setup
        	// below carries on behind it.
        	showTrainingDialog();
            gameType = GAME_TRAINING;
            generateRandomLevels(16, 0);
            break;
        case GAME_STORY:
        	gameType = GAME_STORY;
        	// Story mode needs an explicit start level and difficulty, so without both extras the
        	// activity closes.
        	if (intent == null || !intent.hasExtra("level") || !intent.hasExtra("diff"))
        	{
        		finish();
        		break;
        	}
        	level = intent.getIntExtra("level", 0);
        	generateAllLevels(diff, level);
        	break;
        default:
        }
        score = 0;
        view.score = 0;
        // The first entry of the fresh list is loaded at the requested difficulty.
        byte[] data = lmanager.loadLevel(diff, levelsToGo[actualLevel]);
        if (data == null)
        {
            Toast.makeText(this, R.string.no_such_level, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            Level l = new Level();
            l.initialize(data, diff, levelsToGo[actualLevel], null);
            view.setActualLevel(l);
            // Both clock fields start at -1 rather than a countdown value; the view decides how to
            // treat this starting state.
            view.minutes = -1;
            view.seconds = -1;
            view.lives = 3;
            if (gameType == GAME_STORY)
            {
            	// story mode has practically unlimited lives
            	view.lives = 9999;
            }
        }
        localTimer = 0l;
        levelFinished = false;
        gameOver = false;
        actualLevel = 0;
        // Tells the view how many levels remain at this difficulty, here the whole list.
        view.levelsToGo = levelsToGo.length - actualLevel;
    }

    /**
     * Rebuilds a session from the preference keys written by saveProgress, using the story prefix
     * when the intent's type is story. The level stat string is applied only when the saved
     * VERSION is "1.2", which saveProgress always writes, so older saves reload the level without
     * its in-progress state. The intent's type only picks the key prefix; the saved GAME_TYPE
     * replaces it at the end.
     */
    private void resumeGame()
    {
        gameType = getIntent().getIntExtra("type", GAME_SPRINT);
        String prefix = "";
        if (gameType == GAME_STORY) {
        	prefix = Constants.STORY_PREFIX;
        }
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        parseLevelsToGo(sp.getString(prefix+Constants.GENERATED_LEVELS, null));
        if (levelsToGo == null)
        {
            // parseLevelsToGo has already closed the activity, so there is no level to load.
            return;
        }
        actualLevel = sp.getInt(prefix+Constants.ACTUAL_LEVEL, 0);
        score = sp.getInt(prefix+Constants.SCORE, 0);
        // training is static and may still hold a value from an earlier session, so it is reloaded
        // here from the save.
        training = sp.getBoolean(prefix+Constants.TRAINING, false);
        view.score = score;

        byte[] data = lmanager.loadLevel(sp.getInt(prefix+Constants.DIFF, 0), sp.getInt(prefix+Constants.LEVEL, 0));
        if (data == null)
        {
            Toast.makeText(this, R.string.no_such_level, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            Level l = new Level();
            if (sp.getString(prefix+Constants.VERSION, "1.1.1").equals("1.2"))
            {
                l.initialize(data, sp.getInt(prefix+Constants.DIFF, 0), sp.getInt(prefix+Constants.LEVEL, 0),
                        sp.getString(prefix+Constants.LEVEL_STAT, null));
            }
            else
            {
                l.initialize(data, sp.getInt(prefix+Constants.DIFF, 0), sp.getInt(prefix+Constants.LEVEL, 0), null);
            }
            view.setActualLevel(l);
            // If no saved minutes exist the clock gets the full allowance of 2^diff minutes, for
            // example 4 minutes at difficulty 2.
            view.minutes = sp.getInt(prefix+Constants.MINUTES, (int) Math.pow(2, sp.getInt(prefix+Constants.DIFF, 0)));
            view.seconds = sp.getInt(prefix+Constants.SECONDS, 0);
            view.lives = sp.getInt(prefix+Constants.LIVES, 3);
            view.levelsToGo = levelsToGo.length - actualLevel;
        }
        localTimer = 0l;
        levelFinished = false;
        gameOver = false;
        // The saved game type wins over the intent's, so the correct mode rules after resume even
        // if the intent said otherwise.
        gameType = sp.getInt(prefix+Constants.GAME_TYPE, GAME_SPRINT);
        if (gameType == GAME_STORY) {
        	// story mode has practically unlimited lives
        	view.lives = 9999;
        }
    }

    /**
     * Parses the semicolon-separated list written by getGeneratedLevels. String.split drops
     * trailing empty strings, so "3;7;" gives [3, 7]. A null string means nothing was saved: the
     * activity shows a toast, marks the game over and closes, leaving levelsToGo unset.
     */
    private void parseLevelsToGo(String toGo)
    {
        if (toGo == null)
        {
            Toast.makeText(this, R.string.resume_error, Toast.LENGTH_SHORT).show();
            gameOver = true;
            finish();
        }
        else
        {
            String[] exploded = toGo.split(";");
            levelsToGo = new Integer[exploded.length];
            for (int i = 0; i < exploded.length; i++)
            {
                levelsToGo[i] = Integer.parseInt(exploded[i]);
            }
        }
    }

    /**
     * Applies one navigation action, then loads levelsToGo[actualLevel] at the resulting
     * difficulty into the view, carrying the score over. LEVELUP past the end of the list moves to
     * the next difficulty with a new list, or ends the game at the top one. Any load that returns
     * null or throws, such as a difficulty or index out of range after the free DIFFUP/DIFFDOWN
     * buttons, only shows a toast and keeps the current level.
     */
    private void next(int act)
    {
        byte[] data;
        int diff = view.actualLevel.difficulty;
        // Timed modes stop after difficulty 4 and story mode after 5; reaching the end of the list
        // at that difficulty finishes the game.
        int maxDiff = 4;
        if (gameType == GAME_STORY) {
        	// story mode has one more difficulty
        	maxDiff += 1;
        }
        // A new or reloaded level always clears the lost-life state so the clock can run again.
        lostLife = false;
        switch (act)
        {
        case ACTION_LEVELUP:
            if (actualLevel + 1 < levelsToGo.length)
            {
                actualLevel++;
            }
            else
            {
                if (diff >= maxDiff)
                {
                    gameOver = true;
                    gameFinished = true;
                    if (!training)
                    {
                    	// Each remaining life is worth 10000 points, so finishing with 3 lives
                    	// adds 30000; training games get no bonus.
                    	score += view.lives * 10000;
                    }
                    // Lives drop to zero and no level is loaded, leaving the game-over state for
                    // the view to act on.
                    view.lives = 0;
                    return;
                }
                actualLevel = 0;
                // Example: in a run game at difficulty 1 with actualLevel 7 of 8, the index wraps
                // to 0 and 8 fresh levels are drawn at difficulty 2.
                diff = diff + 1;
                if (gameType == GAME_STORY)
                {
                	generateAllLevels(diff, 0);
                }
                else
                {
                	// The new list keeps the current list's length, so each difficulty has as many
                	// levels as the first one.
                	generateRandomLevels(levelsToGo.length, diff);
                }
            }
            break;
        case ACTION_LEVELDOWN:
            // Stops at the first entry; it never moves to the previous difficulty.
            if (actualLevel != 0) actualLevel--;
            break;
        case ACTION_DIFFUP:
            // Only the difficulty changes; the same list index is loaded at the new difficulty.
            diff = diff + 1;
            break;
        case ACTION_DIFFDOWN:
            diff = diff - 1;
            break;
        default:
        }
        try
        {
            data = lmanager.loadLevel(diff, levelsToGo[actualLevel]);
            if (data != null)
            {
                Level l = new Level();
                l.initialize(data, diff, levelsToGo[actualLevel], null);
                view.setNewLevel(l, score);
            }
            else
            {
                Toast.makeText(this, R.string.no_such_level, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.no_such_level, Toast.LENGTH_SHORT).show();
        }
        // Clears the score-added marker so the next finished level can add its time bonus again.
        removeScoreFlag();
    }

    /**
     * Stops drawing, saves progress and then finishes the activity, so leaving the screen ends it
     * and any return goes through the saved state.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            // Errors while stopping the drawing thread are ignored so that saveProgress below
            // still runs.
            view.drawingThread._draw = false;
            view.drawingThread.setRunning(false);
        }
        catch (Exception be)
        {
        }
        saveProgress();
        if (Prefs.isShakeAllowed(this))
        {
            view.unregisterShaker();
        }
        
        cleanup();
    }

    /**
     * Serializes levelsToGo as numbers each followed by a semicolon, for example [3, 7] becomes
     * "3;7;", the form parseLevelsToGo reads back.
     */
    private String getGeneratedLevels()
    {
        String ret = "";
        for (Integer i : levelsToGo)
        {
            ret += i + ";";
        }
        return ret;
    }

    /**
     * Called with a running time value; counts the clock down one second each time more than 1000
     * units pass since the last tick. At 0:00 it takes a life once, guarded by lostLife, or ends
     * the game when only one life is left. The clock is frozen while a level is finished, a life
     * is lost, or in training. In the last 30 seconds each tick vibrates and plays a tick sound if
     * allowed.
     */
    public void updateTimer(long time)
    {
        // The zero check comes first so an expired clock is handled even while it would otherwise
        // be frozen; lostLife keeps it from firing twice.
        if (view.minutes == 0 && view.seconds == 0 && !lostLife)
        {
            // With one life left nothing is deducted; the game simply ends.
            if (view.lives > 1)
            {
                view.lives--;
                lostLife = true;
                if (Prefs.isVibrateAllowed(this))
                {
                    notif.vibrate = longerVibes;

                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The notification id is fixed, so each notify replaces the previous one and
                    // only serves to trigger the vibration.
                    nm.notify(R.string.app_name, notif);
                    notif.vibrate = shortVibes;
                }
            }
            else
            {
                gameOver = true;
            }

        }
        else if (levelFinished || lostLife || training)
        {
        } // zastav cas
        else if (time > localTimer + 1000)
        {
            localTimer = time;
            // When seconds is 0 a minute is borrowed, for example 2:00 becomes 1:59; the warning
            // checks only run on the other branch, so they start from 0:29.
            if (view.seconds == 0)
            {
                view.minutes--;
                view.seconds = 59;
            }
            else
            {
                view.seconds--;
                if (Prefs.isVibrateAllowed(this) && view.minutes == 0 && view.seconds < 30)
                {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.notify(R.string.app_name, notif);
                }
                if (Prefs.isSoundAllowed(this) && view.minutes == 0 && view.seconds < 30)
                {
                    playSound(SOUND_ROUND_TICK);
                }
            }
        }
    }

    /**
     * Stops the drawing thread, ignoring any error, and closes the activity; called at the end of
     * onPause.
     */
    private void cleanup() {
    	try {
    		view.drawingThread.setRunning(false);
    	} catch (Exception e) {}
    	
    	finish();
    }
    
    /**
     * In timed modes freezes the clock, adds the remaining time to the score once, signals the
     * finish, and fills the in-layout dialog with the new score and a single OK button. Story mode
     * goes to its own dialog with ratings and records.
     */
    public void showLevelFinishedDialog()
    {
        if (gameType == GAME_STORY) {
        	showLevelFinishedStoryDialog();
        } else {
	        levelFinished = true;
	
	        // This must run before the message text is built so the shown score already includes
	        // the time bonus.
	        addScoreFlag();
	        if (Prefs.isVibrateAllowed(this))
	        {
	            notif.vibrate = levelVibes;
	
	            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            nm.notify(R.string.app_name, notif);
	            notif.vibrate = shortVibes;
	        }
	        if (Prefs.isSoundAllowed(this))
	        {
	            playSound(SOUND_LEVEL_FINISH);
	        }
	
	        ((TextView) findViewById(R.id.t_title)).setText(R.string.congratulations);
	        ((TextView) findViewById(R.id.t_message)).setText(getString(R.string.level_completed, score));
	        ((Button) findViewById(R.id.b_ok)).setText(R.string.ok);
	        findViewById(R.id.b_cancel).setVisibility(View.GONE);
	        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
	        {
	            // Loads the next level before refreshing the remaining count, since next() may
	            // change actualLevel or the whole list.
	            public void onClick(View v)
	            {
	                showDialog(false);
	                next(ACTION_LEVELUP);
	                view.levelsToGo = levelsToGo.length - actualLevel;
	                levelFinished = false;
	                view.drawingThread._draw = true;
	                if (gameType == GAME_STORY)
	                {
	                	score = 0;
	                	view.score = 0;
	                }
	            }
	        });
	        showDialog(true);
	        // Saved after the bonus is added so a pause while the dialog is open keeps the raised
	        // score and the score-added marker.
	        saveProgress();
        }
    }

    /**
     * Shown when the clock ran out and a life was taken; the dialog offers moving to the next
     * level or an extra-time retry of the current level. Both buttons clear lostLife and
     * levelFinished so the clock can run again.
     */
    public void showLifeLostDialog()
    {
        if (Prefs.isVibrateAllowed(this))
        {
            notif.vibrate = longerVibes;

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.string.app_name, notif);
            notif.vibrate = shortVibes;
        }
        if (Prefs.isSoundAllowed(this))
        {
            playSound(SOUND_LOST_LIFE);
        }
        ((TextView) findViewById(R.id.t_title)).setText(R.string.oh_no);
        // Story mode has effectively unlimited lives, so its message does not show a count.
        if (GameActivity.GAME_STORY == getGameType()) {
        	((TextView) findViewById(R.id.t_message)).setText(R.string.lost_life_story);
        } else {
        	((TextView) findViewById(R.id.t_message)).setText(getString(R.string.lost_life, view.lives));
        }
        ((Button) findViewById(R.id.b_ok)).setText(R.string.next_level);
        ((Button) findViewById(R.id.b_cancel)).setText(R.string.extra_time);
        findViewById(R.id.b_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.b_cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                next(ACTION_LEVELUP);
                levelFinished = false;
                lostLife = false;
                view.levelsToGo = levelsToGo.length - actualLevel;
                view.drawingThread._draw = true;
            }
        });
        findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                extraTime();
                levelFinished = false;
                lostLife = false;
                view.drawingThread._draw = true;
            }
        });
        showDialog(true);
    }

    /**
     * Refills the clock to the full allowance of 2^difficulty minutes, for example 1 minute at
     * difficulty 0 and 8 minutes at difficulty 3, and resets the view's own finish and lost-life
     * flags.
     */
    private void extraTime()
    {
        view.minutes = (int) Math.pow(2, view.actualLevel.difficulty);
        view.seconds = 0;
        view.levelFinished = false;
        view.lostLifeMsgSent = false;
    }

    /**
     * Ends the session and shows the final score, with the winning title only when gameFinished is
     * set. OK opens the name-and-upload dialog; the other button stores the score locally under
     * the saved player name and closes.
     */
    public void showGameOverDialog()
    {
        // Setting gameOver before anything else makes saveProgress store a difficulty of -1 if the
        // activity pauses now.
        gameOver = true;
        if (Prefs.isVibrateAllowed(this))
        {
            notif.vibrate = levelVibes;

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.string.app_name, notif);
            notif.vibrate = shortVibes;
        }
        if (Prefs.isSoundAllowed(this))
        {
            playSound(SOUND_GAME_OVER);
        }

        if (gameFinished) {
            ((TextView) findViewById(R.id.t_title)).setText(R.string.congratulations);
            ((TextView) findViewById(R.id.t_message)).setText(getString(R.string.game_over_text, 
            		getString(R.string.game_win), score));
        } else {
            ((TextView) findViewById(R.id.t_title)).setText(R.string.game_over);
            ((TextView) findViewById(R.id.t_message)).setText(getString(R.string.game_over_text, 
            		"", score));
        }
        ((Button) findViewById(R.id.b_ok)).setText(R.string.ok);
        ((Button) findViewById(R.id.b_cancel)).setText(R.string.no);
        findViewById(R.id.b_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.b_cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                showScoreUploadDialog();
            }
        });
        findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                // The boolean passed here is false, the same value postData uses when a network is
                // present.
                HighscoreActivity.insertScoreTodatabase(GameActivity.this, gameType, score,
                        Prefs.getPlayerName(getApplicationContext()), false, System.currentTimeMillis());
                finish();
            }
        });
        showDialog(true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the analytics session opened in onStart; errors from the view's cleanup are
        // ignored so the activity can still stop.
        FlurryAgent.onEndSession(this);
        try {
        	
        	view.cleanup();
        	
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Records the score in the local database, with the boolean argument true when there is no
     * active network and false otherwise. With a network and the use_server resource enabled it
     * also posts the score on a background thread. The "when" field is read again there, so it can
     * differ slightly from the local insert time.
     */
    public void postData(final int gametype, final int score, final String playername, final Context context)
    {
        ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMan.getActiveNetworkInfo();
        // A null active network counts as offline; the score is still saved locally, so it is not
        // lost.
        if (ni == null)
        {
            Toast.makeText(this, getString(R.string.network_off), Toast.LENGTH_LONG).show();
            HighscoreActivity.insertScoreTodatabase(this, gametype, score, playername, true, System.currentTimeMillis());
        }
        else
        {
        	HighscoreActivity.insertScoreTodatabase(this, gametype, score, playername, false, System.currentTimeMillis());
        	
        	if (getResources().getBoolean(R.bool.use_server))
        	{
	            // The network call runs off the UI thread and reports back only through handler,
	            // where arg1 is MSG_NO_NETWORK on failure, MSG_INSERT when the body is exactly "0",
	            // and MSG_DB_ERROR for any other reply.
	            new Thread(new Runnable()
	            {
	                public void run()
	                {
	                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
	                    HttpClient httpclient = new DefaultHttpClient();
	                    HttpPost httppost = new HttpPost(getResources().getString(R.string.url_game_post_score));
	                    // The socket read timeout is 40000 ms, so a stalled server makes the
	                    // thread report MSG_NO_NETWORK after at most that wait per read.
	                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
	                    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
	                    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
	                    nameValuePairs.add(new BasicNameValuePair("player", playername));
	                    nameValuePairs.add(new BasicNameValuePair("gametype", gametype + ""));
	                    nameValuePairs.add(new BasicNameValuePair("score", score + ""));
	                    nameValuePairs.add(new BasicNameValuePair("when", System.currentTimeMillis() + ""));
	                    nameValuePairs.add(new BasicNameValuePair("andrid", AboutActivity.getAndroidId(context)));
	    
	                    String responseText;
	    
	                    try
	                    {
	                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	                        HttpResponse response = httpclient.execute(httppost);
	                        InputStream is = response.getEntity().getContent();
	                        BufferedInputStream bis = new BufferedInputStream(is);
	                        ByteArrayBuffer baf = new ByteArrayBuffer(1);
	    
	                        int current = 0;
	                        // The body is read one byte at a time into a growing buffer until end
	                        // of stream.
	                        while ((current = bis.read()) != -1)
	                        {
	                            baf.append((byte) current);
	                        }
	    
	                        // The bytes are decoded with the platform default charset before being
	                        // compared with "0".
	                        responseText = new String(baf.toByteArray());
	                    }
	                    catch (Exception e)
	                    {
	                        Message msg = Message.obtain();
	                        msg.arg1 = Constants.MSG_NO_NETWORK;
	                        handler.sendMessageDelayed(msg, 50);
	                        return;
	                    }
	    
	                    Message msg = Message.obtain();
	                    if ("0".equals(responseText))
	                    {
	                        msg.arg1 = Constants.MSG_INSERT;
	                    }
	                    else
	                    {
	                        msg.arg1 = Constants.MSG_DB_ERROR;
	                    }

	                    handler.sendMessageDelayed(msg, 50);
	                }
	            }).start();
        	} // if server enabled
        }
    }

    /**
     * Shows a full-screen dialog prefilled with the saved player name. OK does nothing while the
     * name is empty; otherwise it records and uploads the score, optionally opens a share prompt,
     * and closes the game. Cancel only stores the score locally and closes.
     */
    private void showScoreUploadDialog()
    {

        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.score_dialog, null);
        final EditText playername = textEntryView.findViewById(R.id.e_name);
        playername.setText(Prefs.getPlayerName(this));
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        d.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));

        ((Button) textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((Button) textEntryView.findViewById(R.id.b_cancel)).setTypeface(tf);
        ((TextView) textEntryView.findViewById(R.id.t_name)).setTypeface(tf);
        ((CheckBox) textEntryView.findViewById(R.id.ch_share)).setTypeface(tf);


        textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!"".equals(playername.getText().toString()))
                {
                    d.dismiss();
                    postData(gameType, score, playername.getText().toString(), GameActivity.this);
                    CheckBox shareCB = textEntryView.findViewById(R.id.ch_share);
	                if (shareCB.isChecked()) {
	                	String message = getString(R.string.share_message, 
	                			getString(R.string.app_name), score);
	                	Alerts.share(GameActivity.this, getString(R.string.share_title), message);
	                }
                    // finish runs right after postData starts its thread; upload results still
                    // come back through handler.
                    finish();
                }
            }
        });

        textEntryView.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                d.dismiss();
                HighscoreActivity.insertScoreTodatabase(GameActivity.this, gameType, score, playername.getText()
                        .toString(), false, System.currentTimeMillis());
                finish();
            }
        });

        d.show();
    }

    public void playSound(int i)
    {
        soundManager.playSound(i);
    }

    /**
     * Adds the remaining time in seconds to the score at most once per level, for example 1:20
     * left adds 80. The SCORE_ADDED key holds -1 until the bonus is added and the new score
     * afterwards, so showing the finish dialog again adds nothing. Training games never get the
     * bonus.
     */
    private void addScoreFlag()
    {
    	String prefix = "";
    	if (gameType == GAME_STORY) {
    		prefix = Constants.STORY_PREFIX;
    	}
    	if (!training)
    	{
	        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        if (sp.getInt(prefix+Constants.SCORE_ADDED, -1) == -1)
	        {
	            score += (view.minutes * 60 + (view.seconds));
	            SharedPreferences.Editor editor = sp.edit();
	            editor.putInt(prefix+Constants.SCORE_ADDED, score);
	            editor.commit();
	        }
    	}
    }

    /**
     * Resets SCORE_ADDED to -1, in the story or timed key set, so the next finished level may add
     * its bonus; called after every next().
     */
    private void removeScoreFlag()
    {
    	String prefix = "";
    	if (gameType == GAME_STORY) {
    		prefix = Constants.STORY_PREFIX;
    	}
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(prefix+Constants.SCORE_ADDED, -1);
        editor.commit();
    }

    /**
     * Explains training mode in a dialog that cannot be dismissed by back or outside touches; only
     * its OK button closes it.
     */
    private void showTrainingDialog() {
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog, null);
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        d.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));

        ((Button) textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView) textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView) textEntryView.findViewById(R.id.t_message)).setTypeface(tf);

        ((TextView) textEntryView.findViewById(R.id.t_title)).setText(R.string.training);
        ((TextView) textEntryView.findViewById(R.id.t_message)).setText(R.string.training_note);
        
        (textEntryView.findViewById(R.id.b_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
        	
        });

        d.setCancelable(false);
        d.show();
    	
    }

    /**
     * Warns about low memory and, once confirmed, closes the activity; it must run on the UI
     * thread, which is why handleShutdownDialog goes through handler.
     */
    private void showShutdownDialog() {

        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(R.string.warning);
        d.setMessage(getString(R.string.out_of_memory));
        d.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.gc();
				finish();
			}
        });
        d.setCancelable(false);
        d.show();
    	
    }
    /**
     * Can be called off the UI thread. It posts MSG_SHUTDOWN so the dialog is built by handler.
     */
    public void handleShutdownDialog() {
    	Message msg = Message.obtain();
    	msg.arg1 = Constants.MSG_SHUTDOWN;
    	handler.sendMessage(msg);
    }

    /**
     * Created with the activity on the UI thread, so toasts and dialogs requested from other
     * threads (upload results, handleShutdownDialog's MSG_SHUTDOWN) appear there.
     */
    private Handler handler = new Handler()
    {
        // Any arg1 value not listed below is ignored.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
            case Constants.MSG_NO_NETWORK:
                Toast.makeText(GameActivity.this, R.string.network_problems, Toast.LENGTH_LONG).show();
                break;
            case Constants.MSG_INSERT:
                Toast.makeText(GameActivity.this, R.string.sucess_insert, Toast.LENGTH_LONG).show();
                break;
            case Constants.MSG_DB_ERROR:
                Toast.makeText(GameActivity.this, R.string.db_error, Toast.LENGTH_LONG).show();
                break;
            case Constants.MSG_SHUTDOWN:
            	showShutdownDialog();
            	break;
            }
        }
    };

    /**
     * Writes the full session state under the story or timed key set so resumeGame can rebuild it.
     * A finished game stores difficulty -1 instead of the current one. VERSION is always written
     * as "1.2", which is what makes resumeGame restore the level stat string.
     */
    private void saveProgress()
    {
    	String prefix = "";
    	if (gameType == GAME_STORY) {
    		prefix = Constants.STORY_PREFIX;
    	}
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (gameOver) editor.putInt(prefix+Constants.DIFF, -1);
        else editor.putInt(prefix+Constants.DIFF, view.actualLevel.difficulty);
        editor.putInt(prefix+Constants.LEVEL, view.actualLevel.level);
        editor.putInt(prefix+Constants.SCORE, score);
        editor.putString(prefix+Constants.LEVEL_STAT, view.getLevelState());
        editor.putInt(prefix+Constants.MINUTES, view.minutes);
        editor.putInt(prefix+Constants.SECONDS, view.seconds);
        // When the clock expired and a life was already taken but not yet resolved, the saved
        // lives get that life back. The saved clock is still 0:00, so on resume updateTimer takes
        // it again and only one life is lost.
        if (lostLife && view.minutes == 0 && view.seconds == 0)
        {
            editor.putInt(prefix+Constants.LIVES, view.lives+1);
        }
        else
        {
            editor.putInt(prefix+Constants.LIVES, view.lives);
        }
        editor.putBoolean(prefix+Constants.GAME_OVER, gameOver);
        editor.putInt(prefix+Constants.ACTUAL_LEVEL, actualLevel);
        editor.putInt(prefix+Constants.GAME_TYPE, gameType);
        editor.putString(prefix+Constants.GENERATED_LEVELS, getGeneratedLevels());
        editor.putBoolean(prefix+Constants.BUTTON_PRESSED, false);
        editor.putString(prefix+Constants.VERSION, "1.2");
        editor.putBoolean(prefix+Constants.TRAINING, training);
        editor.commit();
    }

    /**
     * Binds all five navigation buttons to the shared listener below.
     */
    private void setListeners()
    {
        findViewById(R.id.b_next_diff).setOnClickListener(listener);
        findViewById(R.id.b_next_level).setOnClickListener(listener);
        findViewById(R.id.b_prev_diff).setOnClickListener(listener);
        findViewById(R.id.b_prev_level).setOnClickListener(listener);
        findViewById(R.id.b_exit).setOnClickListener(listener);
    }

    /**
     * Runs the matching next() action, or closes on exit, then always refreshes the view's
     * remaining-level count because any action may have moved actualLevel.
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.b_next_diff:
                next(ACTION_DIFFUP);
                break;
            case R.id.b_next_level:
                next(ACTION_LEVELUP);
                break;
            case R.id.b_prev_diff:
                next(ACTION_DIFFDOWN);
                break;
            case R.id.b_prev_level:
                next(ACTION_LEVELDOWN);
                break;
            case R.id.b_exit:
                finish();
                break;
            }
            view.levelsToGo = levelsToGo.length - actualLevel;
        }
    };

    /**
     * Shows or hides the in-layout dialog panel and tells the view, so the panel and the view
     * always agree about whether a dialog is open.
     */
    private void showDialog(boolean b)
    {
        if (!b)
        {
            findViewById(R.id.dialog).setVisibility(View.GONE);
            view.setDialogVisible(false);
        }
        else
        {
            findViewById(R.id.dialog).setVisibility(View.VISIBLE);
            view.setDialogVisible(true);
        }
    }

    /**
     * Loads the typeface named by the font string resource and applies it to the dialog panel's
     * title, message and both buttons.
     */
    private void setFonts()
    {
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((TextView) findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView) findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView) findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView) findViewById(R.id.b_cancel)).setTypeface(tf);
    }

    /**
     * Fills levelsToGo with every level from fromLevel to MAXLEVELS[diff] in order and resets
     * actualLevel. For example with a maximum of 9 and fromLevel 3 the list is [3, 4, 5, 6, 7, 8,
     * 9], 7 entries.
     */
    private void generateAllLevels(int diff, int fromLevel) {
        int max = LevelManager.MAXLEVELS[diff];
        levelsToGo = new Integer[max + 1 - fromLevel];
        Log.i(Constants.tag, "from level: " + fromLevel + ", levelsToGo: " + levelsToGo.length);
        int position = 0;
        for (int i = fromLevel; i < (max + 1); i++)
        {
            levelsToGo[position] = i;
            position++;
        }
        actualLevel = 0;
        // Restores the default vibration pattern, as generateRandomLevels does.
        notif.vibrate = shortVibes;
        
    }

    /**
     * Full allowance for the difficulty in seconds minus ticks. Given the remaining seconds it
     * returns the time used, for example at difficulty 1 with 45 seconds left: 120 - 45 = 75.
     */
    private int getTime(int ticks) {
    	return (int)(Math.pow(2,view.actualLevel.difficulty) * 60) - ticks;
    }
    
    /**
     * Splits the allowance into thirds and returns which third the ticks fall in. For example at
     * difficulty 1 a third is 40 seconds, so 45 ticks give ceil(1.125) = 2, 120 give 3 and 0 give
     * 0.
     */
    private int getRating(int ticks) {
    	// rating = ceil(ticks / (2^diff * 60 / 3))
    	Log.d(Constants.tag,
    			"score: "+ticks+", pow: "+ Math.pow(2,view.actualLevel.difficulty) * 60 
    			+ ", pow/3:"+ Math.pow(2,view.actualLevel.difficulty) * 60 / 3);
    	Log.d(Constants.tag, " --- score/(pow/3): "+ 
    			ticks/(Math.pow(2,view.actualLevel.difficulty) * 60 / 3));
    	Log.d(Constants.tag, " --- rounded: "+ 
    			(int)Math.ceil(ticks/(Math.pow(2,view.actualLevel.difficulty) * 60 / 3)));
    			

    	return (int)Math.ceil(ticks/(Math.pow(2,view.actualLevel.difficulty) * 60 / 3));
    }
    
    /**
     * Story version of the level-finished dialog: it freezes the clock, adds the remaining seconds
     * to the zeroed score, stores the level's time and rating, and unlocks the following level.
     * The message shows the time used, prefixed by a record note when it beats the stored time.
     * Next goes on to the following level; Retry reloads the same one.
     */
    private void showLevelFinishedStoryDialog()
    {
        levelFinished = true;

        // Must run before the DB updates, because getTime and getRating read the score this call
        // raises to the remaining seconds.
        addScoreFlag();
        if (Prefs.isVibrateAllowed(this))
        {
            notif.vibrate = levelVibes;

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.string.app_name, notif);
            notif.vibrate = shortVibes;
        }
        if (Prefs.isSoundAllowed(this))
        {
            playSound(SOUND_LEVEL_FINISH);
        }
        // DB.update returns the earlier stored time for this level, which is compared with the new
        // time below.
        int previousTime = DB.update(
        		this, 
        		new LevelStat(
        				view.actualLevel.difficulty, 
        				levelsToGo[actualLevel], 
        				getTime(score),
        				getRating(score)));
        // let's unlock next level
        DB.update(this, new LevelStat(view.actualLevel.difficulty, levelsToGo[actualLevel]+1, 0, 0));

        ((TextView) findViewById(R.id.t_title)).setText(R.string.congratulations);
        // A record needs a strictly lower time; an equal time shows only the formatted time.
        if (previousTime > getTime(score))
        {
            ((TextView) findViewById(R.id.t_message)).setText(getString(R.string.new_record)
            		+"\n"+LevelChooserActivity.getFormattedTime(getTime(score), false));
        }
        else
        {
            ((TextView) findViewById(R.id.t_message)).setText(LevelChooserActivity.getFormattedTime(getTime(score), false));
        }
        ((Button) findViewById(R.id.b_ok)).setText(R.string.next_level);
        ((Button) findViewById(R.id.b_cancel)).setText(R.string.retry);
        
        // The rating image appears only in this dialog; both buttons hide it again.
        findViewById(R.id.i_rating).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.i_rating)).setImageResource(
        		LevelChooserActivity.getRatingResource(getRating(score)));
        
        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                next(ACTION_LEVELUP);
                view.levelsToGo = levelsToGo.length - actualLevel;
                levelFinished = false;
                view.drawingThread._draw = true;
                if (gameType == GAME_STORY)
                {
                	score = 0;
                	view.score = 0;
                }
                findViewById(R.id.i_rating).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(false);
                // ACTION_RETRY reloads the current level at the same difficulty.
                next(ACTION_RETRY);
                view.levelsToGo = levelsToGo.length - actualLevel;
                levelFinished = false;
                view.drawingThread._draw = true;
                if (gameType == GAME_STORY)
                {
                	score = 0;
                	view.score = 0;
                }
                findViewById(R.id.i_rating).setVisibility(View.GONE);
            }
        });
        showDialog(true);
        // Saves after the stats and bonus so a pause while this dialog is open keeps the finished
        // state.
        saveProgress();
    
				}
				
}
