package mywx.data.utils;

import android.content.Context;
import android.content.Intent;

import mywx.mobile.NotificationService;

public class NotificationBatteryWatcher extends BatteryWatcher {
	
	@Override
	protected void levelChanged(int batteryLevel, Context context) {
		int minLevel = PreferenceCache.getMinBatteryLevel(context);
		//Stop the notification service when the battery is below the minimum level
		if( minLevel > batteryLevel) {
			// Only a level strictly below the minimum stops it, so 50% with the default of 50
			// keeps running.
			Intent svc = new Intent(context, NotificationService.class);
			context.stopService(svc);
		}

	}


}
