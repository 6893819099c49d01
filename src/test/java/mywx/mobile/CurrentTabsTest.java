package mywx.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import mywx.TestSupport;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.UserLocation;

/** Jobs J7-J14 and J18: the main tabs, the Current tab's list, detail view, search and sync. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTabsTest {
    private ActivityController<MainTabActivity> tabs;
    private ActivityController<MainCityActivity> city;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.acceptEula(RuntimeEnvironment.getApplication());
    }

    private MainCityActivity start(String token) {
        tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("sessiontoken", token)).setup();
        city = Robolectric.buildActivity(MainCityActivity.class).setup();
        return city.get();
    }

    /** Waits for the fetches, moving the main looper's clock on so delayed messages run too. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void scratch() throws Exception {
        MyWxMobileApp.saLocations.add(new UserLocation("Madison, WI", "43.07", "-89.40"));
        MyWxMobileApp.getInstance(RuntimeEnvironment.getApplication()).saveUserLocations(RuntimeEnvironment.getApplication());
        MainCityActivity c = start(null);
        MainTabActivity t = tabs.get();
        System.out.println("tabs " + t.getTabHost().getTabWidget().getTabCount());
        t.getTabHost().setCurrentTab(3);
        System.out.println("cur " + t.getTabHost().getCurrentTab());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dlg " + (d == null ? null : shadowOf(d).getTitle()));
        RoboMenu menu = new RoboMenu(t);
        t.onCreateOptionsMenu(menu);
        t.onPrepareOptionsMenu(menu);
        System.out.println("find visible " + menu.findItem(R.id.find).isVisible() + " " + menu.findItem(R.id.mapfind).isVisible());
        Intent data = new Intent().putExtra("label", "Green Bay, WI").putExtra("lat", "44.51").putExtra("lon", "-88.02");
        shadowOf(c).receiveResult(new Intent(), 1, data);
        ListView lv = c.findViewById(R.id.Locations);
        MyWxMobileApp app = MyWxMobileApp.getInstance(c);
        await(() -> app.getCCDataByLocation(MyWxMobileApp.saLocations.get(1)) != null && app.nws.containLocation(MyWxMobileApp.saLocations.get(1)));
        View row = lv.getAdapter().getView(0, null, lv);
        View row1 = lv.getAdapter().getView(1, null, lv);
        System.out.println("row1 " + ((TextView) row1.findViewById(R.id.label)).getText() + " " + ((TextView) row1.findViewById(R.id.temperature)).getText() + " " + ((TextView) row1.findViewById(R.id.conditions)).getText() + " " + row1.findViewById(R.id.alertimage).getVisibility());
        System.out.println("row " + ((TextView) row.findViewById(R.id.temperaturehigh)).getText() + " " + ((TextView) row.findViewById(R.id.refreshtime)).getText()
                + " " + ((TextView) row.findViewById(R.id.sky)).getText() + " " + ((TextView) row.findViewById(R.id.feellike)).getText()
                + " " + ((TextView) row.findViewById(R.id.sunrise)).getText() + " " + row.findViewById(R.id.alertimage).getVisibility());
    }
}
