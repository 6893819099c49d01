/*
 * Receives the notification-tap broadcast and opens the app. If the preference flag does not mark
 * the main view as destroyed, it opens the main tab activity with the session token. Otherwise it
 * opens the splash screen.
 */
package mywx.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import mywx.data.utils.MyWxMobileApp;

public class NotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent i) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    // A missing flag reads as false, which sends the tap to the main tab activity.
	    boolean isMainViewDestroyed = prefs.getBoolean(ctx.getString(R.string.main_view_destroy), false);
		
	    Intent intentStart;
		
	    if(!isMainViewDestroyed) {
	    	intentStart = new Intent(ctx, MainTabActivity.class);
	    	intentStart.setAction(Intent.ACTION_MAIN);
	    	intentStart.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	    	// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, so both
	    	// branches set it.
	    	intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intentStart.putExtra("sessiontoken", MyWxMobileApp.getInstance(ctx).token);
		} else {
			intentStart = new Intent(ctx, Splash.class);
			intentStart.setAction(Intent.ACTION_MAIN);
			intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intentStart);
		
	}

}
