/*
 * Main menu screen of the game. On creation it sets up the layout, offers to send a stored crash
 * log, and starts background uploads of pending high scores. On each start it opens an analytics
 * session, binds the menu buttons to other screens, applies the custom font and can slide the
 * buttons in. The story and arcade paths both read saved game state from the shared preferences
 * file named by GameActivity.PREFS_NAME to decide whether to offer a resume. Staggered dialog
 * animations go through a Handler that receives the view and animation id in a Message, and the
 * analytics session opened in onStart is closed in onStop.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.ErrorReporter;
import sk.dorvaro.plumber.helper.HighScore;
import sk.dorvaro.plumber.helper.Intents;
import sk.dorvaro.plumber.helper.Prefs;

/**
 * Main menu activity
 */
public class MenuActivity extends Activity {
	
	/**
	 * Static, so one value is shared across the process; it is re-read from Prefs on every
	 * onStart.
	 */
	public static boolean flashingOff;
	/**
	 * Set to true in onCreate. showNewGameDialog reads it to choose between showing the unlocked
	 * marathon label and disabling the marathon button.
	 */
	private static boolean userEnteredValidData;
	/**
	 * Created during activity construction, so it is bound to the main thread's looper and runs
	 * animations there. Each Message from animate carries the target view in obj and an animation
	 * resource id in arg1. A failed animation load is swallowed so the menu keeps working.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				((View) msg.obj).startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, msg.arg1));
			} catch (Exception e) {}
		}
	};
    
	/**
	 * Runs once per activity instance, before onStart, so the crash prompt and score uploads
	 * happen once per creation rather than on every return to the menu.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window feature requests after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		initCrashReporter();
		// Returns at once because each upload runs on its own thread.
		checkScoresToUpload();
		userEnteredValidData = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Flurry is told not to capture uncaught exceptions; crash logs here go through
		// ErrorReporter instead.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, Constants.FLURRYID);
		flashingOff = Prefs.isFlashingOff(this);
		// The same variable is reused for each listener. Rebinding on every onStart is harmless
		// because setOnClickListener replaces any earlier listener.
		OnClickListener oc;
		// Create Options button click listener
		oc = new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intents.PREFERENCES);
				startActivity(i);
			}
		};
		findViewById(R.id.b_options).setOnClickListener(oc);
		// Create Resume button click listener
		oc = new OnClickListener() {
			public void onClick(View v) {
				// Show Continue option if there is one to continue
				SharedPreferences sp = getSharedPreferences(GameActivity.PREFS_NAME, MODE_PRIVATE);
				// A story save counts as unfinished only if a difficulty was stored (not -1) and
				// the game-over flag is explicitly false. A missing game-over key defaults to
				// true, so a save with difficulty 2 but no flag still goes to the level chooser.
				if (sp.getInt(Constants.STORY_PREFIX + Constants.DIFF, -1) != -1
						&& !sp.getBoolean(Constants.STORY_PREFIX + Constants.GAME_OVER, true)) {
					showContinueStoryDialog();
				} else {
					startActivity(new Intent(Intents.CHOOSELEVEL));
				}
			}
		};
		findViewById(R.id.b_resume).setOnClickListener(oc);
		// Create About button click listener
		oc = new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intents.ABOUT);
				startActivity(i);
			}
		};
		findViewById(R.id.b_about).setOnClickListener(oc);
		// Create Highscore button click listener
		oc = new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intents.HIGHSCORES);
				startActivity(i);
			}
		};
		findViewById(R.id.b_highscore).setOnClickListener(oc);
		// Create Facebook button click listener
		oc = new OnClickListener() {
			public void onClick(View view) {
				try {
					// If no installed app can open the URL, startActivity throws; the catch makes
					// the click do nothing instead of crashing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_fb))));
				} catch (Exception e) {}
			}
		};
		findViewById(R.id.b_facebook).setOnClickListener(oc);
		// Create Arcade button click listener
		oc = new OnClickListener() {
			public void onClick(View view) {
				showNewGameDialog();
			}
		};
		findViewById(R.id.b_arcade).setOnClickListener(oc);
		
		// Create Tutorial button click listener
		oc = new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Intents.TUTORIAL));
			}
		};
		findViewById(R.id.b_tutorial).setOnClickListener(oc);
		
		setTitle(getString(R.string.app_name));
		
		setFonts();
		
		// The Facebook button is not animated. Any animation load failure skips the remaining
		// animations.
		if (Prefs.isMenuAnimationAllowed(this)) {
			try {
				findViewById(R.id.b_options).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				findViewById(R.id.b_about).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				findViewById(R.id.b_highscore).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
				findViewById(R.id.b_resume).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
				findViewById(R.id.b_tutorial).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				findViewById(R.id.b_arcade).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds the arcade mode dialog. One Intent is shared by all mode buttons; each button writes
	 * its own "type" extra just before starting it, overwriting any earlier value. Each button
	 * disables itself when clicked, so a second tap before dismissal cannot start a second game.
	 */
	private void showNewGameDialog() {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.new_game_dialog, null);
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// The translucent no-title theme leaves the look entirely to the inflated layout.
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(textEntryView);
		final Intent i = new Intent(Intents.GAME);
		
