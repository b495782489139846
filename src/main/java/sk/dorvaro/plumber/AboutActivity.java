/*
 * Shows an about screen with the app name and installed version, an about text, and three buttons
 * that open a homepage, compose an email or start a tutorial by intent action. onCreate fills in
 * the texts; onStart opens an analytics session, wires the buttons, applies a font from assets
 * and, if preferences allow, plays entry animations; onStop closes the session. The static helpers
 * can be called from any activity: three read package info through the given context, and
 * showWarning keeps at most one warning dialog open at a time through the shared warningShowed
 * flag.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import sk.dorvaro.plumber.helper.Intents;
import sk.dorvaro.plumber.helper.Prefs;

public class AboutActivity extends Activity{

	/**
	 * Shared by every caller of showWarning: set when a dialog opens and cleared only by its OK
	 * button, so calls made while a dialog is open are ignored.
	 */
	private static boolean warningShowed = false;

	public static final int ANDROIDPIT = 0;
	public static final int MARKET = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about_layout);


		CharSequence about = getResources().getText(R.string.about_text);

		TextView tAbout = findViewById(R.id.t_about);
		tAbout.setText(about);
		
		// Title line is the app name, a space, then the version name from the package manager.
		String appNameVersion = getResources().getString(R.string.app_name) +" " +getVersionName(this);
		TextView tAppName = findViewById(R.id.t_app_name);
		tAppName.setText(appNameVersion);

		
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setCaptureUncaughtExceptions(false);
		// Paired with onEndSession in onStop, so a session spans one visible period of the
		// activity.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// Listeners are attached in onStart, so they are set again each time the activity restarts
		// and replace the previous ones.
		Button homepage = findViewById(R.id.b_homepage);
		homepage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_homepage)));
				startActivity(myIntent);
			}
		});
		Button email = findViewById(R.id.b_email);
		email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] recipicients = new String[] { getString(R.string.email) };
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "");
				// AboutActivity.this is needed because plain this here is the anonymous listener,
				// not a Context.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getVersionName(AboutActivity.this));
				sendIntent.putExtra(Intent.EXTRA_EMAIL,recipicients);
				// The message/rfc822 type lets the chooser offer apps that handle email messages.
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.email_me)));
			}
		});
		Button tutorial = findViewById(R.id.b_tutorial);
		tutorial.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Intents.TUTORIAL);
				startActivity(myIntent);
			}
		});

		setFonts();
		// Animations run on every start, not just the first, unless the preference turns them off.
		if (Prefs.isMenuAnimationAllowed(this)) {
			animate();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * mesage is a string resource id; with finish true the process exits after dismissal, so the
	 * flag reset below is reached only when finish is false.
	 */
	public static void showWarning(final Activity activity,final boolean finish, int mesage) {
		// Nothing is shown for an activity that is already finishing, and the flag stays unchanged
		// in that case.
		if (!activity.isFinishing() && !warningShowed) {
			warningShowed = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.warning).setMessage(mesage).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (finish) {
						System.exit(0);
					}
					warningShowed = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Falls back to a fixed string when the system setting is null, so callers never receive null.
	 */
	public static String getAndroidId(Context cxt) {
		String androidID = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidID == null) {
			androidID = "0000000000000000";
		}
		return androidID;
	}

	public static int getVersionCode(Context context) {
		// Stays -1 if the package lookup throws NameNotFoundException.
		int versionCode = -1;
		try {
			// The component is built only to get the context's package name for the lookup.
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		// Returns null if the lookup fails.
		String versionName = null;
		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	private void setFonts() {
		// The asset path comes from a string resource, and all five views share one Typeface
		// instance.
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		((Button) findViewById(R.id.b_email)).setTypeface(tf);
		((Button) findViewById(R.id.b_homepage)).setTypeface(tf);
		((Button) findViewById(R.id.b_tutorial)).setTypeface(tf);
		((TextView) findViewById(R.id.t_app_name)).setTypeface(tf);
		((TextView) findViewById(R.id.t_about)).setTypeface(tf);
	}

	private void animate() {
		findViewById(R.id.icon).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
		findViewById(R.id.t_app_name).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
		findViewById(R.id.t_about).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		findViewById(R.id.b_tutorial).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
		findViewById(R.id.b_email).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
		findViewById(R.id.b_homepage).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
	}

	public static String getPackageName(Context context) {

		// Returns an empty string if the lookup fails.
		String packageName = "";

		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			packageName = pinfo.packageName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return packageName;
	}
}
