/*
 * Wraps the Flurry analytics agent: start opens a session with location reporting off, stop ends
 * it, and track logs version-prefixed events.
 */
package mywx.data.utils;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class Tracking {
	public static void start(Activity activity) {
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(activity,"YOUR_FLURRY_API_KEY");
	}
	public static void stop(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
	public static void track(String activity) {
		FlurryAgent.onEvent(MyWxMobileApp.version+","+activity,null);
	}
}
