package sk.dorvaro.plumber.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Small dialogs and intents shared by several screens.
 */
public class Alerts {
	private Alerts() { }

	// offers a plain-text message to any app that can send it
	public static void share(final Context context, final String title, final String message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, message);
		context.startActivity(Intent.createChooser(i, title));
	}

	// a dialog with one button, which closes it
	public static void showOKDialog(final Context context, final int title, final int message, final int ok) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}
}
