package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, which is not served as a plain jar. It records
 * nothing and sends nothing; the app's calls simply return.
 */
public final class FlurryAgent {
	private FlurryAgent() { }

	public static void setCaptureUncaughtExceptions(boolean capture) { }

	public static void onStartSession(Context context, String apiKey) { }

	public static void onEndSession(Context context) { }
}
