/*
 * Shows a map with weather layers on top of it: radar, cloud, forecast and NWS images, storm cell
 * and lightning point markers, and location pins. It can also animate the time-based layers. The
 * user's choices land in mMapOverlaysOn, and REFRESH_OVERLAYS rebuilds the overlay list from them.
 * Each image layer first fetches an XML time index, which generateOverlayIndices parses, and then
 * fetches an image, which processBitmapRequest and mHandler swap into the map. Fetch callbacks and
 * LoopThread run off the UI thread, so they pass changes through mHandler, while the loop maps and
 * volatile loop flags are shared among all three.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import mywx.data.utils.Config;
import mywx.data.utils.MapMarkers;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.NWS;
import mywx.data.utils.NavStack;
import mywx.data.utils.PointImageMarker;
import mywx.data.utils.PreferenceCache;
import mywx.data.utils.StormCell;
import mywx.data.utils.Tracking;
import mywx.data.utils.WeatherLayerIndex;
import mywx.data.utils.WeatherOverlay;
import mywx.utils.FetchRequest;
import mywx.utils.Threads;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the fetch client for every request it starts. It also takes callbacks from storm cell
 * taps, the overlay select dialog, marker touches and the tab host's menu and configuration
 * events.
 */
public class MapWeatherActivity extends MapActivity implements FetchRequest.FetchClient, 
	StormCell.StormCellTapListener, MapSelectDialog.MapOverlaySelect, MapMarkers.OverlayTouchListener,
	MainTabActivity.MenuClickListener, MainTabActivity.ConfigChangedListener {
	
	private static final String TAG = "MyWxMapActivity";
	
	/**
	 * App-wide state such as the fetch agent, the selected location, zoom level, cached NWS, storm
	 * and lightning data. It is set in onCreate, and every other method assumes it is non-null.
	 */
	private MyWxMobileApp gAppInstance = null;

	private ImageView mLengedView;
	private ListView mAlertFlagListView;
	
	private View mNWSTipsButton;
	/**
	 * Flipped on each press of the NWS tips button, and decides whether the alert flag list is
	 * shown or hidden.
	 */
	private boolean mAlertFlagListShow;
	
	/**
	 * Both marker overlays are rebuilt on every onResume and re-added first whenever the overlay
	 * list is reset, so pins survive each layer refresh.
	 */
	private MapMarkers mapMarkers;
	private MapMarkers mapSelectMarker;	
	private MapView mapView = null;
	private MapController mMapController = null;		
	/**
	 * The MapView's own overlay list, taken in onCreate. Adding to or removing from it changes
	 * what the map draws after the next invalidate.
	 */
	private List<Overlay> overlays;
	
	private MapSelectDialog mMapSelectDialog;
	
	private ImageView mPlayButton;
		
	/**
	 * Message codes for mHandler. Each must be distinct, since the switch dispatches on them.
	 */
	private static final int SEARCH_LOCATION = 95;
	private static final int MAP_SHOW_LOCATION_TAP = 96;
	private static final int REFRESH_MAP_TAP_INFO=97;
	private static final int MAP_SHOW_ITEM_TAP=98;
	private static final int REFRESH_IMAGE_OVERLAY = 99;
	private static final int REFRESH_STORM = 100;
	private static final int REFRESH_LIGHTING = 101;
	private static final int SHOW_FORECAST_SUBLIST = 105;
	private static final int SHOW_NWS = 106;
	private static final int SHOW_LIGHTING = 107;
	private static final int SHOW_HURRICANE_TRACKER = 108;
	private static final int SHOW_STORM_CELL = 109;
	private static final int SHOW_RADAR = 110;
	private static final int SHOW_CLOUD = 111;
	private static final int SHOW_FORECAST = 112;
	private static final int SHOW_LENGEHD = 113;
	private static final int SHOW_ALERT_FLAG_LIST = 114;
	private static final int REFRESH_OVERLAYS = 115;
	private static final int START_PROGRESSBAR = 116;
	private static final int HIDE_PROGRESSBAR = 117;
	private static final int SET_TIMESTAMP = 118;
	private static final int SHOW_SEARCH_LOCATION = 94;
	
	/**
	 * Positions shared by mMapOverlaysOn, mOverlaysInfo, the R.array.overlay names and the select
	 * dialog's item positions, so these values must keep matching those arrays.
	 */
	public static final int RADAR_OVERLAY_INDEX = 0;
	public static final int CLOUD_OVERLAY_INDEX = 1;
	public static final int FORECAST_OVERLAY_INDEX = 2;
	public static final int NWS_OVERLAY_INDEX = 3;
	public static final int STORM_OVERLAY_INDEX = 4;
	public static final int HURRICANE_OVERLAY_INDEX = 5;
	public static final int OVERLAY_END = 5;	
	/**
	 * Listed in index order, so sendOverlayRefreshRequest can use the loop counter directly as the
	 * overlay index.
	 */
	public static final int[] OVERLAY_INDEXES = {RADAR_OVERLAY_INDEX, CLOUD_OVERLAY_INDEX, 
		FORECAST_OVERLAY_INDEX, NWS_OVERLAY_INDEX, STORM_OVERLAY_INDEX,
		HURRICANE_OVERLAY_INDEX};
	
	/**
	 * Frame number to downloaded loop bitmap, filled by onFetchSuccess. cancelLoop recycles and
	 * empties it.
	 */
	private SparseArray<Bitmap> mLoopImagesMap = 
		new SparseArray<Bitmap>();
	
	/**
	 * Frame number to loop request. A frame that fails is removed, so this map's size is the
	 * number of frames the loop still waits for and cycles through.
	 */
	private SparseArray<FetchRequest> mLoopRequestsMap = 
		new SparseArray<FetchRequest>();
	
	/**
	 * Overlay index being animated: radar, cloud or forecast, or -1 before the first loop.
	 */
	private int mCurrentLoopOverlay = -1;
	private TextView mTimeStampView;
	
	private LoopThread mLoopThread = null;
	/**
	 * Volatile because LoopThread reads these flags on its own thread while the UI thread changes
	 * them.
	 */
	private volatile boolean mLooping;
	private volatile boolean mLoopingPaused;
	private View mPopupView;
	
	private TextView mPopupLabel;
	private TextView mPopupMsg;
	private TextView mMapShowInfo;	

	private View mProgressView;
	private View mTitleView;
	
	/**
	 * Pause between loop frames, and also the polling interval while the loop is paused.
	 */
	private static final long IMAGE_DELAY_MS= 500;
	/**
	 * True between onPause and onResume. Image responses are dropped and error toasts suppressed
	 * while it is set.
	 */
	private boolean mStopDrawImage = false;
	private Bitmap mSelectedPin;
	private ArrayList<PointImageMarker> mStormCellMarkers;
	private PointImageMarker lightningMarkers;	
	
	private AlertDialog mStormCellInfoDialog;
	private Drawable mStormCellTitleIcon;

	/**
	 * Latest location search. Before a newer search starts, its body's cancelAll entry is set to
	 * "true", so onFetchSuccess ignores a result that arrives late.
	 */
	private FetchRequest mSearchRq;
	
	/**
	 * Zone of the selected location, used to turn raw layer time strings into local timestamps.
	 */
	private TimeZone mLocationTimeZone;
	
	/**
	 * Cleared in onDestroy so fetch callbacks that arrive after the activity is gone do nothing.
	 */
	private boolean mMapAvilible;
	
	/**
	 * Holds an error text only from when its toast is queued until the toast has been shown, so
	 * identical errors reported in between produce a single toast.
	 */
	private Map<String, String> displayedErrors = new ConcurrentHashMap<String, String>();
	
	/**
	 * Pairs a layer's time index and URL source with the overlay currently drawn for it, so the
	 * old overlay can be removed when a new image arrives.
	 */
	private final class OverlayInfo {
		private WeatherLayerIndex index;
		private WeatherOverlay overlay;
	} 
	
	/**
	 * Slots are filled lazily by the start methods and stay null until a layer is first shown.
	 * Code that reads a slot for a layer never started fails on null.
	 */
	private OverlayInfo[] mOverlaysInfo = new OverlayInfo[7];
	
	
	/**
	 * Which layers are on. onOverlaySelectConfirm replaces the whole array with the dialog's
	 * result.
	 */
	private boolean[] mMapOverlaysOn = new boolean[7];
	
	/**
	 * Position in R.array.forecastlist of the chosen forecast product, or -1 when none is chosen.
	 * Any value of 0 or more forces the forecast layer on and the others off.
	 */
	private int mForecastSelectIndex = -1;

	/**
	 * Created on the UI thread with the activity, so every message below runs there. This is where
	 * fetch callbacks and the loop thread hand over view and overlay changes.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Applies only while the long-press popup is still visible. Tapping the popup then
			// adds the found place as a saved location.
			case SHOW_SEARCH_LOCATION:
				final UserLocation location = (UserLocation)msg.obj;
				if(mPopupView.getVisibility() == View.VISIBLE){
					mPopupLabel.setText(location.label);
					mPopupMsg.setVisibility(View.VISIBLE);
					mPopupMsg.setText(R.string.msg_add_location);
					mPopupView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							addLocationToMainView(location.label,
									location.lat, location.lon);
						}
					});
				}				
				break;
			case  MAP_SHOW_LOCATION_TAP : 
				if (msg.obj != null) {
					final UserLocation loc = (UserLocation) msg.obj;
					AlertDialog dialog = new AlertDialog.Builder(MapWeatherActivity.this).setTitle(loc.label)
						.setMessage("lat = " + loc.lat + " lon = " + loc.lon)
						.setIcon(R.drawable.icon)
						.setPositiveButton(getString(R.string.ok), null).create();

					dialog.show();
				}
				
			// arg1 and arg2 are screen pixels from the touch listener, which posts this message
			// with a 2000 ms delay after a long press.
			case SEARCH_LOCATION:
				Point point = new Point();
				point.x = msg.arg1;
				point.y = msg.arg2;
				searchLocationByPoint(point);
				
				break;
			// Replaces the "wait" text in the shared storm cell dialog with the detail text parsed
			// in onFetchSuccess.
			case REFRESH_MAP_TAP_INFO:
				mStormCellInfoDialog.setMessage(((StormCell.StormCellInfo) msg.obj).detailInfo);
				break;
			// Shows the dialog with its wait text first, then fetches the details. Only the text
			// after the last '=' is URL-encoded, so "id=AB 12" becomes "id=AB+12". With no '=',
			// lastIndexOf gives -1 and the whole string is encoded.
			case MAP_SHOW_ITEM_TAP : 
				try {
					showStormCellInfo(null, mStormCellTitleIcon);
					StormCell.StormCellInfo info = (StormCell.StormCellInfo) msg.obj;
					String url = null;
					if (info.attributes != null) {
						int index = info.attributes.lastIndexOf("=");
						url = info.attributes.substring(0, index + 1)
								+ URLEncoder.encode(info.attributes
										.substring(index + 1), "UTF-8");
						FetchRequest rq = new FetchRequest(Config.getStormCellDetailUrl(MapWeatherActivity.this,url), FetchRequest.STREAM_RESPONSE, 
								FetchRequest.CONTEXT_STORM_INFO, info,
								MapWeatherActivity.this, gAppInstance.token);
						gAppInstance.fetchAgent.execute(rq);
					}
				} catch (UnsupportedEncodingException e) {
					Log.e("MyWxMapActivity", e.getMessage(), e);
				}					
				break;
			// arg1 is the overlay index and obj is the new WeatherOverlay. The previous overlay is
			// removed and cleaned up before the new one goes in at position 0, the first drawn, so
			// it lies under the pins. A slot that was never created throws, and the catch logs it.
			case REFRESH_IMAGE_OVERLAY:
				try{
					OverlayInfo info = mOverlaysInfo[msg.arg1];
					if (info.overlay != null) {
						overlays.remove(info.overlay);
						info.overlay.cleanup();
					}
					info.overlay = (WeatherOverlay) msg.obj;
					overlays.add(0, info.overlay);
					postRefreshOverlay();
				} catch(Exception e){
					Log.e("MyWxMapActivity", e.getMessage(), e);
				}
				break;

			// Removes the previous storm markers before asking stormCell for a fresh set around
			// the selected location, so markers never pile up across refreshes.
			case REFRESH_STORM:
				if(mStormCellMarkers!=null){
					for(PointImageMarker marker : mStormCellMarkers){
						overlays.remove(marker);
					}
				}
				
				mStormCellMarkers =  gAppInstance.stormCell.getPointImageMaker(MapWeatherActivity.this, 
						gAppInstance.getSelectedLocation());
				if(mStormCellMarkers.size()>0){
					for(PointImageMarker marker : mStormCellMarkers){
						overlays.add(marker);
					}
				}
				
				
				postRefreshOverlay();
				break;
			// Rebuilds the lightning marker from the app's current strike list. An
			// OutOfMemoryError while drawing is caught so the map keeps running without the
			// marker.
			case REFRESH_LIGHTING:

				try{
					if(lightningMarkers!=null){
						overlays.remove(lightningMarkers);
					}
					
					Drawable lightingPin=getResources().getDrawable(R.drawable.lightning);
	
					ArrayList<GeoPoint> hits = gAppInstance.lightning
							.getLightningLocations();
					lightningMarkers = new PointImageMarker(lightingPin, hits);
					overlays.add(lightningMarkers);		
					postRefreshOverlay();
				}catch(OutOfMemoryError e){
					e.printStackTrace();
				}
				break;

			case SHOW_FORECAST_SUBLIST:
				showForecastSelectList();
				break;
			case SHOW_NWS:
				startNWSOverlay();
				break;								
			// Reuses cached lightning data when it already covers the selected location. Otherwise
			// it goes to the lightning start method.
			case SHOW_LIGHTING:
				if (gAppInstance.lightning.containLocation(gAppInstance.getSelectedLocation())) {
					mHandler.sendEmptyMessage(REFRESH_LIGHTING);
				}else{
					startLightingPointOverlay();
				}			
				break;
			case SHOW_HURRICANE_TRACKER:
				showHurricaneSelectList();
				break;
			// Reuses cached storm data when it covers the selected location. Otherwise it starts a
			// new storm fetch, whose reply posts REFRESH_STORM.
			case SHOW_STORM_CELL:
				if (gAppInstance.stormCell.containLocation(gAppInstance.getSelectedLocation())) {
					mHandler.sendEmptyMessage(REFRESH_STORM);
				}else{
					startStromCellPointOverlay();
				}
				
				break;
				
			case SHOW_RADAR:
				startWeatherOverlayTitle(RADAR_OVERLAY_INDEX);
				break;	
			case SHOW_CLOUD:
				startWeatherOverlayTitle(CLOUD_OVERLAY_INDEX);
				break;	
			// Does nothing until a forecast product has been picked from the sub-list.
			case SHOW_FORECAST:
				if(mForecastSelectIndex!=-1){
					startWeatherOverlayTitle(FORECAST_OVERLAY_INDEX);
				}
				break;
			case SHOW_ALERT_FLAG_LIST:
				mAlertFlagListView.setAdapter(new AlertFlagListAdapter());
				break;	
			// Shows the legend of the first active layer, in the order radar, cloud, forecast.
			// isLandScape is always false here, so portrait art is used. An id of 0 leaves the
			// legend hidden, as sendOverlayRefreshRequest left it.
			case SHOW_LENGEHD:
				int id=0;
				boolean isLandScape = false;
				if(mMapOverlaysOn[RADAR_OVERLAY_INDEX]){
					id = getLegendResouces(RADAR_OVERLAY_INDEX, isLandScape);
				}else if(mMapOverlaysOn[CLOUD_OVERLAY_INDEX]){
					id = getLegendResouces(CLOUD_OVERLAY_INDEX, isLandScape);
				}else if(mMapOverlaysOn[FORECAST_OVERLAY_INDEX]){
					id = getLegendResouces(FORECAST_OVERLAY_INDEX, isLandScape);
				}
				if (id!=0) {
					mLengedView.setBackgroundResource(id);
					mLengedView.setVisibility(View.VISIBLE);
				}
				break;
			case REFRESH_OVERLAYS:	
				sendOverlayRefreshRequest();

				break;
			case START_PROGRESSBAR:
				if (mProgressView != null) {
					mProgressView.setVisibility(View.VISIBLE);
				}
				break;
			case HIDE_PROGRESSBAR:
				if (mProgressView != null){
					mProgressView.setVisibility(View.GONE);
				}
				break;
			// obj is a raw time string from a layer's index list, formatted in the selected
			// location's time zone.
			case SET_TIMESTAMP:
				if(msg.obj!=null){
					mTimeStampView.setText(MyWxMobileApp.formatMapTimeStampToLocal((String)msg.obj, mLocationTimeZone));
				}
				break;
			}
		}
	};

	/**
	 * Rebuilds the whole overlay set from mMapOverlaysOn. It stops any loop, drops pending
	 * fetches, resets the list to the two pin overlays, then posts one SHOW message per active
	 * layer. Each layer's image arrives later through the fetch callbacks.
	 */
	private void sendOverlayRefreshRequest() {
		
		if(mLengedView!=null){
			mLengedView.setVisibility(View.GONE);
		}
		
		if(mMapShowInfo!=null){
			mMapShowInfo.setText("");
		} 
		if (mLooping) {
			cancelLoop(false);
		}
		
		// only one forecast image can be shown at a time
		if (mForecastSelectIndex >= 0) {
			mMapOverlaysOn[RADAR_OVERLAY_INDEX] = false;
			mMapOverlaysOn[CLOUD_OVERLAY_INDEX] = false;
			mMapOverlaysOn[NWS_OVERLAY_INDEX] = false;
			mMapOverlaysOn[STORM_OVERLAY_INDEX] = false;
			mMapOverlaysOn[FORECAST_OVERLAY_INDEX] = true;
		}
		//forecast is not selected
		else {
			mMapOverlaysOn[FORECAST_OVERLAY_INDEX] = false;
		}
		
		// Drops in-flight fetches so images for the old view or old layer set are not drawn over
		// the new one.
		Threads.getInstance().clearFetchRequests();
		
		overlays.clear();
		overlays.add(mapMarkers);
		overlays.add(mapSelectMarker);		
		postRefreshOverlay();

		// Hurricane has no branch here; its selection opens HurricaneActivity instead.
		if(mMapOverlaysOn[RADAR_OVERLAY_INDEX]){
			mHandler.sendEmptyMessage(SHOW_RADAR);
		}			
		if(mMapOverlaysOn[CLOUD_OVERLAY_INDEX]){
			mHandler.sendEmptyMessage(SHOW_CLOUD);					
		}
		if(mMapOverlaysOn[FORECAST_OVERLAY_INDEX]){
			mHandler.sendEmptyMessage(SHOW_FORECAST);					
		}
				
		 if(mMapOverlaysOn[STORM_OVERLAY_INDEX]){
			mHandler.sendEmptyMessage(SHOW_STORM_CELL);
		}
		
		if(mMapOverlaysOn[NWS_OVERLAY_INDEX]){
			mHandler.sendEmptyMessage(SHOW_NWS);
			mNWSTipsButton.setVisibility(View.VISIBLE);

		}else{
			mNWSTipsButton.setVisibility(View.GONE);
			mAlertFlagListView.setVisibility(View.GONE);
		}
				
		// Only radar, cloud and forecast have time frames, so the timestamp and play button are
		// shown only when one of them is on.
		if(mMapOverlaysOn[RADAR_OVERLAY_INDEX]||mMapOverlaysOn[CLOUD_OVERLAY_INDEX]||
				mMapOverlaysOn[FORECAST_OVERLAY_INDEX]){
			mTimeStampView.setVisibility(View.VISIBLE);	
			mPlayButton.setVisibility(View.VISIBLE);	
		}else{
			mTimeStampView.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.GONE);
		}
		
		// Builds the caption from the active layers' names in R.array.overlay, joined by ", ". The
		// forecast entry gets " - " plus the chosen product name from R.array.forecastlist.
		if(mMapShowInfo != null){
			StringBuilder text = new StringBuilder();
			String printText;
			boolean hasAddlTitles = false;
			for (int i = 0; i < OVERLAY_INDEXES.length; i++) {
				if (mMapOverlaysOn[i]) {
					printText = getOverlayNameByIndex(i);
					if(i == FORECAST_OVERLAY_INDEX){
						String future = getForecastNameByIndex(mForecastSelectIndex);
						printText +=" - " + future;
					}
					if(hasAddlTitles){
						text.append(", ");
					}
					text.append(printText);
					hasAddlTitles = true;
				}
			}
			mMapShowInfo.setText(text.toString());
		}
	}

	/**
	 * Wires the views, zoom buttons, touch handling and buttons, and sets radar as the default
	 * layer. Overlays themselves are built in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		
		gAppInstance = MyWxMobileApp.getInstance(getApplicationContext()); 
		
		mLengedView = (ImageView) findViewById(R.id.splitimage);
		mNWSTipsButton = findViewById(R.id.tips_bt);
		mAlertFlagListView = (ListView)findViewById(R.id.alertflag);
		mMapAvilible = true;
		mapView = (MapView) findViewById(R.id.mapview);
		mMapController = mapView.getController();
		// The popup is added to the map with no anchor point and stays hidden until a long press
		// or a marker touch places it at a geo point.
		mPopupView = getLayoutInflater().inflate(R.layout.map_popup, null);
		mPopupLabel = (TextView)mPopupView.findViewById(R.id.map_label);
		mPopupMsg = (TextView)mPopupView.findViewById(R.id.map_add_text);
		
		mapView.addView(mPopupView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
		        ViewGroup.LayoutParams.WRAP_CONTENT,null, MapView.LayoutParams.BOTTOM_CENTER));
		
		mPopupView.setVisibility(View.GONE);
				
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.zoomview);

		ZoomControls zoomControls = (ZoomControls) mapView.getZoomControls();

		if (Config.supportMapZoom) {
			linearLayout.addView(zoomControls);
		}

		// The listeners are set even when Config.supportMapZoom keeps the controls off screen.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearMapOverlayer();

				// Zoom is clamped to 4..18, so zooming in at 18 stays at 18. Each change clears
				// the weather images and refreshes them for the new scale.
				gAppInstance.zoomLevel = Math.min(
						gAppInstance.zoomLevel + 1, 18);
				
				Tracking.track("map zoom in," + gAppInstance.zoomLevel);
				mMapController.setZoom(gAppInstance.zoomLevel);
				cancelLoop(false);
				mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearMapOverlayer();

				gAppInstance.zoomLevel = Math.max(
						gAppInstance.zoomLevel - 1, 4);

				mMapController.setZoom(gAppInstance.zoomLevel);
				Tracking.track("map zoom out," + gAppInstance.zoomLevel);
				cancelLoop(false);				
				mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
			}
		});
		mGestureDetector = new GestureDetector(this, new OnGestureListener()); 

		// Returns false unless the gesture detector consumed the event, so MapView still pans the
		// map itself. It only watches for long presses, taps and drags.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				
				if(mGestureDetector.onTouchEvent(event)){
					consumed = true;
				}else{

					mTouchX = (int)event.getX();
					mTouchY = (int)event.getY();
					
					// After a long press, each further event reschedules the search, so it runs
					// 2000 ms after the last one, at the last touch point.
					if(mTouchHandleByLongPressed){
						Message msg = new Message();
						msg.what = SEARCH_LOCATION;
						msg.arg1 = mTouchX;
						msg.arg2 = mTouchY;
						mHandler.removeMessages(SEARCH_LOCATION);
						mHandler.sendMessageDelayed(msg, 2000);
					}
					
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						eventCount = 0;
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						// A plain tap with no move and no long press cancels a pending search and
						// hides the popup.
						if(eventCount == 0 && !mTouchHandleByLongPressed){
							mHandler.removeMessages(SEARCH_LOCATION);
							mPopupView.setVisibility(View.GONE);
						}
						mTouchHandleByLongPressed = false;
						// A drag or a running loop means the view moved or frames are showing, so
						// layers are reloaded for the new map area.
						if (eventCount > 0||mLooping) {							
							cancelLoop(false);	
							mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
						} 
					}else if(event.getAction() == MotionEvent.ACTION_MOVE){
						++eventCount;
					}
				}
				return consumed;
			}
		});
			
		View mapSettingsBT = findViewById(R.id.mapsettings_layout);
		if (mapSettingsBT != null) {
			mapSettingsBT.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					
					// The dialog is created once and reused. It is given the current on/off array
					// each time it opens.
					if (mMapSelectDialog == null) {
						mMapSelectDialog = new MapSelectDialog(MapWeatherActivity.this);
						mMapSelectDialog.setMapOverlaySelectListener(MapWeatherActivity.this);
					}

					mMapSelectDialog.setSelectArray(mMapOverlaysOn);
					mMapSelectDialog.show();
				}
			});
		}
		
		mNWSTipsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finds the map centre as the mean of the corner coordinates. With corner
				// longitudes of -100000000 and -90000000 in micro-degrees, the centre is -95.0
				// degrees.
				Projection projection = mapView.getProjection();
				GeoPoint ul = projection.fromPixels(0, 0);
				GeoPoint lr = projection.fromPixels(mapView.getWidth(), mapView.getHeight());		
				double lonCenter = ((double)(ul.getLongitudeE6() + lr.getLongitudeE6()) / 2.0) / 1E6;
				double latCenter = ((double)(ul.getLatitudeE6() + lr.getLatitudeE6()) / 2.0) / 1E6;
				final UserLocation loc = new UserLocation("Current Center", String.valueOf(latCenter), String.valueOf(lonCenter));
				gAppInstance.setCurrentMapCenterLocation(loc);
				// Fetches alert flags only when the NWS data has none for this centre. It reads
				// the NWS slot that startNWSOverlay fills.
				if(!gAppInstance.nws.containAlertLocationFlag(loc)){
					String url = mOverlaysInfo[NWS_OVERLAY_INDEX].index.getNWSLegendUrl(MapWeatherActivity.this);
					FetchRequest rq = new FetchRequest(url, FetchRequest.XMLRESPONSE, 
							FetchRequest.CONTEXT_NWS_FLAG,null, MapWeatherActivity.this, gAppInstance.token);
					gAppInstance.fetchAgent.execute(rq);
				}else{
					mHandler.sendEmptyMessage(SHOW_ALERT_FLAG_LIST);
				}
				
				mAlertFlagListShow = !mAlertFlagListShow;
				if(mAlertFlagListShow){
					Tracking.track("map show NWS legend");
					mAlertFlagListView.setVisibility(View.VISIBLE);
					mAlertFlagListView.setAdapter(new AlertFlagListAdapter());
				}else{
					Tracking.track("map hide NWS legend");
					mAlertFlagListView.setVisibility(View.GONE);
				}
			}
		});
		mPlayButton = (ImageView) findViewById(R.id.loop_bt);
		
		if(mPlayButton!=null) {
			mPlayButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first press starts a loop. Later presses only toggle pause, because
					// stopping happens through cancelLoop from the menu, gestures or refreshes.
					if(!mLooping){
						Tracking.track("map play");
						mPlayButton.setImageResource(R.drawable.pause);
						playLoop();
					}else{
						mLoopingPaused = !mLoopingPaused;
						if(mLoopingPaused){
							Tracking.track("map pause");
							mPlayButton.setImageResource(R.drawable.play);
						}else{
							Tracking.track("map play");
							mPlayButton.setImageResource(R.drawable.pause);
						}
					}
				}
			});
		}
		


		overlays = mapView.getOverlays();
		// Starts with whatever lightning locations the app already holds. REFRESH_LIGHTING
		// replaces it.
		lightningMarkers = new PointImageMarker(MapWeatherActivity.this.getResources().getDrawable(R.drawable.lightning), gAppInstance.lightning
				.getLightningLocations());
		mMapShowInfo = (TextView)findViewById(R.id.mapinfo);
		
				
		// Radar is on by default each time the activity is created. The on/off state is not
		// stored.
		loadOverlayOnStatus();
		
		gAppInstance.stormCell.setStormCellTapListener(this);
		initStormCellDialog();

		mProgressView = findViewById(R.id.progress_large);		
		mTitleView = findViewById(R.id.titleregion);
		
		mTimeStampView = (TextView) findViewById(R.id.timestamp);
		
		mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
		
		// Halves the selection pin: for example, a 64×48 bitmap becomes 32×24.
		Drawable source = getResources().getDrawable(R.drawable.select_mark);
		Bitmap temp = ((BitmapDrawable) source).getBitmap();
		
		final float scale = 0.5f;
		int scaleWidth = (int) (temp.getWidth() * scale);
		int scaleHeight = (int) (temp.getHeight() * scale);

		mSelectedPin = Bitmap.createScaledBitmap(temp, scaleWidth, scaleHeight, true);
		// The pin is not rescaled by screen density.
		mSelectedPin.setDensity(Bitmap.DENSITY_NONE);

	}
	
	/**
	 * Restores the satellite choice and the map position, rebuilds the pins and the overlay list,
	 * then requests all active layers.
	 */
	@Override
	public void onResume() {
		super.onResume();

		boolean satellite = getSharedPreferences("map_weather_activity", MODE_PRIVATE)
				.getBoolean("show_satellite", false);
		mapView.setSatellite(satellite);
		
		// Tells NavStack this page is showing again, the counterpart of the push in onPause.
		NavStack.getInstance().endPop(getPageIndex());
		
		mLocationTimeZone = null;
		mLocationTimeZone = MyWxMobileApp.getTimeZoneByLocation(this, gAppInstance.getSelectedLocation());

		gAppInstance.mMainTabActivity.setMenuClickListener(this, MainTabActivity.MAP_ACTIVITY_TYPE);
		gAppInstance.mMainTabActivity.setConfigChangedListener(this);
		mPopupView.setVisibility(View.GONE);
		mTitleView.setVisibility(View.VISIBLE);
		gAppInstance.mMainTabActivity.showLogo();		
		initMap();

		mapMarkers = new MapMarkers(getResources().getDrawable(R.drawable.locationmarker),
				gAppInstance, false);

		mapSelectMarker = new MapMarkers(new BitmapDrawable(mSelectedPin), gAppInstance, true);

		mapSelectMarker.setOverlayTouchListener(this);
		mapMarkers.setOverlayTouchListener(this);	
		
		mStopDrawImage = false;
 
		overlays.clear();
		overlays.add(mapMarkers);
		overlays.add(mapSelectMarker);
		postRefreshOverlay();

		
		// Coming from the alert page turns NWS on and radar, cloud and forecast off. The storm
		// cell layer keeps its state.
		if (gAppInstance.fromAlertView) {
			gAppInstance.fromAlertView = false;
			mMapOverlaysOn[NWS_OVERLAY_INDEX] = true;
			mMapOverlaysOn[RADAR_OVERLAY_INDEX] = false;
			mMapOverlaysOn[CLOUD_OVERLAY_INDEX] = false;
			mForecastSelectIndex = -1;
		}
		else if (gAppInstance.fromCurrentView) {
			gAppInstance.fromAlertView = false;
			gAppInstance.fromCurrentView = false;
		}

		mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
	}
	
	/**
	 * Both configuration paths re-show the title and logo and reload layers, because the map area
	 * may have changed size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		 mTitleView.setVisibility(View.VISIBLE);
		 gAppInstance.mMainTabActivity.showLogo();
		 mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
		 super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConfigChanged(Configuration cfg) {
		 mTitleView.setVisibility(View.VISIBLE);
		 gAppInstance.mMainTabActivity.showLogo();
		 mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
	}
	/**
	 * Stops drawing and looping while hidden. mStopDrawImage makes image responses that arrive
	 * meanwhile get ignored.
	 */
	public void onPause() {
		super.onPause();
		NavStack.getInstance().push(getPageIndex());
		mStopDrawImage = true;
		overlays.clear();
		cancelLoop(false);

	}
	
	public void onStop() {
		super.onStop();
		cancelLoop(false);
	}
	
	/**
	 * Besides stopping work, it clears internal references held by MapActivity and MapView through
	 * reflection. Any failure, such as a field that is not present, is logged and ignored.
	 */
	public void onDestroy() {
		super.onDestroy();
		mMapAvilible = false;
		Threads.getInstance().clearFetchRequests();
		
		try {
			Field fMapInActivity = MapActivity.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[] { fMapInActivity }, true);
			fMapInActivity.set(this, null);
			
			Field fMapInView = MapView.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[] { fMapInView }, true);
			fMapInView.set(mapView, null);
			
			Field fConverterInView = MapView.class.getDeclaredField("mConverter");
			AccessibleObject.setAccessible(new AccessibleObject[] { fConverterInView }, true);
			fConverterInView.set(mapView, null);
			
			Field fControllerInView = MapView.class.getDeclaredField("mController");
			AccessibleObject.setAccessible(new AccessibleObject[] { fControllerInView }, true);
			fControllerInView.set(mapView, null);
			
			Field fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
			AccessibleObject.setAccessible(new AccessibleObject[] { fZoomHelperInView }, true);
			fZoomHelperInView.set(mapView, null);

		} catch (Exception e) {
			Log.w("MapWeatherActivity", "onDestroy", e);
		}
		
		cancelLoop(false);
		
	}

	/**
	 * Moves the map to the app's default view unless mUsingActivityResult is set. That flag is
	 * cleared so only one resume skips the move.
	 */
	private void initMap() {
		if(!mUsingActivityResult){
			gAppInstance.ApplyDefaultView(mMapController);
		}else{
			mUsingActivityResult = false;
		}
		TextView label = (TextView) findViewById(R.id.myweathertag);
		if (label != null) {
			UserLocation loc = gAppInstance.getSelectedLocation();
			label.setText((loc != null) ? loc.label : "");
		}
	}
	
	/**
	 * A single dialog is reused for every storm cell tap. Only its message and icon change.
	 */
	private void initStormCellDialog(){
		mStormCellInfoDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon).setTitle(R.string.storm_cell)
				.setMessage(R.string.wait).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								mStormCellInfoDialog.dismiss();
							}
						}).create();
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		
		// The play menu item's icon and title mirror the loop state.
		if (mLooping) {
			menu.findItem(R.id.mapplay).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
			menu.findItem(R.id.mapplay).setTitle("Stop");
		} else {
			menu.findItem(R.id.mapplay).setIcon(
					android.R.drawable.ic_menu_rotate);
			menu.findItem(R.id.mapplay).setTitle("Play");
			
		}
		return true;
	}
	
	@Override
	public void onItemClick(MenuItem item) {
		 switch (item.getItemId()) {
		case R.id.mapfind:
			Tracking.track("map find location");
			cancelLoop(false);
			Intent myIntent = new Intent();
			myIntent.setClassName("mywx.mobile", "mywx.mobile.ChooseLocationActivity");
			// Request code 1. onActivityResult does not check the code, only the returned extras.
			startActivityForResult(myIntent, 1);
			break;
		case R.id.mapplay:
			if (mLooping) {
				item.setIcon(android.R.drawable.ic_menu_rotate);
				mPlayButton.setImageResource(R.drawable.play);
				// Passing true reloads the static layers after the animation stops.
				cancelLoop(true);
				
			} else {
				item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				mPlayButton.setImageResource(R.drawable.pause);
				playLoop();
			}
			break;
		case R.id.mapcontrast:
			Tracking.track("map opacity");
			cancelLoop(false);
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.overlayContrast)
					.setItems(R.array.contrast,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The chosen list position sets the overlay alpha. The refresh
									// rebuilds overlays because makeWeatherOverlay reads the alpha
									// only when it builds an overlay.
									gAppInstance.setOverlayAlphaIndex(which);
									mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
								}
							}).create();
			dialog.show();
			break;
		case R.id.maptype:
			cancelLoop(false);
			
			Dialog typeDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.maptype)
					.setItems(R.array.maptype,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Position 1 means satellite and any other position means map.
									// The choice is saved under the same preference key that
									// onResume reads.
									boolean value = false;
									switch (which) {
									case 0:
										value = false;
										break;
									case 1:
										value = true;
										break;
									}
									mapView.setSatellite(value);
									SharedPreferences prefs = getSharedPreferences(
											"map_weather_activity", MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("show_satellite", value);
									editor.commit();

								}
							}).create();
			typeDialog.show();
			break;
			
		}
	}

	private void showStormCellInfo(final StormCell.StormCellInfo info, final Drawable icon) {
				
		// Resets the message to the wait text so details from an earlier tap don't show until
		// REFRESH_MAP_TAP_INFO arrives. The info argument is not read.
		mStormCellInfoDialog.setMessage(getString(R.string.wait));
		if (icon != null) {
			mStormCellInfoDialog.setIcon(icon);
		}
		mStormCellInfoDialog.show();
	}

	private void showHurricaneSelectList() {
		Intent myIntent = new Intent();
		
		myIntent.setClassName("mywx.mobile", "mywx.mobile.HurricaneActivity");
		startActivity(myIntent);
	}

	private void showForecastSelectList() {
		
		AlertDialog selectDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon).setTitle(R.string.forecastselect)
		.setItems(R.array.forecastlist,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						
							mForecastSelectIndex = whichButton;
							mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
						}
				}).create();
		// The selection is cleared before showing the dialog. If it is dismissed without a pick,
		// SHOW_FORECAST stays inactive and no refresh is sent.
		mForecastSelectIndex = -1;
		selectDialog.show();
	}

	/**
	 * Turns a screen point into a place name search. Results come back in onFetchSuccess as
	 * CONTEXT_SEARCH_LOCATION, and SHOW_SEARCH_LOCATION fills the popup with them.
	 */
	private void searchLocationByPoint(Point point) {
		
		GeoPoint gPoint = mapView.getProjection().fromPixels(point.x, point.y);
		float lat = (float) (gPoint.getLatitudeE6() / 1E6);
		float lon = (float) (gPoint.getLongitudeE6() / 1E6);
		
		// Marks the previous search as cancelled through its shared body map, so its late result
		// is skipped.
		if (mSearchRq != null && mSearchRq.getBody() != null) {
			mSearchRq.getBody().put("cancelAll", "true");
		}
		
		Geocoder gc = new Geocoder(MapWeatherActivity.this);
		try {
			List<Address> locations = gc.getFromLocation(lat, lon, 1);
			
			if (locations == null || locations.isEmpty()) {				
				buildDefaultLocationSearch(lat, lon);				
			} else {
				Address addr = locations.get(0);
				String countryState = addr.getCountryCode();
				// In the US the state is used; elsewhere the country code is used. Locality falls
				// back to postal code. Springfield in Illinois gives "Springfield,Illinois",
				// encoded as "Springfield%2CIllinois".
				if("US".equalsIgnoreCase(countryState)){
					countryState = addr.getAdminArea();
				}
				
				String cityZip = addr.getLocality();
				if(cityZip==null){
					cityZip = addr.getPostalCode();
				}
				
				String search = cityZip + "," + countryState;
				String encodedSearch = URLEncoder.encode(search, "UTF-8");
				String url = getString(R.string.URL_search_service);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("lat", String.valueOf(lat));
				data.put("lon", String.valueOf(lon));
				data.put("cancelAll", "false");				
				mSearchRq = new FetchRequest(url + encodedSearch, FetchRequest.XMLRESPONSE,
						FetchRequest.CONTEXT_SEARCH_LOCATION, data,
						this, gAppInstance.token);
			}
		} catch (IOException e) {				
			Log.e("MapWeatherActivity", "searchLocationByPoint", e);
			// With no geocoder result or an IOException, the search falls back to a
			// coordinate-based URL.
			buildDefaultLocationSearch(lat, lon);
	
		}
		
		// Both branches leave the new request in mSearchRq before it is executed here.
		gAppInstance.fetchAgent.execute(mSearchRq);
	}

	/**
	 * Builds, but does not start, a search by coordinates. The body map carries lat, lon and
	 * cancelAll just as the geocoded search does.
	 */
	private void buildDefaultLocationSearch(float lat, float lon) {
		String url = Config.getSearchLocationUrl(MapWeatherActivity.this, String.valueOf(lat), String.valueOf(lon));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("lat", String.valueOf(lat));
		data.put("lon", String.valueOf(lon));
		data.put("cancelAll", "false");					
		mSearchRq = new FetchRequest(url, FetchRequest.XMLRESPONSE,
				FetchRequest.CONTEXT_SEARCH_LOCATION, data,
				this, gAppInstance.token);
		
	}
	
	/**
	 * Hurricane and unknown indexes return null. The forecast case depends on mForecastSelectIndex
	 * having been set.
	 */
	private Config.SectorVars makeSectorVarsByOverLayIndex(int overlay){
		Config.SectorVars sectorVars = null;
		switch(overlay){
		case RADAR_OVERLAY_INDEX:
			sectorVars = new Config.SectorVars(Config.SectorVars.RADAR_VARS);
			break;
		case CLOUD_OVERLAY_INDEX:
			sectorVars = new Config.SectorVars(Config.SectorVars.CLOUD_VARS);
			break;
		case FORECAST_OVERLAY_INDEX:
			sectorVars = new Config.SectorVars(
					mForecastSelectIndex);
			break;
		case NWS_OVERLAY_INDEX:
			sectorVars = new Config.SectorVars(Config.SectorVars.NWS);
			break;
		case STORM_OVERLAY_INDEX:
			sectorVars = new Config.SectorVars(Config.SectorVars.STORM_CELL);
			break;
		case HURRICANE_OVERLAY_INDEX:
			break;
		default:
			break;
		}
		if(sectorVars!=null){
			Tracking.track("show overlay," + sectorVars.var);
		}
		return sectorVars;
	}

	private void startRequest(FetchRequest rq) {
		gAppInstance.fetchAgent.execute(rq);		
	}

	/**
	 * Makes sure the layer has a time index, shows the cached first timestamp if any, and requests
	 * the index again. The reply reaches onFetchSuccess under this layer's context and goes on to
	 * generateOverlayIndices.
	 */
	private void startWeatherOverlayTitle(int overlayIndex) {
		OverlayInfo info = mOverlaysInfo[overlayIndex]; 
		if(info == null){
			info = new OverlayInfo();
			info.index = new WeatherLayerIndex(
					MapWeatherActivity.this, 
					makeSectorVarsByOverLayIndex(overlayIndex), 
					gAppInstance,
					mapView);
			mOverlaysInfo[overlayIndex] = info;
		}else if(overlayIndex == FORECAST_OVERLAY_INDEX){
			info.index = new WeatherLayerIndex(
					MapWeatherActivity.this, 
					makeSectorVarsByOverLayIndex(overlayIndex), 
					gAppInstance, mapView);
		}
		
		if(overlayIndex == NWS_OVERLAY_INDEX){
			// The NWS image is enlarged 4× by makeWeatherOverlay.
			info.index.setImageScaleDown(4);
		}
		
		if(info.index.getIndexList().size() > 0){
			mTimeStampView.setText(MyWxMobileApp.formatMapTimeStampToLocal(info.index.getIndexList().get(0), mLocationTimeZone));
		}
		
		info.index.getOverlayIndex(MapWeatherActivity.this, getContextByOverlayIndex(overlayIndex), null);
		mHandler.sendEmptyMessage(SHOW_LENGEHD);
	}

	/**
	 * NWS needs no time list, so this goes straight to the image request.
	 */
	private void startNWSOverlay() {
		OverlayInfo info = mOverlaysInfo[NWS_OVERLAY_INDEX];
		if(info == null){
			info = new OverlayInfo();
			info.index = new WeatherLayerIndex(
					MapWeatherActivity.this, 
					makeSectorVarsByOverLayIndex(NWS_OVERLAY_INDEX), gAppInstance, mapView);
			
			info.index.setImageScaleDown(4);
			mOverlaysInfo[NWS_OVERLAY_INDEX] = info;			
		}

		info.index.getOverlayImage(MapWeatherActivity.this, getContextByOverlayIndex(NWS_OVERLAY_INDEX), null);
	}	
	
	private void startLightingPointOverlay() {
	}
	
	/**
	 * Makes a fresh slot on every call. The stream reply comes back as CONTEXT_STORM, updates
	 * stormCell and posts REFRESH_STORM when it covers the selected location.
	 */
	private void startStromCellPointOverlay() {

		OverlayInfo info = new OverlayInfo();
		
		info.index = new WeatherLayerIndex(
				MapWeatherActivity.this, 
				makeSectorVarsByOverLayIndex(STORM_OVERLAY_INDEX), 
				gAppInstance, mapView);		
		mOverlaysInfo[STORM_OVERLAY_INDEX] = info;
		
		info.index.getOverlayPointInfo(MapWeatherActivity.this, 
				Config.SectorVars.STORM_CELL, 
				getRequestTitleTypeByOverlayIndex(STORM_OVERLAY_INDEX),
				getContextByOverlayIndex(STORM_OVERLAY_INDEX), gAppInstance.getSelectedLocation());
	}
	
	@Override
	public void onFetchError(FetchRequest rq, final String errorReport) {
		
		if (mMapAvilible) {
		
			switch (rq.getResponseType()) {
				case FetchRequest.IMGRESPONSE:
					// A failed loop frame is removed, so the all-frames-arrived check in
					// onFetchSuccess can still be met by the rest. If none remain, the loop ends
					// and the static layers are reloaded.
					if( rq.getContext() == FetchRequest.CONTEXT_MAP_LOOPADD){
						mLoopRequestsMap.remove((Integer) rq.getOpaque());
						if(mLoopRequestsMap.size() == 0){
							mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
							cancelLoop(true);
						}
					}
				
					break;
				default:
					break;
			}		
			// Skipped while paused, and for a message already waiting to be shown.
			if(!mStopDrawImage && !displayedErrors.containsKey(errorReport)){
				
				displayedErrors.put(errorReport, errorReport);
				Runnable showToast = new Runnable() {
			
					@Override
					public void run() {
				
						try {
							Toast toast = Toast.makeText(MapWeatherActivity.this, errorReport, Toast.LENGTH_LONG);
							toast.show();
					
						} finally {
							displayedErrors.remove(errorReport);
						}
					}
				};
		
				runOnUiThread(showToast);
			}
		}
	}

	/**
	 * Routes each finished request by response type, then by context. Every view change is handed
	 * to mHandler or another UI-thread path.
	 */
	@Override
	public void onFetchSuccess(FetchRequest rq, Object obj) {

		if (mMapAvilible) {
			UserLocation location;
			switch (rq.getResponseType()) {

			case FetchRequest.XMLRESPONSE:
				
				switch (rq.getContext()) {

				case FetchRequest.CONTEXT_RADAR:		
					generateOverlayIndices(obj, RADAR_OVERLAY_INDEX);
					break;
				case FetchRequest.CONTEXT_CLOUD:					
					generateOverlayIndices(obj, CLOUD_OVERLAY_INDEX);					
					break;			

				case FetchRequest.CONTEXT_FORECAST:
					generateOverlayIndices(obj, FORECAST_OVERLAY_INDEX);
					break;
				
				case FetchRequest.CONTEXT_NWS_FLAG:					
					gAppInstance.nws.updateAlertFlag(gAppInstance.getCurrentMapCenterLocation(), obj);
					mHandler.sendEmptyMessage(SHOW_ALERT_FLAG_LIST);
					break;

		
				case FetchRequest.CONTEXT_LIGHTING:					
					location = (UserLocation) rq.getOpaque();
					gAppInstance.lightning.Update(location, obj);
					mHandler.sendEmptyMessage(REFRESH_LIGHTING);
					break;
				case FetchRequest.CONTEXT_SEARCH_LOCATION:					
					// "false" means no newer search replaced this one. A stale result is dropped.
					if (rq.getBody().get("cancelAll").equals("false")) {
						location = gAppInstance.parseSearchLocation(rq, obj);
						if(location!=null){
							Message msg = new Message();
							msg.obj = location;
							msg.what = SHOW_SEARCH_LOCATION;
							mHandler.sendMessage(msg);
						}
					}
					break;
				}

				break;
				
			case FetchRequest.IMGRESPONSE:
				if (!mStopDrawImage) {
					// Stores the frame. Frame 0 shows at once unless the loop is paused. When as
					// many frames have arrived as are still requested, LoopThread starts once.
					if(rq.getContext() == FetchRequest.CONTEXT_MAP_LOOPADD){
						int index = (Integer)rq.getOpaque(); 
						mLoopImagesMap.put(index, (Bitmap) obj);
						if(!mLoopingPaused && index == 0){
							loopShowOneFrame(index);
						}
						if(mLoopImagesMap.size() == mLoopRequestsMap.size()){
							if(mLoopThread==null){
								mLoopThread = new LoopThread();
								Threads.getInstance().loopDisplay(mLoopThread);
							}							
							mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
						}
					}
					// Loop frames still carry CONTEXT_MAP_LOOPADD, which processBitmapRequest
					// ignores. They are drawn only when loopShowOneFrame switches their context.
					processBitmapRequest(rq, (Bitmap) obj);
				}
				break;				
				
			case FetchRequest.STREAM_RESPONSE:
				switch(rq.getContext()){
				case FetchRequest.CONTEXT_STORM_INFO:
					String infoText  = StormCell.parsedDetailInfo((String)obj);
					if (infoText != null) {
						((StormCell.StormCellInfo) rq.getOpaque()).detailInfo = infoText;
						Message msg = new Message();
						msg.obj = rq.getOpaque();
						msg.what = REFRESH_MAP_TAP_INFO;
						mHandler.sendMessage(msg);
					}					
					break;
				case FetchRequest.CONTEXT_STORM:					
					gAppInstance.stormCell.updateInfo((String)obj, (UserLocation) rq.getOpaque());
					if(gAppInstance.stormCell.containLocation((UserLocation) rq.getOpaque())){
						mHandler.sendEmptyMessage(REFRESH_STORM);
					}
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps an image's fetch context to its layer slot. Contexts with no case, including loop
	 * frames not yet switched, are ignored.
	 */
	private void processBitmapRequest(FetchRequest rq, Bitmap image) {
		switch (rq.getContext()) {
		case FetchRequest.CONTEXT_RADAR:
			sendOverlayMessage(image, "radar", RADAR_OVERLAY_INDEX, REFRESH_IMAGE_OVERLAY);
			break;
		case FetchRequest.CONTEXT_CLOUD:
			sendOverlayMessage(image, "cloud", CLOUD_OVERLAY_INDEX, REFRESH_IMAGE_OVERLAY);
			break;
		case FetchRequest.CONTEXT_FORECAST:
			sendOverlayMessage(image, "forecast", FORECAST_OVERLAY_INDEX, REFRESH_IMAGE_OVERLAY);
			break;
		case FetchRequest.CONTEXT_NWS:
			sendOverlayMessage(image, "nws", NWS_OVERLAY_INDEX, REFRESH_IMAGE_OVERLAY);
			break;
		case FetchRequest.CONTEXT_HURRICANE:
			sendOverlayMessage(image, "hurricane", HURRICANE_OVERLAY_INDEX, REFRESH_IMAGE_OVERLAY);
			break;
		default:
			break;
		}
	}

	/**
	 * The scale-down factor comes from the sector the image belongs to.
	 */
	private void sendOverlayMessage(Bitmap image, String name, int overlayIndex, int what) {
		// Anchors the image at the index's navigation point. Nothing is sent when no overlay could
		// be built.
		WeatherOverlay overlay = makeWeatherOverlay(image, 
				mOverlaysInfo[overlayIndex].index.getOverlayNavPoint(), 
				mOverlaysInfo[overlayIndex].index.getImageScaleDown());
		if (overlay != null) {
			Message msg = new Message();
			msg.obj = overlay;
			msg.what = what;
			msg.arg1 = overlayIndex;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Enlarges the image by scaleDown, or by the app default when that is 0, so a 256×256 image
	 * with factor 4 becomes 1024×1024. Returns null for a null image or on OutOfMemoryError.
	 */
	private WeatherOverlay makeWeatherOverlay(Bitmap image, GeoPoint point, int scaleDown) {
		WeatherOverlay overlay = null;

		if (image != null) {
			try {

				if (scaleDown == 0) {
					scaleDown = MyWxMobileApp.weatherLayerScaleDown;
				}
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(image,
						image.getWidth() * scaleDown,
						image.getHeight() * scaleDown, true);

				// The bitmap is drawn at its pixel size without density scaling.
				resizedBitmap.setDensity(Bitmap.DENSITY_NONE);

				// While looping, the source is a cached frame that is reused every cycle, so only
				// non-loop images are recycled here.
				if (!mLooping) {
					image.recycle();
				}

				overlay = new WeatherOverlay(new BitmapDrawable(resizedBitmap),
						point, gAppInstance.overlayAlpha);

			} catch (OutOfMemoryError e) {
				System.gc();
				Log.e(TAG, "Out of memory error", e);
			}
		}
		return overlay;

	}

	/**
	 * Parses a layer's XML index into time strings, stores them on its slot, shows the first as
	 * the timestamp and requests that layer's image. Any failure, such as a wrong type or a null
	 * slot, is logged.
	 */
	private void generateOverlayIndices(Object o, int overlayIndex) {
		try {

			// Radar lists "time" elements read by text; other layers list "radarfile" elements
			// read by their name attribute.
			String tagName = "radarfile";
			if (overlayIndex == RADAR_OVERLAY_INDEX)
				tagName = "time";


			List<String> tmp = new ArrayList<String>();

			Document doc = (Document) o;
			Element root = doc.getDocumentElement();
			NodeList nl = root.getElementsByTagName(tagName);

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String attr = parseElement(e, overlayIndex);
				tmp.add(attr);
			}

	
			if (overlayIndex == FORECAST_OVERLAY_INDEX
					|| overlayIndex == RADAR_OVERLAY_INDEX
					|| overlayIndex == CLOUD_OVERLAY_INDEX) {
				// Reverses the list order.
				Collections.reverse(tmp);
			}

			// thin the forecast frames down to about 12, always keeping the last one
			if (overlayIndex == FORECAST_OVERLAY_INDEX) {
				// Lists of 12 or fewer are kept as they are. With 30 entries, the step is 2, which
				// keeps 0,2,…,28, and the 28 is swapped for 29. With 20 entries, every is 0.67 and
				// the step is 13, which keeps 0 and 13, and the 13 is swapped for 19.
				int reduce = tmp.size() - 12;
				if (reduce > 0) {
					double every = tmp.size() / 12.0;
					List<String> copy = new ArrayList<String>();

					int increment;
					if (every < 2.0) {
						every -= 1.0;
						increment = (int) (tmp.size() * every);
					} else {
						increment = (int) every;
					}

					for (int i = 0; i < tmp.size(); i++) {
						if (i % increment == 0) {
							copy.add(tmp.get(i));
						}
					}
					copy.remove(copy.size()-1);
					copy.add(tmp.get(tmp.size() -1));
					
					tmp = copy;
				}
			}

			OverlayInfo info = mOverlaysInfo[overlayIndex];			
			info.index.setIndexList(tmp);
			if(tmp.size()>0){
				Message msg = new Message();
				msg.what = SET_TIMESTAMP;
				msg.obj = tmp.get(0);
				mHandler.sendMessage(msg);
			}
			mOverlaysInfo[overlayIndex].index.getOverlayImage(
					MapWeatherActivity.this,
					getContextByOverlayIndex(overlayIndex), null);

		} catch (Exception e) {
			Log.e(TAG,	" error for load overlay info : " + overlayIndex + " MSG : " + e.getMessage(), e);
		}
	}

	private String parseElement(Element e, int overlayIndex) {
		return (overlayIndex == RADAR_OVERLAY_INDEX) ? getElementText(e) : e.getAttribute("name");
	}
	
	/**
	 * Joins only the direct text and CDATA children, so <time>12<b>x</b>34</time> gives "1234". An
	 * element with no text gives "".
	 */
	public static String getElementText(Element e) {
	    StringBuffer buf = new StringBuffer();
	    Node n = e.getFirstChild();
	    while (n != null) {
	        if (n.getNodeType() == Node.TEXT_NODE ||
	        n.getNodeType() == Node.CDATA_SECTION_NODE) {
	            buf.append(n.getNodeValue());
	          }
	        n = n.getNextSibling();
	      }
	    return buf.toString();
	}
	
	/**
	 * Animates the first active time layer, in the order radar, cloud, forecast. It requests every
	 * frame at once, tagging each request with its frame number.
	 */
	private void playLoop() {

		if (mMapOverlaysOn[RADAR_OVERLAY_INDEX] 
		        || mMapOverlaysOn[CLOUD_OVERLAY_INDEX] 
		        || mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
			
			
			if (!mLooping) {
				OverlayInfo info;
				mLooping = true;
				
				if(mMapOverlaysOn[RADAR_OVERLAY_INDEX]){
					info = mOverlaysInfo[RADAR_OVERLAY_INDEX];
					mCurrentLoopOverlay = RADAR_OVERLAY_INDEX;					
				}else if(mMapOverlaysOn[CLOUD_OVERLAY_INDEX]){
					info = mOverlaysInfo[CLOUD_OVERLAY_INDEX];
					mCurrentLoopOverlay = CLOUD_OVERLAY_INDEX;
				}else{					
					info = mOverlaysInfo[FORECAST_OVERLAY_INDEX];
					mCurrentLoopOverlay = FORECAST_OVERLAY_INDEX;
				}
				
				mHandler.sendEmptyMessage(START_PROGRESSBAR);
				
				ArrayList<String> urls = info.index.loopUrls(MapWeatherActivity.this);
				
				if(mCurrentLoopOverlay != FORECAST_OVERLAY_INDEX){
					for (int index = 0; index < urls.size(); index++) {
						FetchRequest rq = new FetchRequest(
								urls.get(index), FetchRequest.IMGRESPONSE,
								FetchRequest.CONTEXT_MAP_LOOPADD, Integer.valueOf(index), this, gAppInstance.token);
						mLoopRequestsMap.put(index, rq);
						startRequest(rq);
					}
				}else{					
					// Forecast URLs are requested in reverse: with 3 URLs, URL 2 becomes frame 0
					// and URL 0 becomes frame 2.
					for (int index = urls.size()-1; index >=0; index--) {
						FetchRequest rq = new FetchRequest(
								urls.get(index), FetchRequest.IMGRESPONSE,
								FetchRequest.CONTEXT_MAP_LOOPADD, Integer.valueOf(urls.size()-1-index), this, gAppInstance.token);
						mLoopRequestsMap.put(urls.size()-1-index, rq);
						startRequest(rq);
					}
				}

			} else {
				cancelLoop(true);
			}
		}
	}
	
	/**
	 * Leaves only the two pin overlays so stale weather images are not shown at the new zoom.
	 */
	private void clearMapOverlayer(){
		overlays.clear();
		overlays.add(mapMarkers);
		overlays.add(mapSelectMarker);	
		postRefreshOverlay();		
	}
	/**
	 * Stops the loop thread, drops pending fetches and frame requests, recycles cached frames and
	 * clears pause. The play button is reset on the UI thread because onFetchError can call this
	 * from a fetch callback.
	 */
	private void cancelLoop(boolean refresh) {
		Threads.getInstance().clearFetchRequests();
		mLooping = false;
		if (mLoopThread != null) {
			mLoopThread.stop();
			mLoopThread = null;
		}
		
		mLoopRequestsMap.clear();
		Bitmap bt;

		for(int index = 0; index < mLoopImagesMap.size(); index++){
			bt = mLoopImagesMap.valueAt(index);
			if((bt!=null) && ! bt.isRecycled()){
				bt.recycle();
			}
		}		
		mLoopImagesMap.clear();

		
		mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);

		Runnable resetPlayButton = new Runnable() {
			
			@Override
			public void run() {
				mPlayButton.setImageResource(R.drawable.play);
				
			}
		};
		
		runOnUiThread(resetPlayButton);
		mLoopingPaused = false;
		if(refresh){
			mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
		}
	}

	/**
	 * Runs on LoopThread and from onFetchSuccess. It switches the frame's request to the layer
	 * context so processBitmapRequest places the image in the layer's slot.
	 */
	private void loopShowOneFrame(int index) {
		
		FetchRequest rq = mLoopRequestsMap.get(index);
		rq.changeContext(getContextByOverlayIndex(mCurrentLoopOverlay));

		String time = null;
		// Radar and cloud frames count from the end of the time list: with 10 frames, frame 0
		// shows entry 9 and frame 9 shows entry 0, also after a failed frame left the request
		// map. Forecast frames use the frame number directly, because playLoop already requested
		// their URLs in reverse.
		int timeIndex = mOverlaysInfo[mCurrentLoopOverlay].index.getIndexList().size() -index -1; 
			
		switch (mCurrentLoopOverlay) {
		case RADAR_OVERLAY_INDEX:
			if (mOverlaysInfo[RADAR_OVERLAY_INDEX].index.getIndexList()
					.size() > timeIndex) {
				time = mOverlaysInfo[RADAR_OVERLAY_INDEX].index
						.getIndexList()
						.get(timeIndex);
			}
			break;
		case CLOUD_OVERLAY_INDEX:
			if (mOverlaysInfo[CLOUD_OVERLAY_INDEX].index.getIndexList()
					.size() > timeIndex) {
				time = mOverlaysInfo[CLOUD_OVERLAY_INDEX].index
						.getIndexList()
						.get(timeIndex);
			}
			break;	
		case FORECAST_OVERLAY_INDEX:
			if (mOverlaysInfo[FORECAST_OVERLAY_INDEX].index.getIndexList().size() > index) {
				time = mOverlaysInfo[FORECAST_OVERLAY_INDEX].index.getIndexList().get(index);
			}
			break;
		}

		// A frame whose time is out of range is skipped, with no timestamp and no image.
		if (time != null) {
			Message msg = new Message();
			msg.what = SET_TIMESTAMP;
			msg.obj = time;
			mHandler.sendMessage(msg);
			processBitmapRequest(rq, mLoopImagesMap.get(index));
		}
	}

	/**
	 * Last touch position in pixels, kept by the touch listener.
	 */
	private int mTouchX;
	private int mTouchY;
	/**
	 * Lists the NWS alert flags for the map centre as it was when the adapter was built. Rows are
	 * disabled, so they are display only.
	 */
	private class AlertFlagListAdapter extends BaseAdapter{
		private ArrayList<NWS.AlertItem> alertItemList;
		
		public AlertFlagListAdapter(){			
			UserLocation loc = gAppInstance.getCurrentMapCenterLocation();
			if(loc!=null){
				alertItemList = gAppInstance.nws.getAlertFlagItem(loc);
			}
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so getView is never called when it is null.
			return (alertItemList!=null)? alertItemList.size(): 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater.from(MapWeatherActivity.this)
						.inflate(R.layout.alertflag_item, parent, false);	
			}
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			
			NWS.AlertItem item = alertItemList.get(position);
			// Lowers the alpha byte by one, so 0xFFFF0000 becomes 0xFEFF0000.
			icon.setBackgroundColor(item.color - 0x01000000);
			text.setText(item.text);
			
			return convertView;
		}
	}

	/**
	 * Cycles frames until stopped, waiting IMAGE_DELAY_MS per frame. It stops at the end of the
	 * current frame or wait. Any exception, including an interrupt, ends it.
	 */
	private class LoopThread implements Runnable {
		private volatile boolean running = false;

		public LoopThread() {
			running = true;
		}

		@Override
		public void run() {
			try {
				
				while (running) {
					// Frame display goes through loopShowOneFrame, which hands the image to
					// mHandler, so overlay changes still happen on the UI thread. Frames are
					// walked by position, as a failed frame leaves a gap in the frame numbers.
					for (int index=0;index<mLoopRequestsMap.size();index++) {
						loopShowOneFrame(mLoopRequestsMap.keyAt(index));
						if (!running)
							break;
						Thread.sleep(IMAGE_DELAY_MS);
						while (mLoopingPaused && running) {
							Thread.sleep(IMAGE_DELAY_MS);
						}

					}
				}
			} catch (Exception e) {
				Log.e(TAG, "[[LoopThread]] run : " + e.getMessage(), e);
			}
		}

		/**
		 * Clears the pause so the paused wait loop exits at once instead of waiting for the flag.
		 */
		public void stop() {
			mLoopingPaused = false;
			running = false;
		}
	}

	private boolean mUsingActivityResult;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null && data.getExtras()!=null){
			if(data.getExtras().getString("lat")!=null &&
					data.getExtras().getString("lon")!=null &&
					data.getExtras().getString("label")!=null) {
					addLocationToMainView(data.getExtras().getString("label"),
					data.getExtras().getString("lat"), data.getExtras().getString("lon"));
			}
		}
	}
	
	/**
	 * Leaves the location in mMapAddLocation and switches to the current-conditions tab.
	 */
	public void addLocationToMainView(String sLabel, String sLat, String sLon) {
		
		gAppInstance.mMapAddLocation = new UserLocation(sLabel, sLat, sLon);
		gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private GestureDetector mGestureDetector;
	/**
	 * Move events seen since the last down, so ACTION_UP can tell a drag from a tap.
	 */
	private int eventCount;
	/**
	 * Set by a long press and cleared on ACTION_UP. While set, touch events reschedule the delayed
	 * search.
	 */
	private boolean mTouchHandleByLongPressed;
	
	@Override
	public boolean onStormCellTap(StormCell.StormCellInfo info, Drawable icon) {
		if(info != null){
			mStormCellTitleIcon = icon;
			Message msg = new Message();
			msg.what = MAP_SHOW_ITEM_TAP;
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
		return true;
	}

	@Override
	public boolean onOverlayTouch(UserLocation loc, GeoPoint p) {
		boolean consumed = false;
		if(loc != null && p!= null){

	        MapView.LayoutParams geoLP = 
	        		(MapView.LayoutParams)mPopupView.getLayoutParams();
	        
	        geoLP.point = p;
		
			mPopupView.setVisibility(View.VISIBLE);
			mPopupLabel.setText(loc.label);
			mPopupMsg.setText("lat = " + loc.lat + " lon = " + loc.lon);
			mPopupMsg.setVisibility(View.VISIBLE);
			mPopupView.setOnClickListener(null);
			mapView.updateViewLayout(mPopupView, geoLP);
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onOverlaySelectConfirm() {
		// Takes the dialog's array as the new on/off state, then reloads every layer.
		mMapOverlaysOn = mMapSelectDialog.getSelectedArray();
		mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
	}

	private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Scrolling and flinging only stop the loop. The reload happens on ACTION_UP, because
			// moves make eventCount positive.
			cancelLoop(false);
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			cancelLoop(false);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * Shows a "searching" popup at the pressed point and sets the flag that makes the touch
		 * listener schedule the search.
		 */
		@Override
		public void onLongPress(MotionEvent event) {
			
			mPopupView.setVisibility(View.VISIBLE);
			mPopupLabel.setText(R.string.msg_search_location);
			mPopupMsg.setVisibility(View.GONE);
			
			MapView.LayoutParams geoLP = 
			        (MapView.LayoutParams)mPopupView.getLayoutParams();
			geoLP.point = mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
			mapView.updateViewLayout(mPopupView, geoLP);
			mPopupView.setOnClickListener(null);	
			
			mTouchHandleByLongPressed = true;
		}
	}

	/**
	 * Radar and cloud clear the forecast choice, because a forecast hides them. Forecast opens the
	 * product list, and hurricane opens HurricaneActivity. Only these two return true.
	 */
	@Override
	public boolean onOverlayItemSelect(int position) {
		
		boolean ret = true;
		switch (position) {
		case RADAR_OVERLAY_INDEX:
			mForecastSelectIndex = -1;
			ret = false;
			break;
		case CLOUD_OVERLAY_INDEX:
			mForecastSelectIndex = -1;
			ret = false;
			break;
		case FORECAST_OVERLAY_INDEX:
			mHandler.sendEmptyMessage(SHOW_FORECAST_SUBLIST);
			break;
		case HURRICANE_OVERLAY_INDEX:
			mHandler.sendEmptyMessage(SHOW_HURRICANE_TRACKER);
			Tracking.track("hurricane tracker");
			break;
		default:
			ret = false;
			break;
		}
	
		return ret;
	}
	
	/**
	 * postInvalidate works from any thread, so callers do not need the UI thread.
	 */
	private void postRefreshOverlay(){
		mapView.postInvalidate();
	}
	
	private String getForecastNameByIndex(int index){
		return getArrayValueByIndex(R.array.forecastlist, index);
	}
	private String getOverlayNameByIndex(int index){
		return getArrayValueByIndex(R.array.overlay, index);
	}
	
	private String getArrayValueByIndex(int id, int index){
		String[] arrayList = getResources().getStringArray(id);
		// Returns null outside the array, for example for -1.
		return (index>=0 && index < arrayList.length)? arrayList[index] : null;
	}
	
	/**
	 * Returns 0 for any index without a context.
	 */
	private int getContextByOverlayIndex(int index){
		int ret = 0;
		switch (index) {
		case RADAR_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_RADAR;
			break;
		case CLOUD_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_CLOUD;
			break;
		case FORECAST_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_FORECAST;
			
			break;
		case NWS_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_NWS;
			break;
		case HURRICANE_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_HURRICANE;
			break;
		case STORM_OVERLAY_INDEX:
			ret = FetchRequest.CONTEXT_STORM;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Response type for a layer's first request. Only the storm cell start reads it here.
	 */
	private int getRequestTitleTypeByOverlayIndex(int index){
		int ret = 0;
		switch (index) {
		case RADAR_OVERLAY_INDEX:
			ret = FetchRequest.XMLRESPONSE;
			break;
		case CLOUD_OVERLAY_INDEX:
			ret = FetchRequest.XMLRESPONSE;
			break;
		case FORECAST_OVERLAY_INDEX:
			ret = FetchRequest.XMLRESPONSE;
			
			break;
		case NWS_OVERLAY_INDEX:
			ret = FetchRequest.IMGRESPONSE;
			break;
		case HURRICANE_OVERLAY_INDEX:
			ret = FetchRequest.XMLRESPONSE;
			break;
		case STORM_OVERLAY_INDEX:
			ret = FetchRequest.STREAM_RESPONSE;
			break;
		default:
			break;
		}
		return ret;
		
	}
	private void loadOverlayOnStatus(){
		mMapOverlaysOn[RADAR_OVERLAY_INDEX] = true;
	}
	
	/**
	 * Returns 0 for NWS, storm, hurricane, or a forecast product without legend art, which leaves
	 * the legend hidden.
	 */
	private int getLegendResouces(int overlayIndex, boolean isLandScape) {
		boolean useMetric = PreferenceCache.getInstance(this).isOutputMetric();
		int id = 0;
		switch(overlayIndex){
		case RADAR_OVERLAY_INDEX:
			id = isLandScape ? 
						(useMetric? R.drawable.radar_landscape_metric : R.drawable.radar_landscape_us)
						:
						(useMetric? R.drawable.radar_portrait_metric : R.drawable.radar_portrait_us);
			break;
		case CLOUD_OVERLAY_INDEX:
			id = isLandScape ? 
					(useMetric? R.drawable.clouds_landscape_metric : R.drawable.clouds_landscape_us)
					:
					(useMetric? R.drawable.clouds_portrait_metric : R.drawable.clouds_portrait_us);
			break;
		case FORECAST_OVERLAY_INDEX:
			switch(mForecastSelectIndex){
			case Config.SectorVars.FORECAST_SKY:
				id = isLandScape ? 
						(useMetric? R.drawable.sky_landscape_metric : R.drawable.sky_landscape_us)
						:
						(useMetric? R.drawable.sky_portrait_metric : R.drawable.sky_portrait_us);
				break;
			case Config.SectorVars.FORECAST_RAIN:
				id = isLandScape ? 
						(useMetric? R.drawable.rain_landscape_metric : R.drawable.rain_landscape_us)
						:
						(useMetric? R.drawable.rain_portrait_metric : R.drawable.rain_portrait_us);
				break;
			case Config.SectorVars.FORECAST_SNOW:
				id = isLandScape ? 
						(useMetric? R.drawable.snow_landscape_metric : R.drawable.snow_landscape_us)
						:
						(useMetric? R.drawable.snow_portrait_metric : R.drawable.snow_portrait_us);
				break;
			case Config.SectorVars.FORECAST_ICE:
				id = isLandScape ? 
						(useMetric? R.drawable.ice_landscape_metric : R.drawable.ice_landscape_us)
						:
						(useMetric? R.drawable.ice_portrait_metric : R.drawable.ice_portrait_us);
				break;
			case Config.SectorVars.FORECAST_Temperature:
				id = isLandScape ? 
						(useMetric? R.drawable.temp_landscape_metric : R.drawable.temp_landscape_us)
						:
						(useMetric? R.drawable.temp_portrait_metric : R.drawable.temp_portrait_us);
				break;
			case Config.SectorVars.FORECAST_Feelslike:
				id = isLandScape ? 
						(useMetric? R.drawable.feelslike_landscape_metric : R.drawable.feelslike_landscape_us)
						:
						(useMetric? R.drawable.feelslike_portrait_metric : R.drawable.feelslike_portrait_us);
				break;					
			case Config.SectorVars.FORECAST_HUMIDITY: id = isLandScape ? 
					(useMetric? R.drawable.humidity_landscape_metric : R.drawable.humidity_landscape_us)
					:
					(useMetric? R.drawable.humidity_portrait_metric : R.drawable.humidity_portrait_us);												
				break;
			case Config.SectorVars.FORECAST_Windgust: 
				id = isLandScape ? 
						(useMetric? R.drawable.wind_landscape_metric : R.drawable.wind_landscape_us)
						:
						(useMetric? R.drawable.wind_portrait_metric : R.drawable.wind_portrait_us);
				break;							
			}
			break;			
		}
		
		return id;
	}
	
	/**
	 * Goes to the tab NavStack returns for the current one. Only when there is none does it fall
	 * back to the default back action.
	 */
	public void onBackPressed() {
		NavStack.getInstance().startPop();
		MyWxMobileApp app = MyWxMobileApp.getInstance(this);
		int current = app.mMainTabHost.getCurrentTab();
		Integer prev = NavStack.getInstance().pop(current);
		if(prev != null){
			app.mMainTabHost.setCurrentTab(prev);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Key this page uses for its NavStack push and endPop.
	 */
	protected int getPageIndex() {
		return Config.Page.MAPS_INDEX;
	}

}
