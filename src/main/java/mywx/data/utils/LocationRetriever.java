/*
 * Checks the GPS and network providers and, if either is enabled, starts an asynchronous lookup
 * whose result comes back through the LocationResult callback.
 */
package mywx.data.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import mywx.location.LocationUtils;
import mywx.utils.Threads;

/**
 * Abstraction to encapsulate a call to check the device location
 */
public class LocationRetriever {
  /**
   * GetLastLocation can deliver a null location when its lookup fails.
   */
  public interface LocationResult{
    public void gotLocation(Location location);
  }
  
  /**
   * True means a GetLastLocation task, which registers update listeners when it is constructed,
   * was passed to Threads.locate. False means neither provider is enabled and the callback will
   * not be called.
   */
  public boolean getLocation(Context context, LocationResult result) {
    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = LocationUtils.isProviderEnabled(lm, LocationManager.GPS_PROVIDER);
    boolean network_enabled = LocationUtils.isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER);
    boolean ret = false;
    if(gps_enabled || network_enabled){
        Threads.getInstance().locate(new GetLastLocation(lm, result,
                gps_enabled, network_enabled));
        ret = true;
    }
    return ret;
  }
}
