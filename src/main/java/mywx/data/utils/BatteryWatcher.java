/*
 * Subclasses registered with the filter from createDefaultFilter get each battery-changed
 * broadcast's charge as a whole percent through levelChanged. onReceive does the scaling itself
 * and drops any broadcast that lacks a usable level or scale.
 */
package mywx.data.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Turns battery-changed broadcasts into a charge percentage for levelChanged.
 */
public abstract class BatteryWatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// A broadcast without both extras says nothing about the charge.
		if (level >= 0 && scale > 0) {
			// Integer division truncates, so level 45 of scale 50 gives 90 and level 1 of scale 3
			// gives 33.
			levelChanged(level * 100 / scale, context);
		}
	}

	/** batteryLevel is the charge in percent, 0 to 100. */
	protected abstract void levelChanged(int batteryLevel, Context context);

	public static IntentFilter createDefaultFilter() {
		return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	}
}
