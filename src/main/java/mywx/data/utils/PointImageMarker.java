/*
 * Map overlay that draws one drawable at each point in a list and maps taps back to storm cell
 * data. Items are built on demand by index from the point list. The second constructor pairs each
 * point with the info at the same index, so onTap can pass the hit cell and its marker drawable to
 * a listener.
 */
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

public class PointImageMarker extends ItemizedOverlay<OverlayItem> {

	 private HashMap<GeoPoint,StormCell.StormCellInfo> mGeoToStormCellInfoMap;
	 private Drawable mMarker;
	private ArrayList<GeoPoint> mPoints;
	private StormCell.StormCellTapListener listener;

     /**
      * Sets neither a listener nor mMarker, so overlays built this way always return false from
      * onTap.
      */
     public PointImageMarker(Drawable marker, ArrayList<GeoPoint> points) {
          super(marker);
          mPoints = points;

          populate();
     }
     
     public PointImageMarker(
 			Drawable marker, 
 			ArrayList<GeoPoint> points, 
 			ArrayList<StormCell.StormCellInfo> infos,
 			StormCell.StormCellTapListener listener)
 	{
         super(marker);

         mPoints = points;
         mGeoToStormCellInfoMap = new HashMap<GeoPoint, StormCell.StormCellInfo>();
         if(mPoints != null && infos != null) {
         	// Requires infos to hold at least as many entries as there are points. A null info
         	// leaves its point untappable, and a repeated point keeps the later info.
         	for(int i=0;i<mPoints.size();i++) {
         		StormCell.StormCellInfo tmp = infos.get(i);
         		if(tmp != null) {
         			mGeoToStormCellInfoMap.put(mPoints.get(i), tmp);
         		}
         	}
         }
         
         this.listener = listener;

         // boundCenter gives the drawable bounds centred on its anchor, and onTap uses those
         // bounds as the hit box.
         mMarker = boundCenter(marker);
         
         // populate calls size and createItem, so it must run after mPoints is set.
         populate();
     }

     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          // Always passes false, so no shadow is drawn.
          super.draw(canvas, mapView, false);
     }

     @Override
     protected OverlayItem createItem(int i) {
    	 OverlayItem item = null;
    	try {
			 GeoPoint point = mPoints.get(i);
			 
			 item = new OverlayItem(point, "", "");
		} 
		 catch (ArrayIndexOutOfBoundsException e) {
			Log.i("PointImageMarker", "createItem", e);
		}
        return item;
     }

     @Override
     public int size() {
          return mPoints != null ? mPoints.size() : 0;
     }
     
     @Override
     public boolean onTap(GeoPoint point, MapView mapView){
    	 if(listener == null || mPoints == null || mPoints.size() <= 0||point == null){
    		 return false;
    	 }
    	 
    	// Get the center point of the tap
          Point tapPoint = new Point();
          mapView.getProjection().toPixels(point, tapPoint);
          
          // Setting up the marker point
          Point markerPoint = new Point(); 

          // Getting the size of the image
          Rect bound = mMarker.getBounds();
          int boundWidth = bound.width();
          int boundHeight = bound.height();
         
          for(GeoPoint p: mPoints){
        	 
               // Converting the geo location into pixel coordinate and save it into markerPoint
               mapView.getProjection().toPixels(p, markerPoint);
               // The hit test is a strict box the size of the marker, centred on the marker's
               // pixel. A 20x30 marker at (100,100) accepts taps with x in 91..109 and y in
               // 86..114.
               if( (tapPoint.x > (markerPoint.x - boundWidth / 2)) && 
                   (tapPoint.x < (markerPoint.x + boundWidth / 2)) && 
                   (tapPoint.y > (markerPoint.y - boundHeight / 2)) && 
                   (tapPoint.y < (markerPoint.y + boundHeight / 2)) ) {

                	  StormCell.StormCellInfo info = mGeoToStormCellInfoMap.get(p); 
                	  if(info != null){
                	   // The search ends at the first matching cell whose listener returns true;
                	   // otherwise later markers are still tried.
                	   if(listener.onStormCellTap(info, mMarker)){
                		   return true;
                	   }
                	  }
                	   
               }
          } 
    	 return false;
     }


}
