/*
 * The activity listens for preference changes only between onResume and onPause. Each changed key
 * goes to the matching PreferenceCache setter. A change to the geolocation or notification key
 * also decides, from the refreshed cache, whether NotificationService runs.
 */
package mywx.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import mywx.data.utils.Constants;
import mywx.data.utils.PreferenceCache;

/**
 * The settings screen the options menu starts. The framework stores each choice in the default
 * shared preferences; a change is then handed to the running app: the values PreferenceCache
 * caches, and the notification service started or stopped.
 */
public class UserPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.userpreferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so no change callbacks reach the
		// activity while it is paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		PreferenceCache cache = PreferenceCache.getInstance(this);
		if (Constants.OUTPUT_METRIC_KEY.equals(key)) {
			// The metric value is read again through this context, not taken from the prefs
			// argument.
			cache.setUseMetric(PreferenceCache.isOutputMetric(this));
		} else if (Constants.LOGOUT_ON_EXIT_KEY.equals(key)) {
			cache.setLogoutOnExit(PreferenceCache.isLogoutOnExit(prefs));
		} else if (Constants.GEOLOCATION_KEY.equals(key) || Constants.PUBLISH_NOTIFICATION_KEY.equals(key)) {
			// Both flags are refreshed whichever of the two keys changed, because the
			// start-or-stop choice below reads both from the cache.
			cache.setUseGeoLocation(PreferenceCache.isUseGeoLocation(this));
			cache.setPublishNotifications(PreferenceCache.isPublishNotifications(this));
			// The service needs both; it stops itself as well when it finds one of them off.
			Intent svc = new Intent(this, NotificationService.class);
			// On a service that is already running, startService only delivers one more start
			// request.
			if (cache.isPublishNotifications() && cache.isUseGeoLocation()) {
				startService(svc);
			} else {
				stopService(svc);
			}
		}
	}
}
