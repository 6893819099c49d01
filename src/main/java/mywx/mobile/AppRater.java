/*
 * Each appLaunched call stores a launch count and the first-launch time in the default shared
 * preferences. It shows the rating dialog once the count reaches seven and three days have passed.
 * The dialog's buttons write back to the same preferences. Rate and no-thanks set the flag that
 * makes appLaunched return at once. The reminder clears both counters, so the next launch starts a
 * new count.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Counts launches and days since the first one; once both reach their threshold it asks the user
 * to rate the app: rate opens the store page and no-thanks declines, both for good; later starts
 * counting anew.
 */
public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final String LAUNCH_COUNT = "appRaterLaunchCount";
	private static final String FIRST_LAUNCH = "appRaterFirstLaunch";
	private static final String DONT_ASK = "appRaterDontAsk";

	public static void appLaunched(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Once the user has rated or declined, nothing is counted or stored any more.
		if (prefs.getBoolean(DONT_ASK, false)) return;

		long now = System.currentTimeMillis();
		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		SharedPreferences.Editor editor = prefs.edit().putInt(LAUNCH_COUNT, launches);
		// Zero means nothing is stored yet, so the first counted launch fixes the start of the
		// three-day wait.
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(FIRST_LAUNCH, now);
		}
		editor.commit();

		// The threshold is 3*24*60*60*1000 = 259,200,000 ms, and the 24L keeps that product in
		// long. Dismissing the dialog without a button leaves both counters past their thresholds,
		// so the prompt comes back on every later launch.
		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& now - firstLaunch >= DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(DONT_ASK, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).commit();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(DONT_ASK, true).commit();
				}
			})
			.show();
	}
}
