/*
 * Process-wide holder of the best location fix, judged by LocationUtils.isBetterLocation, together
 * with the wall-clock time it was last replaced.
 */
package mywx.location;

import android.location.Location;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the best location seen so far and the time it was last updated.
 */
public class LocationCache {
	private static LocationCache instance = new LocationCache();
	private Location location;
	/**
	 * Zero until the first accepted location; it records when the fix was stored, not the fix's
	 * own time.
	 */
	private AtomicLong lastUpdateTime;
	
	protected LocationCache() {
		lastUpdateTime = new AtomicLong(0);
	}
	
	public static LocationCache getInstance() {
		return instance;
	}
	
	public void setLocation(Location loc) {
		// A null loc is never better, so a stored fix is never cleared here.
		if(LocationUtils.isBetterLocation(loc, location)) {
			location = loc;
			if (location != null) lastUpdateTime.set(System.currentTimeMillis());
		}
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime.get();
	}
	
	public Location getLocation() {
		return location;
	}
}
