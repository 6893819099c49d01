// A plain stand-in for the Google Maps v1 SDK's MapController, written for this app.
package com.google.android.maps;

/** Moves and zooms the MapView it belongs to. */
public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveTo(point, mMapView.getZoomLevel());
    }

    /** Sets the zoom level, kept within 1..21, and returns the level set. */
    public int setZoom(int zoomLevel) {
        mMapView.moveTo(mMapView.getMapCenter(), Math.max(1, Math.min(21, zoomLevel)));
        return mMapView.getZoomLevel();
    }
}
