/*
 * Drives the crash report round trip through the menu: the default uncaught-exception handler set
 * by a first menu start is handed a crash, and the next start must show a new "Send Error Log?"
 * dialog. OK then starts a chooser around a mail with the app's address, the report subject and
 * the exception message in the text, while cancel starts nothing. Either way a further start shows
 * no new dialog, so the report is gone.
 */
package sk.dorvaro.plumber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private static AlertDialog crashAndRestart() {
		MenuTest.startMenu();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The handler is called directly rather than by throwing, so the test thread lives on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("pipe burst"));
		MenuActivity menu = MenuTest.startMenu();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog from before the crash is kept so this proves the second start asked anew.
		assertNotSame(before, ask);
		assertEquals("Send Error Log?", shadowOf(ask).getTitle().toString());
		return ask;
	}

	@Test
	public void okMailsTheReportOnce() {
		AlertDialog ask = crashAndRestart();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { ask.getContext().getString(R.string.email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(ask.getContext().getString(R.string.crashreport_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("pipe burst"));
		MenuTest.startMenu();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelDeletesTheReport() {
		AlertDialog ask = crashAndRestart();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
		MenuTest.startMenu();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}
}
