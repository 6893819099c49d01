/*
 * Background service that finds the device's position, fetches current conditions for it and posts
 * an ongoing status-bar notification with temperature, sky, high and low. Every step runs through
 * one handler. START_LOCATION_SEARCH registers GPS and network listeners and starts
 * CHECK_LOCATIONS polling every five seconds. LOCATION_FOUND stops the listeners, schedules the
 * next search and starts the fetch; the fetch's success callback builds the notification. The
 * delayedScheduled flag keeps at most one search pending. Preference checks at start, at each
 * search and before each post stop the service when notifications or geolocation are off, or when
 * the current location was deleted.
 */
package mywx.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import mywx.data.utils.BatteryWatcher;
import mywx.data.utils.CC;
import mywx.data.utils.Config;
import mywx.data.utils.Constants;
import mywx.data.utils.CurrentConditions;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.NotificationBatteryWatcher;
import mywx.data.utils.PreferenceCache;
import mywx.location.LocationCache;
import mywx.location.LocationUtils;
import mywx.utils.FetchAgent;
import mywx.utils.FetchRequest;
import mywx.utils.FutureValue;
import mywx.utils.UnitConvert;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;

public class NotificationService extends Service implements FetchRequest.FetchClient {
    public static final int START_LOCATION_SEARCH = 2;
    private static final int CHECK_LOCATIONS = 1;
    private static final int CLEAR_NOTIFICATION = 5;
    private static final int LOCATION_FOUND = 6;
    
    private LocListener gpsListen;
    private LocListener networkListen;
    private BroadcastReceiver batteryLevelReceiver;
	private FutureValue<Location> locationFuture;
	
	private boolean delayedScheduled = false;
	private String lastTemp = "";
	private String lastSky = "";
	private long lastNotify = 0L;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so all
	 * the steps below run in sequence on that thread.
	 */
	private Handler handler = new Handler() {


		@Override
		public void handleMessage(Message m) {
			switch(m.what) {
			case CLEAR_NOTIFICATION:
			    clearNotification();
			    break;
			case START_LOCATION_SEARCH:
				startLocationSearch();
				break;
			case CHECK_LOCATIONS:
				checkLocations(m.arg1);
				break;
			case LOCATION_FOUND:
				Location loc = (Location)m.obj;
				UserLocation userLoc = LocationUtils.parse(loc);
				stopLocationSearch();
				scheduleNextCheck();
				getCC(userLoc);
				break;
			default:
				Log.e("NotificationService", "handleMessage - unknown msg:"+m.what);
			}
		}
		
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startService();
	}
	
	@Override
	public void onDestroy() {
	    // Pending messages are dropped first, so no queued poll or search runs after teardown.
	    handler.removeCallbacksAndMessages(null);
	    try {
	        clearNotification();
	        stopLocationSearch();
			unregisterReceiver(batteryLevelReceiver);
		} catch (Exception e) {
			//Silently ignore
		}
		super.onDestroy();
	}
	
