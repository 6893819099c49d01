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

    public void setZoom(int zoomLevel) {
        // Any level is kept as given; the Maps SDK clamps it to its zoom range.
        mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
    }
}
