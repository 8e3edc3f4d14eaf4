/*
 * Exercises the search screen under Robolectric against the sample folder that TestHost writes
 * into a temporary directory. setUp starts services with Wi-Fi on and picks the first listed
 * server on the device screen. Each test then opens SearchContentActivity with an ACTION_SEARCH
 * intent carrying the query, and later queries reach the same activity through
 * ActivityController.newIntent. The main looper is idled after every step so that posted rows,
 * dialogs and toasts exist before the assertions read them. Rows are read through
 * BrowseContentActivityTest helpers, so expected strings follow that class's row format.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDN;

@RunWith(RobolectricTestRunner.class)
public class SearchContentActivityTest {

    /**
     * Gives each test a fresh root directory, removed afterwards, for the sample folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaDeviceActivity main;

    /**
     * Order matters: the folder and services must exist before start() clicks the first server
     * row, since that row has to be listed by then.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
        main = start();
    }

    /** The device screen with the stand-in server chosen. */
    private MediaDeviceActivity start() {
        // setup() takes the activity through create, start and resume; the first idle runs the
        // queued work that fills the server list, so row 0 exists when clicked, and the second
        // idle finishes handling the click.
        MediaDeviceActivity activity = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) activity.findViewById(R.id.media_server_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** What the system search hands over for the query. */
    private Intent query(String text) {
        // Uses main as the context and names the class directly, so the intent needs no
        // intent-filter resolution.
        return new Intent(Intent.ACTION_SEARCH).setClass(main, SearchContentActivity.class)
                .putExtra(SearchManager.QUERY, text);
    }

    /**
     * Delivers the query to the already running activity rather than building a new one, so
     * anything that activity holds carries over between searches.
     */
    private void search(ActivityController<SearchContentActivity> controller, String text) {
        controller.newIntent(query(text));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSearchIntentListsTheMatchingAlbumsTracksPhotosAndVideos() throws Exception {
        // With this first-run step marked done, results appear at once; the second test leaves it
        // unset and sees dialog 13 first.
        Prefs.updatePostSearchFirstRun();

        // "o" leaves out Beach.jpg and readme.txt, which lack the letter, yet keeps Album One,
        // whose only O is upper case, so matching ignores case; folders come first, with their
        // item counts.
        SearchContentActivity search = BrowseContentActivityTest.start(SearchContentActivity.class, query("o"));

        assertEquals("[Album One | 2 items, Album Two | 1 item, 01 First Song.mp3, 02 Second Song.mp3, Third Song.mp3, "
                + "Forest.png, Mountain.jpg, Copper.Sky.2010.mp4, Paper Comets.mkv]",
                BrowseContentActivityTest.rows(search).toString());
    }

    @Test
    public void theFirstSearchWaitsForItsIntroductionAndTheFreeEditionStopsAtTheLimit() throws Exception {
        ActivityController<SearchContentActivity> controller =
                Robolectric.buildActivity(SearchContentActivity.class, query("Beach")).setup();
        SearchContentActivity search = controller.get();
        ShadowLooper.idleMainLooper();
        // Until the dialog is answered, the query is held and no rows are shown.
        assertEquals(Integer.valueOf(13), shadowOf(search).getLastShownDialogId());
        assertEquals(0, BrowseContentActivityTest.rows(search).size());

        ((AlertDialog) shadowOf(search).getDialogById(13)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[Beach.jpg]", BrowseContentActivityTest.rows(search).toString());

        // The second search in this activity still succeeds.
        search(controller, "Forest");
        assertEquals("[Forest.png]", BrowseContentActivityTest.rows(search).toString());
        // The third one brings up dialog 14 and no Mountain row instead, the limit named in the
        // test.
        search(controller, "Mountain");
        assertEquals(Integer.valueOf(14), shadowOf(search).getLastShownDialogId());
        assertFalse(BrowseContentActivityTest.rows(search).contains("Mountain.jpg"));

        // Choosing the server again through a fresh device screen lets the same query through on
        // the existing controller.
        main = start();
        search(controller, "Mountain");
        assertEquals("[Mountain.jpg]", BrowseContentActivityTest.rows(search).toString());
    }

    @Test
    public void noMatchShowsNoResultsAndWithSearchCleanOffEarlierResultsStay() throws Exception {
        Prefs.updatePostSearchFirstRun();
        // commit() writes synchronously, so the setting holds before the activity is built; with
        // it false, a search that finds nothing keeps the earlier rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(Prefs.KEY_SEARCH_CLEAN, false).commit();
        ActivityController<SearchContentActivity> controller =
                Robolectric.buildActivity(SearchContentActivity.class, query("Beach")).setup();
        ShadowLooper.idleMainLooper();

        // "zzz" matches no title in the sample folder.
        search(controller, "zzz");

        assertEquals(main.getString(R.string.msg_search_no_results), ShadowToast.getTextOfLatestToast());
        assertEquals("[Beach.jpg]", BrowseContentActivityTest.rows(controller.get()).toString());
    }

    @Test
    public void aServerWithoutContentDirectoryHasNoSearchCapabilities() throws Exception {
        Prefs.updatePostSearchFirstRun();
        // A MediaServer built with no services at all, so it offers no ContentDirectory.
        RemoteDevice bare = new RemoteDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("bare")),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("A Bare Server"));
        SharedApiActivity.getRegistry().addDevice(bare);
        // The idle lets the registry change reach the server list, where the new device becomes
        // the second row.
        ShadowLooper.idleMainLooper();
        ListView servers = (ListView) main.findViewById(R.id.media_server_list);
        assertEquals("[Stand-in Media Server, A Bare Server]", MediaDeviceActivityTest.titles(servers).toString());
        // Choosing row 1 makes the service-less device the active server for the next search.
        shadowOf(servers).performItemClick(1);

        SearchContentActivity search = BrowseContentActivityTest.start(SearchContentActivity.class, query("o"));

        // Such a server gets a capability toast, no rows and no dialog of any kind.
        assertEquals(main.getString(R.string.msg_no_searchcontent_capabilities), ShadowToast.getTextOfLatestToast());
        assertEquals(0, BrowseContentActivityTest.rows(search).size());
        assertNull(shadowOf(search).getLastShownDialogId());
    }
}
