/*
 * Shows the user's saved weather locations as a list in which the selected row is drawn as a
 * larger current-conditions card, and keeps that list in step with the server account. All
 * locations live in the shared static list MyWxMobileApp.saLocations. Adding, deleting, refreshing
 * and geolocation all edit that list and then post REFRESH_LOCATION_ITEM_LIST to mHandler so the
 * adapter redraws. Network work goes through gAppInstance.fetchAgent as FetchRequests tagged with
 * a FETCH_CONTEXT_* value; onFetchSuccess and onFetchError switch on that tag and route view
 * changes back through mHandler. Tapping the selected row again swaps the content view to a detail
 * view, and the back key, page select or a tap on that view returns to the list.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mywx.data.utils.CC;
import mywx.data.utils.Config;
import mywx.data.utils.CurrentLocationService;
import mywx.data.utils.LocationChangedListener;
import mywx.data.utils.LocationStatusListener;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.MyWxMobileApp.LocationInfoFromServer;
import mywx.data.utils.PreferenceCache;
import mywx.data.utils.Tracking;
import mywx.utils.FetchRequest;
import mywx.utils.UnitConvert;
import mywx.utils.UserLocation;

/**
 * list all locations
 */
public class MainCityActivity extends BaseActivity implements FetchRequest.FetchClient,
		LocationStatusListener, MainTabActivity.MenuClickListener, MainTabActivity.PageSelectListener {

	/**
	 * Key in the "firststart" preferences file. It reads true by default and markStartedOnce
	 * writes false, so getFirstStart is true only until the first onResume has finished.
	 */
	private static final String 		FIRST_START_KEY = "is_first_start";
	/**
	 * Message codes handled in mHandler's switch; each value must differ from the other codes
	 * there, or two cases would collide.
	 */
	private static final int 			REFRESH_LOCATION_ITEM_LIST = 11;

	private static final int 			SETNEW_LARGER_CC_VIEW = 0;

	private static final int          	REFRESH_LARGER_CC_VIEW = 1;

	private static final int        	UPDATE_SHOW_MSG = 5;

	private static final int			STOP_REFRSHING_ROTATE = 6;

	private static final int 			REMOVE_LOCATION_FROM_SERVER = 8;

	private static final int 			UPLOAD_LOCATION_TO_SERVER = 7;

	private static final int 			DIALOG_DISMISS = 9;

	/**
	 * True while the list layout is the content view, false while the detail view is shown; the
	 * back key, onPageSelect and the refresh and preferences menu items branch on it.
	 */
	private boolean 					mMainCityListViewShow;

	private static final int 			ADD_MAP_LOCATION = 12;

	private static final int 			GET_ALL_CONDITION = 13;

	private static final String 		PREFERENCES_START = "firststart";

	// request contexts passed to FetchRequest and returned by rq.getContext()
	private static final int 			FETCH_CONTEXT_GET_NEW_CONDITION = 0;

	private static final int 			FETCH_CONTEXT_GET_LOCATIONS_LIST = -1;

	private static final int 			FETCH_CONTEXT_MODIFY_SERVER_ADD = -2;

	private static final int 			FETCH_CONTEXT_MODIFY_SERVER_REMOVE = -3;

	private static final int 			FETCH_CONTEXT_GET_LIGHTNING = -4;

	/**
	 * onFetchSuccess and onFetchError dispatch on these values, so each must stay distinct from
	 * the others.
	 */
	private static final int 			FETCH_CONTEXT_GET_NEW_ALERT = -9;

	private MyWxMobileApp 				gAppInstance;

	private LargerCCViewContiner 		mLargeViewContiner;

	private View 						mLargerView;

	private ListView 					locationsView;

	/**
	 * Locations whose condition request has been sent and not yet answered. When it becomes empty,
	 * STOP_REFRSHING_ROTATE clears the refresh spinner's animation.
	 */
	private ArrayList<UserLocation> 	mLocationInRefreshing;

	private ArrayAdapter<UserLocation> 	locationsAdapter;

	private View 						mRefreshView;

	private View 						mMainCityListView;


	/**
	 * Server record for each location loaded from or added to the account.
	 * REMOVE_LOCATION_FROM_SERVER reads labelId from here, so a location missing from this map is
	 * removed only locally.
	 */
	private Map<UserLocation, MyWxMobileApp.LocationInfoFromServer> mLocationsMap;

	/**
	 * Collects add and remove outcome lines. It is reset to "" on resume and before each server
	 * edit, appended to in the fetch callbacks, and shown in mDialog by UPDATE_SHOW_MSG.
	 */
	private String 						mShowText;

	/**
	 * Session token copied in onCreate. While it is null, locations are saved locally on pause and
	 * on refresh, and no add or remove requests are sent.
	 */
	private String 						mToken;

	private ProgressDialog 				mDialog;

	private static final int 			REFRESH_LIGHTING = 14;

	/**
	 * Volatile because the background thread in fireLongToast reads it to stop re-showing the
	 * toast once the activity pauses.
	 */
	private volatile boolean 			paused = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * every case below runs on the UI thread. Fetch callbacks route their view changes through
	 * these messages.
	 */
	private Handler 					mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case REFRESH_LARGER_CC_VIEW:
					mLargeViewContiner.refresh();
					break;

				case UPDATE_SHOW_MSG:
					mDialog.setMessage(mShowText);
					mDialog.show();
					
					break;
				case STOP_REFRSHING_ROTATE:
					mRefreshView.clearAnimation();
					break;
				// The body's label, latitude and longitude are read back in onFetchSuccess to
				// rebuild the location and its server record, and in onFetchError to name the
				// failed label.
				case UPLOAD_LOCATION_TO_SERVER:
					mShowText = "";
					UserLocation uploadLocation = (UserLocation) msg.obj;
					Map<String, String> dataAdd = new HashMap<String, String>();
					dataAdd.put("sessiontoken", mToken);
					dataAdd.put("action", "add");
					dataAdd.put("label", uploadLocation.label);
					dataAdd.put("latitude", uploadLocation.lat);
					dataAdd.put("longitude", uploadLocation.lon);
					gAppInstance.fetchAgent.execute(new FetchRequest(
							Config.getEditServerLocationsUrl(MainCityActivity.this), FetchRequest.LOCATION_ADD_TO_SERVER,
							FETCH_CONTEXT_MODIFY_SERVER_ADD, dataAdd, MainCityActivity.this,
							gAppInstance.token));
					break;
				case REMOVE_LOCATION_FROM_SERVER:
					mShowText = "";
					UserLocation removeLocation = (UserLocation)msg.obj;
					LocationInfoFromServer locInfo = mLocationsMap.get(removeLocation);
					if(locInfo != null) {
						// A labelId of -1 sends no request, so the location is dropped only from
						// the local list.
						if(locInfo.labelId != -1) {
							Map<String, String> dataRemove = new HashMap<String, String>();
							dataRemove.put("sessiontoken", mToken);
							dataRemove.put("action", "remove");
							dataRemove.put("locationid", String.valueOf(locInfo.labelId));
							dataRemove.put("label", removeLocation.label);
							gAppInstance.fetchAgent.execute(new FetchRequest(
									Config.getEditServerLocationsUrl(MainCityActivity.this), FetchRequest.LOCATION_REMOVE_FROM_SERVER,
									FETCH_CONTEXT_MODIFY_SERVER_REMOVE, dataRemove, MainCityActivity.this,
									gAppInstance.token));
						}
					}
					break;
				case REFRESH_LOCATION_ITEM_LIST:
					locationsAdapter.notifyDataSetChanged();
					break;
				// Clearing mMapAddLocation after use stops the next onResume from adding the same
				// map location again.
				case ADD_MAP_LOCATION:
					addLocationFromMap(gAppInstance.mMapAddLocation);
					gAppInstance.mMapAddLocation = null;
					break;
				// Sent 1000 ms after a server location list arrives. Any pending copy is removed
				// first, so several lists in quick succession lead to a single fetch of all
				// conditions.
				case GET_ALL_CONDITION:
					getAllLocationsCanditionFromServer();
					break;
				case SETNEW_LARGER_CC_VIEW:
					mLargeViewContiner.setLargerViewInfo((UserLocation) msg.obj);
					break;
				case DIALOG_DISMISS:
					mDialog.dismiss();
					break;
				// Redraws the lightning overlay in the detail view for the selected location.
				case REFRESH_LIGHTING:
					gAppInstance.lightning.Layout(mDetailView, gAppInstance.getSelectedLocation());
					break;
				default:
					break;
			}
		}
	};

	private View 						mDetailView;

	/**
	 * When true, the next getView empties the row cache so every row is inflated again; getView
	 * sets it back to false after its first call.
	 */
	private boolean 					mForceRefreshList = false;

	/**
	 * Index into saLocations of the row drawn as the large card. It is shifted down when an
	 * earlier row is deleted so it keeps pointing at the same location.
	 */
	private int 						mSelectedItemIndex;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainCityListView = getLayoutInflater().inflate(R.layout.main, null);
		setContentView(mMainCityListView);
		mMainCityListViewShow = true;
		this.gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());
		gAppInstance.mMainTabActivity.setPageSelectListener(Config.Page.CURRENT_INDEX, this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// main_view_destroy stays false while this activity is alive; onDestroy sets it to true.
		editor.putBoolean(getString(R.string.main_view_destroy), false);
		editor.commit();		
		this.mLocationInRefreshing = new ArrayList<UserLocation>();
		this.mToken = gAppInstance.token;
		mLargeViewContiner = new LargerCCViewContiner(this);
		this.mLocationsMap = new HashMap<UserLocation,LocationInfoFromServer>();
		this.locationsView = (ListView) this.findViewById(R.id.Locations);

		if (mLargerView == null)
			mLargerView = mLargeViewContiner.getLargerView();
		
		// After an anonymous session, the last refresh time is reset and the shared list is
		// emptied. The flag is cleared at the end of onCreate, so only one creation does this.
		if (MyWxMobileApp.fromAnonymous) {
			gAppInstance.updateLastRefreshTime(0);
			MyWxMobileApp.saLocations.clear();
		}
		
		locationsView.setSelector(R.drawable.listselector1);
		locationsView.setSelectionAfterHeaderView();
		// The adapter wraps saLocations itself, so edits to that static list appear after
		// notifyDataSetChanged without a copy step.
		locationsAdapter = new LocationsArray(this,
				R.layout.locationitem, MyWxMobileApp.saLocations);
		locationsView.setAdapter(locationsAdapter);
		locationsView.setBackgroundColor(getResources().getColor(R.color.app_default_bg));
		locationsView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A first tap only moves the selection and redraws, which turns the tapped row
				// into the large card; a second tap on the same row opens the detail view.
				if (mSelectedItemIndex == position) {
					mLargeViewContiner.showDetailView();
				}
				mSelectedItemIndex = position;
				gAppInstance.SetDefaultViewFromIndex(mSelectedItemIndex);
				locationsAdapter.notifyDataSetChanged();
			}
		});
		locationsView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {							   
                // showDeleteDialog always returns true, so the long press is consumed and no
                // normal click follows it.
                return showDeleteDialog(position);
 						
			}
		});
		
		mRefreshView = this.findViewById(R.id.refresh);
		if (mRefreshView != null) {
			mRefreshView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshCityListData();
				}
			});
		}
		
		initDialog();
		if (MyWxMobileApp.fromAnonymous) {
			MyWxMobileApp.fromAnonymous = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Its result records whether a geolocation fix was started; that decides below whether to
		// prompt about location providers.
		boolean located = getCurrentLocationInfo();
		gAppInstance.mMainTabActivity.setMenuClickListener(this, MainTabActivity.CURRENT_ACTIVITY_TYPE);
		if (!mMainCityListViewShow) {
			this.setContentView(mMainCityListView);
			mMainCityListViewShow = true;
		}
		mShowText = "";

		// A pending map location takes priority over the timed refresh on this resume.
		if (gAppInstance.mMapAddLocation != null) {
			mHandler.sendEmptyMessage(ADD_MAP_LOCATION);
		} else {
			// When checkNeedRefresh is true, the whole list is reloaded; otherwise the rows are
			// only rebuilt from cached data.
			if (gAppInstance.checkNeedRefresh()) {
				refreshCityListData();
				gAppInstance.updateLastRefreshTime(-1);
			} else {
				mForceRefreshList = true;
				locationsAdapter.notifyDataSetChanged();
			}
		}
		gAppInstance.fromCurrentView = true;
		
		//check current location
		if (!located && getFirstStart()) {
			checkLocationProvider();
		}
		// With no locations and no account, a tip toast is shown in 11-point text, its vertical
		// margin raised by 0.1 of the screen.
		if (MyWxMobileApp.saLocations.isEmpty() && gAppInstance.token == null) {
			Toast tips = Toast.makeText(this, this.getString(R.string.menu_tips), Toast.LENGTH_LONG);
    		if (tips.getView() != null) {
    			TextView v = (TextView) tips.getView().findViewById(android.R.id.message);
    			v.setTextSize(11);
    		}
    		float gap = tips.getVerticalMargin();
    		tips.setMargin(tips.getHorizontalMargin(), gap + 0.1f);
    		fireLongToast(tips);
    	}
		// Runs after the first-start check, so the provider prompt can appear only on the very
		// first resume.
		markStartedOnce();
	}

	private void fireLongToast(final Toast toast) {
		// re-shows the toast up to 10 times while the location list stays empty and the activity is not paused
		Thread t = new Thread() {
			@Override
			public void run () {
				int count = 0;
				while (count < 10) {
					try {
						toast.show();
						// Each show is followed by 1850 ms of sleep; with the cap of 10 shows the
						// tip stays up for about 18.5 s at most, less if a location is added or
						// the activity pauses.
						sleep(1850);
						count ++;
						if (!MyWxMobileApp.saLocations.isEmpty() || paused) {
							break;
						}
					} catch (Exception e) {
						Log.e("LongToast", "", e);
						break;
					}
				}
			}
		};
		t.start();
	}
	
	protected void markStartedOnce() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_START,  MODE_PRIVATE).edit();
		editor.putBoolean(FIRST_START_KEY, false);        
		editor.commit();		
	}
	
	protected boolean getFirstStart() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_START,  MODE_PRIVATE);
		return prefs.getBoolean(FIRST_START_KEY, true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// Without an account, locations are persisted locally on every pause.
		if (mToken == null) {
			gAppInstance.saveUserLocations(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLargerView = null;
		mForceRefreshList = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.main_view_destroy), true);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the detail view is shown, the back key returns to the list instead of leaving the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mMainCityListViewShow) {
			setContentView(mMainCityListView);
			mMainCityListViewShow = true;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Only result code 1 with label, lat and lon extras adds a location; the request code
			// is not checked.
			if (resultCode == 1) {
				UserLocation loc = new UserLocation(
						data.getExtras().getString("label"),
						data.getExtras().getString("lat"),
						data.getExtras().getString("lon"));
				addLocation(this, loc);
			}
		}
	}
	
	/**
	 * Duplicates are found by label alone; a location whose label is already listed is ignored
	 * completely. Signed-in users also get a server upload, except for "My Current Location",
	 * which is kept only locally.
	 */
	private void addLocation(Context context, UserLocation loc) {
		MyWxMobileApp app = MyWxMobileApp.getInstance(context);
		boolean isLocaionInList = false;
		for (UserLocation location : MyWxMobileApp.saLocations) {
			if (location.label.equals(loc.label)) {
				isLocaionInList = true;
				break;
			}
		}
		if (!isLocaionInList && app.token != null && !loc.label.equals("My Current Location")) {
			Message msg = new Message();
			msg.what = UPLOAD_LOCATION_TO_SERVER;
			msg.obj = loc;
			mHandler.sendMessage(msg);
		}
		if (!isLocaionInList) {
			Integer position = null;
			// The current location is always inserted at index 0, and its deleted flag is cleared
			// so geolocation may update it again.
			if (loc.label.equals("My Current Location")) {
				position = 0;
				app.setMyWeatherDelete(this, false);
			}
			addLocation(loc, position, true);
			getLocationCanditionFromServer(loc);
			// Removing any pending refresh before sending keeps at most one queued.
			mHandler.removeMessages(REFRESH_LOCATION_ITEM_LIST);
			mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
		}
	}
	
	/**
	 * Returns true only when geolocation is enabled, the current location has not been deleted,
	 * and the service reports a fix was started; any exception is logged and yields false. The
	 * listener inserts the reported place at index 0, replacing an entry with the same label, then
	 * fetches conditions for index 0.
	 */
	public boolean getCurrentLocationInfo() {
		boolean located = false;
		try
		{
			if (PreferenceCache.isUseGeoLocation(this) && !PreferenceCache.isMyCurrentLocationDeleted(this))
			{
				CurrentLocationService.getInstance().setLocationChangedListener(
						new LocationChangedListener()
						{
							public void locationChanged(String locatioName, String latitude, String longitude)
							{
								try {
									onAddLocation(new UserLocation(locatioName, latitude, longitude), 0);
									onGetLocationConditionFromServer(0);
								}
								catch (Exception e) {
									Log.e("MainCityActivity", "getCurrentLocation-anon", e);
								}
							}
						});
				located = CurrentLocationService.getInstance().getCurrentLocation(this);
			}
		}
		catch (Exception e) {
			Log.e("MainCityActivity", "getCurrentLocation", e);
		}
		return located;
	}
	
	private void checkLocationProvider() {
		// The dialog appears only when both the GPS and network providers are off; OK opens the
		// system location settings.
		if (getFirstStart()) {
			LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			&& !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon).setTitle(R.string.geo_location)
				.setMessage(R.string.location_tips)
				.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int whichButton) {
				    	 Intent locIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    	 startActivity(locIntent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
				dialog.show();
			}
		}
	}
	
	/**
	 * The index is captured when the dialog is built, and position is checked again on click
	 * because the list can change while the dialog is open. Item 0 of R.array.operation deletes
	 * the location.
	 */
	private boolean showDeleteDialog(int position) {
		if(position < MyWxMobileApp.saLocations.size()) {
			final int index = position;
			UserLocation loc = MyWxMobileApp.saLocations.get(index);
			if(loc != null) {
				Dialog dialog = new AlertDialog.Builder(MainCityActivity.this)
				.setTitle(R.string.title_operation_item)
				.setItems(R.array.operation, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Tracking.track("delete location");
									if (position >= 0 && position < MyWxMobileApp.saLocations.size()) {
										Message msg = new Message();
										msg.what = REMOVE_LOCATION_FROM_SERVER;
										msg.obj = MyWxMobileApp.saLocations.remove(index);
										// Other locations are removed from the server only for
										// signed-in users; "My Current Location" is instead marked
										// deleted, which stops getCurrentLocationInfo from adding
										// it back.
										if (!((UserLocation)msg.obj).label.equals("My Current Location")) {
											if(mToken != null) {
												mHandler.sendMessage(msg);
											}
										}
										if (((UserLocation) msg.obj).label.equals("My Current Location")) {
											gAppInstance.setMyWeatherDelete(MainCityActivity.this, true);
										}
										// Keeps the selection on the same location: with selected
										// index 3, deleting row 1 makes it 2. Deleting the
										// selected row itself leaves the index on the row that
										// moved into its place.
										if (position < mSelectedItemIndex) {
											mSelectedItemIndex--;
										}
									}
									mForceRefreshList = true;
									locationsAdapter.notifyDataSetChanged();
								}
							}
						}).create();
				dialog.show();
			}
		}
		return true;
	}

	private void addLocationFromMap(UserLocation loc) {
		// Picking "My Current Location" on the map starts a new geolocation instead of adding a
		// fixed entry.
		if (!loc.label.equals("My Current Location")) {	
			boolean isLocaionInList = false;
			for (UserLocation location : MyWxMobileApp.saLocations) {
				if (location.label.equals(loc.label)) {
					isLocaionInList = true;
					break;
				}
			}
			if (!isLocaionInList && mToken != null) {
				Message msg = new Message();
				msg.what = UPLOAD_LOCATION_TO_SERVER;
				msg.obj = loc;
				mHandler.sendMessage(msg);
			}
			if (!isLocaionInList) {
				addLocation(loc, null, true);
				getLocationCanditionFromServer(loc);
				mHandler.removeMessages(REFRESH_LOCATION_ITEM_LIST);
				mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
			}
		}else {
			getCurrentLocationInfo();
		}
	}

	/**
	 * One indeterminate, cancelable dialog is built once and reused to show the add and remove
	 * results collected in mShowText.
	 */
	private void initDialog() {
		mDialog = new ProgressDialog(this);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mDialog.setIcon(R.drawable.icon);
		mDialog.setTitle(R.string.downloadtitle);
		mDialog.setMessage(getString(R.string.downloadlocation));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
	}

	@Override
	public void onFetchError(FetchRequest rq, final String errorReport) {

		// Add and remove failures are appended to mShowText and shown in the dialog; every other
		// context is treated as a request for one location.
		switch(rq.getContext()) {
		case FETCH_CONTEXT_MODIFY_SERVER_ADD: {
			String addLable = rq.getBody().get("label");
			mShowText += "\nadd " + addLable + " failed. " + errorReport;
			mHandler.sendEmptyMessage(UPDATE_SHOW_MSG);
		}
		break;
		case FETCH_CONTEXT_MODIFY_SERVER_REMOVE: {
			String removeLable = rq.getBody().get("label");
			mShowText += "\nremove " + removeLable + " failed. " + errorReport;
			mHandler.sendEmptyMessage(UPDATE_SHOW_MSG);
		}
		break;
		default: {
			UserLocation loc = (UserLocation) rq.getOpaque();
			if (rq.getContext() != FETCH_CONTEXT_GET_NEW_ALERT) {
				mLocationInRefreshing.remove(loc);
			}
			// The refresh animation stops only once no condition request remains outstanding,
			// whether it succeeded or failed; a failed alert request leaves its location waiting.
			if (mLocationInRefreshing.size() == 0) {
				mHandler.sendEmptyMessage(STOP_REFRSHING_ROTATE);
			}
			
			// Dismissing the dialog and showing the toast go through runOnUiThread so both run on
			// the UI thread; with one location or none, the error is not shown.
			if (MyWxMobileApp.saLocations.size() > 1) {
				runOnUiThread(new Runnable()
				{
					public void run()
					{
		                if (mDialog != null) {
		                    mDialog.dismiss();
		                }
						Toast toast = Toast.makeText(MainCityActivity.this, errorReport, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
            }
		}
		break;
		}

	}


	@SuppressWarnings("unchecked")
	@Override
	public void onFetchSuccess(FetchRequest rq, Object result) {
		
		UserLocation loc = (UserLocation) rq.getOpaque();
		switch(rq.getContext()) {
		// Alert data is stored for the location and the rows are rebuilt so their alert icons
		// update.
		case FETCH_CONTEXT_GET_NEW_ALERT: {	
			gAppInstance.nws.Update(loc, result);
			this.mForceRefreshList = true;
			mHandler.removeMessages(REFRESH_LOCATION_ITEM_LIST);
			mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
		}
		break;
		// The returned id is stored against the location that the request's body carries.
		case FETCH_CONTEXT_MODIFY_SERVER_ADD: {
			UserLocation added = new UserLocation(rq.getBody().get("label"), rq.getBody().get("latitude"), rq.getBody().get("longitude"));
			LocationInfoFromServer locationItem = new LocationInfoFromServer();
			// The result is taken as the new server id and stored as labelId, which
			// REMOVE_LOCATION_FROM_SERVER later sends as locationid.
			locationItem.labelId = (Integer)result;
			locationItem.label = added.label;
			locationItem.latitude = Double.valueOf(added.lat);
			locationItem.longtitude = Double.valueOf(added.lon);
			mLocationsMap.put(added, locationItem);
		}
		break;
		case FETCH_CONTEXT_MODIFY_SERVER_REMOVE: {
			String removeLabel = rq.getBody().get("label");
			// Only appended; the text appears the next time UPDATE_SHOW_MSG shows the dialog.
			mShowText += "\nremove " + removeLabel + " success";
		}
		break;
		// Lightning requests are not tracked in mLocationInRefreshing, so the spinner stops as
		// soon as this one answers.
		case FETCH_CONTEXT_GET_LIGHTNING: {
			gAppInstance.lightning.Update(loc, result);
			mHandler.sendEmptyMessage(REFRESH_LIGHTING);
			mHandler.sendEmptyMessage(STOP_REFRSHING_ROTATE);
		}
		break;
		// The server map is rebuilt from scratch. Each item also goes through onAddLocation with a
		// null position, which appends it unless its label is already listed.
		case FETCH_CONTEXT_GET_LOCATIONS_LIST:{
			List<LocationInfoFromServer> locationInfo = (List<LocationInfoFromServer>) result;
			mLocationsMap.clear();
			if(locationInfo != null) {
				for(LocationInfoFromServer locationItem : locationInfo) {
					UserLocation userLocation = new UserLocation(locationItem.label,
							Double.toString(locationItem.latitude), Double.toString(locationItem.longtitude));
					this.mLocationsMap.put(userLocation, locationItem);
					// show the default location in the larger view
					if (locationItem.isDefault == 1) {
						Message msg = new Message();
						msg.what = SETNEW_LARGER_CC_VIEW;
						msg.obj = userLocation;
						mHandler.sendMessage(msg);
					}
					onAddLocation(userLocation, null);
				}
				mHandler.removeMessages(GET_ALL_CONDITION);
				mHandler.sendEmptyMessageDelayed(GET_ALL_CONDITION, 1000);
			}
			// The rows are redrawn even when the server returned no list.
			mHandler.removeMessages(REFRESH_LOCATION_ITEM_LIST);
			mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
		}
		break;
		case FETCH_CONTEXT_GET_NEW_CONDITION: {
			//update the weatherdata
			this.mLocationInRefreshing.remove(loc);
			if (mLocationInRefreshing.size() == 0) {
				mHandler.sendEmptyMessage(STOP_REFRSHING_ROTATE);
			}
			gAppInstance.cc.Update(this, loc, result);
			// The large card is rebuilt only when the answered location has the same label as the
			// one the card shows.
			if (mLargeViewContiner.isUserLocationEqual(loc)) {
				Message msg = new Message();
				msg.what = SETNEW_LARGER_CC_VIEW;
				msg.obj = loc;
				mHandler.sendMessage(msg);
			}
			this.mForceRefreshList = true;
			mHandler.removeMessages(REFRESH_LOCATION_ITEM_LIST);
			mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
		}
		break;
		default: {
		}

		}
	}

	protected int getPageIndex() {
		return Config.Page.CURRENT_INDEX;
	}

	/**
	 * Builds the enlarged conditions card for one location. Each setLargerViewInfo call inflates a
	 * new view, so callers must read it through getLargerView afterwards, as getView does.
	 */
	private class LargerCCViewContiner {
		private static final String 	TAG = "LargerView";

		private ImageView 				mAlertView;

		private View 					mView;

		private MyWxMobileApp 			gAppInstance;
		
		private UserLocation 			mLargerLocationInfo;

		private int 					mLargeViewIndex;

		private LayoutInflater 			mLayoutInflater;

		public View getLargerView() {
			return mView;
		}
		
		public void setLargeViewIndex(int index) {
			mLargeViewIndex = index;
		}

		/**
		 * Compares by label only; returns false if either side is null.
		 */
		public boolean isUserLocationEqual(UserLocation location) {

			if (location == null || mLargerLocationInfo == null) {
				return false;
			}
			return mLargerLocationInfo.label.equals(location.label);

		}
		
		public void refresh() {
			setLargerViewInfo(mLargerLocationInfo);
		}

		/**
		 * Returns false when the location is null or has no current-conditions data. The newly
		 * inflated view is kept either way, so it may show only the label or nothing at all.
		 */
		public boolean setLargerViewInfo(UserLocation location) {
			mLargerLocationInfo = location;

			mView = mLayoutInflater.inflate(R.layout.larger_cc_item, null);
			mAlertView = (ImageView)mView.findViewById(R.id.alertimage);
			
			if (location == null) {
				return false;
			}

			if (location.label != null) {
				((TextView) mView.findViewById(R.id.label))
				.setText(location.label);
			}
			
			CC cc = gAppInstance.getCCDataByLocation(location);
			if (cc == null) {
				return false;
			} else {
				((ImageView) mView.findViewById(R.id.weatherimage))
				.setImageResource(cc.iconResourceLarge);

				// Temperatures are converted from the data source's units to the output units
				// chosen in the app.
				if (cc.temp != null) {
					((TextView) mView
							.findViewById(R.id.temperaturehigh))
							.setText(UnitConvert.Degrees(cc.temp,
									Config.isMetricDataSource, gAppInstance.isOutputMetric())
									+ "\u00b0");
				} else {
					((TextView) mView
							.findViewById(R.id.temperaturehigh))
							.setText("");
				}
				((TextView) mView.findViewById(R.id.refreshtime))
				.setText(String.format(mView.getResources().getString(R.string.reportfrom), cc.reportTime, cc.reportingstation));
				((TextView) mView.findViewById(R.id.sunrise))
				.setText("Sunrise " + (cc.sunrise != null ? cc.sunrise : ""));
				((TextView) mView.findViewById(R.id.sunset))
				.setText("Sunset  " + (cc.sunset != null ? cc.sunset : ""));

				((TextView) mView.findViewById(R.id.sky))
				.setText(cc.sky != null ? cc.sky : "");

				String feelslike = "";
				if (cc.feelslike != null) {
					feelslike = UnitConvert.Degrees(
							cc.feelslike, Config.isMetricDataSource,
							gAppInstance.isOutputMetric());
				}
				((TextView) mView.findViewById(R.id.feellike))
						.setText("Feels Like " + feelslike + "\u00b0");

				mView.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						LargerCCViewContiner.this.showDetailView();
					}
				});
				
				// A long press deletes the row at mLargeViewIndex, which getView sets to the
				// selected index before building this card.
				mView.setLongClickable(true);
				mView.setOnLongClickListener(
						new View.OnLongClickListener()
						{
							public boolean onLongClick(View v)
							{
								return ((MainCityActivity) v.getContext())
									.showDeleteDialog(mLargeViewIndex);
							}
						});
				// The alert icon appears only when alert data says so; tapping it switches to the
				// alert tab.
				if (gAppInstance.nws.showAlertImage(mLargerLocationInfo)) {
					mAlertView.setVisibility(View.VISIBLE);
					mAlertView.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							gAppInstance.mMainTabHost.setCurrentTab(Config.Page.ALERT_INDEX);
						}
					});
				} else {
					mAlertView.setVisibility(View.GONE);
				}
			}

			return true;
		}

		/**
		 * The detail view is inflated once and reused; a tap on it, or on LinearLayout02, puts the
		 * list back.
		 */
		public void showDetailView() {
			if(mDetailView == null) {
				mDetailView = mLayoutInflater.inflate(R.layout.detail_view, null);
				if(mDetailView != null)
				{
					mDetailView.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							setContentView(mMainCityListView);
							mMainCityListViewShow = true;
						}
					});
					View view = mDetailView.findViewById(R.id.LinearLayout02);
					if (view != null) {
						view.setOnClickListener(new OnClickListener() {
							public void onClick(View v)
							{
								setContentView(mMainCityListView);
								mMainCityListViewShow = true;
							}
						});
					}
				}
			}

			setContentView(mDetailView);
			mMainCityListViewShow = false;
			// The content is refreshed on every show, so a reused view still reflects the selected
			// location.
			updateDetailView();
		}

		private LargerCCViewContiner(Context context) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// setLargerViewInfo(null) returns right after inflating and before reading
			// gAppInstance, which is assigned only on the next line.
			setLargerViewInfo(mLargerLocationInfo);
			gAppInstance = MyWxMobileApp.getInstance(context);
		}

	}

	/**
	 * Caches one inflated row view per position in mItemSummaryViewMap, so unchanged rows are not
	 * rebuilt; mForceRefreshList flushes the whole cache.
	 */
	private class LocationsArray extends ArrayAdapter<UserLocation> {
		int resourceID;
		private Map<Integer, View> mItemSummaryViewMap;

		public LocationsArray(Context context, int textViewResourceId,
				List<UserLocation> objects) {
			super(context, textViewResourceId, objects);
			resourceID = textViewResourceId;
			mItemSummaryViewMap = new HashMap<Integer, View>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (mForceRefreshList) {
				mItemSummaryViewMap.clear();
			}
			View ret = mItemSummaryViewMap.get(position);
			if (ret == null) {
				LayoutInflater vi = (LayoutInflater) MainCityActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ret = vi.inflate(resourceID, null);
				gAppInstance.cc
						.LayoutPartial(ret, getItem(position), (position & 1));
				if(gAppInstance.nws.showAlertImage(getItem(position))) {
					ret.findViewById(R.id.alertimage).setVisibility(View.VISIBLE);
				}
				mItemSummaryViewMap.put(position, ret);
			}
			MainCityActivity.this.mForceRefreshList = false;
			// The selected position is drawn as the freshly built large card instead of its cached
			// row view.
			if (mSelectedItemIndex == position) {
				mLargeViewContiner.setLargeViewIndex(mSelectedItemIndex);
				mLargeViewContiner.setLargerViewInfo(MyWxMobileApp.saLocations
						.get(mSelectedItemIndex));
				gAppInstance.SetDefaultViewFromIndex(mSelectedItemIndex);
				ret = mLargeViewContiner.getLargerView();
			}
			return ret;
		}
	}

	/**
	 * The local save must come before the list is cleared, or an anonymous user's locations would
	 * be lost. Geolocation then adds the current location again, and the stored or server list is
	 * reloaded.
	 */
	private void refreshCityListData() {
		this.mRefreshView.startAnimation(gAppInstance.mRotateAnimation);

		if(mToken == null)
		gAppInstance.saveUserLocations(this);
		//reload data 
		MyWxMobileApp.saLocations.clear();
		gAppInstance.nws.clear();
		mForceRefreshList = true;
		mHandler.sendEmptyMessage(REFRESH_LOCATION_ITEM_LIST);
		getCurrentLocationInfo();
		gAppInstance.loadUserLocationsFromServer(this, this, mToken != null);
	}

	/**
	 * Does nothing until a location with both coordinates is selected; the answer arrives as
	 * FETCH_CONTEXT_GET_LIGHTNING.
	 */
	private void refreshLightingData() {
		final UserLocation selectedLocation = gAppInstance.getSelectedLocation();
		if (selectedLocation == null || selectedLocation.lat == null || selectedLocation.lon == null) {
			return;
		}

		this.mRefreshView.startAnimation(gAppInstance.mRotateAnimation);
		FetchRequest ltngRequest = new FetchRequest(Config.SectorVars.getOverlayPointUrl(this, Config.SectorVars.LIGHTING, null, 0, selectedLocation.lat, selectedLocation.lon),
				FetchRequest.XMLRESPONSE,
				FETCH_CONTEXT_GET_LIGHTNING, selectedLocation, this, gAppInstance.token);
		gAppInstance.fetchAgent.execute(ltngRequest);
	}

	@Override
	public void onPageSelect() {
		if (!mMainCityListViewShow) {
			setContentView(mMainCityListView);
			mMainCityListViewShow = true;
		}
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
	public void onItemClick(MenuItem item) {
		int id = item.getItemId();
		// The ListView's selected position is passed on, but the delete item acts on
		// mSelectedItemIndex instead.
		int position = locationsView.getSelectedItemPosition();
		processMenuSelect(id, position);
	}

	private void processMenuSelect(int id, int selectedIndex) {
		switch (id) {
		// find
		case R.id.find:
			Tracking.track("find location");
			Intent myIntent = new Intent();
			myIntent.setClassName("mywx.mobile", "mywx.mobile.ChooseLocationActivity");
			startActivityForResult(myIntent, 0);
			break;
		case R.id.delete: {
			if (mSelectedItemIndex >= 0 
					&& mSelectedItemIndex < MyWxMobileApp.saLocations.size()) {
				Tracking.track("delete location");
				Message msg = new Message();
				msg.what = REMOVE_LOCATION_FROM_SERVER;
				msg.obj = MyWxMobileApp.saLocations.remove(mSelectedItemIndex);
				if (!((UserLocation) msg.obj).label.equals("My Current Location")) {
					if (mToken != null) {
						mHandler.sendMessage(msg);
					}
				}
				if (((UserLocation) msg.obj).label.equals("My Current Location")) {
					gAppInstance.setMyWeatherDelete(this, true);
				}
			}
			mForceRefreshList = true;
			locationsAdapter.notifyDataSetChanged();
		}
		break;
		// In list mode the adapter is recreated so every row is inflated afresh and the large card
		// is rebuilt; in detail mode only the detail layout is redone.
		case R.id.preferences: {
			Tracking.track("preferences");
			if (mMainCityListViewShow) {
				locationsAdapter = new LocationsArray(this,
						R.layout.locationitem, MyWxMobileApp.saLocations);
				locationsView.setAdapter(locationsAdapter);
				this.mHandler.sendEmptyMessage(REFRESH_LARGER_CC_VIEW);
			} else {
				gAppInstance.cc.layoutDetailView(mDetailView,
						gAppInstance.getSelectedLocation());
			}
		}
		break;
		case R.id.refresh: {
			Tracking.track("refresh current conditions");

			// The list view reloads every location; the detail view refreshes only lightning for
			// the selected one.
			if (mMainCityListViewShow) {
				refreshCityListData();
			}
			else {
				refreshLightingData();
			}

		}
		break;
		}
	}

	/**
	 * With a null position, the location is appended unless its label is already listed. With a
	 * position, it is inserted there, and any entry with the same label is removed first. For
	 * example, with [X, Cur] and a new Cur at 0, the list becomes [X] and then [Cur', X].
	 */
	private void addLocation(UserLocation newloc, Integer position, boolean forceRefresh) {
		if (newloc == null) {
			return;
		}
		boolean isLocaionInList = false;
		UserLocation locationInList = null;
		for (UserLocation location : MyWxMobileApp.saLocations) {
			if (location.label.equals(newloc.label)) {
				isLocaionInList = true;
				locationInList = location;
				break;
			}
		}
		if (position == null && !isLocaionInList) {
			MyWxMobileApp.saLocations.add(newloc);
		} else if (position != null) {
			if (!isLocaionInList) {
				MyWxMobileApp.saLocations.add(position, newloc);
			} else {
				MyWxMobileApp.saLocations.remove(locationInList);
				MyWxMobileApp.saLocations.add(position, newloc);
			}
		}
		mForceRefreshList = forceRefresh;
	}

	private void getLocationCanditionFromServer(UserLocation loc) {
		if (loc == null) {
			return;
		}
		else {
			// The contains check stops a location from being tracked twice while both of its
			// requests are in flight.
			if (!mLocationInRefreshing.contains(loc)) {
				mLocationInRefreshing.add(loc);
			}
			executeLocationFetchRequest(loc);
		}
	}

	private void executeLocationFetchRequest(UserLocation loc) {
		// Each location gets two requests, conditions and alerts; only the conditions answer
		// removes it from mLocationInRefreshing.
		gAppInstance.fetchAgent.execute(new FetchRequest(gAppInstance.GetDataUrl(this, loc), FetchRequest.XMLRESPONSE, FETCH_CONTEXT_GET_NEW_CONDITION, loc, this, gAppInstance.token));
		gAppInstance.fetchAgent.execute(new FetchRequest(gAppInstance.getNWSDataUrl(this, loc), FetchRequest.XMLRESPONSE, FETCH_CONTEXT_GET_NEW_ALERT, loc, this, gAppInstance.token));
	}
	
	private void getAllLocationsCanditionFromServer() {
		if (MyWxMobileApp.saLocations.size() > 0) {
			// The tracking list is filled completely before any request is sent, so an early
			// answer cannot empty it and stop the spinner while others are still pending.
			mLocationInRefreshing.clear();
			
			for(UserLocation loc : MyWxMobileApp.saLocations) {				
				mLocationInRefreshing.add(loc);
			}
			
			for(UserLocation loc : MyWxMobileApp.saLocations) {				
				executeLocationFetchRequest(loc);
			}
		}
	}

	@Override
	public void onAddLocation(UserLocation newloc, Integer position) {
		addLocation(newloc, position, true);
	}

	@Override
	public boolean onDownloadLocation(String donwloadUrl) {
		boolean started = false;
		if(mToken != null) {
			Map<String, String> data = new HashMap<String, String>();

			data.put("sessiontoken", mToken);
			// start download request
			gAppInstance.fetchAgent.execute(new FetchRequest(Config.getRegistrantLocatonsListUrl(this), FetchRequest.DOWNLOAD_LOCATIONS,
					FETCH_CONTEXT_GET_LOCATIONS_LIST, data, this, gAppInstance.token));
			started = true;
		}
		return started;
	}

	@Override
	public void onGetAllLocationsConditionFromServer() {
		getAllLocationsCanditionFromServer();
	}

	@Override
	public void onGetLocationConditionFromServer(int position) {
		// Requests conditions for saLocations.get(0), the slot where the current location is
		// inserted.
		if (MyWxMobileApp.saLocations.size() > 0) {
			UserLocation loc = MyWxMobileApp.saLocations.get(0);
			executeLocationFetchRequest(loc);
			mLocationInRefreshing.add(loc);
		}
	}

	private void updateDetailView() {
		// Does nothing until showDetailView has inflated the detail view.
		if (mDetailView != null) {
			gAppInstance.cc.layoutDetailView(mDetailView, gAppInstance.getSelectedLocation());
			gAppInstance.lightning.Layout(mDetailView, gAppInstance.getSelectedLocation());
		}
	}	

}
