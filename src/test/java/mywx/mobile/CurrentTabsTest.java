/*
 * Robolectric tests of the main tab screen and the Current list, each starting from freshStart
 * with the licence accepted. start builds MainTabActivity and then MainCityActivity, and saved
 * seeds the app's location store. add feeds a place in as an activity result. awaitList polls the
 * main looper until the list and the app's caches agree. restart destroys both screens and clears
 * statics to imitate a new process, while stored preferences survive.
 */
package mywx.mobile;

import static mywx.data.utils.MyWxMobileApp.saLocations;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import mywx.TestSupport;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.*;

/** J7-J14, J18: main tabs, the Current list and detail, find, delete, sync, refresh, back. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTabsTest {
    /**
     * awaitList compares labels only, so places built with empty coordinates also serve as
     * expectations.
     */
    static final UserLocation MAD = new UserLocation("Madison, WI", "43.07", "-89.40"),
            GB = new UserLocation("Green Bay, WI", "44.51", "-88.02"), CHI = new UserLocation("Chicago, IL", "41.88", "-87.63");
    Application ctx = RuntimeEnvironment.getApplication();
    ActivityController<MainTabActivity> tabs;
    ActivityController<MainCityActivity> city;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.acceptEula(ctx);
    }

    /** Places in the app's own store, as an earlier session leaves them. */
    void saved(UserLocation... locs) {
        // The places are written through the app's own save and the list is emptied again, so
        // start has to load them back as a later launch would.
        saLocations.addAll(Arrays.asList(locs));
        MyWxMobileApp.getInstance(ctx).saveUserLocations(ctx);
        saLocations.clear();
    }

    MainCityActivity start(String token) {
        // Tests pass null for a signed-out run, or a token from TestSupport.account for a
        // signed-in one.
        tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("sessiontoken", token)).setup();
        return (city = Robolectric.buildActivity(MainCityActivity.class).setup()).get();
    }

    /** A new process: screens gone, statics cleared, stored data kept. */
    MainCityActivity restart(String token) throws Exception {
        // Statics are reset only after both screens have gone through pause, stop and destroy.
        city.pause().stop().destroy();
        tabs.pause().stop().destroy();
        TestSupport.freshStart();
        return start(token);
    }

    static void add(MainCityActivity c, UserLocation l) {
        // Calls the result handler directly with result code 1 and the place's label, lat and lon
        // extras, without going through the find screen.
        c.onActivityResult(0, 1, new Intent().putExtra("label", l.label).putExtra("lat", l.lat).putExtra("lon", l.lon));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(() -> {
            // Unlike plain waitFor, each try also advances the clock by 100 ms, so delayed
            // messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the list holds these places, each with its conditions and bulletins. */
    void awaitList(UserLocation... locs) throws InterruptedException {
        MyWxMobileApp app = MyWxMobileApp.getInstance(ctx);
        await(() -> {
            // The copy gives the size and element checks one consistent snapshot of saLocations.
            List<UserLocation> l = new ArrayList<>(saLocations);
            boolean ok = l.size() == locs.length;
            for (int i = 0; ok && i < locs.length; i++)
                ok = l.get(i).label.equals(locs[i].label) && app.getCCDataByLocation(l.get(i)) != null && app.nws.containLocation(l.get(i));
            return ok;
        });
    }

    View row(int position) {
        ListView lv = city.get().findViewById(R.id.Locations);
        // The adapter builds a fresh row view, so the checks see what it would draw now without
        // any layout pass.
        return lv.getAdapter().getView(position, null, lv);
    }

    static void has(View v, String regex, int... ids) {
        for (int id : ids) {
            String text = ((TextView) v.findViewById(id)).getText().toString();
            // matches needs the whole text to fit the regex, and the text itself becomes the
            // failure message.
            assertTrue(text, text.matches(regex));
        }
    }

    void menu(int id) {
        // Menu selections go to the tab activity, which owns the options menu, and the idle runs
        // whatever the selection posts.
        tabs.get().onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(Menu m, int... ids) {
        boolean all = true;
        // &= goes on checking every id. If findItem returns null for an id, this throws
        // NullPointerException.
        for (int id : ids) all &= m.findItem(id).isVisible();
        return all;
    }

    @Test
    public void j7TabsMenusAndWhatsNewOnce() {
        MainTabActivity t = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TabHost host = t.getTabHost();
        View[] tab = new View[6];
        String[] labels = {"Current", "Map", "Hourly", "10 Day", "News", "Alerts"};
        // Each tab's indicator view is looked up by its tag, which is the tab's label.
        for (int i = 0; i < 6; i++) tab[i] = shadowOf(shadowOf(host).getSpecByTag(labels[i])).getIndicatorAsView();
        assertEquals(R.drawable.tab_highlight, shadowOf(tab[0].getBackground()).getCreatedFromResId());
        host.setCurrentTab(4);
        assertEquals(R.drawable.tab_highlight, shadowOf(tab[4].getBackground()).getCreatedFromResId());
        // After the switch to tab 4, tab 0 has a ColorDrawable of colour 0, so the cast fails if
        // the background is anything else.
        assertEquals(0, ((ColorDrawable) tab[0].getBackground()).getColor());
        Menu menu = new RoboMenu(t);
        t.onCreateOptionsMenu(menu);
        t.onPrepareOptionsMenu(menu);
        // With no map activity registered, the list items are visible and the map items hidden.
        // Registering the map type with setMenuClickListener swaps them.
        assertTrue(shown(menu, R.id.find, R.id.delete, R.id.refresh) && !shown(menu, R.id.mapplay));
        t.setMenuClickListener(null, MainTabActivity.MAP_ACTIVITY_TYPE);
        t.onPrepareOptionsMenu(menu);
        assertTrue(shown(menu, R.id.mapplay, R.id.maptype, R.id.mapfind) && !shown(menu, R.id.find));
        assertEquals("What's New", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(NotificationService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(ctx).getRegisteredReceivers().stream().anyMatch(w -> w.getBroadcastReceiver() instanceof mywx.data.utils.NotificationBatteryWatcher));
        // The first setup showed What's New, started NotificationService and registered the
        // battery watcher. After the reset, a second setup shows no dialog at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void j7RatePromptAfterSevenLaunchesAndThreeDaysOpensTheStorePage() {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // The first setup stored a first-launch time. With the count set to 6 and the start moved
        // four days back, the next launch counts 7 and is past AppRater's three-day wait.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("appRaterLaunchCount", 6)
                .putLong("appRaterFirstLaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        // The reset makes sure the latest dialog comes from the next launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(ctx).getNextStartedActivity();
        while (store.getData() == null) store = shadowOf(ctx).getNextStartedActivity();
        assertEquals("market://details?id=mywx.mobile", store.getDataString());
    }

    @Test
    public void j8SavedLocationsWithConditionsAndAlertMarkSurviveRestart() throws Exception {
        // MAD comes from the store and GB arrives through the result path, so both routes into the
        // list are covered.
        saved(MAD);
        add(start(null), GB);
        awaitList(MAD, GB);
        // Row 0 uses the large layout, with label, feels-like, report time and sun times, while
        // later rows use compact fields.
        View large = row(0), gb = row(1);
        has(large, "Madison, WI", R.id.label);
        has(large, "(Feels Like )?-?\\d+°", R.id.temperaturehigh, R.id.feellike);
        has(large, "Reported \\d+ minutes ago from Madison Airport", R.id.refreshtime);
        has(large, "Sun(rise|set ) \\d+:\\d\\d [AP]M", R.id.sunrise, R.id.sunset);
        // With the data WxService serves, Madison shows no alert mark and Green Bay shows one.
        assertEquals(View.GONE, large.findViewById(R.id.alertimage).getVisibility());
        has(gb, "-?\\d+°", R.id.temperature);
        has(gb, "\\w.*", R.id.conditions);
        int icon = shadowOf(((ImageView) gb.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
        assertTrue(ctx.getResources().getResourceEntryName(icon).startsWith("small_"));
        assertEquals(View.VISIBLE, gb.findViewById(R.id.alertimage).getVisibility());
        // After the restart both places come back from storage, and their conditions and bulletins
        // are fetched again.
        restart(null);
        awaitList(MAD, GB);
    }

    @Test
    public void j9DeviceFixBecomesMyCurrentLocationOnTop() throws Exception {
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled("gps", true);
        Location fix = new Location("gps");
        fix.setLatitude(44.5133);
        fix.setLongitude(-88.0133);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation("gps", fix);
        saved(MAD);
        start(null);
        // The fix becomes the first entry, and its longitude is cut to two decimals, so -88.0133
        // gives "-88.01".
        awaitList(new UserLocation("My Current Location", "", ""), MAD);
        assertEquals("-88.01", saLocations.get(0).lon);
    }

    @Test
    public void j10DetailFieldsAndLightningOnRefresh() throws Exception {
        saved(GB, MAD);
        MainCityActivity c = start(null);
        awaitList(GB, MAD);
        View refresh = c.findViewById(R.id.refresh);
        ListView list = c.findViewById(R.id.Locations);
        // Clicking row 0 fills the detail fields in the same window.
        list.performItemClick(null, 0, 0);
        View d = c.getWindow().getDecorView();
        has(d, "-?\\d+°", R.id.dewpoint, R.id.hightoday, R.id.lowtoday);
        has(d, "\\d+%", R.id.humidity);
        has(d, "\\d\\d\\.\\d\\d in (rising|falling|steady)", R.id.barometer);
        has(d, "\\d\\.\\d\\d in", R.id.preciptoday);
        has(d, "3 miles", R.id.visibility);
        has(d, "([NSEW]{1,2}|Variable) \\d+ mph|N/A", R.id.windspeed);
        View lightning = c.findViewById(R.id.lightningdisplay);
        assertEquals(View.GONE, lightning.getVisibility());
        // The refresh menu item brings in the lightning status, and the refresh view has no
        // animation left once the refresh is done.
        menu(R.id.refresh);
        await(() -> lightning.getVisibility() == View.VISIBLE);
        has(lightning, "Lightning reported nearby", R.id.lightningstatus);
        assertNull(refresh.getAnimation());
        // The cached conditions object is changed directly, then the detail is shown again from
        // it.
        MyWxMobileApp.getInstance(ctx).getCCDataByLocation(MAD).windspeed = "7.5"; // a report in tenths
        c.findViewById(R.id.LinearLayout02).performClick();
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, c.findViewById(R.id.lightningdisplay).getVisibility());
        has(d, "([NSEW]{1,2}|Variable) 7\\.5 mph", R.id.windspeed);
        MyWxMobileApp.getInstance(ctx).getCCDataByLocation(MAD).windspeed = null; // a report without wind
        c.findViewById(R.id.LinearLayout02).performClick();
        list.performItemClick(null, 1, 1);
        // A null windspeed makes the wind field read N/A.
        has(d, "N/A", R.id.windspeed);
    }

    @Test
    public void j11FindSeveralMatchesEmptyTextAndNoMatch() throws Exception {
        saved(MAD);
        MainCityActivity c = start(null);
        menu(R.id.find);
        // The find item starts ChooseLocationActivity for a result, and the test builds that
        // activity from the captured intent.
        Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
        ChooseLocationActivity find = Robolectric.buildActivity(ChooseLocationActivity.class, request).setup().get();
        TextView text = find.findViewById(R.id.searchText);
        View search = find.findViewById(R.id.searchagain);
        Dialog before = ShadowDialog.getLatestDialog();
        search.performClick();
        // With empty search text no new dialog opens, so the latest dialog is still the same one.
        assertSame(before, ShadowDialog.getLatestDialog());
        text.setText("Nowhereville");
        search.performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> "No place found by that name.".equals(String.valueOf(shadowOf(progress).getMessage())));
        text.setText("springfield");
        search.performClick();
        ListView results = find.findViewById(R.id.searchList);
        // "springfield" gives four matches, and the test searches for the index of Springfield, MO
        // rather than assuming an order.
        await(() -> results.getAdapter().getCount() == 4);
        int mo = 0;
        while (!((UserLocation) results.getAdapter().getItem(mo)).label.equals("Springfield, MO")) mo++;
        results.performItemClick(null, mo, mo);
        assertTrue(find.isFinishing());
        // receiveResult hands the find screen's result back to the list, as the platform would.
        shadowOf(c).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        awaitList(MAD, new UserLocation("Springfield, MO", "", ""));
    }

    @Test
    public void j12DeleteByMenuAndByLongPress() throws Exception {
        saved(MAD, GB, CHI);
        ListView lv = start(null).findViewById(R.id.Locations);
        awaitList(MAD, GB, CHI);
        menu(R.id.delete);
        // The delete menu item removes the first place. Then a long press on position 1 of [GB,
        // CHI] with the first dialog item removes CHI, leaving [GB].
        assertEquals(Arrays.asList(GB, CHI), saLocations);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(Arrays.asList(GB), saLocations);
    }

    @Test
    public void j13SignedInListAddAndDeleteReachTheService() throws Exception {
        // nanoTime makes the account id different on every run.
        String token = TestSupport.account(ctx, "sync" + System.nanoTime(), "secret");
        MainCityActivity c = start(token);
        add(c, MAD);
        add(c, GB); // before the service answers the first add
        // Both adds are recorded in mLocationsMap once it holds two entries.
        await(() -> ((Map<?, ?>) ReflectionHelpers.getField(c, "mLocationsMap")).size() == 2);
        MainCityActivity c2 = restart(token);
        await(() -> saLocations.size() == 2); // in the order the two adds reached the service
        // kept is read from the list rather than assumed, because after the menu delete removes
        // the first place only kept may remain.
        UserLocation kept = saLocations.get(1);
        awaitList(saLocations.get(0), kept);
        menu(R.id.delete);
        // A message containing "success" in mShowText marks the service's answer to the delete.
        await(() -> String.valueOf((Object) ReflectionHelpers.getField(c2, "mShowText")).contains("success"));
        restart(token);
        awaitList(kept);
    }

    @Test
    public void j14RefreshReloadsLocationsAndConditions() throws Exception {
        saved(MAD);
        MainCityActivity c = start(null);
        awaitList(MAD);
        MyWxMobileApp app = MyWxMobileApp.getInstance(ctx);
        Object before = app.getCCDataByLocation(MAD);
        c.findViewById(R.id.refresh).performClick();
        // The reference comparison requires refresh to replace the conditions object, not just
        // change it.
        await(() -> app.getCCDataByLocation(MAD) != before);
        awaitList(MAD);
    }

    @Test
    public void j18BackGoesThroughTheTabsVisited() throws Exception {
        saved(MAD);
        start(null);
        TabHost host = tabs.get().getTabHost();
        // Tab 5 is Alerts, so Back from AlertActivity must return the host to tab 0. Back on the
        // city screen then finishes that screen.
        host.setCurrentTab(5);
        city.pause();
        ActivityController<AlertActivity> alerts = Robolectric.buildActivity(AlertActivity.class).setup();
        alerts.get().onBackPressed();
        assertEquals(0, host.getCurrentTab());
        alerts.pause();
        city.resume().get().onBackPressed();
        assertTrue(city.get().isFinishing());
    }
}