	private void startLocationSearch() {
		if(this.isOffDueToPrefSettings()) {
			stopSelf();
		} else {
			// Clearing the flag lets this search's outcome schedule the next one.
			delayedScheduled = false;
			Location cached = LocationCache.getInstance().getLocation();
			if(cached != null) {
				long cachedTime = LocationCache.getInstance().getLastUpdateTime();
				long now = System.currentTimeMillis();
				//This timeout is for 10-minutes
				if((now - cachedTime) < Constants.TEN_MINUTES_MILLI) {
					// dispatchMessage runs the LOCATION_FOUND handling at once, so the fetch and
					// the next schedule happen before the listeners below are registered; the
					// search still continues.
					sendFoundMessage(cached);
				}
			} else {
			    // With no in-memory fix, the cache is seeded from LocationUtils.lookupCached; that
			    // location is not sent here.
			    cached = LocationUtils.lookupCached(this);
			    LocationCache.getInstance().setLocation(cached);
			}
			LocationManager mngr = (LocationManager)getSystemService(LOCATION_SERVICE);
			boolean useGPS = LocationUtils.isProviderEnabled(mngr, LocationManager.GPS_PROVIDER);
			boolean useNetwork = LocationUtils.isProviderEnabled(mngr, LocationManager.NETWORK_PROVIDER);
			// With neither provider enabled there is nothing to listen to, so the service stops.
			if(!useGPS && !useNetwork) {
				stopSelf();
				return;
			}
			
			// Both listeners get the same future.
			locationFuture = new FutureValue<Location>();
			if(useGPS) {
				gpsListen = new LocListener(locationFuture);
				// A minimum time and distance of 0 ask for updates as often as the provider
				// delivers them.
				mngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListen);
			}
			if(useNetwork) {
				networkListen = new LocListener(locationFuture);
				mngr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListen);
			}
			//Poll for a location fix in 5 seconds.
			Message msg = new Message();
			msg.what = CHECK_LOCATIONS;
			msg.arg1 = 0;
			handler.sendMessageDelayed(msg, 5000);
		}
	}
	
	private void sendFoundMessage(Location loc) {
		Message msg = new Message();
		msg.what = LOCATION_FOUND;
		msg.obj = loc;
		// dispatchMessage calls handleMessage directly on the calling thread instead of queueing
		// the message.
		handler.dispatchMessage(msg);
	}
	
    private void stopLocationSearch() {
        if(locationFuture != null) {
            locationFuture.cancel(true);
        }
        // Listener fields are not cleared, so a later stop calls removeUpdates again on the same
        // objects.
        locationFuture = null;
        LocationManager mngr = (LocationManager)getSystemService(LOCATION_SERVICE);
        if(gpsListen != null) {
            mngr.removeUpdates(gpsListen);
        }
        if(networkListen != null) {
            mngr.removeUpdates(networkListen);
        }
    }
    
    private void scheduleNextCheck() {
        //Schedule another search for next specified poll interval.
        long interval = PreferenceCache.getNotificationInterval(this);
        scheduleNextCheck(interval);
    }
	
	private void checkLocations(int value) {
	    // Polls run with values 0 to 24, every 5000 ms starting 5 s after the search, so the last
	    // is at 125 s. At value 25 (130 s) the search gives up and retries in ten minutes.
	    if(value > 24) {
	        stopLocationSearch();
	        //couldn't find location, try again in 10 minutes.
	        this.scheduleNextCheck(Constants.TEN_MINUTES_MILLI);
 	    } else {
		    LocationManager mngr = (LocationManager)getSystemService(LOCATION_SERVICE);
		    Location loc = LocationUtils.checkCurrentLocation(mngr, (gpsListen != null), (networkListen != null));
		    if(loc != null) {
		    	// Caching the fix lets a search within ten minutes reuse it through
		    	// startLocationSearch.
		    	LocationCache.getInstance().setLocation(loc);
		    	sendFoundMessage(loc);
		    } else {
		    	Message msg = new Message();
		    	msg.what = CHECK_LOCATIONS;
		    	msg.arg1 = value + 1;
		    	handler.sendMessageDelayed(msg, 5000);
		    }
	    }		
	}
	
	private void scheduleNextCheck(long interval) {
		// While a search is pending, further requests are ignored. The removeMessages call drops
		// any queued search message so only this one stays.
		if(!delayedScheduled) {
			handler.removeMessages(START_LOCATION_SEARCH);
			Message m = new Message();
			m.what = START_LOCATION_SEARCH;
			handler.sendMessageDelayed(m, interval);
			delayedScheduled = true;
		}
	}
	
	
	private void startService() {
		if(isOffDueToPrefSettings()) {
			stopSelf();
		} else {
			// Stopping first removes listeners left from an earlier search before new ones are
			// registered.
			stopLocationSearch();
	        startLocationSearch();
	        // The battery receiver is registered only on the enabled path; onDestroy unregisters
	        // it.
	        batteryLevelReceiver = new NotificationBatteryWatcher();
			IntentFilter batteryLevelFilter = BatteryWatcher.createDefaultFilter();
			registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		}
	}
	
	private boolean isOffDueToPrefSettings() {
		// Any one of the three conditions turns the service off.
		return !PreferenceCache.isPublishNotifications(this) ||
				!PreferenceCache.isUseGeoLocation(this) ||
				PreferenceCache.isMyCurrentLocationDeleted(this);
	}
	
	private class LocListener implements LocationListener {
		private FutureValue<Location> future;
	
		public LocListener(FutureValue<Location> future) {
			this.future = future;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Only a location change acts, by setting the shared future; the provider-state
			// callbacks do nothing.
			future.set(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	@Override
	public void onFetchError(FetchRequest rq, final String errorReport) {
		// Posting to the handler shows the toast on the handler's thread, and any failure there is
		// only logged.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast toast = Toast
							.makeText(NotificationService.this.getApplicationContext(),
									errorReport,
									Toast.LENGTH_SHORT);
					toast.show();
				} catch(Exception e) {
					Log.e("NotificationService", "onFetchError:"+errorReport, e);
				}
			}
		});

	}

	@Override
	public void onFetchSuccess(FetchRequest rq, Object xml) {
		// Only the current-conditions context is handled; replies for other contexts are ignored.
		switch(rq.getContext()) {
			// The current-conditions request built in getCC; its opaque value carries the
			// UserLocation.
			case FetchRequest.CONTEXT_CC:
				Document doc = (Document)xml;
				CC cc = CurrentConditions.parseCurrentConditions(this, doc);
				UserLocation loc = (UserLocation) rq.getOpaque();
				sendUpdate(loc, cc);
				break;
		}
		
	}
	
	
	private void getCC(UserLocation loc) {
		String url = Config.getCCDataUrl(this, loc.lat, loc.lon);
		FetchAgent agent = new FetchAgent();
		String token = MyWxMobileApp.getInstance(this).token;
		// The request carries the location as its opaque value and this service as its client, so
		// onFetchSuccess receives both back.
		agent.execute(new FetchRequest(url, FetchRequest.XMLRESPONSE, FetchRequest.CONTEXT_CC, loc, this, token));
	}

	private void sendUpdate(UserLocation loc, CC cc) {
		// Preferences are checked again because they may change while the fetch is in flight.
		if(this.isOffDueToPrefSettings()) {
			this.stopSelf();
		} else if(cc != null && loc != null) {
		
			Context ctx = getApplicationContext();		
			long now = System.currentTimeMillis();
			long diff = now - lastNotify;
			NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
			
			
			Intent i = new Intent(getApplicationContext(), NotifyReceiver.class);
			// Tapping the notification sends a broadcast to NotifyReceiver.
			PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, 0, i, 0); 
			
			boolean isMetric = PreferenceCache.isOutputMetric(this);
			boolean metricSource = Config.isMetricDataSource;
			String temp = UnitConvert.Degrees(cc.temp, metricSource, isMetric);
			// The converted temperature must be integer text for the icon lookup; parseInt throws
			// otherwise.
			int convertedTemp = Integer.parseInt(temp);
			// Skips the update when temperature and sky are unchanged and the last post is under 2
			// minutes old. The same reading after 90 s is skipped, after 130 s it is
			// posted again.
			if(lastTemp.equals(temp) && lastSky.equals(cc.sky) && diff < Constants.TWO_MINUTES_MILLI) {
				//Nothing changed, don't update.
				return;
			} else {
				//We'll update, something has changed.
				lastTemp = temp != null ? temp : "";
				// Null guards keep the stored values non-null, so the equals calls above always
				// have a receiver.
				lastSky = cc.sky != null ? cc.sky : "";
				lastNotify = now;
			}
			
			
			// High and low are converted only once the update is known to go ahead.
			String high = UnitConvert.Degrees(cc.hightoday, metricSource, isMetric);
			String low = UnitConvert.Degrees(cc.lowtoday, metricSource, isMetric);
	        
	        // The current temperature gets only a degree sign, while high and low also get the
	        // unit letter.
	        if(isMetric) {
	        	temp += "\u00B0";
	        	high += "\u00B0C";
	        	low += "\u00B0C";
	        } else {
	        	temp += "\u00B0";
	        	high += "\u00B0F";
	        	low += "\u00B0F";
	        }
	        
	        CharSequence contentTitle = null;
			String locationText = loc.label;
			// The generic current-location label is replaced by the reporting station's name.
			if("My Current Location".equalsIgnoreCase(locationText)) {
				locationText = cc.reportingstation;
			}
	        CharSequence contentText = String.format( getResources().getString(R.string.nofity_msg), temp, cc.sky, locationText );
	        
	        // The icon id may be 0 when no drawable exists for this temperature.
	        int iconId = getIconForTemp(this, convertedTemp);
	        Notification n = new Notification(iconId, contentText, System.currentTimeMillis());
	        n.ledARGB = Color.GREEN;              
	        n.ledOnMS = 300;              
	        n.ledOffMS = 1000;
	        // The notification is marked both ongoing and auto-cancel.
	        n.flags  |= Notification.FLAG_ONGOING_EVENT;
	        n.flags  |= Notification.FLAG_AUTO_CANCEL;
	        // Sets the default content, which the custom RemoteViews layout assigned below
	        // replaces.
	        n.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
	        
	        RemoteViews r = new RemoteViews(getPackageName(), R.layout.notification_layout);
	        r.setImageViewResource(R.id.notify_icon, cc.iconResourceLarge);
	        r.setTextViewText(R.id.notify_current_temp, temp);
	        r.setTextViewText(R.id.notify_sky, cc.sky);
	        r.setTextViewText(R.id.notify_high, high);
	        r.setTextViewText(R.id.notify_low, low);
	        r.setTextViewText(R.id.notify_location, locationText);
	        r.setTextViewText(R.id.notify_time, cc.reportTimeHHMMSS);
	        n.contentView = r;
	        
	        // The same tag and id 1 are used by clearNotification, and each new post replaces the
	        // previous notification.
	        notificationManager.notify("mywx.mobile.NotificationService", 1, n);
	        
		}
        
	}
	
	/**
	 * Builds a drawable name from the temperature: 72 gives "zz_temp_ic_layer_72", -5 gives
	 * "zz_temp_ic_layer_neg_5". getIdentifier returns 0 if no such drawable exists.
	 */
	private int getIconForTemp(Context ctx, int temp) {
		String drawableName = "zz_temp_ic_layer_";
		if(temp < 0) {
			drawableName += "neg_";
		}
		drawableName += Math.abs(temp);
		return ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
	}
	
	private void clearNotification() {
	    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.cancel("mywx.mobile.NotificationService", 1);
	}
}
