package mywx.data.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mywx.mobile.NotificationService;

/** The running NotificationService's battery watcher stops it below the preference's level. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BatteryWatcherTest {
	private Application app;

	@Before
	public void startService() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(Constants.LOW_BATTERY_KEY, "30").commit();
		// onCreate registers its NotificationBatteryWatcher with BatteryWatcher's default filter.
		Robolectric.buildService(NotificationService.class).create();
	}

	private Intent stoppedAfterBattery(int level, int scale) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, scale);
		app.sendBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStoppedService();
	}

	@Test
	public void belowTheLevelStopsTheService() {
		Intent stopped = stoppedAfterBattery(29, 100);
		assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void atTheLevelKeepsItRunning() {
		// 15 of 50 is 30%, the chosen level itself.
		assertNull(stoppedAfterBattery(15, 50));
	}
}
