/*
 * Tests the browse screen against the sample folder served by TestHost. setUp writes the folder,
 * binds the services, turns Wi-Fi on, opens the launcher and taps its first media server, and this
 * must come before any browse screen starts. Each browse screen is started from an intent carrying
 * a container id. start then waits until no BrowseContentAsync thread is left, so the grid holds
 * its page. rows, contextMenu and entries turn the grid and its menus into strings that the tests
 * compare whole.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseContentActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaDeviceActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
        main = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Chooses the first listed media server, as a user does, before any test opens a browse
        // screen.
        shadowOf((ListView) main.findViewById(R.id.media_server_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
    }

    /** The browse screen of a container as onMediaTap or goBrowse starts it, once its page is in. */
    static <T extends ContentActivity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // settle idles the main looper and polls for up to 1000 rounds of 10 ms until no live
        // thread has that name.
        TestHost.settle("BrowseContentAsync");
        return activity;
    }

    private BrowseContentActivity browse(String containerId) throws InterruptedException {
        // The container id is a path relative to the sample folder, or "0" for its root.
        return start(BrowseContentActivity.class,
                new Intent(main, BrowseContentActivity.class).putExtra("ContainerId", containerId));
    }

    /**
     * The grid is shared with the other content screen tests through these package-level helpers.
     */
    static GridView grid(ContentActivity activity) {
        return (GridView) activity.findViewById(R.id.content_list);
    }

    static List<String> rows(ContentActivity activity) {
        List<String> out = new ArrayList<String>();
        GridView grid = grid(activity);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ContentViewModel cvm = (ContentViewModel) grid.getAdapter().getItem(i);
            // Container rows get " | " and their subtitle, as in "Music | 2 items"; item rows give
            // only their title, as in "readme.txt".
            out.add(cvm.Title + (cvm.isContainer() ? " | " + cvm.Subtitle : ""));
        }
        return out;
    }

    /** Long-presses a row and returns the context menu dialog's list of shown entries. */
    static ListView contextMenu(AbsListView grid, int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one. Position 3 with row 0 on top is child 3.
        View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.showContextMenuForChild(row);
        ShadowLooper.idleMainLooper();
        // The menu shows as an AlertDialog whose list adapter holds the MenuItems that entries
        // reads.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static List<String> entries(ListView menu) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            out.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return out;
    }

    @Test
    public void openingAFolderFromTheRootListsItsChildren() throws Exception {
        ((AlertDialog) shadowOf(main).getDialogById(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowseContentActivity root = start(BrowseContentActivity.class, shadowOf(main).getNextStartedActivity());
        // Folders precede the file, each with its child count: Music shows 2 because it holds two
        // album folders.
        assertEquals("[Movies | 2 items, Music | 2 items, Photos | 3 items, readme.txt]", rows(root).toString());

        // Position 1 is the Music row.
        shadowOf(grid(root)).performItemClick(1);
        BrowseContentActivity music = start(BrowseContentActivity.class, shadowOf(root).getNextStartedActivity());

        assertEquals("[Album One | 2 items, Album Two | 1 item]", rows(music).toString());
        // Checks the row view itself, not just the model. One child reads "1 item" in the
        // singular.
        View row = grid(music).getChildAt(1);
        assertEquals("Album Two", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("1 item", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void tappingAnAudioItemPlaysItAndTheFooterShowsIt() throws Exception {
        BrowseContentActivity album = browse("Music/Album One");

        // Position 1 is "02 Second Song.mp3", since "01 First Song.mp3" sorts before it.
        shadowOf(grid(album)).performItemClick(1);
        TestHost.settle("BrowseContentAsync");

        assertEquals(View.VISIBLE, album.findViewById(R.id.footer_layout).getVisibility());
        assertEquals("02 Second Song.mp3", ((TextView) album.findViewById(R.id.footer_title)).getText().toString());
    }

    @Test
    public void photoTapOpensThePagerAtThatPhotoAndVideoWithoutViewerShowsDialog9() throws Exception {
        // The empty "Older" folder is made before browsing, so it lists first with "0 items" ahead
        // of the three photos.
        new File(tmp.getRoot(), "Photos/Older").mkdirs();
        BrowseContentActivity photos = browse("Photos");
        assertEquals("[Older | 0 items, Beach.jpg, Forest.png, Mountain.jpg]", rows(photos).toString());

        // Position 2 is Forest.png: row 0 is Older and row 1 is Beach.jpg.
        shadowOf(grid(photos)).performItemClick(2);

        Intent pager = shadowOf(photos).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        int pos = pager.getIntExtra("PhotoPosition", -1);
        // The position extra is checked through getPhotoList rather than as a number, so the
        // folder row's effect on indexes does not matter.
        assertEquals("Forest.png", SharedApiActivity.getPhotoList().get(pos).Title);

        BrowseContentActivity movies = browse("Movies");
        // Row 0 is a movie, and tapping it shows dialog 9 instead of starting an activity.
        shadowOf(grid(movies)).performItemClick(0);
        assertEquals(Integer.valueOf(9), shadowOf(movies).getLastShownDialogId());
        assertNull(shadowOf(movies).getNextStartedActivity());
    }

    @Test
    public void aLargeFolderLoadsTheNextPageAtItsEndAnEmptyOrFailingOneToasts() throws Exception {
        File big = new File(tmp.getRoot(), "Big");
        big.mkdirs();
        // "%02d" pads to t00 … t59, so names sort in number order and the last row is t59.mp3.
        for (int i = 0; i < 60; i++) {
            new File(big, String.format("t%02d.mp3", i)).createNewFile();
        }
        BrowseContentActivity page = browse("Big");
        // The first request fills one page of 50 rows.
        assertEquals(50, grid(page).getCount());

        // Selecting row 49, the last one loaded, brings in the next page, which adds the remaining
        // 10.
        grid(page).setSelection(49);
        TestHost.settle("BrowseContentAsync");
        assertEquals(60, grid(page).getCount());
        assertEquals("t59.mp3", rows(page).get(59));

        new File(tmp.getRoot(), "Empty").mkdirs();
        browse("Empty");
        assertEquals(main.getString(R.string.msg_browse_no_more_results), ShadowToast.getTextOfLatestToast());

        // "Gone" does not exist, so the server's error text is shown as a toast.
        browse("Gone");
        assertEquals("Error: No such object: Gone (HTTP response was: 500 Internal Server Error)",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenusShowTheEntriesOfTheRowAndPlayAllAudioCollectsTheTracksBelow() throws Exception {
        BrowseContentActivity root = browse("0");
        // Row 1 is the Music folder, which gets the play, slideshow and movie source entries. Row
        // 3 is readme.txt, which gets only Download and Add to favorites.
        assertEquals("[Play all audio, Shuffle all audio, Slideshow, Add as movie source, Download, Add to favorites]",
                entries(contextMenu(grid(root), 1)).toString());
        assertEquals("[Download, Add to favorites]", entries(contextMenu(grid(root), 3)).toString());

        // Entry 1, "Shuffle all audio", is refused in the free edition with the pro-only toast.
        shadowOf(contextMenu(grid(root), 1)).performItemClick(1);
        assertEquals(main.getString(R.string.msg_pro_only_feature), ShadowToast.getTextOfLatestToast());

        // Entry 0, "Play all audio", gathers tracks from the subfolders, and the footer shows the
        // first one, from Album One.
        shadowOf(contextMenu(grid(root), 1)).performItemClick(0);
        TestHost.settle("BrowseContentAsync");
        assertEquals("01 First Song.mp3", ((TextView) root.findViewById(R.id.footer_title)).getText().toString());
    }

    @Test
    public void audioItemsOfferPlayAndQueueEntries() throws Exception {
        BrowseContentActivity album = browse("Music/Album One");
        // Audio rows put Play, Add and play and Add to queue ahead of the entries every row has.
        assertEquals("[Play, Add and play, Add to queue, Download, Add to favorites]",
                entries(contextMenu(grid(album), 0)).toString());
    }
}
