/*
 * Drives the photo pager through the real screens under Robolectric. It chooses the server,
 * browses Photos and taps a photo, then checks paging, slideshow timing and wrap-around, pausing,
 * and the page background set from the photo settings. openForest fills the shared pager and vp
 * fields that frame, loaded and title read, so those helpers only work after it has run. Images
 * load on real threads, so waitFor mixes real sleeps with simulated clock steps and draw passes
 * until its condition holds, or fails the test once it gives up.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ImagePagerActivity pager;
    private ViewPager vp;

    @Before
    public void setUp() throws Exception {
        // The sample media tree goes into the per-test temporary folder, so every test starts from
        // the same files.
        TestHost.sampleFolder(tmp.getRoot());
        // a sub-folder listed before the photos
        new File(tmp.getRoot(), "Photos/Album").mkdirs();
        // Prefs are reset so the transition time and background colour start from their defaults
        // rather than from what an earlier test stored.
        TestHost.resetPrefs();
        TestHost.services();
        // Wi-Fi must be on, otherwise the device screen shows its no-Wi-Fi dialog and binds
        // nothing.
        TestHost.wifi(true);
    }

    /** Chooses the server, browses Photos (Album, Beach, Forest, Mountain) and taps Forest. */
    private void openForest() throws Exception {
        MediaDeviceActivity main = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        // Lets the discovered server reach the list before row 0 is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.media_server_list)).performItemClick(0);
        // Opens the Photos container directly by its id instead of browsing down from the root.
        Intent browseIntent = new Intent(main, BrowseContentActivity.class).putExtra("ContainerId", "Photos");
        BrowseContentActivity browse = Robolectric.buildActivity(BrowseContentActivity.class, browseIntent).setup().get();
        final GridView grid = (GridView) browse.findViewById(R.id.content_list);
        // Four rows: the Album sub-folder first, then Beach, Forest and Mountain, so grid row 2 is
        // Forest.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        shadowOf(grid).performItemClick(2);

        Intent started = shadowOf(browse).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
        // Building the pager from the started intent keeps whatever extras the browse screen put
        // into it.
        pager = Robolectric.buildActivity(ImagePagerActivity.class, started).setup().get();
        vp = (ViewPager) pager.findViewById(R.id.image_pager);
        waitFor(() -> loaded(vp.getChildCount()));
    }

    /** Lets the image loader's threads and the main looper run, drawing frames, until cond holds. */
    private void waitFor(Callable<Boolean> cond) throws Exception {
        // At most 500 rounds, each with 20 ms of real sleep and 20 ms of simulated time, so about
        // 10 s each way before the final assertion fails the test.
        for (int i = 0; i < 500 && !cond.call(); i++) {
            Thread.sleep(20);
            frame(20);
        }
        assertTrue(cond.call());
    }

    /** The host's part: the clock moves on, due messages run and a frame is drawn. */
    private void frame(int ms) {
        // Moves the simulated clock on by ms and runs every message due in that span, which is
        // what moves slideshow timers forward.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // Before openForest has built the pager there is no window to draw, so only the looper
        // runs.
        if (pager != null) {
            // A draw pass into a 320x470 bitmap makes the view tree lay out and draw, so work that
            // waits for a frame gets to run.
            pager.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
    }

    /** The first n pages show a loaded photo. */
    private boolean loaded(int n) {
        for (int i = 0; i < n; i++) {
            if (((ImageView) vp.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                return false;
            }
        }
        // Zero pages does not count as loaded, which keeps waitFor polling while the pager has no
        // children yet.
        return n > 0;
    }

    private String title() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(pager.getSupportActionBar().getTitle());
    }

    @Test
    public void tappedPhotoOpensPagesAndSlideshowAdvancesAfterTransitionTimeAndWraps() throws Exception {
        openForest();
        // Pages hold only the three photos, not the Album folder, so Forest, the second photo,
        // opens at index 1.
        assertEquals(1, vp.getCurrentItem());
        assertEquals(3, vp.getAdapter().getCount());
        vp.setCurrentItem(2);
        // The title is position, "of", count, a colon and the file name, so index 2 shows as "3 of
        // 3".
        assertEquals("3 of 3:Mountain.jpg", title());
        frame(100);

        shadowOf(pager).clickMenuItem(R.id.transition_time);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, Prefs.getSlideshowTransitionTime());

        shadowOf(pager).clickMenuItem(R.id.slideshow_play);
        // Starting the slideshow hides the action bar.
        assertFalse(pager.getSupportActionBar().isShowing());
        frame(100);
        frame(4000);
        // After 4100 ms with a 5 s transition time, the pager must still be on page 2.
        assertEquals(2, vp.getCurrentItem());
        frame(1000);
        // By 5100 ms the step past the last photo has landed back on index 0.
        assertEquals("past the last photo the slideshow wraps", 0, vp.getCurrentItem());
        assertEquals("1 of 3:Beach.jpg", title());
        waitFor(() -> loaded(vp.getChildCount()));
        frame(5000);
        // The next step needs another full 5 s from when photo 0 showed, and here it moves to
        // index 1.
        assertEquals(1, vp.getCurrentItem());
    }

    @Test
    public void slideshowAddsAWrapPageShowingTheFirstPhotoAndATapPausesIt() throws Exception {
        openForest();
        shadowOf(pager).clickMenuItem(R.id.slideshow_play);
        // While the slideshow plays the adapter holds one extra page after the last photo, so
        // three photos give four pages.
        assertEquals(4, vp.getAdapter().getCount());
        vp.setCurrentItem(3);
        // The extra page shows the first photo, so its title repeats "1 of 3".
        assertEquals("1 of 3:Beach.jpg", title());
        vp.setCurrentItem(2);

        // Tapping the image pauses the show: the action bar returns and the extra page is dropped.
        pager.findViewById(R.id.image).performClick();
        assertTrue(pager.getSupportActionBar().isShowing());
        assertEquals(3, vp.getAdapter().getCount());
        // Ten simulated seconds pass without the page moving, which shows the slideshow has
        // stopped.
        frame(10000);
        assertEquals("paused", 2, vp.getCurrentItem());
    }

    @Test
    public void backgroundFollowsThePhotoSettings() throws Exception {
        openForest();
        // the pager adds each new page as its first child
        assertEquals(ContextCompat.getColor(pager, R.color.colorBlack),
                ((ColorDrawable) vp.getChildAt(0).getBackground()).getColor());

        shadowOf(pager).clickMenuItem(R.id.photo_settings);
        Intent started = shadowOf(pager).getNextStartedActivity();
        // The settings screen is built from the intent that the menu item started.
        PrefsPhotoActivity prefs = Robolectric.buildActivity(PrefsPhotoActivity.class, started).setup().get();
        ListPreference bg = (ListPreference) prefs.findPreference("key_photo_view_bgcolor");
        // Value "0" gives gray and "2" gives a gradient, as the assertions below check.
        bg.setValue("0");
        vp.setCurrentItem(2);
        frame(100);
        // Moving to the last page and back makes the pager add a page again, so child 0 was built
        // after the setting changed.
        vp.setCurrentItem(1);
        waitFor(() -> loaded(vp.getChildCount()));
        assertEquals(ContextCompat.getColor(pager, R.color.colorGray),
                ((ColorDrawable) vp.getChildAt(0).getBackground()).getColor());

        bg.setValue("2");
        vp.setCurrentItem(0);
        frame(100);
        vp.setCurrentItem(1);
        waitFor(() -> loaded(vp.getChildCount()));
        // The gradient choice gives a GradientDrawable instead of a plain colour.
        assertTrue(vp.getChildAt(0).getBackground() instanceof GradientDrawable);
    }
}
