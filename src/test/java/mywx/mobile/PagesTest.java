/*
 * Robolectric tests for the hourly, ten-day, news, alert and SMS screens. Each setup starts the
 * app afresh with the EULA accepted, builds the main tab activity with session token tok42 and
 * selects Madison, so every test begins from the same saved place. Each test then builds one
 * screen activity and reads back either the URL its web view was told to load or the text in its
 * views. The alert tests depend on a service answer that arrives later, so they poll the bulletin
 * text rather than reading it once.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import mywx.TestSupport;
import mywx.data.utils.MyWxMobileApp;
import mywx.mobile.sms.SMSWebView;
import mywx.utils.UserLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J19-J23: the page screens load their pages for the selected location, and the service answers them. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private Context ctx;
    private MyWxMobileApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.acceptEula(ctx);
        // The token set on this intent is the one smsSignupWithPhoneNumber expects at the end of
        // the SMS page URL, so change both together.
        Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("sessiontoken", "tok42")).setup();
        app = MyWxMobileApp.getInstance(ctx);
        // Every test starts with Madison selected; hourlyPage and tenDayPage expect these exact
        // coordinate strings, and alertsAllClear expects no alerts for this place.
        select("Madison", "43.073", "-89.401");
    }

    /**
     * Appends to the static saLocations list and selects the new entry by its index, which is
     * always size() - 1 right after the add; alertsWithBulletinsAndAlertMap calls it a second time
     * so that Kansas City, not Madison, becomes the selected place.
     */
    private void select(String label, String lat, String lon) {
        MyWxMobileApp.saLocations.add(new UserLocation(label, lat, lon));
        app.SetDefaultViewFromIndex(MyWxMobileApp.saLocations.size() - 1);
    }

    /** The URL the screen's web view loaded. */
    private static String loaded(Activity a, int webId) {
        // The Robolectric shadow reports the URL last handed to the web view, so the checks are on
        // the URL the screen asked for, not on a loaded page.
        return shadowOf((WebView) a.findViewById(webId)).getLastLoadedUrl();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void hourlyPage() throws Exception {
        HourlyWebActivity a = Robolectric.buildActivity(HourlyWebActivity.class).setup().get();
        String url = loaded(a, R.id.web);
        // The coordinates must appear exactly as the strings given to select, not reformatted; the
        // URL is passed as the message so a failure shows it in full.
        assertTrue(url, url.contains("lat=43.073&lon=-89.401&metric=0"));
        assertEquals("Madison", text(a, R.id.label));
        assertEquals("Hourly forecast for 43.073, -89.401", text(a, R.id.gpsforecast));
    }

    @Test
    public void tenDayPage() throws Exception {
        NDays10Activity a = Robolectric.buildActivity(NDays10Activity.class).setup().get();
        String url = loaded(a, R.id.ndayforecast);
        assertTrue(url, url.contains("lat=43.073&lon=-89.401&metric=0"));
        assertEquals("10-day forecast for 43.073, -89.401", text(a, R.id.gpsforecast));
    }

    @Test
    public void forecastPagesWithNoPlaceLeaveNoWaitDialog() throws Exception {
        // Clearing selectedLocation by reflection gives the state with no saved place; both
        // forecast screens must still end with the progress dialog closed.
        ReflectionHelpers.setField(app, "selectedLocation", null); // no place saved yet
        HourlyWebActivity h = Robolectric.buildActivity(HourlyWebActivity.class).setup().get();
        assertFalse(MyWxMobileApp.getProgressTipsDialog(h).isShowing());
        NDays10Activity d = Robolectric.buildActivity(NDays10Activity.class).setup().get();
        assertFalse(MyWxMobileApp.getProgressTipsDialog(d).isShowing());
    }

    @Test
    public void newsPage() throws Exception {
        NewsPage a = Robolectric.buildActivity(NewsPage.class).setup().get();
        // The news URL is the fixed string resource, not built from the selected place, so the
        // match is exact rather than contains.
        assertEquals(ctx.getString(R.string.URL_news_web), loaded(a, R.id.weather_news));
    }

    @Test
    public void alertsWithBulletinsAndAlertMap() throws Exception {
        // Kansas City is the place for which this test expects bulletins from the service, unlike
        // Madison in alertsAllClear.
        select("Kansas City", "39.100", "-94.578");
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // The bulletin view first shows the loading string and changes once the service answers,
        // so the test waits for that change before reading it.
        TestSupport.waitFor(() -> !text(a, R.id.nwstexts).equals(ctx.getString(R.string.loading)));
        String texts = text(a, R.id.nwstexts);
        assertTrue(texts, texts.contains("Warning\n") && texts.contains("Flood Watch\nFLOOD WATCH IN EFFECT FOR"));
        assertEquals("Kansas City", text(a, R.id.label));
        // Tapping the alert map is expected to switch the main tab host to tab 1; the test then
        // builds the map activity itself to check its tips button.
        a.findViewById(R.id.alertmap).performClick();
        assertEquals(1, app.mMainTabHost.getCurrentTab());
        MapWeatherActivity map = Robolectric.buildActivity(MapWeatherActivity.class).setup().get();
        // Idling the main looper runs the tasks the map screen posted during setup, which must
        // happen before the tips button's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.tips_bt).getVisibility());
    }

    @Test
    public void alertsAllClear() throws Exception {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // Madison, selected in setUp, must end on the all-clear text once loading is over, with
        // the weather service credit shown beside it.
        TestSupport.waitFor(() -> text(a, R.id.nwstexts).equals(ctx.getString(R.string.allclear)));
        assertEquals(ctx.getString(R.string.nwscredit), text(a, R.id.nwscredit));
    }

    @Test
    public void smsSignupWithPhoneNumber() throws Exception {
        // The test sets a ten-digit line number and expects it in the URL with a +1 prefix, after
        // the session token from setUp.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("6085551234");
        SMSWebView a = Robolectric.buildActivity(SMSWebView.class).setup().get();
        String url = loaded(a, R.id.webview);
        assertTrue(url, url.endsWith("?sessiontoken=tok42&phonenumber=+16085551234"));
    }
}
