// A plain stand-in for the Google Maps v1 SDK's Overlay, written for this app.
package com.google.android.maps;

import android.graphics.Canvas;

/** A layer drawn over the map; MapView draws overlays in list order and offers taps to them. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the tap is handled, which stops it reaching the overlays below. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
