package mywx.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.text.DecimalFormat;

import mywx.utils.NumberUtils;
import mywx.utils.UserLocation;

public class LocationUtils {
	public static boolean isProviderEnabled(
		LocationManager lm,
		String provider
	) {
		boolean enabled = false;
		// Any exception, such as a null provider or a missing permission, reads as disabled.
		try { enabled = lm.isProviderEnabled(provider); } catch (Exception e) {}
		return enabled;
	}

	public static Location checkCurrentLocation(
		LocationManager mngr,
		boolean useGPS,
		boolean useNetwork
	) {
		Location net_loc = null;
		Location gps_loc = null;
		
		try {
			if (useGPS) gps_loc=mngr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (useNetwork) net_loc=mngr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if(gps_loc != null && net_loc != null) {
				// The newer fix wins. On equal times the network fix is returned.
				if(gps_loc.getTime() > net_loc.getTime()) return gps_loc;
				return net_loc;
			} else if(gps_loc != null) {
				return gps_loc;
			} else if(net_loc != null) {
				return net_loc;
			}
		} catch (Exception e) {
			Log.e("LocationGrabber","checkCurrentLocation",e);
		}
		
		return null;
	}

	/**
	 * Null gives null. The coordinates become strings in NumberUtils' default format.
	 */
	public static UserLocation parse(Location location) {
		UserLocation userLocation = null;
		if (null != location) {
			DecimalFormat decfmt = NumberUtils.defaultFormat();

			String lat = decfmt.format(location.getLatitude());
			String lon = decfmt.format(location.getLongitude());

			userLocation = new UserLocation("My Current Location", lat, lon);
		}
		return userLocation;
	}

	/**
	 * 600,000 ms.
	 */
	private static final int TEN_MINUTES = 1000 * 60 * 10;
	
	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new
	 *        one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean betterLocation = false;
		if (location == null) {
			// No new location is never better
			return betterLocation;
		}

		if (currentBestLocation == null) {
			// A new location is always better than no location
			betterLocation = true;
			return betterLocation;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// A fix 11 minutes newer wins regardless of accuracy. A fix 11 minutes older always loses.
		boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			betterLocation = true;
			return betterLocation;
		}
		else if (isSignificantlyOlder) return betterLocation;

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			betterLocation = true;
		}
		else if (isNewer && !isLessAccurate) {
			betterLocation = true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			betterLocation = true;
		}
		return betterLocation;
	}

	/** Checks whether two providers are the same */
	public static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) return provider2 == null;
		return provider1.equals(provider2);
	}

	public static Location lookupCached(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setSpeedRequired(true);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly false this may name a disabled provider, so the result can be stale or
		// null.
		String provider = lm.getBestProvider(criteria, false);
		return lm.getLastKnownLocation(provider);
	}
}
