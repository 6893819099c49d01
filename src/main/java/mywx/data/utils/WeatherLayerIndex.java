/*
 * Builds weather layer request URLs from the sector settings and the current map view, and sends
 * them through the app's fetch agent; results go to the FetchClient given at construction. Every
 * request method, and loopUrls, records the map centre in mOverlayNavPoint, so getOverlayNavPoint
 * returns null until one has run. The time stamp list must be filled with setIndexList, usually
 * from the index response, before getOverlayImage or loopUrls can use real time stamps; with an
 * empty list, getOverlayImage passes a null time stamp and loopUrls returns an empty list.
 */
package mywx.data.utils;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import mywx.utils.FetchRequest;
import mywx.utils.UserLocation;

public final class WeatherLayerIndex {
	private static final String TAG = "WeatherLayerIndex";
	private static final boolean DEBUG = false;

	private MyWxMobileApp gInstance;
	private FetchRequest.FetchClient mResultTarget;

	/**
	 * Starts from the app-wide default and is passed into every image URL; setImageScaleDown
	 * affects only later calls.
	 */
	private int mImageScaleDown = MyWxMobileApp.weatherLayerScaleDown;
	/**
	 * Index time stamps, newest first: loopUrls walks it from the end to get oldest first. For
	 * example, [t3, t2, t1] gives URLs for t1, t2, t3, and getOverlayImage uses t3.
	 */
	private final ArrayList<String> mIndexList = new ArrayList<String>();

	private Config.SectorVars mSectorVars;
	private String mUrl;
	private MapView mMapView;

	/**
	 * Map centre at the time of the last request; null before any request.
	 */
	private GeoPoint mOverlayNavPoint;

	public WeatherLayerIndex(FetchRequest.FetchClient target, Config.SectorVars sectorVar, MyWxMobileApp instance, MapView mapView) {
		mSectorVars = sectorVar;
		gInstance = instance;
		mResultTarget = target;
		mMapView = mapView;
	}

	public void setImageScaleDown(int scale){
		mImageScaleDown = scale;
	}
	
	public int getImageScaleDown(){
		return mImageScaleDown;
	}

	/**
	 * Asks for the XML index of time stamps for the sector's layer type; the int context and the
	 * location are handed to the FetchRequest unchanged.
	 */
	public void getOverlayIndex(Context c, int context, UserLocation location) {
		// The image is anchored to the centre of the map as it was when the request was made.
		// Later pans do not move it; getOverlayNavPoint returns this point.
		mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);

		mUrl = mSectorVars.getOverLayIndexUrl(c, mSectorVars.type);

		gInstance.fetchAgent.execute(new FetchRequest(mUrl, FetchRequest.XMLRESPONSE, context, 
				location, mResultTarget, gInstance.token));
	}
	
	public String getNWSLegendUrl(Context c){
		return mSectorVars.getOverlyaLegendUrl(c, mSectorVars.type,mMapView);
	}

	/**
	 * overlayType picks the URL and type picks the response kind, so a caller can choose XML or
	 * image results here.
	 */
	public void getOverlayPointInfo(Context c, int overlayType, int type, int context, UserLocation location) {
		mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);

		// Without a location, null lat and lon are passed to the URL builder.
		if (location == null) {
			mUrl = Config.SectorVars.getOverlayPointUrl(c, overlayType, mMapView,
					Config.MAP_IMAGE_PADDING, null, null);
		}else{
			mUrl = Config.SectorVars.getOverlayPointUrl(c, overlayType, mMapView,
					Config.MAP_IMAGE_PADDING, location.lat, location.lon);
		}

		gInstance.fetchAgent.execute(new FetchRequest(mUrl, type, context, location, mResultTarget, gInstance.token));
	}

	public void getOverlayImage(Context c, int context, UserLocation location) {
		mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);

		String timeStamp = null;

		// An empty list leaves the time stamp null rather than failing on get(0).
		if (!mIndexList.isEmpty()) {
			timeStamp = mIndexList.get(0);
		}

		mUrl = mSectorVars.getOverlayImageUrl(c, mSectorVars.type, mMapView,
				Config.MAP_IMAGE_PADDING, timeStamp, mImageScaleDown);

		gInstance.fetchAgent.execute(new FetchRequest(mUrl, FetchRequest.IMGRESPONSE, context, 
				location, mResultTarget, gInstance.token));
	}

	/**
	 * Builds the image URLs for all indexed time stamps, oldest first.
	 */
	public ArrayList<String> loopUrls(Context c) {
		ArrayList<String> ret = new ArrayList<String>();

		// Holds the list's lock while reading it by index.
		synchronized (mIndexList) {
			for (int i = mIndexList.size() - 1; i >= 0; i--) {
				ret.add(mSectorVars.getOverlayImageUrl(c, mSectorVars.type,
						mMapView, Config.MAP_IMAGE_PADDING, mIndexList.get(i),mImageScaleDown));
			}
		}

		// Set after the URLs are built, from the same viewport, so the whole loop shares one
		// anchor.
		mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);

		return ret;
	}

	public GeoPoint getOverlayNavPoint() {
		return mOverlayNavPoint;
	}

	/**
	 * Replaces the contents in place, so a list already obtained from getIndexList shows the new
	 * entries.
	 */
	public void setIndexList(List<String> list) {
		mIndexList.clear();

		mIndexList.addAll(list);
	}

	/**
	 * Returns the live list, not a copy; changes by the caller affect later URLs.
	 */
	public ArrayList<String> getIndexList() {
		return mIndexList;
	}
}
