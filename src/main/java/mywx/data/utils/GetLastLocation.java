package mywx.data.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import mywx.location.LocationUtils;

/**
 * This class is a Runnable to search our providers for the best last
 * known location, while also listening for location updates. The first
 * result found is reported once and the listeners are removed.
 */
public class GetLastLocation implements Runnable {
  private LocationManager mngr;
  private LocationRetriever.LocationResult result;
  private boolean useGPS;
  private boolean useNetwork;
  private LocListener gpsListen;
  private LocListener networkListen;
    
  public GetLastLocation(LocationManager lm,
      LocationRetriever.LocationResult lr, boolean gpsEnabled,
      boolean networkEnabled) {
      mngr = lm;
      result = lr;
      useGPS = gpsEnabled;
      useNetwork = networkEnabled;

      // Updates start at construction with 0 ms and 0 m minimums, so the first fix from either
      // provider publishes.
      if (useGPS) {
        gpsListen = new LocListener();
        mngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListen);
      }
      if (useNetwork) {
          networkListen = new LocListener();
          mngr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListen);
      }
  }
  
  /**
   * This method may take some time to complete, so it should not be
   * run on the main thread.
   */
  @Override
  public void run() {
      try {
          // Failure is reported with a null location, so the receiver still hears back.
          Location loc = LocationUtils.checkCurrentLocation(
                  mngr, useGPS, useNetwork);
          publishResult(loc);
      } catch (Exception e) {
          Log.e("GetLastLocation", "run", e);
          publishResult(null);
      }
  }
    
  /**
   * Called from run and from both listeners. After the first call result is null, so later calls
   * only remove the listeners again.
   */
  private synchronized void publishResult(Location l) {
    if (result != null) {
        result.gotLocation(l);
    }
    if(gpsListen != null){
        mngr.removeUpdates(gpsListen);
    }
    if(networkListen != null){
        mngr.removeUpdates(networkListen);
    }
    result = null;
  }
    
    private class LocListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            publishResult(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Not interested
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Not interested
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Not interested
        }
        
    }
}
