// A plain stand-in for the Google Maps v1 SDK's OverlayItem, written for this app.
package com.google.android.maps;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {
    protected final GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        // Title and snippet are dropped here; the Maps SDK keeps them.
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
