/*
 * Each call to show reads the EULA asset into a dialog, unless acceptance is already stored.
 * Accepting stores ACCEPTED_KEY in the default shared preferences, so later calls return at once.
 * Refusing finishes the calling activity and stores nothing, so the dialog comes back on the next
 * call.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the licence (the EULA asset) until the user accepts it; refusing closes the activity.
 */
public class Eula {
	public static final String ACCEPTED_KEY = "eulaAccepted";
	private static final String ASSET = "EULA";

	public static void show(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(ACCEPTED_KEY, false)) return;

		// Because the dialog is not cancelable, Back cannot dismiss it and the user has to press
		// one of the two buttons.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setMessage(readEula(activity))
			.setCancelable(false)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(ACCEPTED_KEY, true).commit();
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	private static String readEula(Activity activity) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// readLine strips line endings, so each line gets its newline back here.
					text.append(line).append('\n');
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// After a read failure the dialog still appears, showing whatever text was read before
			// the error, possibly none.
			Log.e("Eula", "cannot read " + ASSET, e);
		}
		return text.toString();
	}
}
