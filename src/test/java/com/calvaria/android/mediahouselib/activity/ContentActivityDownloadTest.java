/*
 * Tests downloading from the browse context menus through to the download footer. setUp routes
 * AsyncTask background work into a paused executor, so copies run only when a test calls runAll,
 * and the main looper's messages can be stepped one at a time. footer renders the footer as one
 * string. pressButton, downloadOption and answerPermission act as the user on the dialogs and the
 * permission prompt. The first test walks the checks a download passes in order, each shown as a
 * dialog, toast or footer state, before the file lands.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the download tasks' background work when the test says so. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
        // This is done after services are bound; from then on AsyncTask work goes to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** The download footer: shown, count, percent, size, file name. */
    private static String footer(BaseMusicFooterActivity a) {
        // Returns "hidden" unless the footer is visible; otherwise it gives count, percent, size
        // and name, as in "1/1 100% 33 01 First Song.mp3".
        if (a.findViewById(R.id.dn_footer).getVisibility() != View.VISIBLE) {
            return "hidden";
        }
        return text(a, R.id.dn_tr2c1) + " " + text(a, R.id.dn_tr1c2) + " " + text(a, R.id.dn_tr1c3) + " "
                + text(a, R.id.dn_tr2c2);
    }

    private static String text(BaseMusicFooterActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pressButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Tapping the footer must open dialog 16. The option is then picked by its position in that
     * dialog's list.
     */
    private static void downloadOption(BaseMusicFooterActivity a, int option) {
        a.findViewById(R.id.dn_footer).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(16), shadowOf(a).getLastShownDialogId());
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(option);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks that the last request asked for write storage. Only a granted answer is also granted
     * in the application, so later permission checks agree with the answer given.
     */
    private static void answerPermission(ContentActivity a, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void itemDownloadGoesThroughFirstRunStorageAndPermissionAndLandsInTheAlbumFolder() throws Exception {
        BrowseContentActivity browse = TestHost.browse("Music/Album One");
        GridView grid = (GridView) browse.findViewById(R.id.content_list);
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        // The first attempt shows dialog 17; its positive button lets the next attempt go on.
        assertEquals(Integer.valueOf(17), shadowOf(browse).getLastShownDialogId());
        pressButton(DialogInterface.BUTTON_POSITIVE);
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        // Until external storage is set mounted, the attempt stops at dialog 19.
        assertEquals(Integer.valueOf(19), shadowOf(browse).getLastShownDialogId());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        // A denied answer toasts and leaves the footer hidden, so nothing was queued.
        answerPermission(browse, PackageManager.PERMISSION_DENIED);
        assertEquals("You must grant permissions for download to proceed.", ShadowToast.getTextOfLatestToast());
        assertEquals("hidden", footer(browse));
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        answerPermission(browse, PackageManager.PERMISSION_GRANTED);
        // After the grant, the download is queued but its copy has not run, so it shows 0% and
        // size 0.
        assertEquals("1/1 0% 0 01 First Song.mp3", footer(browse));

        background.runAll();
        // The main thread takes the copy's messages one by one: its progress comes before its end.
        for (int i = 0; i < 100 && footer(browse).contains(" 0% "); i++) {
            // runOneTask takes a single message, so the 100% state can be seen before the
            // completion message hides the footer. The loop is capped at 100 messages.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // 33 is the file's byte count: TestHost writes each sample file as its own UTF-8 path, and
        // "Music/Album One/01 First Song.mp3" has 33 characters.
        assertEquals("1/1 100% 33 01 First Song.mp3", footer(browse));
        ShadowLooper.idleMainLooper();
        assertEquals("hidden", footer(browse));
        // The copy goes under a lowercase "music" folder, then the album folder.
        File file = new File(Prefs.getDownloadPath(browse), "music/Album One/01 First Song.mp3");
        assertEquals("Music/Album One/01 First Song.mp3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // The free edition allows two downloads per session.
        TestHost.contextMenu(grid, 1, R.string.menu_download);
        assertEquals("1/1 0% 0 02 Second Song.mp3", footer(browse));
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        // A third download in the same session ends at dialog 18.
        assertEquals(Integer.valueOf(18), shadowOf(browse).getLastShownDialogId());
    }

    @Test
    public void folderIsProOnlyAndItsItemsQueueOneAtATimeUntilTheFooterOptionsCancelThem() {
        BrowseContentActivity browse = TestHost.browse("Music");
        // Marks the first download as done, mounts storage and grants the permission beforehand,
        // so only the edition check is left to stop the folder.
        Prefs.updatePostDownloadFirstRun();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = (GridView) browse.findViewById(R.id.content_list);
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        assertEquals(Integer.valueOf(18), shadowOf(browse).getLastShownDialogId());

        // TestHost.pro swaps the activity's base context so that getPackageName reports the pro
        // package.
        TestHost.pro(browse);
        TestHost.contextMenu(grid, 0, R.string.menu_download);
        TestHost.settle("BrowseContentAsync");
        // Row 0 of Music is Album One, so its 2 songs are queued and the first is active: "1/2".
        assertEquals("1/2 0% 0 01 First Song.mp3", footer(browse));
        // Option 1 drops the queued song, leaving "1/1".
        downloadOption(browse, 1); // remove the queued downloads
        assertEquals("1/1 0% 0 01 First Song.mp3", footer(browse));
        downloadOption(browse, 2); // cancel all downloads
        assertEquals("hidden", footer(browse));
        // The cancelled copy task still runs on the executor, yet no download stays active and no
        // "music" folder is made.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(0, browse._dnService.getDownloadStats().Active);
        assertFalse(new File(Prefs.getDownloadPath(RuntimeEnvironment.getApplication()), "music").exists());
    }
}
