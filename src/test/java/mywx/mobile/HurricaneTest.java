/*
 * Tests HurricaneActivity against the images WxService serves. start builds the activity and waits
 * until no gallery item still shows its progress spinner. item and image build fresh adapter views
 * and read their bitmaps. The second test delivers a fetch error after the screen is destroyed and
 * checks that no retry reaches a callback.
 */
package mywx.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import java.time.Duration;

import mywx.TestSupport;
import mywx.utils.FetchRequest;
import org.robolectric.android.controller.ActivityController;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** J32: the hurricane tracker loads its five basin images at the screen's resolution. */
@RunWith(RobolectricTestRunner.class)
public class HurricaneTest {
    private ActivityController<HurricaneActivity> ctl;
    private HurricaneActivity a;
    private Gallery gallery;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.acceptEula(RuntimeEnvironment.getApplication());
    }

    private void start() throws Exception {
        a = (ctl = Robolectric.buildActivity(HurricaneActivity.class).setup()).get();
        gallery = a.findViewById(R.id.gallery);
        // Each try asks the adapter for fresh views, so progress_medium shows the current load
        // state.
        TestSupport.waitFor(() -> {
            for (int i = 0; i < 5; i++) if (item(i).findViewById(R.id.progress_medium).getVisibility() != View.GONE) return false;
            return true;
        });
    }

    private View item(int i) {
        return gallery.getAdapter().getView(i, null, gallery);
    }

    private Bitmap image(int i) {
        return ((BitmapDrawable) ((ImageView) item(i).findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void fiveImagesInGalleryAndLargeView() throws Exception {
        start();
        // the screen is 470 pixels high: the service's next size up is 480
        for (int i = 0; i < 5; i++) {
            assertEquals(480, image(i).getWidth());
            assertEquals(360, image(i).getHeight());
        }
        // Item 3 of the gallery carries the Pacific label.
        assertEquals("Pacific", ((TextView) item(3).findViewById(R.id.itemname)).getText().toString());
        ImageSwitcher large = a.findViewById(R.id.switcher);
        gallery.setSelection(3);
        // The selection's effect runs on a later turn of the looper, so the clock is advanced
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the switcher puts each new image on its next view (Robolectric's ViewAnimator never flips)
        assertSame(image(3), ((BitmapDrawable) ((ImageView) large.getNextView()).getDrawable()).getBitmap());
    }

    @Test
    public void closedTrackerRetriesNoFailedImage() throws Exception {
        start();
        ctl.pause().stop().destroy();
        boolean[] fetched = {false};
        // The request's callbacks set fetched, so any retry that got as far as a result would show
        // up here.
        FetchRequest failed = new FetchRequest(a.getString(R.string.URL_hurricane_path1) + "480mobile.png", 2, 0, null, new FetchRequest.FetchClient() {
            public void onFetchSuccess(FetchRequest fr, Object obj) { fetched[0] = true; }
            public void onFetchError(FetchRequest fr, String errMsg) { fetched[0] = true; }
        }, null);
        // onFetchError is called directly on the destroyed activity.
        a.onFetchError(failed, "offline");
        // The one-second wait gives any retry time to run before the check.
        Thread.sleep(1000);
        assertFalse(fetched[0]);
    }
}
