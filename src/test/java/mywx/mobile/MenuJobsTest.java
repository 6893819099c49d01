/*
 * Exercises the main tabs' options menu under Robolectric: preferences, help, about, and the
 * login/logout item. Tests build MainTabActivity from an intent, click menu items through its
 * shadow, and then drive the screens those items start, such as UserPreferences, by tapping rows
 * in the preference list. Effects are checked where they land: started and stopped services,
 * started activities, dialog text, stored preferences, and the temperature drawn on the city list.
 * menu() runs the activity's own create and prepare callbacks on a RoboMenu, so item titles
 * reflect the current session.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mywx.TestSupport;
import mywx.data.utils.Config;
import mywx.data.utils.Constants;
import mywx.data.utils.MyWxMobileApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15-J17: the options menu's preferences, help, about and logout, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * The application context, used for string keys, the preferences and shadow start and stop
     * records.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        TestSupport.acceptEula(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MainTabActivity tabs(Intent intent) {
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    private Menu menu(MainTabActivity tabs) {
        // onPrepareOptionsMenu runs after onCreateOptionsMenu, so the logout item's title matches
        // the current session state.
        Menu menu = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(menu);
        tabs.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the screen's row of the preference with this key. */
    private static void tap(PreferenceActivity screen, String key) {
        // Finds the row by identity against the preference object and clicks it by position; a key
        // with no row taps nothing.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == screen.findPreference(key)) list.performItemClick(null, i, i);
    }

    private static String temperature(MainCityActivity city) {
        // The selected (first) row is drawn as the larger view.
        View row = ((ListView) city.findViewById(R.id.Locations)).getChildAt(0);
        // Returns "" until a row exists, so the callers' digit regex keeps waiting; the degree
        // sign is stripped so the value parses.
        TextView t = row == null ? null : (TextView) row.findViewById(R.id.temperaturehigh);
        return t == null ? "" : t.getText().toString().replace("\u00b0", "");
    }

    @Test
    public void preferencesReachTheListAndTheNotification() throws Exception {
        // The "locations" preferences hold one tab-separated name, lat and lon per line.
        app.getSharedPreferences("locations", 0).edit().putString("locations", "Madison\t43.07\t-89.40\n").commit();
        MainTabActivity tabs = tabs(new Intent(app, MainTabActivity.class));
        // Creating the main tabs starts NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityController<MainCityActivity> city = Robolectric.buildActivity(MainCityActivity.class).setup();
        TestSupport.waitFor(() -> temperature(city.get()).matches("-?\\d+"));
        int fahrenheit = Integer.parseInt(temperature(city.get()));

        shadowOf(tabs).clickMenuItem(R.id.preferences);
        city.pause();
        // The preferences menu item started UserPreferences; that intent is used to build the
        // screen.
        UserPreferences screen = Robolectric.buildActivity(UserPreferences.class, TestSupport.nextStarted(app)).setup().get();
        ListPreference units = (ListPreference) screen.findPreference(Constants.OUTPUT_METRIC_KEY);
        // What a pick in the units dialog stores (Robolectric does not run the dialog's posted dismiss).
        units.setValue(units.getEntryValues()[1].toString());
        // Tapping the publish-notification row turns it off, and the service is stopped.
        tap(screen, Constants.PUBLISH_NOTIFICATION_KEY);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        screen.finish();

        city.resume();
        TestSupport.waitFor(() -> temperature(city.get()).matches("-?\\d+"));
        // The metric reading must match the earlier Fahrenheit one converted: 50 °F gives (50 -
        // 32) * 5 / 9.0 = 10; a delta of 1 allows for rounding.
        assertEquals(Math.round((fahrenheit - 32) * 5 / 9.0), Integer.parseInt(temperature(city.get())), 1);
    }

    @Test
    public void helpOpensTheConfiguredPageAndAboutShowsTheVersion() throws Exception {
        MainTabActivity tabs = tabs(new Intent(app, MainTabActivity.class));

        shadowOf(tabs).clickMenuItem(R.id.help);
        Intent help = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(help.getAction())) help = shadowOf(app).getNextStartedActivity();
        assertEquals(Config.getWebHelpUrl(), help.getDataString());

        shadowOf(tabs).clickMenuItem(R.id.about);
        // The About dialog's custom view is a TextView that includes the version 1.2.6.
        TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(about.getText().toString().contains("1.2.6"));
    }
    /** Signs in as a returning user does: an account on the service, its credentials stored, launch. */
    private Intent signedIn() throws Exception {
        String id = "m" + System.nanoTime() + "@example.org";
        TestSupport.account(app, id, "pw");
        prefs.edit().putString(app.getString(R.string.name), id).putString(app.getString(R.string.passwd), "pw").commit();
        Robolectric.buildActivity(Splash.class).setup();
        return TestSupport.nextStarted(app);
    }

    @Test
    public void logoutWithLogoutOnExitForgetsTheCredentials() throws Exception {
        MainTabActivity tabs = tabs(signedIn());
        shadowOf(tabs).clickMenuItem(R.id.preferences);
        UserPreferences screen = Robolectric.buildActivity(UserPreferences.class, TestSupport.nextStarted(app)).setup().get();
        // Turns on logout-on-exit, so the logout item forgets the credentials.
        tap(screen, Constants.LOGOUT_ON_EXIT_KEY);
        screen.finish();

        assertEquals(app.getString(R.string.logout), menu(tabs).findItem(R.id.logout).getTitle().toString());
        shadowOf(tabs).clickMenuItem(R.id.logout);
        assertTrue(tabs.isFinishing());
        assertNull(MyWxMobileApp.getInstance(app).token);
        // Both credential keys are removed, not just emptied, and the logout flag is stored under
        // R.string.logout's text.
        assertFalse(prefs.contains(app.getString(R.string.name)) || prefs.contains(app.getString(R.string.passwd)));
        assertTrue(prefs.getBoolean(app.getString(R.string.logout), false));
    }

    @Test
    public void withoutSessionTheItemReadsLoginAndKeepsTheCredentials() throws Exception {
        // A stored name with no session token: the item reads Login, and using it finishes the
        // tabs but keeps the name.
        prefs.edit().putString(app.getString(R.string.name), "someone").putBoolean(Constants.LOGOUT_ON_EXIT_KEY, true).commit();
        MainTabActivity tabs = tabs(new Intent(app, MainTabActivity.class));
        assertEquals(app.getString(R.string.login), menu(tabs).findItem(R.id.logout).getTitle().toString());
        shadowOf(tabs).clickMenuItem(R.id.logout);
        assertTrue(tabs.isFinishing());
        assertEquals("someone", prefs.getString(app.getString(R.string.name), null));
    }
}
