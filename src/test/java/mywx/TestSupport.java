/*
 * Holds the helpers shared by the app's Robolectric tests. freshStart resets static fields by name
 * through set, so each test sees the app as a new process would. acceptEula stores the licence
 * flag in advance. account registers a user through the app's own fetch agent. waitFor and
 * nextStarted pump the main looper until a condition holds. Tests call freshStart first, because
 * account and the screens rely on WxService running and on the reset state.
 */
package mywx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mywx.data.utils.MyWxMobileApp;
import mywx.mobile.Eula;
import mywx.mobile.R;
import mywx.utils.FetchRequest;
import wxstub.WxService;

/** What every test of the app needs: the stand-in service up and the app as a new process has it. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in service and clears the app's process-wide state. */
    public static void freshStart() throws Exception {
        // Fields are reached by name through set, so a renamed field fails here with
        // NoSuchFieldException. LocationCache and NavStack get new empty subclasses rather than
        // null.
        WxService.start();
        set(MyWxMobileApp.class, "singleton", null);
        set(MyWxMobileApp.class, "lastUpdate", 0L);
        set(MyWxMobileApp.class, "progressTipsDialog", null);
        set(mywx.data.utils.PreferenceCache.class, "instance", null);
        set(mywx.location.LocationCache.class, "instance", new mywx.location.LocationCache() { });
        set(mywx.data.utils.NavStack.class, "instance", new mywx.data.utils.NavStack() { });
        MyWxMobileApp.saLocations.clear();
        MyWxMobileApp.fromAnonymous = false;
    }

    /** The licence stays in force: tests accept it first, as a user does once. */
    public static void acceptEula(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Eula.ACCEPTED_KEY, true).commit();
    }

    /** An account made with the app's own register request, as another phone would; returns its session token. */
    public static String account(Context ctx, String id, String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("idtoken", id);
        form.put("password", password);
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand the token back.
        String[] token = new String[1];
        // The success callback casts the parsed response to String and takes it as the session
        // token. The error callback does nothing, so a failed register ends in waitFor's
        // ten-second AssertionError.
        MyWxMobileApp.getInstance(ctx).fetchAgent.execute(new FetchRequest(ctx.getString(R.string.URL_register), FetchRequest.JSON_RESPONSE, form, new FetchRequest.FetchClient() {
            public void onFetchSuccess(FetchRequest fr, Object obj) { token[0] = (String) obj; }
            public void onFetchError(FetchRequest fr, String errMsg) { }
        }, null));
        waitFor(() -> token[0] != null);
        return token[0];
    }

    /** Runs the main looper until the condition holds (the app's fetches answer on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after each try, so the condition is always evaluated at
        // least once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only messages that are due now. Delayed messages wait until a caller
            // advances the clock, as nextStarted does.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts, letting delayed messages run until there is one. */
    public static Intent nextStarted(Application app) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each try advances the clock by 200 ms so delayed starts come due. It also takes one
            // started intent off the queue, and the first non-null intent ends the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    public static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        // The null target in set means only static fields can be written.
        f.setAccessible(true);
        f.set(null, value);
    }
}
