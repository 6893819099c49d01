package mywx.data.utils;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;

import mywx.utils.LogUtils;
import mywx.utils.UserLocation;

/**
 * Overlay for the map view. This overlay is used to add tear drops to the location
 * in the map and notify a listener when one is touched.
 */
public class MapMarkers extends ItemizedOverlay<OverlayItem> {

    public interface OverlayTouchListener {
        public boolean onOverlayTouch(UserLocation loc, GeoPoint pt);
    }

    private OverlayTouchListener mTouchListener;

    public void setOverlayTouchListener(OverlayTouchListener l){
        this.mTouchListener = l;
    }

    private Drawable mMarkDrawable;

    // Locations shown by this overlay
    private ArrayList<UserLocation> mUserLocation;
    // Map Geopoint to location corresponding overlay item
    private HashMap<GeoPoint, UserLocation> mGeoToLocMap;

    /**
     * With isSelected, only the selected location is shown. Otherwise every other saved location
     * is shown, and none at all when nothing is selected. The comparison is by reference.
     */
    public MapMarkers(Drawable defaultMarker, MyWxMobileApp instance, boolean isSelected) {
        super(defaultMarker);

        // Default overlay item position is centered. Reposition it
        // to center bottom
        mMarkDrawable = ItemizedOverlay.boundCenterBottom(defaultMarker);
        mUserLocation = new ArrayList<UserLocation>();
        // Create a hashmap for touch handling
        mGeoToLocMap = new HashMap<GeoPoint, UserLocation>();
        
        // Load locations which should use the specified drawable
        // defaultMarker. It depends on which overlay is being constructed:
        // for current location overlay, only selected location; for regular
        // pin overlay on other location which is not the selected one
        if (isSelected) {
            if(instance.getSelectedLocation() != null)
                mUserLocation.add(instance.getSelectedLocation());
        } else {
            if (instance.getSelectedLocation() != null && MyWxMobileApp.saLocations.size() > 0) {
                for (UserLocation loc : MyWxMobileApp.saLocations) {
                    if (loc != instance.getSelectedLocation()) {
                        mUserLocation.add(loc);
                    }
                }
            }
        }

        // Must follow filling mUserLocation, because populate reads size() and calls createItem
        // for each index.
        populate();
    }


    /**
     * Both draw passes are drawn as non-shadow passes.
     */
    @Override
    public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
        // Always not draw shadow
        super.draw(canvas, mapView, false);
    }

    @Override
    protected OverlayItem createItem(int i) {      
        OverlayItem ret = null;

        // Retrieve location information
        UserLocation location = null;
        try {
            location = mUserLocation.get(i);
            // Parsed as float and scaled to microdegrees, so "40.5" becomes 40500000. An
            // unparsable value is logged and the item stays null.
            double fLat = Float.parseFloat(location.lat) * 1e6;
            double fLon = Float.parseFloat(location.lon) * 1e6;
            int lat = (int) (fLat);
            int lon = (int) (fLon);

            GeoPoint pt = new GeoPoint(lat, lon);
            ret = new OverlayItem(pt, location.label, location.label);

            // Store the hash map for touch handling
            mGeoToLocMap.put(ret.getPoint(), location);
        } catch (ArrayIndexOutOfBoundsException e){
            Log.i("MapMarkers", "createItem", e);
        } catch (NumberFormatException e) {
            LogUtils.logSystemException(e,
                    "bad lat/lon, overlay-create",
                    location.lat + "/" + location.lon + ":" + location.label,
                    "unknown");
        }

        return ret;
    }

    @Override
    public int getIndexToDraw (int drawingOrder){
        // Items are drawn in list order.
        return drawingOrder;
    }

    @Override
    public int size() {
        return mUserLocation.size();
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if(this.mTouchListener != null){
            Point point = new Point();
            mapView.getProjection().toPixels(p, point);

            Point pinShowPoint = new Point();
            Rect imageRect = mMarkDrawable.getBounds();
            int imageWidth = imageRect.width();
            int imageHeight = imageRect.height();
            for (GeoPoint geo : mGeoToLocMap.keySet()) {
                mapView.getProjection().toPixels(geo, pinShowPoint);

                // The hit box is the marker width centered on the point and its height above it. A
                // 20x30 marker at (100,200) is hit for x strictly between 90 and 110 and y
                // strictly between 170 and 200.
                if (point.x > pinShowPoint.x - imageWidth/2
                        && point.x < pinShowPoint.x + imageWidth/2
                        && point.y > pinShowPoint.y - imageHeight
                        && point.y < pinShowPoint.y) {

                    
                    // The listener gets the geo point at the top of the marker. If it returns
                    // false, the remaining markers are still checked, and a final false leaves the
                    // tap to other overlays.
                    GeoPoint showGeoPoint = mapView.getProjection().fromPixels(pinShowPoint.x, pinShowPoint.y - imageHeight);
                    if(mTouchListener.onOverlayTouch(mGeoToLocMap.get(geo), showGeoPoint)){
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
