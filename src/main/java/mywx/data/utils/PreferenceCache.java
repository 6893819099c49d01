/*
 * Reads app settings from the default shared preferences in two ways. Static methods read the
 * stored value on each call, while the singleton caches values loaded once at creation and changed
 * afterwards only through its setters. Only setMyCurrentLocationDeleted(Context, boolean) writes
 * back to storage, and it also starts or stops NotificationService to match. Numeric settings are
 * stored as strings and fall back to their defaults when they cannot be parsed.
 */
package mywx.data.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mywx.mobile.NotificationService;
import mywx.mobile.R;

public class PreferenceCache {

	/**
	 * Default returned when the stored notification interval is missing or not a number.
	 */
	public static final long defaultNotificationInterval = 1800000L;
	public static final int defaultLowBattery = 50;
	
	private static PreferenceCache instance;

	private boolean useGeoLocation = true;

	private boolean publishNotifications = true;

	private boolean isOutputMetric = Config.defaultMetricPolicy;

	private boolean myCurrentLocationDeleted = false;
	
	private boolean logoutOnExit = false;

	/**
	 * Synchronized on the class, so concurrent first calls create a single instance. The context
	 * passed on later calls is ignored.
	 */
	synchronized 
	public static PreferenceCache getInstance(Context context){
		if(instance == null){
			instance = new PreferenceCache(context);
		}
		return instance;
	}

	private PreferenceCache(Context context) {
		initPreferences(context);
	}

	/**
	 * Replaces every field initializer with the stored value, using the same defaults as the
	 * static readers.
	 */
	private void initPreferences(Context context) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean geoLocate = isUseGeoLocation(prefs); 
		setUseGeoLocation(geoLocate);
		
		boolean notify = isPublishNotifications(prefs);
		setPublishNotifications(notify);
		
		boolean metric = isOutputMetric(context, prefs);
		setUseMetric(metric);
		
		boolean curLocDel = isMyCurrentLocationDeleted(prefs);
		setMyCurrentLocationDeleted(curLocDel);
		
		boolean clearCredentials = isLogoutOnExit(prefs);
		setLogoutOnExit(clearCredentials);

	}

	public boolean isLogoutOnExit() {
		return logoutOnExit;
	}

	public void setLogoutOnExit(boolean logoutOnExit) {
		this.logoutOnExit = logoutOnExit;
	}
	
	public static boolean isLogoutOnExit(SharedPreferences prefs)
	{
		return prefs.getBoolean("logoutOnExit", false);
	}

	public void setUseMetric(boolean value){
		isOutputMetric = value;
	}
	
	public boolean isOutputMetric() {
		return isOutputMetric;
	}

	public static boolean isOutputMetric(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return isOutputMetric(context, prefs);
	}
	
	/**
	 * Any stored value other than the English-units resource string counts as metric. A missing
	 * preference gives false, and any other stored string gives true.
	 */
	private static boolean isOutputMetric(Context context, SharedPreferences prefs) {
		String defaultUnits = context.getResources().getString(R.string.englishUnits);
		String units = prefs.getString("preferMetric", defaultUnits);

		return (!defaultUnits.equals(units)); 
	}

	public void setUseGeoLocation(boolean useGeoLocation){
		this.useGeoLocation = useGeoLocation;
	}
	
	public boolean isUseGeoLocation() {
		return useGeoLocation;
	}
	
	
	public static boolean isUseGeoLocation(Context context) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		return isUseGeoLocation(prefs);
	}

	private static boolean isUseGeoLocation(SharedPreferences prefs){
		return prefs.getBoolean("geolocation", true);
	}

	public void setPublishNotifications(boolean publishNotifications){
		this.publishNotifications = publishNotifications;
	}
	public boolean isPublishNotifications() {
		return publishNotifications;
	}

	public static boolean isPublishNotifications(Context context) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		return isPublishNotifications(prefs);
	}
	
	private static boolean isPublishNotifications(SharedPreferences prefs) {
		return prefs.getBoolean("publishNotifications", true);
	}

	/**
	 * Example: a stored "abc" fails Long.parseLong and the default is returned, while a stored
	 * "600000" returns 600000.
	 */
	public static long getNotificationInterval(Context context) {
		long interval = defaultNotificationInterval;
		
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		String defaultValue = Long.toString(defaultNotificationInterval);
		String value = prefs.getString("notificationInterval", defaultValue);
		try {
			interval = Long.parseLong(value);
			
		} catch (NumberFormatException e) {
		}
		
		return interval;
	}

	public boolean isMyCurrentLocationDeleted() {
		return myCurrentLocationDeleted;
	}

	public static boolean isMyCurrentLocationDeleted(Context context) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		return isMyCurrentLocationDeleted(prefs);
	}
	
	private void setMyCurrentLocationDeleted(boolean myCurrentLocationDeleted) {
		this.myCurrentLocationDeleted = myCurrentLocationDeleted;
	}
	
	/**
	 * Compares against the cached value, not storage. When they already match it does nothing,
	 * which also skips the service start or stop.
	 */
	public void setMyCurrentLocationDeleted(Context context, boolean deleted) {
		if(myCurrentLocationDeleted != deleted){
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
			
			SharedPreferences.Editor edit = prefs.edit();
			myCurrentLocationDeleted = deleted;
			edit.putBoolean("myCurrentLocationDeleted", deleted);
			
			//If User Location has been deleted, then stop the service
			if(deleted){
				Intent svc = new Intent(context, NotificationService.class);
				context.stopService(svc);
			}
			
			else {
				Intent svc = new Intent(context, NotificationService.class);
				context.startService(svc);
			}
			// commit writes synchronously and its result is ignored. The cached field was already
			// set above, so the singleton reports the new value even if the write fails.
			edit.commit();
		}
	}
	
	private static boolean isMyCurrentLocationDeleted(SharedPreferences prefs){
		return prefs.getBoolean("myCurrentLocationDeleted", false);
	}

	/**
	 * The minimum battery level is stored as a string. For example, "30" gives 30, while an empty
	 * or non-numeric value gives the default of 50.
	 */
	public static int getMinBatteryLevel(Context context) {
		int minLevel = defaultLowBattery;
		
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		
		String defaultValue = Integer.toString(defaultLowBattery);
		String value = prefs.getString("lowBatteryMonitor", defaultValue);
		try {
			minLevel = Integer.parseInt(value);
			
		} catch (NumberFormatException e) {
		}
		
		return minLevel;
	}

}
