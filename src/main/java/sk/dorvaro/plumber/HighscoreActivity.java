/*
 * Shows score tables in a WebView. Local rows come from the SQLite table scores210. When a network
 * is active and the use_server resource is true, a remote list is also fetched by HTTP POST on a
 * worker thread. The static helpers open the database on each call and close it before returning:
 * inserts flag rows with send, getHighScoresToUpload lists the flagged rows, and updateSendScore
 * clears the flag by id. getWebScores is called from onStart and from the spinner listener; the
 * worker hands the finished page to handler, and getScoresRun blocks a second fetch until the
 * handler has run.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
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

import sk.dorvaro.plumber.helper.Alerts;
import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.HighScore;
import sk.dorvaro.plumber.helper.Prefs;

/**
 * Shows local or global highscores
 */
public class HighscoreActivity extends Activity {
	private WebView webview;
	/**
	 * Set true only on the network path of getWebScores and cleared in handleMessage, so while a
	 * request is in flight every further getWebScores call does nothing.
	 */
	private boolean getScoresRun = false;
	/**
	 * The handler is created with the activity, so handleMessage runs on the UI thread. The worker
	 * thread reports through it instead of touching the WebView itself. arg1 is MSG_NO_NETWORK for a
	 * network error, MSG_DB_ERROR for a database error and MSG_SCORE_READ when msg.obj holds a
	 * finished page.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case Constants.MSG_NO_NETWORK:
					Alerts.showOKDialog(HighscoreActivity.this, R.string.warning, R.string.network_problems, android.R.string.ok);
					setProgressBarIndeterminateVisibility(false);
					break;
				case Constants.MSG_DB_ERROR:
					Alerts.showOKDialog(HighscoreActivity.this, R.string.warning, R.string.db_error, android.R.string.ok);
					setProgressBarIndeterminateVisibility(false);
					break;
				case Constants.MSG_SCORE_READ:
					webview.loadDataWithBaseURL("highscores.html", (String) msg.obj, "text/html", "UTF-8", "highscores.htm");
					setProgressBarIndeterminateVisibility(false);
					break;
			}
			// Cleared for every message, even one whose arg1 matches no case, so the next spinner
			// change can fetch again.
			getScoresRun = false;
		}
	};
	private AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// Both spinners are read whichever one fired, so either change saves the full pair;
			// only the game position goes on to getWebScores.
			int gameType = ((Spinner) findViewById(R.id.s_game)).getSelectedItemPosition();
			int periodType = ((Spinner) findViewById(R.id.s_period)).getSelectedItemPosition();
			Prefs.setLastGametype(HighscoreActivity.this, gameType);
			Prefs.setLastPeriod(HighscoreActivity.this, periodType);
			// Spinner positions are zero-based, and the game type stored in the table is one
			// higher, so position 0 queries gametype 1.
			getWebScores(gameType);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Read highscores from local database
	 */
	public static HighScore[] getLocalHighScores(Context ctx, int gametype, int howMany, long from, long to) {
		SQLiteDatabase myDB = null;
		HighScore[] scores = null;
		try {
			myDB = ctx.openOrCreateDatabase(Constants.DATABASE_NAME, Context.MODE_PRIVATE, null);
			// Both time bounds are inclusive and rows come highest score first; LIMIT caps the row
			// count at howMany.
			String query = "SELECT * FROM scores210 WHERE gametype = " + gametype + " AND whena <= " + to + " AND whena >= " + from + " ORDER BY score DESC LIMIT " + howMany;
			Cursor c = myDB.rawQuery(query, null);
			int playerCol = c.getColumnIndex("player");
			int scoreCol = c.getColumnIndex("score");
			c.moveToFirst();
			if (c != null && c.getCount() > 0) {
				// Sizes the array as the smaller of row count and howMany; for howMany 10 with 3
				// matching rows it gets 3 slots.
				if (c.getCount() < howMany) {
					scores = new HighScore[c.getCount()];
				} else {
					scores = new HighScore[howMany];
				}
				int i = 0;
				do {
					String playername = c.getString(playerCol);
					int score = c.getInt(scoreCol);
					// The stored time is not read, so each score carries when 0 and the requested
					// gametype.
					scores[i] = new HighScore(gametype, playername, score, 0);
					i++;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e(Constants.tag, "Error", e);
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
		// Null when no row matches or any step throws; getFormattedLocalScores checks for this
		// before building the table.
		return scores;
	}

	/**
	 * Read local scores which should be uploaded to global highscore database
	 */
	public static HighScore[] getHighScoresToUpload(Context ctx) {
		SQLiteDatabase myDB = null;
		HighScore[] scores = null;
		Cursor c = null;
		try {
			myDB = ctx.openOrCreateDatabase(Constants.DATABASE_NAME, Context.MODE_PRIVATE, null);
			// Creating the table first lets the select run on a database that has never stored a
			// score.
			createTable(myDB);
			// Rows inserted with send true hold 1 here until updateSendScore sets 0.
			c = myDB.rawQuery("SELECT * FROM scores210 WHERE send = 1 ", null);
			if (c != null) {
				int playerCol = c.getColumnIndex("player");
				int scoreCol = c.getColumnIndex("score");
				int gameTypeCol = c.getColumnIndex("gametype");
				int whenCol = c.getColumnIndex("whena");
				int idCol = c.getColumnIndex("id");
				c.moveToFirst();
				// One slot per pending row, in cursor order.
				scores = new HighScore[c.getCount()];
				int i = 0;
				do {
					String playername = c.getString(playerCol);
					int score = c.getInt(scoreCol);
					int gametype = c.getInt(gameTypeCol);
					long when = c.getLong(whenCol);
					scores[i] = new HighScore(gametype, playername, score, when);
					// The row id is kept so a caller can pass it to updateSendScore once that
					// score is uploaded.
					scores[i].id = c.getInt(idCol);
					i++;
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(Constants.tag, "Error", e);
		} finally {
			// Closed here also when the first read throws, as it does with no pending rows.
			if (c != null) {
				c.close();
			}
			if (myDB != null) {
				myDB.close();
			}
		}
		return scores;
	}


	/**
	 * Update scores after upload to global database
	 */
	public static void updateSendScore(Context ctx, int id) {
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(Constants.DATABASE_NAME, Context.MODE_PRIVATE, null);
			// An id that matches no row changes nothing.
			myDB.execSQL("UPDATE scores210 SET send = 0 WHERE id = " + id);
		} catch (Exception e) {
			Log.e(Constants.tag, "Error", e);
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
	}

	/**
	 * Insert result to local database
	 */
	public static void insertScoreTodatabase(Context ctx, int gametype, int score, String playername, boolean send, long when) {
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(Constants.DATABASE_NAME, Context.MODE_PRIVATE, null);
			// The first score ever saved also creates the schema here.
			createTable(myDB);
			// player name is bound as a parameter so quotes in it are stored as typed
			myDB.execSQL("INSERT INTO scores210 (" +
					"gametype, " +
					"player, " +
					"score, " +
					"send, " +
					"whena" +
					") VALUES (" +
					gametype + ", " +
					"?, " +
					score + ", " +
					(send ? 1 : 0) + ", " +
					when +
					");", new Object[] { String.valueOf(playername) });
		} catch (Exception e) {
			Log.e(Constants.tag, "Error", e);
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
		// Runs whether or not the insert succeeded, saving the name under player_name in the
		// default preferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("player_name", playername);
		edit.commit();
	}

	/**
	 * Create table in local database
	 */
	private static void createTable(SQLiteDatabase myDB)
			throws Exception {
		// whena is compared with Prefs.getFrom and System.currentTimeMillis, so it holds epoch
		// milliseconds; send is 1 while a row waits for upload.
		myDB.execSQL("CREATE TABLE IF NOT EXISTS scores210 (" +
				"id INTEGER PRIMARY KEY, " +
				"  gametype INT(1), " +
				" player   TEXT, " +
				" score    INTEGER, " +
				" send     INT(1), " +
				" whena     INTEGER" +
				");");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the title-bar spinner then
		// shows while scores load.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.highscores);
		webview = findViewById(R.id.wv);
		webview.getSettings().setJavaScriptEnabled(true);
		setProgressBarIndeterminateVisibility(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setBackgroundResource(R.drawable.background_menu);
		File font = new File(this.getFilesDir().getAbsolutePath(), getResources().getString(R.string.font));
		// Copies only when the file is missing or empty, so later starts reuse it.
		if (!font.exists() || font.length() == 0) {
			copyFile(this, getResources().getString(R.string.font));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// Calling setSelection below fires the listener, which calls getWebScores again. While the
		// first request is still in flight, getScoresRun turns that second call into a no-op.
		// The listener stores both spinners, so the period is read before the game spinner moves.
		int period = Prefs.getLastPeriod(this);
		getWebScores(Prefs.getLastGametype(this));
		((Spinner) findViewById(R.id.s_game)).setOnItemSelectedListener(selectedListener);
		((Spinner) findViewById(R.id.s_period)).setOnItemSelectedListener(selectedListener);
		((Spinner) findViewById(R.id.s_game)).setSelection(Prefs.getLastGametype(this));
		((Spinner) findViewById(R.id.s_period)).setSelection(period);
	}

	private String generateScores(HighScore[] scores) {
		String table = "";
		int position = 1;
		// Null entries are skipped without using a rank, so positions stay consecutive even when
		// parseResponse leaves trailing nulls.
		table += "<table border='1' width='100%'>";
		for (HighScore s : scores) {
			if (s != null) {
				table += "<tr>";
				table += "<td style='color: #ffffff; text-shadow: #000000 0.1em 0.1em 1px;'>" + position + ".</td>";
				// player names come from the server too, so they are escaped before going into the page
				table += "<td style='color: #ffffff; text-shadow: #000000 0.1em 0.1em 1px;'><b>" + TextUtils.htmlEncode(String.valueOf(s.player)) + "</b></td>" +
						"<td style='text-align: right; color: #ffffff; text-shadow: #000000 0.1em 0.1em 1px;'><b>" + s.score + "</b></td>";
				table += "</tr>";
				position++;
			}
		}
		table += "</table>";
		return table;
	}

	/**
	 * Retrieve highscore and show them to user
	 */
	public void getWebScores(final int gametype) {
		if (!getScoresRun) {
			ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connMan.getActiveNetworkInfo();
			// With no active network, or use_server false, the page is built from local scores
			// alone on the calling thread, and getScoresRun is never set.
			if (ni != null && getResources().getBoolean(R.bool.use_server)) {
				setProgressBarIndeterminateVisibility(true);
				getScoresRun = true;
				// One pipe-separated string: positions, Y or N for unique allowed, start time,
				// current time, and game type plus one, so the first game item sends 1 last.
				final String request = Prefs.getPositions(this) + "|" + ( Prefs.isUniqueAllowed(this) ? "Y" : "N" ) + "|" + Prefs.getFrom(this) + "|" + System.currentTimeMillis() + "|" + (gametype + 1);
				new Thread(new Runnable() {
					public void run() {
						String responseText;
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
						nameValuePairs.add(new BasicNameValuePair("req", request));
						Log.i(Constants.tag, "Request: " + request);
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(getString(R.string.url_game_get_score));
						// Socket read timeout of 40 seconds; a timeout lands in the catch below.
						httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
						httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
						httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
						try {
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
							HttpResponse response = httpclient.execute(httppost);
							InputStream is = response.getEntity().getContent();
							BufferedInputStream bis = new BufferedInputStream(is);
							// Capacity starts at 1 and grows as each byte is appended.
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
							int current = 0;
							while ((current = bis.read()) != -1) {
								baf.append((byte) current);
							}
							// Decoded with the platform default charset.
							responseText = new String(baf.toByteArray());
						} catch (Exception e) {
							Log.e(Constants.tag, "error: ", e);
							Message msg = Message.obtain();
							msg.arg1 = Constants.MSG_NO_NETWORK;
							// Any failure, from the request to reading the body, takes this path;
							// the handler shows the network warning and clears getScoresRun.
							handler.sendMessageDelayed(msg, 50);
							return;
						}
						// The page, including the local table, is built on this worker thread;
						// only loading it into the WebView waits for the handler.
						parseResponse(responseText);
					}
				}).start();
			} else {
				String page = getFormattedLocalScores(gametype);
				page += "</body></html>";
				webview.loadDataWithBaseURL("highscores.html", page, "text/html", "UTF-8", "highscores.htm");
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Parse the response from requested webpage
	 */
	private void parseResponse(String responseText) {
		// Entries are name;score separated by pipes, so "a;120|b;95" gives two scores in server
		// order.
		String[] scores = responseText.split("\\|");
		HighScore[] webScores = new HighScore[scores.length];
		int i=0;
		for (String s : scores) {
			String[] scoreParts = s.split(";");
			try {
				// An entry with no semicolon or a non-numeric score throws and is skipped without
				// advancing i, so good entries pack at the front and nulls fill the end.
				webScores[i] = new HighScore(0, scoreParts[0], Integer.parseInt(scoreParts[1]), 0);
				i++;
			} catch (Exception e) {}
		}
		// Game type comes from Prefs, which holds the value the listener saved before this fetch
		// began.
		String page = getFormattedLocalScores(Prefs.getLastGametype(this));
		if (webScores != null) {
			page += "<hr />";
			page += "<h3 style='color: #ffffff; text-shadow: #000000 0.1em 0.1em 1px;'>" + getString(R.string.remote_scores) + "</h3>";
			page += generateScores(webScores);
		}
		page += "</body></html>";
		Message msg = Message.obtain();
		Log.d(Constants.tag, "Response: " + responseText);
		msg.arg1 = Constants.MSG_SCORE_READ;
		msg.obj = page;
		handler.sendMessageDelayed(msg, 50);
	}

	/**
	 * Prepare output HTML to show result to user
	 */
	private String getFormattedLocalScores(int gametype) {
		// Adds one to the spinner position to match stored game types, and limits rows to
		// Prefs.getPositions between Prefs.getFrom and now.
		HighScore[] scores = getLocalHighScores(this, gametype + 1, Prefs.getPositions(this), Prefs.getFrom(this), System.currentTimeMillis());
		// The @font-face points by file URL at loaded.ttf in the app files directory.
		String head = "<style>@font-face {" +
			"font-family: 'myfont';" +
			" src: url('file://" + this.getFilesDir().getAbsolutePath() + "/loaded.ttf');" +
			"}" +
			"body {" +
			"font-family: 'myfont';" +
			"}" +
			"</style>";
		// The body is left open; both callers append the remote table or nothing, then close body
		// and html.
		String page = "<html>" + head + "<body style='color:#000'>";
		page += "<h3 style='color: #ffffff; text-shadow: #000000 0.1em 0.1em 1px;'>" + getString(R.string.local_scores) + "</h3>";
		if (scores != null) {
			page += generateScores(scores);
		}
		return page;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Copy file from assets directory to app files directory so it was accessible by WebView
	 */
	private boolean copyFile(Context context, String fileName) {
		boolean status = false;
		try {
			// Private mode replaces any earlier content of the file.
			FileOutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
			InputStream in = context.getAssets().open(fileName);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the asset, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			status = true;
		} catch (Exception e) {
			Log.e(Constants.tag, "Exception in copyFile:: " + e.getMessage(), e);
		}
		Log.i(Constants.tag, "copyFile Status:: " + status);
		// True only when the copy and both closes finish without an exception.
		return status;
	}
}
