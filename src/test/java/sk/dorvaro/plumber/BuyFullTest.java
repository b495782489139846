/*
 * Checks the buy-full dialog shown by BuyFull over the menu. The positive button views the market
 * address string and the negative one the alternative-store address. When only a browser can
 * handle the alternative web address, the negative button shows a toast and views that page
 * instead.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.plumber.helper.BuyFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyFullTest {
	private static AlertDialog show(Activity a) {
		BuyFull.showBuyFullDialog(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void storeButtonsViewTheirAddresses() {
		Activity menu = MenuTest.startMenu();
		show(menu).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handling is posted to the main looper, so it is idled before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(menu.getString(R.string.download_market_app)), shadowOf(menu).getNextStartedActivity().getData());
		show(menu).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(menu.getString(R.string.download_alternative_app)), shadowOf(menu).getNextStartedActivity().getData());
	}

	@Test
	public void alternativeFallsBackToTheWebPage() {
		Activity menu = MenuTest.startMenu();
		// With activity checking on, starting an intent that nothing resolves fails. Only the web
		// address is given a handler here, so the alternative-store address cannot start.
		shadowOf(menu.getApplication()).checkActivities(true);
		Uri url = Uri.parse(menu.getString(R.string.download_alternative_url));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(menu.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, url), browser);
		show(menu).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(menu.getString(R.string.download_alternative_market_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(url, shadowOf(menu).getNextStartedActivity().getData());
	}
}
