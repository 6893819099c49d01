/*
 * Starts WxService and then drives the app under Robolectric, beginning with Splash. Each pass of
 * the loop builds the activity named by the last started intent through setup, prints its view
 * tree and any new dialog, then runs the main looper until the app starts another activity. The
 * run ends after four screens, or after five seconds pass with no new start. print walks the tree
 * recursively and writes only visible views that carry text.
 */
package mywx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import mywx.mobile.Splash;
import wxstub.WxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test (surefire's default includes skip its name): does the host's part. With
 * the stand-in service up it starts the launcher activity Splash under Robolectric, then each
 * activity the app asks to start, and prints what each screen shows; it stops after a few screens
 * or when the app starts nothing more. Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        WxService.start();
        Intent next = new Intent(RuntimeEnvironment.getApplication(), Splash.class);
        Dialog shown = null;
        for (int screens = 0; screens < 4 && next != null; screens++) {
            // The intent's component names the class to build. asSubclass throws
            // ClassCastException if the app starts something that is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("=== " + type.getSimpleName() + " ===");
            print(screen.getWindow().getDecorView(), "  ");
            // shown holds the last printed dialog, so a dialog that stays up across several
            // screens is printed only once.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                System.out.println("  --- dialog over it ---");
                print((shown = dialog).getWindow().getDecorView(), "  ");
            }
            next = null;
            // Each try advances the looper clock by 100 ms so delayed messages come due. The 20 ms
            // sleep gives work on other threads time to post its replies.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        System.out.println("=== (no further screen) ===");
    }

    /** The visible texts of a view tree: labels, [hints] of empty fields, (buttons), web pages. */
    private static void print(View v, String indent) {
        // A hidden view hides its whole subtree, so its children are never visited.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString().trim();
            // An empty field is shown by its hint in brackets, for example "[City]".
            if (text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
            if (text.length() > 300) text = text.substring(0, 300) + "...";
            // CompoundButton is tested before Button because it is a Button subclass, and its
            // checked state is printed as a prefix.
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            else if (v instanceof android.widget.Button) text = "(" + text + ")";
            if (!text.isEmpty()) System.out.println(indent + text.replace("\n", "\n" + indent));
        } else if (v instanceof ViewGroup) {
            // Leaf views that are neither text views nor web views print nothing.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
