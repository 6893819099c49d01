// A plain stand-in for the Google Maps v1 SDK's Projection, written for this app.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between the map view's pixels and coordinates. */
public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
