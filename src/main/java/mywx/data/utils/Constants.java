/*
 * Constants shared across the app: the degree sign that CC appends to temperatures, preference key
 * names, and durations in milliseconds, where 10*60*1000 equals 600000 and 2*60*1000 equals
 * 120000.
 */
package mywx.data.utils;

public class Constants {
	public static final String DEGREE_SYMBOL = "\u00B0";
	public static final String MYWEATHER_LABLENAME = "My Current Location";
	public static final String GEOLOCATION_KEY = "geolocation";
	public static final String LOGOUT_ON_EXIT_KEY = "logoutOnExit";
	public static final String MY_LOCATION_DELETED_KEY = "myCurrentLocationDeleted";
	public static final String LOW_BATTERY_KEY = "lowBatteryMonitor";
	public static final String OUTPUT_METRIC_KEY = "preferMetric";
	public static final String PUBLISH_NOTIFICATION_KEY = "publishNotifications";
	public static final String NOTIFICATION_INTERVAL_KEY = "notificationInterval";
	public static final long TEN_MINUTES_MILLI = 10*60*1000;
	public static final long TWO_MINUTES_MILLI = 2*60*1000;
}
