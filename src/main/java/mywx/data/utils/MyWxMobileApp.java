/*
 * Holds app-wide state in one lazily created instance: cached preferences, the user's location
 * list, map view settings, animation resources, and the data holders for current conditions, NWS
 * bulletins, lightning and storm cells. getInstance must be reached before any instance method,
 * because the constructor loads the animations, clears the first-start preference and wires the
 * preference cache. Location lists move between a server listener, the static saLocations list and
 * a private SharedPreferences string of tab-separated label, latitude and longitude lines. A
 * static timestamp marks current conditions as due for refresh after five minutes. Helpers build
 * service URLs, format GMT map timestamps and turn search responses into UserLocation objects.
 */
package mywx.data.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import mywx.mobile.ChooseLocationActivity;
import mywx.mobile.MainCityActivity;
import mywx.mobile.MainTabActivity;
import mywx.mobile.R;
import mywx.utils.FetchAgent;
import mywx.utils.FetchRequest;
import mywx.utils.LogUtils;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyWxMobileApp
{
	private static MyWxMobileApp singleton;
	
	private static final String TAG = "MyWxMobileApp";
	/**
	 * 5 * 60 * 1000 = 300000 ms, the age past which checkNeedRefresh reports the data as due for
	 * refresh.
	 */
	public static final long REFRESH_SNAP_TIME = 5 * 60 * 1000L;
	
    public static Bitmap screenshot=null;
	public static int weatherLayerScaleDown = 4;
    /**
     * Static list of the user's locations, shared by every caller; loadUserLocationsFromServer
     * clears it and saveUserLocations persists it. Vector makes single element operations
     * synchronized.
     */
    public static List<UserLocation> saLocations = new Vector<UserLocation>();
    public static boolean fromAnonymous;
	public static String version = "";
	/**
	 * Epoch milliseconds of the last refresh; 0 means never refreshed, which always makes
	 * checkNeedRefresh return true.
	 */
	private static long lastUpdate = 0;
	
	public static String handsetID = "";

	private PreferenceCache prefs;
	
	/**
	 * Map centre used by ApplyDefaultView; it starts at latitude 43, longitude -89 and is moved by
	 * SetDefaultViewFromIndex.
	 */
	private DefaultView defaultView = new DefaultView(43, -89);
	
	public ChooseLocationActivity.ISearchMatchProvider searchMatchProvider;
	
	/**
	 * Used both as the SharedPreferences file name and as the key of the location string inside
	 * that file.
	 */
	private final String prefsKey = "locations";
    /**
     * Static and reused: getProgressTipsDialog builds it once, with the context of its first
     * caller.
     */
    private static ProgressDialog progressTipsDialog = null;
	public String token;
	private UserLocation selectedLocation;
	private UserLocation mCurrentMapCenterLocation;
	public UserLocation mMapAddLocation;
	public boolean fromAlertView = false;
	public boolean fromCurrentView = false;
	public int zoomLevel = 7;
	protected Location fix = null;
	
	/**
	 * setOverlayAlphaIndex sets this to 50, 100 or 190.
	 */
	public int overlayAlpha = 100; //0 to 255
	public int tabview = 0;
	
	public FetchAgent fetchAgent = new FetchAgent();
	public boolean alertNeedRefresh=false;
	
	/**
	 * Access for current conditions data.
	 */
	public CurrentConditions cc = new CurrentConditions();
	/**
	 * Access for NWS bulletins data.
	 */
	public NWS nws = new NWS();
	/**
	 * Access for Lightning data.
	 */
	public Lightning lightning = new Lightning();
	/**
	 * Access for StormCell data.
	 */
	public StormCell stormCell = new StormCell();
	/**
	 * Track activities TabHost
	 */
	public TabHost mMainTabHost;
	/**
	 * Current Selected Index 
	 */
	
	public int mainTabSelectedIndex;
	
	public MainTabActivity mMainTabActivity;
	
	/** Animation resource */
	public Animation mViewAnimIn;
	
	/** Animation resource of loop */
	public RotateAnimation mRotateAnimation;
	
	// private constructor, use getInstance
	private MyWxMobileApp(Context context) 
	{	
		handsetID = Build.MODEL;
		mViewAnimIn = AnimationUtils.loadAnimation(context, R.anim.larger_cc_view_alpha);
		
		Drawable d = context.getResources().getDrawable(R.drawable.loop);
		// The pivot is the drawable's centre in absolute pixels, so the loop icon spins in place
		// around its middle.
		mRotateAnimation = new RotateAnimation(0, 360, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
		
		// The icon turns once every 5 seconds at constant speed until
		// the animation is cleared.
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setDuration(5000);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		
		searchMatchProvider = new WCISearchMatchProvider(this);
		
		// This runs on every construction, and getInstance caches the instance, so the first-start
		// flag is removed once per loaded class.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(context.getString(R.string.pref_first_start));		
		editor.commit();
		
		initPreferences(context);
	}

	/**
	 * Returns the shared instance, creating it and installing a crash logger on first use.
	 */
	public static synchronized MyWxMobileApp getInstance(Context context) 
	{
		// Synchronized, so concurrent first calls build only one instance; the first caller's
		// context supplies the resources and preferences.
		if (singleton == null) 
		{
			singleton = new MyWxMobileApp(context);
			
			// The previous default handler is kept so the new handler logs the crash with the time
			// and device id and then passes it on unchanged.
			final Thread.UncaughtExceptionHandler origHandler =
					Thread.getDefaultUncaughtExceptionHandler();
			// Read once here, so the crash handler needs no Context when it runs.
			final String deviceId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread t, Throwable e)
				{
					Log.e(TAG, String.format("A fatal error occurred:\n%s DeviceId = %s", new Date(), deviceId), e);
					origHandler.uncaughtException(t, e);
				}
			});
		}
		return singleton;
	}
	
	private void initPreferences(Context context)
	{
		prefs = PreferenceCache.getInstance(context);
	}

	/**
	 * To change application default view. 
	 */
	public void ApplyDefaultView(MapController mc)
	{
		// Centres first, then zooms to the current zoomLevel, which is 7 unless changed.
		mc.setCenter(this.defaultView.getGeoPoint());
		mc.setZoom(this.zoomLevel);
	}
	
	/**
	 * Check if need refresh CC data
	 * 
	 */
	public boolean checkNeedRefresh()
	{
		long currentTime = new Date().getTime();
	    // Example: lastUpdate 1,000,000 and now 1,250,000 gives 250,000 ms, not over 300,000, so
	    // false; at now 1,300,001 it returns true.
	    if (MyWxMobileApp.lastUpdate == 0 || currentTime - MyWxMobileApp.lastUpdate > REFRESH_SNAP_TIME)
	    {
	    	return true;
	    }
    
	    return false;
	}

	/**
	 * Update lastUpdate.
	 * 
	 * @param refreshTime the time to store, or -1 for now
	 */
	public void updateLastRefreshTime(int refreshTime)
	{
		// -1 stands for the current time; any other value is stored as given, so passing 0
		// restores the never-refreshed state.
		if(refreshTime != -1)
		{
			MyWxMobileApp.lastUpdate = refreshTime;
		}
		else
		{
			MyWxMobileApp.lastUpdate = new Date().getTime();
		}
	}

	public boolean isUseGeoLocation()
	{
		return prefs.isUseGeoLocation();
	}

	public boolean isPublishNotifications()
	{
		return prefs.isPublishNotifications();
	}

	public boolean isMyWeatherDelete()
	{
		return prefs.isMyCurrentLocationDeleted();
	}

	public void setMyWeatherDelete(Context ctx, boolean myWeatherDelete)
	{
		prefs.setMyCurrentLocationDeleted(ctx, myWeatherDelete);
	}

	public void SetVersion(String versionString)
	{
		// Stored in the static field with a prefix, so "2.1" becomes "android 2.1".
		version = "android " + versionString;
	}
	
	public CC getCCDataByLocation(UserLocation location)
	{
		return cc.getCCDataByLocation(location);
	}

	/**
	 * Load user locations from the server, falling back to the SharedPreferences file.
	 * 
	 */
	public void loadUserLocationsFromServer(MainCityActivity context, LocationStatusListener listener, boolean hasToken)
	{
		// Cleared first so that entries from an earlier load do not remain beside the new ones.
		MyWxMobileApp.saLocations.clear();

		try
		{
			context.getCurrentLocationInfo();
			
			// The saved string is read only when there is no token or when the listener reports
			// that the server download failed; with no token the download is never tried.
			if ((!hasToken) || (!listener.onDownloadLocation(Config.getRegistrantLocatonsListUrl(context))))
			{
				SharedPreferences gpprefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
				String locs = gpprefs.getString(prefsKey, null);
				if (locs != null)
				{
					// One location per line, with tab-separated fields label, latitude, longitude,
					// in the form saveUserLocations writes.
					String[] sa = locs.split("\n");
					for (int i = 0; i < sa.length; i++)
					{
						String[] tok = sa[i].split("\t");
						// With a GPS fix, the first saved line is not used; a location built from
						// the fix under the GPS label is added in its place. Without a fix the
						// first line is treated like the rest.
						if (i == 0 && fix != null)
						{
							listener.onAddLocation(new UserLocation(context.getString(R.string.gspLocationLabel),
								Double.toString(fix.getLatitude()), Double.toString(fix.getLongitude())), null);
						}
						else
						{
							// Lines with fewer than three fields are skipped.
							if (tok.length > 2)
							{
								listener.onAddLocation(new UserLocation(tok[0], tok[1], tok[2]), null);
							}
						}
					}
					
					// Reached only when a saved string existed.
					listener.onGetAllLocationsConditionFromServer();
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so the caller gets no signal and saLocations may hold only
			// part of the list.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void saveUserLocations(Context context)
	{
		try
		{
			// An empty list, or one holding only "My Current Location" (a fix that came before the
			// saved list was loaded), leaves the previously saved string untouched.
			if (!saLocations.isEmpty())
			{
				SharedPreferences settings = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				StringBuilder sbLocations = new StringBuilder();

				for(UserLocation location : saLocations)
				{
					if(!location.label.equals("My Current Location"))
					{
						sbLocations.append(location.label).append("\t");
						sbLocations.append(location.lat).append("\t");
						sbLocations.append(location.lon).append("\n");
					}
				}

				// Nothing is written when the only entry was the current location; commit still
				// runs but leaves the stored value as it was.
				if (sbLocations.length() > 0)
					editor.putString(prefsKey, sbLocations.toString());
				editor.commit();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveUserLocation", e);
		}
	}

	public void SetDefaultViewFromIndex(int selectedViewLocation)
	{
		// Out-of-range indexes, negatives included, leave both the selection and the view
		// unchanged.
		if(selectedViewLocation>=0 && selectedViewLocation<saLocations.size())
		{
			selectedLocation = saLocations.get(selectedViewLocation);
			
			if (defaultView == null)
			{
				try
				{
					defaultView = new DefaultView(Double.parseDouble(selectedLocation.lat),
							Double.parseDouble(selectedLocation.lon));
				}
				catch(NumberFormatException  e)
				{
					// If either coordinate fails to parse, the view falls back to 43, -89.
					LogUtils.logSystemException(e, "bad lat/lon, default-null", selectedLocation.lat + "/" + selectedLocation.lon, token);
					defaultView = new DefaultView(43, -89);
				}
			}
			else
			{
				try
				{
					// Both are parsed before either is set, so a bad value keeps the old view.
					double lat = Double.parseDouble(selectedLocation.lat);
					defaultView.lon = Double.parseDouble(selectedLocation.lon);
					defaultView.lat = lat;
				}
				catch(NumberFormatException  e)
				{
					LogUtils.logSystemException(e, "bad lat/lon, default not null", selectedLocation.lat + "/" + selectedLocation.lon, token);
				}
			}
		}	
	}
	
	public UserLocation getSelectedLocation()
	{
		return selectedLocation;
	}
	
	public UserLocation getCurrentMapCenterLocation()
	{
		return mCurrentMapCenterLocation;
	}
	
	public void setCurrentMapCenterLocation(UserLocation loc)
	{
		mCurrentMapCenterLocation = loc;
	}
	
	public String GetDataUrl(Context context, UserLocation loc)
	{
		// Get current conditions from service
		return Config.getCCDataUrl(context, loc.lat, loc.lon);
	}
	
	public String getHourForecastDataUrl(Context ctx, UserLocation loc)
	{
		// The metric flag is read through PreferenceCache.getInstance(ctx) instead of the prefs
		// field and is sent as "1" or "0".
		boolean metric = PreferenceCache.getInstance(ctx).isOutputMetric();
		
		return Config.getHourForecastDetailUrl(ctx, loc.lat, loc.lon, metric ? "1" : "0");
	}
	
	public String getNWSDataUrl(Context ctx, UserLocation loc)
	{
		return Config.getNWSDetailUrl(ctx, loc.lat, loc.lon);
	}


	public void LaunchHelp(Activity context)
	{
		Tracking.track("help");
		String url = Config.getWebHelpUrl();
		// ACTION_VIEW passes the help URL to whichever app handles it; startActivity throws
		// ActivityNotFoundException if no app does.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(launch);
	}
	
	public boolean isOutputMetric()
	{
		return prefs.isOutputMetric();
	}

	public void LaunchAbout(Context context)
	{
		// The OK listener is empty because an AlertDialog button closes the dialog on its own.
		AlertDialog.Builder d = new AlertDialog.Builder(context)
			.setIcon(R.drawable.icon)
			.setTitle(context.getString(R.string.about_title))
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{}
			});
			
		AlertDialog dialog = d.create();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView tv = (TextView) inflater.inflate(R.layout.tabview_item, null);
		tv.setTextSize(18);
		
		String version;
		try 
		{
			PackageManager pm = context.getPackageManager();
			// Flags 0 ask for basic package info, which is enough to get versionName; a missing
			// package falls back to "Unknown".
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName; 
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.w(TAG, "getVersionNumber", e);
			version = "Unknown";
		}
		
		// about_msg is a format string whose placeholder receives the version name.
		final String aboutMsg = String.format(context.getString(R.string.about_msg), version);
		tv.setText(aboutMsg);
		dialog.setView(tv);
		dialog.show();
	}
	
	public void setOverlayAlphaIndex(int itemId)
	{
		try
		{
			int alphas[] = new int[]
			{
				50,
				100,
				190
			};
			
			// Indexes 0, 1 and 2 map to 50, 100 and 190. Any other index throws
			// ArrayIndexOutOfBoundsException, which is logged and leaves overlayAlpha unchanged.
			overlayAlpha = alphas[itemId];
		}
		catch(Exception ex)
		{
			Log.i(TAG, "setOverlayAlphaIndex", ex);
		}
	}
	
	public static ProgressDialog getProgressTipsDialog(Context context)
	{
		if(progressTipsDialog == null)
		{
			progressTipsDialog = new ProgressDialog(context);
			// The window type and flags are set while the dialog is being built, before it is
			// first shown.
			progressTipsDialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			progressTipsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			progressTipsDialog.setIcon(R.drawable.icon);
		}

		return progressTipsDialog;
	}
	
	public static TimeZone getTimeZoneByLocation(Context context, UserLocation loc)
	{
		return null;
	}
	 
	public static String formatMapTimeStampToLocal(String srcDate, TimeZone specTimezone)
	{
		// localization
		SimpleDateFormat df, dfout;

		try 
		{
			//GMT time
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The input has no zone, so it is read as GMT. For example, 14:30:00 prints as 9:30 AM
			// in a zone five hours behind GMT.
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = df.parse(srcDate);

			dfout = new SimpleDateFormat("h:mm aa, MMM d");
			
			// A null zone means the device's current default zone.
			if(specTimezone == null)
				dfout.setTimeZone(Calendar.getInstance().getTimeZone());
			else
				dfout.setTimeZone(specTimezone);
			
			return dfout.format(date); 
		}
		catch (Exception e)
		{
			// Parse failures are logged and fall through to return null.
			Log.e(TAG, "[[formatMapTimeStampToLocal]] e = " + e.getMessage());
		}

		return null;
	}
	
	public UserLocation parseSearchLocation(FetchRequest request, Object object) 
	{
		// A null request or response gives null. A response that is not a Document fails the cast,
		// is logged and also gives null.
		if(request != null && object != null)
		{
			try 
			{
				Document doc = (Document) object;
				NodeList nl = doc.getElementsByTagName("match");
				if (nl != null && nl.getLength() > 0) 
				{
						Element e = (Element) nl.item(0);
						// Only the first "match" element is used. A blank city falls back to the
						// label attribute; when that is blank too, Quick Glance is used.
						String city = e.getAttribute("city");
						
						if(city == null || "".equals(city.trim()))
						{
							city = e.getAttribute("label");
						}
						
						if (city != null && !"".equals(city.trim())) 
						{				
							// The coordinates come from the body of the request that was sent, not
							// from the response.
							return new UserLocation(city, request.getBody().get("lat"), request.getBody().get("lon"));
						}
				}
				
				//quick glance do not use city label title
				return new UserLocation("Quick Glance", request.getBody().get("lat"), request.getBody().get("lon"));
			} 
			catch (Exception e) 
			{
				Log.i(TAG, "parseSerachLocation", e);
			}
		}
		
		return null;
	}
	
	/**
	 * Plain holder for one location record. labelId starts at -1, and toString shows only the id,
	 * label and coordinates.
	 */
	public static class LocationInfoFromServer
	{
		public int labelId = -1;
		public String label;
		public int displayOrder;
		public double latitude;
		public double longtitude;
		public int isAlertConfigured;
		public int isDefault;
		
		@Override
		public String toString()
		{
			return "[[LocationInfoFromServer]] " + "labelId = " + labelId + "  label = " + label + "  latitude = " + latitude + "  longtitude = " +longtitude;
		}
	}
}
