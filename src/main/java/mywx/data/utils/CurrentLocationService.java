package mywx.data.utils;

import android.content.Context;
import android.location.Location;

import mywx.location.LocationCache;
import mywx.location.LocationUtils;
import mywx.utils.UserLocation;

/**
 * Singleton that looks up the device location and reports it to a
 * single listener. A cached location younger than ten minutes is
 * reported directly; otherwise a new lookup is started.
 */
public class CurrentLocationService implements 
    LocationRetriever.LocationResult {
  /**
   * Created eagerly, so getInstance always returns this one object.
   */
  private static CurrentLocationService instance = 
    new CurrentLocationService();
  
  public static synchronized CurrentLocationService getInstance() {
    return instance;
  }

  private CurrentLocationService() {
  }
  
  /**
   * Only one listener is held, and setting a new one replaces the old.
   */
  private LocationChangedListener mLocationChangedListener; 
  public void setLocationChangedListener(LocationChangedListener l){
      mLocationChangedListener = l;
  }
  
  
  /**
   * Returns true when a cached fix is published or a lookup is started. Returns false when
   * geolocation is off or no provider is enabled. The cache counts as fresh for ten minutes.
   */
  public boolean getCurrentLocation(Context context) {
      boolean ret = false;
      final MyWxMobileApp app = MyWxMobileApp.getInstance(context);
      if(!app.isUseGeoLocation()){
          ret = false;
      }else{
          Location cLoc = LocationCache.getInstance().getLocation(); 
          if(cLoc != null){
              long curTime = System.currentTimeMillis();
              long lstTime = LocationCache.getInstance().getLastUpdateTime();
              if(curTime - lstTime < Constants.TEN_MINUTES_MILLI){
                  this.publishLocation(cLoc);
                  ret = true;
              }
          }
          if(!ret){
              LocationRetriever lc = new LocationRetriever();
              ret = lc.getLocation(context, this);
          }
      }
      return ret;
  }
  
  
  
  private void publishLocation(Location result) {
      if(mLocationChangedListener != null && result != null){
          UserLocation loc = LocationUtils.parse(result);
          mLocationChangedListener.locationChanged(loc.label, loc.lat, loc.lon);
      }
  }

  @Override
  public void gotLocation(Location location) {
      // The location is stored first, and then whatever the cache returns is published, not the
      // argument itself.
      LocationCache.getInstance().setLocation(location);
      Location bestLocation = 
          LocationCache.getInstance().getLocation();
      publishLocation(bestLocation);
  } 
  
}
