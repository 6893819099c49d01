/*
 * Runs the launch, EULA and account screens under Robolectric against the service at
 * WxService.base(). Each test checks which activity a user action starts next and what ends up in
 * the default shared preferences. Every test starts from TestSupport.freshStart(), then drives
 * real activities and dialogs by clicking views and idling the main looper, because dialog results
 * and started activities only show up once posted work has run. Helpers accept the EULA and build
 * the entry screen, fill and send the sign-in dialog or the register form, and read stored
 * credentials back under the string-resource keys the app uses.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.IntFunction;

import mywx.TestSupport;
import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import wxstub.WxService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1-J6: launch, EULA, anonymous use, sign in, register, why register; against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAccountTest {
    /**
     * Set in setUp for each test; the preferences are the default ones, where the app keeps the
     * EULA flag and the stored credentials.
     */
    private Application ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before the context and preferences are read, so that every test starts from the
        // state it sets up.
        TestSupport.freshStart();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** A new account's id. */
    private String account(String password) throws Exception {
        // System.nanoTime() gives an id that no earlier call in this run has used, so creating the
        // account is not refused as taken.
        String id = "u" + System.nanoTime() + "@example.org";
        TestSupport.account(ctx, id, password);
        return id;
    }

    /** The main tabs, signed in with a session token from the service. */
    private static void signedIn(Intent next) {
        // A successful sign-in must both open the main tabs and carry a non-null "sessiontoken"
        // extra; the anonymous path opens the same activity with no token.
        assertEquals("mywx.mobile.MainTabActivity", next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("sessiontoken"));
    }

    private static void type(IntFunction<View> screen, int id, String text) {
        ((EditText) screen.apply(id)).setText(text);
    }

    /**
     * The preference key is the text of the string resource, not its id. The method returns null
     * when nothing was stored, which the failure tests rely on.
     */
    private String stored(int key) {
        return prefs.getString(ctx.getString(key), null);
    }

    private EntryActivity entry() {
        // With the EULA already accepted, no EULA dialog comes up, so the next "latest dialog" is
        // the one the test opens.
        TestSupport.acceptEula(ctx);
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    private EntryActivity signIn(String id, String password) {
        EntryActivity a = entry();
        a.findViewById(R.id.login).performClick();
        // Clicking the login button opens the sign-in dialog, so the latest dialog is that one;
        // its fields are then looked up inside it rather than in the activity.
        Dialog login = ShadowDialog.getLatestDialog();
        type(login::findViewById, R.id.idtoken, id);
        type(login::findViewById, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        // Runs the work the click posted, so that the sign-in result has reached the UI before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Fills the register form and sends it; returns the dialog with the given title it answers with. */
    private AlertDialog register(String id, String password, String again, int title) throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a::findViewById, R.id.idtoken, id);
        type(a::findViewById, R.id.password, password);
        type(a::findViewById, R.id.passwordconfirm, again);
        type(a::findViewById, R.id.firstname, "Ann");
        a.findViewById(R.id.register).performClick();
        String want = ctx.getString(title);
        // The wait is on the title, not on any dialog appearing, so an earlier or different dialog
        // does not end it. When there is no title yet, String.valueOf gives "null", which never
        // equals the wanted text.
        TestSupport.waitFor(() -> want.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launchFetchesConfigAndAdThenOpensEntry() throws Exception {
        // Clearing the URL first means the non-null wait below can only succeed once the launch
        // has fetched the config.
        Config.setWebHelpUrl(null);
        Robolectric.buildActivity(Splash.class).setup();
        // The entry screen is started without waiting for the config, so the help URL is awaited
        // only afterwards.
        assertEquals("mywx.mobile.EntryActivity", TestSupport.nextStarted(ctx).getComponent().getClassName());
        TestSupport.waitFor(() -> Config.getWebHelpUrl() != null);
        // The help URL is the service base plus the app version 1.2.6; the About dialog in
        // MenuJobsTest shows the same version.
        assertEquals(WxService.base() + "/help?version=1.2.6", Config.getWebHelpUrl());
    }

    @Test
    public void launchWithStoredCredentialsSignsIn() throws Exception {
        String id = account("pw1");
        // commit() writes synchronously, so Splash finds the stored name and password as soon as
        // it is built.
        prefs.edit().putString(ctx.getString(R.string.name), id).putString(ctx.getString(R.string.passwd), "pw1").commit();
        Robolectric.buildActivity(Splash.class).setup();
        signedIn(TestSupport.nextStarted(ctx));
    }

    @Test
    public void eulaAccepted() {
        // No acceptEula call here, so the entry screen must show the EULA dialog itself.
        EntryActivity a = Robolectric.buildActivity(EntryActivity.class).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.eula_title), shadowOf(eula).getTitle());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Eula.ACCEPTED_KEY is used directly as the preference key, unlike the credentials, which
        // are keyed by resource text.
        assertTrue(prefs.getBoolean(Eula.ACCEPTED_KEY, false));
        assertFalse(a.isFinishing());
        Robolectric.buildActivity(EntryActivity.class).setup();
        // A second entry screen must not show a new dialog, so the latest alert dialog is still
        // the first EULA dialog.
        assertEquals(eula, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eulaRefusedClosesEntry() {
        EntryActivity a = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // The negative button refuses the EULA; the screen must finish and the flag must stay
        // unset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(prefs.getBoolean(Eula.ACCEPTED_KEY, false));
    }

    @Test
    public void useWithoutAccount() throws Exception {
        entry().findViewById(R.id.anonymous).performClick();
        Intent next = TestSupport.nextStarted(ctx);
        assertEquals("mywx.mobile.MainTabActivity", next.getComponent().getClassName());
        // Anonymous use opens the main tabs with no session token and sets the static
        // fromAnonymous flag.
        assertNull(next.getStringExtra("sessiontoken"));
        assertTrue(MyWxMobileApp.fromAnonymous);
        Robolectric.buildActivity(MainTabActivity.class, next).setup();
        ActivityController<MainCityActivity> current = Robolectric.buildActivity(MainCityActivity.class).setup();
        String tip = ctx.getString(R.string.menu_tips);
        // The tip toast appears asynchronously after the city screen comes up, so the test polls
        // for it.
        TestSupport.waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
        current.pause();
    }

    @Test
    public void signInRightPassword() throws Exception {
        String id = account("right");
        EntryActivity a = signIn(id, "right");
        signedIn(TestSupport.nextStarted(ctx));
        assertEquals(id, stored(R.string.name));
        assertEquals("right", stored(R.string.passwd));
        // The entry screen finishes once sign-in succeeds, so Back does not return to it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInWrongPassword() throws Exception {
        signIn(account("right"), "wrong");
        // The sign-in progress dialog is the latest dialog; its message view turns into the
        // failure text once the service answers.
        TextView progress = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        TestSupport.waitFor(() -> progress.getText().toString().equals(ctx.getString(R.string.login_failed_tips)));
        // A wrong password stores no credentials and starts no activity.
        assertNull(stored(R.string.name));
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }

    @Test
    public void registerGoodForm() throws Exception {
        // The "new" prefix with nanoTime gives an id that was never created beforehand, so
        // registration should succeed.
        String id = "new" + System.nanoTime() + "@example.org";
        // Only pressing the success dialog's positive button moves on to the signed-in main tabs.
        register(id, "pw", "pw", R.string.registersuccess).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signedIn(TestSupport.nextStarted(ctx));
        assertEquals(id, stored(R.string.name));
        assertEquals("pw", stored(R.string.passwd));
    }

    @Test
    public void registerPasswordsDiffer() throws Exception {
        AlertDialog d = register("x" + System.nanoTime(), "pw", "pX", R.string.register_failed);
        // Mismatched passwords are answered with the register_failed title and the passwordfaile
        // message text.
        assertEquals(ctx.getString(R.string.passwordfaile), shadowOf(d).getMessage().toString());
    }

    @Test
    public void registerTakenId() throws Exception {
        String id = account("first");
        AlertDialog d = register(id, "second", "second", R.string.register_failed);
        // The taken-id message comes back with the id in it, and nothing is stored for the failed
        // attempt.
        assertEquals("The id " + id + " is taken; choose another.", shadowOf(d).getMessage().toString());
        assertNull(stored(R.string.name));
    }

    @Test
    public void whyRegisterShowsFaq() throws Exception {
        entry().findViewById(R.id.whyregister).performClick();
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq instanceof FAQDialog && faq.isShowing());
        // The FAQ dialog loads a bundled asset page into its WebView, and its OK button dismisses
        // it.
        assertEquals("file:///android_asset/loginFAQ.html", shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
        faq.findViewById(R.id.ok_button).performClick();
        assertFalse(faq.isShowing());
    }
}
