/*
 * Holds a map's default centre in degrees and makes a GeoPoint from it in microdegrees.
 */
package mywx.data.utils;

import com.google.android.maps.GeoPoint;

class DefaultView {
  public double lat;
  public double lon;

  public DefaultView(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }

  GeoPoint getGeoPoint() {
    return new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
  }

}
