/*
 * Runs the plumbing game's tutorial as one full-screen activity that loads level 0 into a
 * TutorialView and counts down its clock. The activity and the view share state through the view's
 * public fields (welcome, minutes, seconds, lives, firstConnected, disconnected, pathInconsistent,
 * drawingThread._draw) and this class's lostLife and gameOver flags. onStart calls newGame and
 * then shows the welcome dialog. updateTimer does nothing until that dialog's OK button sets
 * view.welcome. Every dialog is modal, and its OK handler changes those shared fields, usually
 * setting _draw so that drawing resumes. The finish and game-over dialogs close the activity; the
 * lost-life dialog leads into the pause dialog, which restarts the clock at 5:00.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.Prefs;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.helper.level.LevelManager;
import sk.dorvaro.plumber.sound.SoundManager;
import sk.dorvaro.plumber.view.TutorialView;

public class TutorialActivity extends Activity
{
    public static final int ACTION_LEVELUP = 1;
    public static final int ACTION_LEVELDOWN = 2;
    public static final int ACTION_DIFFUP = 3;
    public static final int ACTION_DIFFDOWN = 4;

    public static final int GAME_SPRINT = 1;
    public static final int GAME_RUN = 2;
    public static final int GAME_MARATHON = 3;
    public static final int GAME_TUTORIAL = 4;

    /**
     * One Notification is shared by every instance and is posted only to vibrate. Level finish,
     * lost life and game over each swap in a longer pattern, post it, and put shortVibes back
     * straight away, so the per-second low-time warning always uses the short pattern.
     */
    private static Notification notif = new Notification();
    /**
     * Android vibrate arrays alternate off and on durations in milliseconds, starting with a
     * delay: this one waits 10 ms and then vibrates for 50 ms.
     */
    private static final long[] shortVibes = new long[] { 10, 50 };			// for normal vibrates
    private static final long[] longerVibes = new long[] { 10, 200 };
    /**
     * Waits 10 ms, vibrates for 200 ms, pauses 10 ms, vibrates for 100 ms, pauses 10 ms, then
     * vibrates for 50 ms.
     */
    private static final long[] levelVibes = new long[] { 10, 200, 10, 100, 10, 50 }; // for level finish and game over

    private TutorialView view;
    private SoundManager soundManager;

    /**
     * Set by updateTimer when the clock reaches 0:00 while lives remain. It stops the countdown
     * and prevents a second life loss until the pause dialog's OK handler clears it.
     */
    public boolean lostLife;
    /**
     * Set by updateTimer when the clock is at 0:00, lostLife is false and no lives remain; newGame
     * clears it.
     */
    public boolean gameOver;
    /**
     * While true, updateTimer does not count down.
     */
    private boolean levelFinished;

    private LevelManager lmanager;
    /**
     * Only levelFinished adds to the score, adding the remaining seconds: finishing with 1:25 left
     * adds 85.
     */
    private int score;

    // update timeout
    private long localTimer;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android, window features must be requested before setContentView, which is why this
        // comes ahead of the setContentView call further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Makes the hardware volume keys adjust the music stream, which the sound manager's
        // effects play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        lmanager = new LevelManager(this);
        view = new TutorialView(this);

        // Sounds are registered under GameActivity's ids, so playSound must be passed those same
        // ids.
        soundManager = new SoundManager();
        soundManager.initSounds(getBaseContext());
        soundManager.addSound(GameActivity.SOUND_CONNECTED, R.raw.connected);
        soundManager.addSound(GameActivity.SOUND_DISCONNECTED, R.raw.erased);
        soundManager.addSound(GameActivity.SOUND_GAME_OVER, R.raw.lost_life);
        soundManager.addSound(GameActivity.SOUND_LEVEL_FINISH, R.raw.level_finish);
        soundManager.addSound(GameActivity.SOUND_ROUND_TICK, R.raw.round_tick);
        soundManager.addSound(GameActivity.SOUND_LOST_LIFE, R.raw.salka);

        setContentView(view);

        // Puts back the short pattern in case an earlier instance left the static notification
        // holding another one.
        notif.vibrate = shortVibes;

    }


    @Override
    protected void onStart(){
        super.onStart();
        // Starts the analytics session for each visible period; onStop ends it.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, Constants.FLURRYID);
        // Resets the level, lives and flags before the welcome dialog opens. Because the dialog
        // keeps view.welcome false until OK is pressed, the clock cannot start early.
        newGame();
        showWelcomeDialog();
        if (Prefs.isShakeAllowed(this)) {
            view.registerShaker();
        }
    }

    /**
     * Starts new game from level 0, sets score to 0
     */
    private void newGame(){
        // score
        score = 0;
        // Clears the score shown by the view as well as the local total.
        view.score = 0;
        byte[] data;

        // Level 0 is the only tutorial level. A null result means it could not be loaded, so a
        // message is shown and the activity is closed.
        data = lmanager.loadLevel(0, 0);
        if (data == null){
            Toast.makeText(this, R.string.no_such_level, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Level l = new Level();
            l.initialize(data, 0, 0, null);
            view.setActualLevel(l);
            // The tutorial starts with three lives and one level to finish.
            view.lives = 3;
            view.levelsToGo = 1;
        }

        // set level timeout to 0
        localTimer = 0;

        // not a level finished
        levelFinished = false;
        // lostLife is not reset here, so a new game relies on it still being false.
        gameOver = false;
    }

    /**
     * Counts down the level time once per second
     * @param timer current time in milliseconds
     */
    public void updateTimer(long timer){
        // is view ready?
        if (view.welcome){
            // is time up?
            if (view.minutes == 0 && view.seconds == 0 && !lostLife){
                // Takes a life whenever the clock shows 0:00 and lostLife is false. With no lives
                // left it sets gameOver instead, and that repeats on each call because lostLife
                // stays false.
                if (view.lives > 0){
                    view.lives--;
                    lostLife = true;
                } else {
                    gameOver = true;
                }
            } else {

                // level is not finished
                if (!levelFinished && !lostLife) {
                    // and timeout for 1 second
                    if (timer > localTimer + 1000){
                        // Ticks only when more than 1000 ms have passed since the last tick. With
                        // localTimer at 5000, a call at 6000 does nothing and a call at 6001
                        // ticks. Since localTimer starts at 0, the first call usually ticks at
                        // once.
                        localTimer = timer;
                        // Borrows a minute, so 1:00 becomes 0:59. The low-time warnings below do
                        // not run on this borrowing tick.
                        if (view.seconds == 0){
                            view.minutes--;
                            view.seconds = 59;
                        } else {
                            view.seconds--;
                            // Under 30 seconds on the last minute, each tick vibrates with the
                            // short pattern; for example, going from 0:30 to 0:29 triggers the
                            // first warning.
                            if (Prefs.isVibrateAllowed(this)) {
                                if (view.minutes == 0 && view.seconds < 30){
                                    NotificationManager notificationManager =
                                            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                    notificationManager.notify(R.string.app_name, notif);
                                }
                            }

                            // Plays the tick sound on the same ticks as the vibration warning.
                            if (Prefs.isSoundAllowed(this)) {
                            	if (view.minutes == 0 && view.seconds < 30 ){
                            		playSound(GameActivity.SOUND_ROUND_TICK);
                            	}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Level is successfully finished, shows a congratulations dialog and ends the tutorial
     */
    public void levelFinished() {
        // Setting this first stops updateTimer from lowering the clock that the score is read
        // from.
        levelFinished = true;
        // Adds the seconds left on the clock: 2:05 adds 125.
        score += (view.minutes * 60 + view.seconds);

        if (Prefs.isVibrateAllowed(this)) {
            // Swaps in the long level-finish pattern for this one notification and restores the
            // short pattern right after posting it.
            TutorialActivity.notif.vibrate = TutorialActivity.levelVibes;
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(R.string.app_name, TutorialActivity.notif);
            TutorialActivity.notif.vibrate = TutorialActivity.shortVibes;
        }
        if (Prefs.isSoundAllowed(this)) {
            playSound(GameActivity.SOUND_LEVEL_FINISH);
        }

        // start a dialog with congratulations
        LayoutInflater factory = LayoutInflater.from(this);
        // The shared dialog layout is used with its title, message and OK button set for this
        // case.
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        // A translucent full-screen theme keeps the game view visible behind the dialog.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        // Applies the font whose asset path is stored in a string resource to the button and both
        // text views.
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.congratulations);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(getString(R.string.level_completed_tutorial, score));
    	// OK closes the whole tutorial rather than starting another level.
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TutorialActivity.this.finish();
            }
        });
        // A non-cancelable dialog cannot be dismissed with the back key, so the OK handler is the
        // only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows a lost life dialog and allows to continue in a game
     */
    public void showLifeLostDialog(){
        // Swaps in the longer pattern for the lost-life alert and restores the short one right
        // after.
        if (Prefs.isVibrateAllowed(this)) {
            TutorialActivity.notif.vibrate = TutorialActivity.longerVibes;
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(R.string.app_name, TutorialActivity.notif);
            TutorialActivity.notif.vibrate = TutorialActivity.shortVibes;
        }

        if (Prefs.isSoundAllowed(this)) {
        	playSound(GameActivity.SOUND_LOST_LIFE);
        }

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.oh_no);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(getString(R.string.lost_life_tutorial, view.lives));
    	// The message is formatted with view.lives, which updateTimer has already lowered, so it
    	// shows the lives that remain.
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // lostLife stays set while the clock still shows 0:00, so no second life is taken;
                // the pause dialog shown next clears it and resets the clock to 5:00.
                levelFinished = false;
                // Turns drawing back on before the pause dialog is layered on top.
                view.drawPauseButton = true;
                view.drawingThread._draw = true;
                showPauseDialog();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Shows a game over dialog
     */
    public void showGameOverDialog(){
        // Uses the level-finish pattern for game over and restores the short pattern right after.
        if (Prefs.isVibrateAllowed(this)) {
            TutorialActivity.notif.vibrate = TutorialActivity.levelVibes;
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(R.string.app_name, TutorialActivity.notif);
            TutorialActivity.notif.vibrate = TutorialActivity.shortVibes;
        }

        if (Prefs.isSoundAllowed(this)) {
        	playSound(GameActivity.SOUND_GAME_OVER);
        }

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.game_over);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(getString(R.string.game_over_text_tutorial, "", score));
    	// Game over ends the tutorial; no restart is offered.
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TutorialActivity.this.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Shows the multi-page tutorial instructions, applying the game font to each of the seven text
     * views and the button.
     */
    public void showWelcomeDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.tutorial_welcome_dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut01)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut02)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut03)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut04)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut05)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut06)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_tut07)).setTypeface(tf);
    	// Sets view.welcome, which is the gate updateTimer checks, so the countdown starts only
    	// after the instructions are acknowledged.
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                view.welcome = true;
                view.drawingThread._draw = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Praises the first connection. Its OK handler sets firstConnected and resumes drawing.
     */
    public void showConnectedDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.great);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(R.string.connected);
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Records that this dialog has been acknowledged.
                view.firstConnected = true;
                view.drawingThread._draw = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the disconnected message. Its OK handler flags the path as broken and forces the clock
     * to 0:03.
     */
    public void showDisconnectedDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.great);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(R.string.disconnected);
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                view.disconnected = true;
                view.pathInconsistent = true;
                // With the clock at 0:03 and updateTimer still running, it ticks to 0:02, 0:01 and
                // 0:00. The next call then takes a life as if time had run out, provided no lost
                // life is pending and the level is not finished.
                view.minutes = 0;
                view.seconds = 3;
                view.drawingThread._draw = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Like the disconnected dialog, but it leaves view.disconnected untouched. It still flags the
     * path as inconsistent and sets the clock to 0:03, which leads to the same forced life loss.
     */
    public void showInconsistentDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.oh_no);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(R.string.inconsistent);
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                view.pathInconsistent = true;
                view.minutes = 0;
                view.seconds = 3;
                view.drawingThread._draw = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reached from the lost-life OK handler. Its own OK handler restarts the level and the clock.
     */
    public void showPauseDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(textEntryView);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        ((Button)textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
        ((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.tutorial);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(R.string.pause_text);
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                view.drawingThread._draw = true;
                // The clock leaves 0:00 before lostLife is cleared, so the time-up branch in
                // updateTimer does not fire again for the same 0:00 and take a second life.
                view.minutes = 5;
                view.seconds = 0;
                lostLife = false;
                // Resets the view after the clock and flags are set, then turns on its help
                // display.
                view.reset();
                view.showHelp = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onStop() {
        // Ends the analytics session started in onStart.
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Any exception from view cleanup is ignored so that the activity still finishes.
        try {
            view.cleanup();
        } catch (Exception e) {}

        System.gc();
        // Once the activity is no longer visible the tutorial is closed, so returning to it runs
        // onCreate and newGame from scratch.
        finish();
    }

    /**
     * Stop the animation thread
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onStart under the same preference check.
        if (Prefs.isShakeAllowed(this)) {
            view.unregisterShaker();
        }
        // Stops the drawing loop before the activity is paused. The dialogs' OK handlers set _draw
        // again to resume it.
        if (view != null && view.drawingThread != null){
            view.drawingThread._draw = false;
            view.drawingThread.setRunning(false);
        }
    }
    
    /**
     * Delegates to the sound manager, using an id registered in onCreate.
     */
    public void playSound(final int SoundID){
    	soundManager.playSound(SoundID);    	
    }
}
