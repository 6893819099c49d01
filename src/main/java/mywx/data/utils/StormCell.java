/*
 * Keeps storm cell records per user location, parsed from a JSON array, and turns them into map
 * overlays. updateInfo fills the per-location map, and containLocation and clear query and reset
 * it. getPointImageMaker groups one location's cells by numeric icon into up to seven
 * PointImageMarker overlays. Each marker receives the tap listener held at build time, so the
 * listener must be set before the markers are built. parsedDetailInfo is a separate static helper
 * that joins a JSON array of text lines for display.
 */
package mywx.data.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;

import mywx.mobile.R;
import mywx.utils.LogUtils;
import mywx.utils.UserLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StormCell {
	
	private static final String TAG = "StormCell";
	
	private static final boolean DEBUG = false;
	
	/**
	 * JSON keys that each storm cell object must carry; if any one is missing, the whole array is
	 * rejected.
	 */
	private static final String ID = "id";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private static final String PROJLAT = "projlat";
	private static final String PROJLON = "projlon";
	private static final String ICON = "icon";
	private static final String ATTRIBUTES = "attributes";
	
	public interface StormCellTapListener{
		public boolean onStormCellTap(StormCellInfo info, Drawable marker);
	}
	
	/**
	 * A non-static inner class, so instances can only be created through an enclosing StormCell.
	 * Coordinates and the icon are kept as the strings read from JSON.
	 */
	public final class StormCellInfo
	{
		public String id;
		public String lat;
		public String lon;
		public String projlat;
		public String projlon;
		public String icon;
		public String attributes;
		public String detailInfo;
		@Override
		public String toString(){
			return "id = " + id + " lat = " + lat + " lon = " + lon + " icon = " + icon + " attributes = " +attributes;
		}
	}	
	
	/**
	 * Passed to every marker built by getPointImageMaker; while it is null, those markers ignore
	 * taps.
	 */
	private StormCellTapListener mStormCellTapListener;
	
	public void setStormCellTapListener(StormCellTapListener listener)
	{
		mStormCellTapListener=listener;
	}
	
	//HashMap of Storm Cell data per location
	private HashMap<UserLocation, ArrayList<StormCellInfo>> mStormData = new HashMap<UserLocation, ArrayList<StormCellInfo>>();
	
	/**
	 * Returns null for null input, a parse failure, or an array with no non-empty entries after
	 * the first. Example: ["x","a","","b"] gives "a\nb", with the trailing newline cut off by the
	 * substring.
	 */
	public static String parsedDetailInfo(String detailedInfo)
	{
		String ret = null;
		
		if (detailedInfo!=null) {
		   try {
			JSONArray jsonInfo = new JSONArray(detailedInfo);
			StringBuilder tmp = new StringBuilder();
			
			// The first entry is skipped; the rest are joined line by line
			for(int i=1; i<jsonInfo.length(); i++) {
				String info = jsonInfo.getString(i);
				if( info != null && !info.equals(""))
				  tmp.append(info).append("\n");
			}
			
			if(tmp.length() > 1){
				ret = tmp.substring(0, tmp.length()-1);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		}
		
		return ret;
	}
	
	/*
	 * Parses a JSON array of storm cell objects and stores them for the location
	 */
	public void updateInfo(String info, UserLocation loc)
	{
		if(info != null && loc != null){
			try {
				ArrayList<StormCellInfo> stormCellInfoList = new ArrayList<StormCellInfo>();
				JSONArray jsonInfo = new JSONArray(info);
				// An item that is not an object, or that lacks one of the keys, throws. This
				// discards the partial list and leaves any earlier data for loc in place.
				for(int i=0;i<jsonInfo.length();i++) {
					JSONObject tmp = jsonInfo.getJSONObject(i);
					StormCellInfo stormCellInfo = new StormCellInfo();
					stormCellInfo.id = tmp.getString(ID);
					stormCellInfo.lat = tmp.getString(LAT);
					stormCellInfo.lon = tmp.getString(LON);
					stormCellInfo.projlat = tmp.getString(PROJLAT);
					stormCellInfo.projlon = tmp.getString(PROJLON);
					stormCellInfo.icon = tmp.getString(ICON);
					stormCellInfo.attributes = tmp.getString(ATTRIBUTES);
					
					stormCellInfoList.add(stormCellInfo);
				}
				
				// An empty array leaves the previous entry for loc unchanged rather than clearing
				// it.
				if(stormCellInfoList.size() > 0){
					mStormData.put(loc, stormCellInfoList);
				}
				
			} catch (JSONException e) {
				Log.e(TAG, "updateInfo", e);
			} 
		}
	}
	
	/**
	 * @param loc - UserLocation
	 * @return - Check if StormCell Info exists for a UserLocation
	 */
	public boolean containLocation(UserLocation loc){
		boolean contains = false;
		if(loc != null){
			contains = mStormData.containsKey(loc);
		}
		return contains;
	}
	
	/**
	 * Clear the StormCell Info
	 */
	public void clear(){
		mStormData.clear();
	}
	
	/**
	 * Build the storm cell image markers, one per icon type, for a location
	 */
	public ArrayList<PointImageMarker> getPointImageMaker(Context mContext, UserLocation loc){
		// Returns null when loc is null or has no stored data. Otherwise it returns a list, which
		// is empty if no cell had a usable icon and position.
		ArrayList<PointImageMarker> stormImageMarkerList = null; 
		  
		if(loc == null){
			return stormImageMarkerList;
		}
		
		if(!mStormData.containsKey(loc)){
			return stormImageMarkerList;
		}
		
		stormImageMarkerList=new ArrayList<PointImageMarker>();
		
		ArrayList<StormCellInfo> tmpStormCellInfoList = mStormData.get(loc);
		int markerIcon = 0;

		ArrayList<GeoPoint> icon0List = null;
		ArrayList<GeoPoint> icon1List = null;
		ArrayList<GeoPoint> icon2List = null;
		ArrayList<GeoPoint> icon3List = null;
		ArrayList<GeoPoint> icon4List = null;
		ArrayList<GeoPoint> icon5List = null;
		ArrayList<GeoPoint> icon6List = null;
		
		//Corresponding StormCellInfo
		ArrayList<StormCellInfo> info0List = null;
		ArrayList<StormCellInfo> info1List = null;
		ArrayList<StormCellInfo> info2List = null;
		ArrayList<StormCellInfo> info3List = null;
		ArrayList<StormCellInfo> info4List = null;
		ArrayList<StormCellInfo> info5List = null;
		ArrayList<StormCellInfo> info6List = null;
		
		GeoPoint point = null;
		
		// Cells with no icon, a non-numeric icon or bad coordinates are skipped. Icon values
		// outside 0 to 6 match no case and are dropped.
		for(StormCellInfo info: tmpStormCellInfoList){
			    
			if (info.icon == null) {
				continue;
			}
			point = createGeoPoint(info);
			if(point == null){
				continue;
			}
			try {
				// Integer.valueOf rejects forms such as "3.0" or " 3", so those cells are skipped.
				markerIcon = Integer.valueOf(info.icon);
			} catch (NumberFormatException e) {
				continue;
			}
			// Each case appends the point and its info to a pair of parallel lists at the same
			// index. PointImageMarker relies on that pairing to match taps to cells.
			switch(markerIcon){
			case 0:
				if(icon0List == null){
					icon0List = new ArrayList<GeoPoint>();
				}
				icon0List.add(point);
				if(info0List == null){
					info0List = new ArrayList<StormCellInfo>();
				}
				info0List.add(info);
				break;
			case 1:
				if(icon1List == null){
					icon1List = new ArrayList<GeoPoint>();
				}
				icon1List.add(point);
				if(info1List == null){
					info1List = new ArrayList<StormCellInfo>();
				}
				info1List.add(info);
				break;
			case 2:
				if(icon2List == null){
					icon2List = new ArrayList<GeoPoint>();
				}
				icon2List.add(point);
				if(info2List == null){
					info2List = new ArrayList<StormCellInfo>();
				}
				info2List.add(info);
				break;
			case 3:
				if(icon3List == null){
					icon3List = new ArrayList<GeoPoint>();
				}
				icon3List.add(point);
				if(info3List == null){
					info3List = new ArrayList<StormCellInfo>();
				}
				info3List.add(info);
				break;
			case 4:
				if(icon4List == null){
					icon4List = new ArrayList<GeoPoint>();
				}
				icon4List.add(point);
				if(info4List == null){
					info4List = new ArrayList<StormCellInfo>();
				}
				info4List.add(info);
				break;
			case 5:
				
				if(icon5List == null){
					icon5List = new ArrayList<GeoPoint>();
				}
				icon5List.add(point);
				if(info5List == null){
					info5List = new ArrayList<StormCellInfo>();
				}
				info5List.add(info);
				break;
			case 6:
				if(icon6List == null){
					icon6List = new ArrayList<GeoPoint>();
				}
				icon6List.add(point);
				if(info6List == null){
					info6List = new ArrayList<StormCellInfo>();
				}
				info6List.add(info);
				break;
			
			}	
		}
		// Put information inside StormCell Image Marker List
		if(icon0List != null){
			// Overlays are added in icon order 0 to 6, each drawn with the matching storm
			// drawable, and only for icons that had at least one cell.
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm0), icon0List, info0List,mStormCellTapListener ));
		}
		if(icon1List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm1), icon1List, info1List,mStormCellTapListener ));
		}
		if(icon2List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm2), icon2List, info2List,mStormCellTapListener ));
		}
		if(icon3List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm3), icon3List, info3List,mStormCellTapListener ));
		}
		if(icon4List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm4), icon4List, info4List,mStormCellTapListener ));
		}
		if(icon5List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm5), icon5List, info5List,mStormCellTapListener ));
		}
		if(icon6List != null){
			stormImageMarkerList.add(new PointImageMarker(mContext.getResources().getDrawable(R.drawable.storm6), icon6List, info6List,mStormCellTapListener ));
		}		
		return stormImageMarkerList;
	}
	
	
	/**
	 * Converts decimal-degree strings to integer microdegrees: "35.25" and "-97.5" become 35250000
	 * and -97500000. When either string is not a number, it logs and returns null.
	 */
	private GeoPoint createGeoPoint(StormCellInfo info){
		GeoPoint point = null;
		try {
			point = new GeoPoint( (int)(Float.parseFloat(info.lat) * 1E06),
					(int)(Float.parseFloat(info.lon) * 1E06) );
		}
		catch(NumberFormatException ex) {
			LogUtils.logSystemException(ex, "bad lat/lon, stormcell", info.lat+"/"+info.lon, "unknown");
		}
		
		return point;
	}
}