		// Set custom font on buttons 
		((Button) textEntryView.findViewById(R.id.b_new_sprint)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_new_summer_run)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_marathon)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_cancel)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_training)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_continue)).setTypeface(tf);
		
		// Animate buttons
		if (Prefs.isMenuAnimationAllowed(this)) {
			// Buttons enter in rows from alternating sides, at 0, 50 and 100 ms delays, through
			// the handler.
			animate(textEntryView.findViewById(R.id.b_continue), 0, R.anim.push_left_in);
			animate(textEntryView.findViewById(R.id.b_training), 0, R.anim.push_right_in);
			animate(textEntryView.findViewById(R.id.b_new_sprint), 50, R.anim.push_left_in);
			animate(textEntryView.findViewById(R.id.b_new_summer_run), 50, R.anim.push_right_in);
			animate(textEntryView.findViewById(R.id.b_marathon), 100, R.anim.push_left_in);
			animate(textEntryView.findViewById(R.id.b_cancel), 100, R.anim.push_right_in);
		}
		
		SharedPreferences sp = getSharedPreferences(GameActivity.PREFS_NAME, MODE_PRIVATE);
		// Uses the arcade save keys, without STORY_PREFIX, under the same rule as the story check.
		// Without an unfinished game, the continue button is GONE so the layout closes the gap.
		if (sp.getInt(Constants.DIFF, -1) != -1 && !sp.getBoolean(Constants.GAME_OVER, true)) {
			textEntryView.findViewById(R.id.b_continue).setOnClickListener(new OnClickListener() {
				public void onClick(android.view.View view) {
					view.setEnabled(false);
					// Resumes without a "type" extra, unlike the story resume, which passes
					// GAME_STORY.
					startActivity(new Intent(Intents.GAME_RESUME));			
					d.dismiss();
				}
			});
		} else {
			textEntryView.findViewById(R.id.b_continue).setVisibility(View.GONE);
		}
		textEntryView.findViewById(R.id.b_new_sprint).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				i.putExtra("type", GameActivity.GAME_SPRINT);
				startActivity(i);
				d.dismiss();
			}
		});
		textEntryView.findViewById(R.id.b_new_summer_run).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				i.putExtra("type", GameActivity.GAME_RUN);
				startActivity(i);
				d.dismiss();
			}
		});
		
		if (userEnteredValidData) {
			((Button) textEntryView.findViewById(R.id.b_marathon)).setText(R.string.marathon_unlocked);
		} else {
			textEntryView.findViewById(R.id.b_marathon).setEnabled(false);
		}
		textEntryView.findViewById(R.id.b_marathon).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				i.putExtra("type", GameActivity.GAME_MARATHON);
				startActivity(i);
				d.dismiss();
			}
		});
		textEntryView.findViewById(R.id.b_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		textEntryView.findViewById(R.id.b_training).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				i.putExtra("type", GameActivity.GAME_TRAINING);
				startActivity(i);
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Init must run before the error-file check. OK hands the stored log to CheckErrorAndSendMail;
	 * Cancel deletes the stored error files.
	 */
	private void initCrashReporter() {
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		if (reporter.bIsThereAnyErrorFile()) {
			new AlertDialog.Builder(this).setTitle("Send Error Log?").
			setMessage("A previous crash was reported. Would you like to send the developer the error log " +
					"to fix this issue in the future?")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							reporter.CheckErrorAndSendMail(MenuActivity.this);
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							reporter.deleteErrorFiles();
							dialog.dismiss();
						}
					}).show();
		}
	}
	
	/** Try to upload some highscores if there are any to upload */
	private void checkScoresToUpload() {
	    // Calls postData once per pending score, so n pending scores start n threads that may run
	    // concurrently.
	    HighScore[] scores = HighscoreActivity.getHighScoresToUpload(this);
	    for (HighScore s: scores) {
	        postData(s.gametype, s.score, s.player, s.id);
	    }
	}

	/** Upload score to server */
    public void postData(final int gametype, final int score, final String playername, final int id) {
        ConnectivityManager connMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMan.getActiveNetworkInfo();
        // Uploads only when there is an active network and the use_server resource is true.
        // Otherwise nothing happens and updateSendScore is not called for this score.
        if (ni != null && this.getResources().getBoolean(R.bool.use_server)) {
            // The request runs off the main thread because Android forbids blocking network calls
            // on the UI thread.
            new Thread(new Runnable(){
                public void run() {
                    // Only player, gametype and score are sent. The id stays local and is used
                    // only to mark the score after success.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(getResources().getString(R.string.url_game_post_score));
                    
                    // Sets a 40-second socket read timeout; form fields are encoded as UTF-8.
                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
    
                    nameValuePairs.add(new BasicNameValuePair("player", playername));
                    nameValuePairs.add(new BasicNameValuePair("gametype", "" + gametype));
                    nameValuePairs.add(new BasicNameValuePair("score", "" + score));
    
                    String responseText;
                    try {
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                        HttpResponse response = httpclient.execute(httppost);
                        InputStream is = response.getEntity().getContent();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // Starts at capacity 1 and grows as the response is appended one byte at a
                        // time.
                        ByteArrayBuffer baf = new ByteArrayBuffer(1);
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        // Decodes with the platform default charset.
                        responseText = new String(baf.toByteArray());
                    } catch (Exception e) {
                        // Any failure, whether in encoding, the network or reading, ends the
                        // thread silently and leaves the score unmarked.
                        return;
                    }
                    // Server answers "0" when the score was stored
                    if ("0".equals(responseText)) {
                        // Runs on the upload thread, not the main thread.
                        HighscoreActivity.updateSendScore(MenuActivity.this, id);
                    }
                }
            }).start();
        }
    }
	
	/**
	 * Ends the Flurry session that onStart opened, keeping the calls paired.
	 */
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/** Set font of menu buttons */
	private void setFonts () {
		// Loads the font asset, whose path comes from a string resource, on every call, so each
		// onStart creates a new Typeface.
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		((Button) findViewById(R.id.b_resume)).setTypeface(tf);
		((Button) findViewById(R.id.b_arcade)).setTypeface(tf);
		((Button) findViewById(R.id.b_tutorial)).setTypeface(tf);
	}

	/**
	 * Dialog showing option to continue uncompleted story
	 * or choose new level
	 */
	public void showContinueStoryDialog() {
		// Reuses the generic dialog layout, filling in its title, message and button texts here.
		// The cancel button is made visible explicitly. OK dismisses and resumes the story game,
		// passing GAME_STORY; cancel dismisses and opens the level chooser.
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(textEntryView);
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		((Button) textEntryView.findViewById(R.id.b_ok)).setTypeface(tf);
		((Button) textEntryView.findViewById(R.id.b_cancel)).setTypeface(tf);
		((TextView)textEntryView.findViewById(R.id.t_title)).setTypeface(tf);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setTypeface(tf);
		((TextView)textEntryView.findViewById(R.id.t_title)).setText(R.string.menu_choose);
    	((TextView)textEntryView.findViewById(R.id.t_message)).setText(R.string.continue_select);
    	((Button)textEntryView.findViewById(R.id.b_ok)).setText(R.string.menu_continue);
    	((Button)textEntryView.findViewById(R.id.b_cancel)).setText(R.string.menu_choose);
    	textEntryView.findViewById(R.id.b_cancel).setVisibility(View.VISIBLE);
    	textEntryView.findViewById(R.id.b_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				Intent startLevelIntent = new Intent(Intents.GAME_RESUME);
				startLevelIntent.putExtra("type", GameActivity.GAME_STORY);
				startActivity(startLevelIntent);
			}
		});
    	textEntryView.findViewById(R.id.b_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				startActivity(new Intent(Intents.CHOOSELEVEL));
			}
		});
    	d.show();
	}
	
	/**
	 * Takes a Message from the shared pool and delivers it to the handler after timeout
	 * milliseconds. The view is held by the queued message until then.
	 */
	private void animate(View view, long timeout, int animationID) {
		Message msg = Message.obtain();
		msg.obj = view;
		msg.arg1 = animationID;
		handler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * Only calls super; the analytics session is ended in onStop, not here.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
}
