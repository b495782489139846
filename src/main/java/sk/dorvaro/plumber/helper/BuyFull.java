/*
 * Shows a cancelable dialog that offers two ways to get the full version, and opens the chosen
 * link with an ACTION_VIEW intent built from a string resource. The positive button calls goMarket
 * with MARKET and the negative button calls it with ALTERNATIVE; each then dismisses the dialog.
 * If the alternative app link can't be launched, a web URL is tried instead. The market path only
 * shows a toast when launching fails.
 */
package sk.dorvaro.plumber.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import sk.dorvaro.plumber.R;

public class BuyFull {
    /**
     * Codes that goMarket switches on to pick the link; any other value takes the market path
     * through the default label.
     */
    private static final int MARKET = 0;
    private static final int ALTERNATIVE = 1;
	
	public static void showBuyFullDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.buyfull)
			   .setMessage(R.string.demo_limit)
		       .setCancelable(true)
		       .setPositiveButton(R.string.download_market, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   goMarket(context, MARKET);
		               dialog.dismiss();
		           }
		       })
		       .setNegativeButton(R.string.download_alternative, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   goMarket(context, ALTERNATIVE);
		               dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private static void goMarket(final Context context, final int action) {
		Intent i;
		switch (action) {
		case ALTERNATIVE:
			i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(context.getString(R.string.download_alternative_app)));
			try {
				context.startActivity(i);
			} catch (Exception e) {
				Toast.makeText(context, R.string.download_alternative_market_toast, Toast.LENGTH_LONG).show();
				i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(context.getString(R.string.download_alternative_url)));
				context.startActivity(i);
			}
			break;
		case MARKET:
		default:
			try {
				// This toast is shown before the launch attempt, so it appears even when the
				// market opens.
				Toast.makeText(context, R.string.download_market_toast, Toast.LENGTH_LONG).show();
				i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(context.getString(R.string.download_market_app)));
				context.startActivity(i);
			} catch (Exception e) {
				Toast.makeText(context, R.string.market_missing_use_alternative, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
