/*
 * Drives the Map tab's MapWeatherActivity under Robolectric, checking layers, legends, the
 * animation loop, opacity, map type, zoom, taps on the map and location search. setUp starts the
 * main tabs, adds Madison and Milwaukee to MyWxMobileApp.saLocations and picks index 0, so every
 * map opens centred on Madison with two location markers. open() builds the activity and waits for
 * at least one WeatherOverlay, because overlays arrive from background fetches. The helpers count
 * overlays by type, read text views and the resource ids that drawables came from, and drive
 * menus, the layer chooser and touch gestures. Where possible, expected values are read from the
 * same service URLs the activity uses, rather than written into the test.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.*;
import android.widget.*;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import mywx.TestSupport;
import mywx.data.utils.*;
import mywx.utils.*;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** J24-J31: the Map tab (opened once the main tabs are up) against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * The tab activity is kept because options-menu clicks go through it, not through the map
     * activity.
     */
    private MainTabActivity tab;
    private MyWxMobileApp app;
    /**
     * The controller is kept so that a test can take the map down through its whole lifecycle and
     * open it again.
     */
    private ActivityController<MapWeatherActivity> ctl;
    private MapWeatherActivity map;
    private MapView mv;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.acceptEula(RuntimeEnvironment.getApplication());
        tab = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        app = MyWxMobileApp.getInstance(tab);
        // Coordinates are decimal-degree strings; the map later reports them as E6 integers.
        MyWxMobileApp.saLocations.add(new UserLocation("Madison", "43.07", "-89.40"));
        MyWxMobileApp.saLocations.add(new UserLocation("Milwaukee", "43.04", "-87.91"));
        // Index 0 makes Madison the default view, which sets the centre and the myweathertag
        // label.
        app.SetDefaultViewFromIndex(0);
    }

    private void open() throws Exception {
        ctl = Robolectric.buildActivity(MapWeatherActivity.class).setup();
        map = ctl.get();
        mv = map.findViewById(R.id.mapview);
        // Returns only once the first weather overlay has been added, since it is fetched off the
        // main thread.
        TestSupport.waitFor(() -> count(WeatherOverlay.class) > 0);
    }

    private int count(Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return (int) mv.getOverlays().stream().filter(type::isInstance).count();
    }

    private Overlay first(Class<?> type) {
        // Returns null when no overlay of that type is present.
        return mv.getOverlays().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private int res(int id) {
        View v = map.findViewById(id);
        // The loop button shows its state through its image drawable; the other views show theirs
        // through their background. Each drawable is traced back to the resource it was created
        // from.
        return shadowOf(id == R.id.loop_bt ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    private void idle(long ms) throws Exception {
        // The real sleep lets background fetch threads make progress; the idle then runs whatever
        // they posted to the main thread.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the layer chooser, taps the rows, and confirms unless a row closed it. */
    private void choose(int... rows) throws Exception {
        map.findViewById(R.id.mapsettings_layout).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling once lets the dialog's list lay out its rows before getChildAt reads them.
        idle(0);
        ListView list = d.findViewById(R.id.mixedlist);
        // Position and id are both the row index, and the click goes to the row's laid-out child
        // view.
        for (int r : rows) list.performItemClick(list.getChildAt(r), r, r);
        // Some rows close the dialog themselves, such as row 2, which opens a second list, and row
        // 5, which starts HurricaneActivity; then there is nothing left to confirm.
        if (d.isShowing()) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void pick(int menuId, int item) {
        // Menu items belong to the tab activity that hosts the map. The item opens a list dialog,
        // whose row item is then clicked.
        shadowOf(tab).clickMenuItem(menuId);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void tap(GeoPoint g, int dy, long holdMs) {
        // Converts the geo point to screen pixels under the map's current projection; dy moves the
        // touch up or down from that pixel.
        Point p = mv.getProjection().toPixels(g, null);
        long down = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        // Advances the main looper's clock by holdMs between down and up, so a hold longer than
        // the long-press timeout fires the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event reuses the down time, so the two events form one gesture.
        mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String get(String url) throws Exception {
        // A real network read of the service URL, decoded as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void j24RadarLayerWithTimeStampAndLegend() throws Exception {
        open();
        // E6 means degrees times one million, so 43.07 becomes 43070000; a delta of 1 allows for
        // rounding.
        assertEquals(43070000, mv.getMapCenter().getLatitudeE6(), 1);
        assertEquals(-89400000, mv.getMapCenter().getLongitudeE6(), 1);
        assertEquals("Madison", text(R.id.myweathertag));
        // The markers from every MapMarkers overlay are summed; two are expected, one for each
        // saved location.
        assertEquals(2, mv.getOverlays().stream().filter(o -> o instanceof MapMarkers).mapToInt(o -> ((MapMarkers) o).size()).sum());
        // Splitting on both <time> and </time> puts each time value alone in the array. The last
        // piece is the text after the final closing tag, so the second-to-last piece is the newest
        // time: "<x><time>a</time><time>b</time></x>" splits into "<x>", "a", "", "b", "</x>", and
        // index 3 is "b".
        String[] times = get(map.getString(R.string.URL_radar_overlay) + "at=t").split("</?time>");
        String stamp = MyWxMobileApp.formatMapTimeStampToLocal(times[times.length - 2], null);
        TestSupport.waitFor(() -> stamp.equals(text(R.id.timestamp)));
        assertEquals("Radar", text(R.id.mapinfo));
        assertEquals(R.drawable.radar_portrait_us, res(R.id.splitimage));
        // The base bitmap is 64 pixels wider than the map, rounded down to a multiple of 4: a
        // width of 481 gives 545 / 4 * 4 = 544.
        assertEquals((mv.getWidth() + 64) / 4 * 4, ((WeatherOverlay) first(WeatherOverlay.class)).getOrgBt().getWidth());
    }

    @Test
    public void j25LayerChooser() throws Exception {
        open();
        choose(1);
        // A single-choice row such as Cloud replaces the radar layer, so exactly one weather
        // overlay remains.
        TestSupport.waitFor(() -> "Cloud".equals(text(R.id.mapinfo)) && count(WeatherOverlay.class) == 1);
        assertEquals(R.drawable.clouds_portrait_us, res(R.id.splitimage));
        choose(2);
        // Row 2 opens a second list of forecast layers, and its item 1 is Rain.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.waitFor(() -> "Forecast - Rain".equals(text(R.id.mapinfo)) && count(WeatherOverlay.class) == 1);
        assertEquals(R.drawable.rain_portrait_us, res(R.id.splitimage));
        // Ticking rows 0, 3 and 4 together gives radar plus NWS warnings as two weather overlays,
        // plus storm-cell point markers.
        choose(0, 3, 4);
        TestSupport.waitFor(() -> count(WeatherOverlay.class) == 2 && count(PointImageMarker.class) > 0);
        assertEquals("Radar, NWS Warnings, Storm Cells", text(R.id.mapinfo));
        choose(5);
        assertEquals(HurricaneActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j26LoopPlayPauseStop() throws Exception {
        open();
        String newest = text(R.id.timestamp);
        View play = map.findViewById(R.id.loop_bt);
        play.performClick();
        Set<String> shown = new HashSet<>();
        // shown.add returns false for a time already seen, so the wait ends only once four
        // distinct timestamps have been shown.
        TestSupport.waitFor(() -> shown.add(text(R.id.timestamp)) && shown.size() >= 4);
        // While the loop plays, the button shows the pause image; after the next click it shows
        // the play image again.
        assertEquals(R.drawable.pause, res(R.id.loop_bt));
        play.performClick();
        assertEquals(R.drawable.play, res(R.id.loop_bt));
        // The first idle lets a frame already in flight settle; the timestamp then must not change
        // over the next 1.2 s.
        idle(700);
        String paused = text(R.id.timestamp);
        idle(1200);
        assertEquals(paused, text(R.id.timestamp));
        // The mapplay menu item stops the loop and goes back to the newest frame as a single
        // overlay.
        shadowOf(tab).clickMenuItem(R.id.mapplay);
        TestSupport.waitFor(() -> newest.equals(text(R.id.timestamp)) && count(WeatherOverlay.class) == 1);
    }

    @Test
    public void j26LoopGoesOnPastAFailedFrame() throws Exception {
        open();
        String newest = text(R.id.timestamp);
        CountDownLatch hold = new CountDownLatch(1);
        // Six tasks block the fetch threads on the latch, so the loop's frame fetches queue behind
        // them and one can be cancelled before it runs.
        for (int i = 0; i < 6; i++) Threads.getInstance().fetch(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        map.findViewById(R.id.loop_bt).performClick();
        // Read by reflection; each frame's request is in this map, and valueAt(1) is the second
        // one in key order.
        SparseArray<FetchRequest> frames = ReflectionHelpers.getField(map, "mLoopRequestsMap");
        FetchRequest second = frames.valueAt(1);
        second.setFlag(FetchRequest.FLAG_CANCEL); // the fetch agent answers it with the error below
        // The error callback is called directly, as the fetch agent would call it for the
        // cancelled request.
        map.onFetchError(second, "Unable to get data from network");
        // Releases the blocked threads, so the remaining frames are fetched.
        hold.countDown();
        Set<String> shown = new HashSet<>();
        boolean[] older = {false};
        // the loop shows each frame left, each with its own time, and goes on to the newest, the last one
        TestSupport.waitFor(() -> {
            String time = text(R.id.timestamp);
            shown.add(time);
            // older records that a frame other than the newest was shown, so the wait cannot end
            // on the newest frame that was already up before the loop started.
            older[0] |= !newest.equals(time);
            return older[0] && newest.equals(time) && shown.size() == frames.size();
        });
        // Stops the loop so that it does not keep running after the test.
        shadowOf(tab).clickMenuItem(R.id.mapplay);
    }

    @Test
    public void j27OpacitySatelliteZoom() throws Exception {
        open();
        Overlay before = first(WeatherOverlay.class);
        pick(R.id.mapcontrast, 2);
        // Changing the opacity rebuilds the overlay, so a different overlay object replaces the
        // old one; item 2 gives an alpha of 190.
        TestSupport.waitFor(() -> count(WeatherOverlay.class) == 1 && first(WeatherOverlay.class) != before);
        assertEquals(190, app.overlayAlpha);
        pick(R.id.maptype, 1);
        // Tearing the map down fully and opening it again shows that the satellite choice from
        // item 1 outlasts the activity.
        ctl.pause().stop().destroy();
        open();
        assertTrue(mv.isSatellite());
        View zoom = ((ViewGroup) map.findViewById(R.id.zoomview)).getChildAt(0);
        // The zoom buttons are the platform's own views, looked up by their ids in the "android"
        // package.
        View in = zoom.findViewById(map.getResources().getIdentifier("zoomIn", "id", "android"));
        View out = zoom.findViewById(map.getResources().getIdentifier("zoomOut", "id", "android"));
        // Both loops press more times than the range needs, so the level ends on the limits, 18 at
        // the top and 4 at the bottom.
        for (int i = 0; i < 15; i++) in.performClick();
        assertEquals(18, mv.getZoomLevel());
        for (int i = 0; i < 20; i++) out.performClick();
        assertEquals(4, mv.getZoomLevel());
    }

    @Test
    public void j28LongPressAddsPlaceAndMarkerTapShowsIt() throws Exception {
        open();
        // Holding 100 ms past the long-press timeout makes the touch a long press, not a tap.
        tap(new GeoPoint(44300000, -88300000), 0, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals("Finding this place…", text(R.id.map_label));
        // Advances the looper's clock 2.1 s, so that delayed work posted after the long press can
        // run before the place name is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TestSupport.waitFor(() -> "Green Bay".equals(text(R.id.map_label)));
        assertEquals("Tap to add this location", text(R.id.map_add_text));
        ((View) map.findViewById(R.id.map_label).getParent()).performClick();
        assertEquals("Green Bay", app.mMapAddLocation.label);
        // A 50 ms press 8 pixels above Milwaukee's point is a plain tap on its marker, which shows
        // that location's name and coordinates.
        tap(new GeoPoint(43040000, -87910000), -8, 50);
        assertEquals("Milwaukee", text(R.id.map_label));
        assertEquals("lat = 43.04 lon = -87.91", text(R.id.map_add_text));
    }

    @Test
    public void j29NwsLegendList() throws Exception {
        app.fromAlertView = true; // as the Alerts tab's map button opens it: the NWS layer alone
        open();
        assertEquals("NWS Warnings", text(R.id.mapinfo));
        View tips = map.findViewById(R.id.tips_bt);
        tips.performClick();
        ListView list = map.findViewById(R.id.alertflag);
        // The legend fills asynchronously, so the test waits for rows before reading the first
        // one.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        String name = ((TextView) row.findViewById(R.id.text)).getText().toString();
        assertTrue(name, name.matches(".+ (Warning|Advisory|Watch)"));
        // >>> 24 takes the top byte of the colour, its alpha; 0xFF means the swatch is fully
        // opaque.
        assertEquals(0xFF, ((ColorDrawable) row.findViewById(R.id.icon).getBackground()).getColor() >>> 24);
        tips.performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void j30StormCellTapShowsDetail() throws Exception {
        open();
        choose(4);
        TestSupport.waitFor(() -> count(PointImageMarker.class) > 0);
        // The same query the map makes for the Madison view: cells within 250 miles of its
        // coordinates.
        JSONArray cells = new JSONArray(get(map.getString(R.string.URL_stormcells_txt) + "miles=250&lat=43.07&lon=-89.40"));
        GeoPoint cell = null;
        String id = null;
        // Walks the cells until one lies on screen. If none does, getJSONObject passes the end of
        // the array and the test fails with a JSONException.
        for (int i = 0; id == null; i++) {
            // Degrees times 1e6, truncated to int, give E6 coordinates: a lat of 43.1 gives about
            // 43100000.
            cell = new GeoPoint((int) (cells.getJSONObject(i).getDouble("lat") * 1e6), (int) (cells.getJSONObject(i).getDouble("lon") * 1e6));
            Point p = mv.getProjection().toPixels(cell, null);
            // on screen, away from the location markers
            if (p.x > 20 && p.y > 40 && p.x < mv.getWidth() - 20 && p.y < mv.getHeight() - 20 && Math.abs(p.y - mv.getHeight() / 2) > 40)
                id = cells.getJSONObject(i).getString("id");
        }
        tap(cell, 0, 50);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storm cell", shadowOf(d).getTitle().toString());
        TextView msg = d.findViewById(android.R.id.message);
        String head = "Storm cell " + id + " at ";
        // The detail text arrives after the tap, so the wait is on its opening; it must then also
        // name the direction of movement.
        TestSupport.waitFor(() -> msg.getText().toString().startsWith(head));
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("\nMoving "));
    }

    @Test
    public void j30CellWithoutANumericIconIsSkipped() {
        UserLocation here = new UserLocation("Madison", "43.07", "-89.40");
        String cell = "{\"id\":\"%s\",\"lat\":\"43.1\",\"lon\":\"-89.5\",\"projlat\":\"43.2\",\"projlon\":\"-89.3\",\"icon\":\"%s\",\"attributes\":\"\"}";
        // Two cells that differ only in icon: A1 has an empty icon, B2 has "2".
        app.stormCell.updateInfo("[" + String.format(cell, "A1", "") + "," + String.format(cell, "B2", "2") + "]", here);
        // Only the cell with a numeric icon becomes a marker, so the count is 1.
        assertEquals(1, app.stormCell.getPointImageMaker(tab, here).size());
    }

    @Test
    public void j31FindOnMapAddsPlaceOnCurrentTab() throws Exception {
        open();
        shadowOf(tab).clickMenuItem(R.id.mapfind);
        // The find menu item starts ChooseLocationActivity for a result; its intent is captured so
        // the chooser can be built from it.
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        ChooseLocationActivity find = Robolectric.buildActivity(ChooseLocationActivity.class, request).setup().get();
        ((TextView) find.findViewById(R.id.searchText)).setText("Austin");
        find.findViewById(R.id.searchagain).performClick();
        ListView results = find.findViewById(R.id.searchList);
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
        // A null view is enough here; only position 0, the single result, matters to the click
        // handler.
        results.performItemClick(null, 0, 0);
        // Hands the chooser's result back to the map, as the framework would when the chooser
        // finishes.
        shadowOf(map).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertEquals(0, app.mMainTabHost.getCurrentTab());
        Robolectric.buildActivity(MainCityActivity.class).setup();
        // The city screen adds the place asynchronously; contains relies on UserLocation equality
        // with the given name and coordinates.
        TestSupport.waitFor(() -> MyWxMobileApp.saLocations.contains(new UserLocation("Austin, TX", "30.27", "-97.74")));
    }
}
