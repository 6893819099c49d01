/*
 * Checks the ongoing temperature notification posted by NotificationService, what tapping it
 * opens, and the battery watcher that stops the service. notifyFor gives the emulated
 * LocationManager a GPS reading, creates the service and waits until notification id 1 is posted.
 * The expected text is computed from the same current-conditions XML the service reads, via
 * CurrentConditions and UnitConvert. The fetch thread pool is read by reflection to count
 * background searches, so tests can tell whether the service keeps fetching after each advance of
 * the main looper clock by the notification interval.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.parsers.DocumentBuilderFactory;

import mywx.TestSupport;
import mywx.data.utils.CC;
import mywx.data.utils.Config;
import mywx.data.utils.Constants;
import mywx.data.utils.CurrentConditions;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.PreferenceCache;
import mywx.location.LocationUtils;
import mywx.utils.Threads;
import mywx.utils.UnitConvert;
import mywx.utils.UserLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** J33 the temperature notification, J34 its tap, J35 the battery watcher. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;
    /**
     * Kept so that tests can reach the running service and destroy it.
     */
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        TestSupport.acceptEula(app);
    }

    /** The device reports a fix; the service is started as MainTabActivity starts it. */
    private Notification notifyFor(double lat, double lon) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The simulated reading becomes the provider's last known location, which the service then
        // uses.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Only onCreate is run; the service begins its work from there.
        service = Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create();
        // Advances the looper clock 5 s so the service's delayed location work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitFor(() -> posted() != null);
        return posted();
    }

    private Notification posted() {
        // The notification is tagged with the service's class name and has id 1; returns null when
        // none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("mywx.mobile.NotificationService", 1);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ThreadPoolExecutor fetchPool() throws Exception {
        // fetchThreads is private, so it is read by reflection; its counts show how many searches
        // were queued and finished.
        Field f = Threads.class.getDeclaredField("fetchThreads");
        f.setAccessible(true);
        return (ThreadPoolExecutor) f.get(Threads.getInstance());
    }

    @Test
    public void deviceLocationGivesTemperatureNotification() throws Exception {
        Notification n = notifyFor(39.74, -104.99);

        // What the service reports for that place (Denver, from the fix).
        UserLocation here = LocationUtils.parse(app.getSystemService(LocationManager.class).getLastKnownLocation("gps"));
        // Parses the same current-conditions URL the service fetches for that location, so the
        // expected values track the service's data.
        CC cc = CurrentConditions.parseCurrentConditions(app, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Config.getCCDataUrl(app, here.lat, here.lon)));
        // Inflates the notification's RemoteViews into a parent view so that its text fields can
        // be read.
        View v = n.contentView.apply(app, new FrameLayout(app));
        String t = UnitConvert.Degrees(cc.temp, false, false);
        assertEquals(t + "\u00B0", text(v, R.id.notify_current_temp));
        assertEquals(cc.sky, text(v, R.id.notify_sky));
        assertEquals(UnitConvert.Degrees(cc.hightoday, false, false) + "\u00B0F", text(v, R.id.notify_high));
        assertEquals(UnitConvert.Degrees(cc.lowtoday, false, false) + "\u00B0F", text(v, R.id.notify_low));
        assertEquals(cc.reportingstation, text(v, R.id.notify_location));
        assertEquals(cc.reportTimeHHMMSS, text(v, R.id.notify_time));
        // The icon name encodes the temperature, with a leading minus spelled "neg_": -5 gives
        // zz_temp_ic_layer_neg_5.
        assertEquals("zz_temp_ic_layer_" + t.replace("-", "neg_"), app.getResources().getResourceEntryName(n.icon));
        assertTrue(n.tickerText.toString().contains(cc.reportingstation));

        // The next search, within two minutes, reads the same: the notification stays as it was.
        ThreadPoolExecutor pool = fetchPool();
        // Waits until every queued fetch has finished, so the baseline count taken next is stable.
        TestSupport.waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        long done = pool.getCompletedTaskCount();
        // Advancing by one interval triggers the next search; the wait below confirms it ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PreferenceCache.defaultNotificationInterval));
        TestSupport.waitFor(() -> pool.getCompletedTaskCount() > done);
        // The same Notification object is still posted, so an unchanged reading is not posted
        // again.
        assertSame(n, posted());

        // Notifications turned off: the next search stops the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("publishNotifications", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PreferenceCache.defaultNotificationInterval));
        // With notifications off, the next scheduled search stops the service itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void belowZeroTakesTheNegativeIcon() throws Exception {
        // Near the pole in Celsius it is below zero in every season.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferMetric", app.getString(R.string.metricUnits)).commit();
        Notification n = notifyFor(89.0, 0.0);
        String t = text(n.contentView.apply(app, new FrameLayout(app)), R.id.notify_current_temp).replace("\u00B0", "");
        assertTrue(t, t.startsWith("-"));
        // substring(1) drops the minus, which the icon name spells as "neg_".
        assertEquals("zz_temp_ic_layer_neg_" + t.substring(1), app.getResources().getResourceEntryName(n.icon));
    }

    @Test
    public void tapOpensMainTabsOrLaunchScreen() throws Exception {
        // account returns the session token the service issued for the new user.
        String token = TestSupport.account(app, "n" + System.nanoTime(), "pw");
        Notification n = notifyFor(39.74, -104.99);
        // Main tabs with that token, plus a city screen, make the app look open to the
        // notification's tap.
        Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("sessiontoken", token)).setup();
        ActivityController<MainCityActivity> main = Robolectric.buildActivity(MainCityActivity.class).setup();
        Intent open = tap(n);
        assertEquals(MainTabActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainTabActivity.class, open).setup();
        assertEquals(token, MyWxMobileApp.getInstance(app).token);
        // Once the city screen is destroyed, the same tap opens Splash instead of the main tabs.
        main.pause().stop().destroy();
        assertEquals(Splash.class.getName(), tap(n).getComponent().getClassName());
    }

    /** Taps the notification; gives the start of the activity it opens. */
    private Intent tap(Notification n) throws Exception {
        // Drains earlier start records, so the next one read after send() is the tap's own.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** J35: the battery watcher stops the service below the chosen level, and it stays stopped. */
    @Test
    public void lowBatteryStopsTheServiceForGood() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.LOW_BATTERY_KEY, "30").commit();
        notifyFor(39.74, -104.99);
        // 15 of 50 is 30%, the chosen level itself: it keeps running.
        assertNull(battery(15, 50));
        // 29 of 100 is 29%, below the chosen 30%, so the watcher stops the service.
        assertEquals(NotificationService.class.getName(), battery(29, 100).getComponent().getClassName());
        service.destroy();
        ThreadPoolExecutor pool = fetchPool();
        long requests = pool.getTaskCount();
        // Well past one notification interval, not a single new fetch task is queued, so the
        // service stays stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PreferenceCache.defaultNotificationInterval + 10000));
        assertEquals(requests, pool.getTaskCount());
        // No notification remains posted once the service is gone.
        assertNull(posted());
    }

    private Intent battery(int level, int scale) {
        // Sends the battery level as a level and a scale, the way the system reports it; the
        // watcher compares level / scale with the chosen percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent of the service that was stopped, or null if none was.
        return shadowOf(app).getNextStoppedService();
    }
}
