/*
 * Exercises movie sources end to end. The test marks a browsed folder as a movie source and opens
 * it, which looks up each video through the TheMovieDb client and stores one MovieTable row per
 * video, keyed by its container id. Later tests cover get-info searches, backdrop choice, actors,
 * clearing info, the lookup limit, offline listing and removing a source. The static helpers
 * chain: addAndOpenSource calls chooseServer, contextItem and openSource, and openSource is reused
 * to reopen a source from its intent. This waitFor only polls the main looper with real sleeps and
 * asserts nothing, so callers check their outcome afterwards.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.db.MovieTable;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieContentActivityTest {

    /**
     * Container ids of the two sample videos; they are both the row Ids in the browse list and the
     * keys of the stored map.
     */
    private static final String COPPER = "Movies/Copper.Sky.2010.mp4";
    private static final String PAPER = "Movies/Paper Comets.mkv";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
    }

    /** The user picks the stand-in server on the device screen. */
    private static void chooseServer() {
        MediaDeviceActivity dev = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) dev.findViewById(R.id.media_server_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
    }

    /** Background browses and lookups report through the main looper. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 800 rounds of 25 ms, about 20 s, and it gives up silently, leaving the failure
        // to the caller's own assertion.
        for (int i = 0; i < 800 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more pass runs messages posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear search by Id; an absent id throws AssertionError carrying that id, so a missing row
     * fails the test with its name.
     */
    static int position(ContentActivity a, String id) {
        for (int i = 0; i < a._contentListAdapter.getCount(); i++) {
            if (id.equals(a._contentListAdapter.getItem(i).Id)) return i;
        }
        throw new AssertionError(id);
    }

    static ContentViewModel row(ContentActivity a, String id) {
        return a._contentListAdapter.getItem(position(a, id));
    }

    /** A long press on a grid row and a tap on the context menu item. */
    static void contextItem(ContentActivity a, int itemId, int position) {
        GridView grid = (GridView) a.findViewById(R.id.content_list);
        ShadowLooper.idleMainLooper();
        // getChildAt takes a child index, so position must match it, which holds while the grid
        // shows its first row at the top.
        assertTrue(grid.showContextMenuForChild(grid.getChildAt(position)));
        // The context menu comes up as an AlertDialog whose list holds the MenuItems.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by id, not by label or order, so menu reordering does not affect
            // the helper.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        // The resource entry name of the id makes the failure readable.
        throw new AssertionError("no menu item " + a.getResources().getResourceEntryName(itemId));
    }

    /** Browse root, add "Movies" as a movie source, open it from the drawer's Movies screen. */
    private static BrowseContentActivity addAndOpenSource() throws Exception {
        chooseServer();
        final BrowseContentActivity root = Robolectric.buildActivity(BrowseContentActivity.class).setup().get();
        // The root needs at least four rows before the Movies folder can be found in it.
        waitFor(() -> root._contentListAdapter.getCount() >= 4);
        // Marks the Movies folder as a movie source.
        contextItem(root, R.id.menu_moviesource, position(root, "Movies"));
        // Choosing Movies in the navigation drawer starts MovieContentActivity, which is built
        // from that started intent.
        root.onNavigationItemSelected(new RoboMenuItem(R.id.nav_movies));
        MovieContentActivity movies = Robolectric.buildActivity(MovieContentActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The new source is listed under its folder title.
        assertEquals("Movies", movies._contentListAdapter.getItem(0).Title);
        // Tapping the source opens it in a BrowseContentActivity, which runs the lookups.
        shadowOf((GridView) movies.findViewById(R.id.content_list)).performItemClick(0);
        return openSource(shadowOf(movies).getNextStartedActivity());
    }

    private static BrowseContentActivity openSource(Intent intent) throws Exception {
        final BrowseContentActivity source = Robolectric.buildActivity(BrowseContentActivity.class, intent).setup().get();
        // Done means both videos are listed and the movie footer is no longer VISIBLE (0), which
        // the test takes as the end of the lookups.
        waitFor(() -> source._contentListAdapter.getCount() == 2 && source.findViewById(R.id.movie_footer).getVisibility() != 0);
        return source;
    }

    private static Map<String, MovieViewModel> stored(BrowseContentActivity source) {
        // Rows are read by the source's database id, so entries stored under other sources stay
        // out.
        return MovieTable.getAllBySourceId(source._movieSourceCvm.DbId, source);
    }

    @Test
    public void openingAMovieSourceStoresTmdbInfoOfItsVideosAndFindsItAgain() throws Exception {
        BrowseContentActivity source = addAndOpenSource();

        Map<String, MovieViewModel> rows = stored(source);
        // toString is title, then provider and provider id in parentheses: Paper Comets was found
        // as Tmdb 1006, while "Copper Sky 2010" found nothing and was stored from the media server
        // with provider id "internal".
        assertEquals("Paper Comets (Tmdb:1006)", rows.get(PAPER).toString());
        assertEquals("Copper Sky 2010 (MediaServer:internal)", rows.get(COPPER).toString());
        // The list row points at the same stored row.
        assertEquals(rows.get(PAPER).Id, row(source, PAPER).MovieInfo.Id);
        // The footer counter reads 2/2 for the two videos.
        assertEquals("2/2", ((TextView) source.findViewById(R.id.mf_tr1c1)).getText().toString());
        ContentListAdapter noDescription = new ContentListAdapter(source, R.layout.music_item_layout);
        noDescription.add(row(source, PAPER));
        View paper = noDescription.getView(0, null, null);
        // A row in the music layout shows the movie title rather than the file name.
        assertEquals("Paper Comets", ((TextView) paper.findViewById(R.id.title)).getText().toString());

        // Reopening reuses the stored rows: Copper keeps its row Id, and the provider totals stay
        // at 2, so nothing is stored twice.
        BrowseContentActivity again = openSource(source.getIntent());
        assertEquals("Paper Comets (Tmdb:1006)", row(again, PAPER).MovieInfo.toString());
        assertEquals(rows.get(COPPER).Id, row(again, COPPER).MovieInfo.Id);
        assertEquals(2, MovieTable.getCountByProviderType(0, source) + MovieTable.getCountByProviderType(1, source));
    }

    @Test
    public void firstVisitShowsTheMovieTipsUntilTheirButtonIsPressed() throws Exception {
        BrowseContentActivity source = addAndOpenSource();
        // The first visit shows dialog 24, and its positive button keeps it from showing on the
        // next visit.
        assertEquals(Integer.valueOf(24), shadowOf(source).getLastShownDialogId());
        ((AlertDialog) shadowOf(source).getDialogById(24)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        BrowseContentActivity again = openSource(source.getIntent());
        assertEquals(null, shadowOf(again).getLastShownDialogId());
    }

    @Test
    public void getInfoSearchBackdropAndClearInfoAreStored() throws Exception {
        BrowseContentActivity source = addAndOpenSource();
        int copper = position(source, COPPER);

        // Get info: "Copper Sky 2010" finds nothing, the user searches "Copper Sky" and picks it
        contextItem(source, R.id.menu_movie_get_info, copper);
        // Get info starts the search screen for a result.
        Intent searchIntent = shadowOf(source).getNextStartedActivityForResult().intent;
        final MovieSearchActivity search = Robolectric.buildActivity(MovieSearchActivity.class, searchIntent).setup().get();
        final TextView error = (TextView) search.findViewById(R.id.txt_error);
        // The automatic search on "Copper Sky 2010" ends with the no-info message.
        waitFor(() -> error.getText().length() > 0);
        assertEquals(search.getString(R.string.msg_no_search_info), error.getText().toString());
        ((TextView) search.findViewById(R.id.txt_edit)).setText("Copper Sky");
        search.findViewById(R.id.btn_search).performClick();
        // Searching "Copper Sky" gives two hits; the first is stored as Tmdb 1002 before the
        // search screen finishes.
        waitFor(() -> search._gridAdapter.getCount() == 2);
        shadowOf((GridView) search.findViewById(R.id.scan_grid)).performItemClick(0);
        waitFor(() -> search.isFinishing() && "1002".equals(stored(source).get(COPPER).ProviderId));
        // The result is delivered by hand, after which the row shows the new info.
        shadowOf(source).receiveResult(searchIntent, Activity.RESULT_OK, null);
        assertEquals("Copper Sky (Tmdb:1002)", row(source, COPPER).MovieInfo.toString());

        // Tap opens the info screen; a long press on the backdrop picks another one
        GridView grid = (GridView) source.findViewById(R.id.content_list);
        // Item id is passed as the position, as the click listener receives it.
        grid.performItemClick(grid.getChildAt(copper), copper, copper);
        final MovieInfoActivity info = Robolectric.buildActivity(MovieInfoActivity.class,
                shadowOf(source).getNextStartedActivity()).setup().get();
        assertEquals("Copper Sky", info.getSupportActionBar().getTitle());
        info.findViewById(R.id.backdrop).performLongClick();
        final MovieSearchActivity backdrops = Robolectric.buildActivity(MovieSearchActivity.class,
                shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> backdrops._gridAdapter.getCount() == 2);
        shadowOf((GridView) backdrops.findViewById(R.id.scan_grid)).performItemClick(1);
        waitFor(() -> "/b1002_b.jpg".equals(stored(source).get(COPPER).BackdropPath));
        // This waitFor does not assert, so this is the line that fails if the path never arrives.
        assertEquals("/b1002_b.jpg", stored(source).get(COPPER).BackdropPath);

        // Actors of the movie
        info.findViewById(R.id.movie_btn_actors).performClick();
        final MovieSearchActivity actors = Robolectric.buildActivity(MovieSearchActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // The actors screen lists two people, the first read from the cast list.
        waitFor(() -> actors._gridAdapter.getCount() == 2);
        assertEquals("Nadia Orsolya", actors._gridAdapter.getItem(0).Title);

        // A search screen left before its search returns gets no result
        PausedExecutorService pending = new PausedExecutorService();
        // AsyncTasks now queue on the paused executor, so the search work is held until runAll.
        ShadowPausedAsyncTask.overrideExecutor(pending);
        info.findViewById(R.id.movie_btn_actors).performClick();
        Robolectric.buildActivity(MovieSearchActivity.class, shadowOf(info).getNextStartedActivity()).setup().destroy();
        // The held search finishes only after its screen was destroyed, and the test only needs
        // that to pass without throwing.
        pending.runAll();
        ShadowLooper.idleMainLooper();

        contextItem(source, R.id.menu_movie_clear_info, copper);
        // Clearing info returns the row to provider "internal" with the clear-info message as its
        // description.
        waitFor(() -> "internal".equals(stored(source).get(COPPER).ProviderId));
        assertEquals(source.getString(R.string.msg_clear_info), stored(source).get(COPPER).Description);
    }

    private static void storeTmdbEntry(int id) throws Exception {
        // Fetches the info for id and stores it under source 99 and a container outside the tested
        // folder, so it counts toward the online total but never shows in the source.
        MovieViewModel mvm = new MovieViewModel(new TheMovieDb("key").getMovieInfo(id, ""));
        mvm.SourceId = 99;
        mvm.ContainerId = "elsewhere/" + id;
        MovieTable.saveMovieinDb(mvm, RuntimeEnvironment.getApplication());
    }

    @Test
    public void freeEditionLooksUpNoMoreThanFiveTmdbEntries() throws Exception {
        for (int id = 1001; id <= 1004; id++) {
            // Ids 1001 to 1004 leave four stored online entries before the source is opened.
            storeTmdbEntry(id);
        }
        // 4 stored: only the first of the two videos may go online
        BrowseContentActivity source = addAndOpenSource();
        // Only Copper is stored: its lookup took the one remaining slot, and Paper was refused.
        assertEquals("[" + COPPER + "]", stored(source).keySet().toString());

        // A fifth entry reaches the limit, so reopening shows the limit toast and still stores
        // nothing for Paper.
        storeTmdbEntry(1005);
        BrowseContentActivity again = openSource(source.getIntent());
        assertEquals(again.getString(R.string.msg_movieinfo_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(again).containsKey(PAPER));

        contextItem(again, R.id.menu_movie_get_info, position(again, PAPER));
        // Asking for info on Paper at the limit shows dialog 22 instead of a search.
        assertEquals(Integer.valueOf(22), shadowOf(again).getLastShownDialogId());
    }

    @Test
    public void withTheServerOfflineTheSourceListsItsStoredEntries() throws Exception {
        BrowseContentActivity online = addAndOpenSource();
        Intent intent = online.getIntent();

        TestHost.services(); // a new process: no server found
        final BrowseContentActivity offline = Robolectric.buildActivity(BrowseContentActivity.class, intent).setup().get();
        // With no server found, the source lists its two stored rows and toasts that the server is
        // not online.
        waitFor(() -> offline._contentListAdapter.getCount() == 2);
        assertEquals(offline.getString(R.string.msg_server_notonline), ShadowToast.getTextOfLatestToast());
        assertEquals(2, offline._contentListAdapter.getCount());
        ContentViewModel paper = offline._contentListAdapter.getItem(
                "Paper Comets".equals(offline._contentListAdapter.getItem(0).movieName()) ? 0 : 1);
        assertEquals("Paper Comets (Tmdb:1006)", paper.MovieInfo.toString());
    }

    @Test
    public void removingASourceDeletesItAndItsMovies() throws Exception {
        BrowseContentActivity source = addAndOpenSource();
        final long sourceId = source._movieSourceCvm.DbId;

        // An earlier movie screen left underneath, checked again after the removal.
        ActivityController<MovieContentActivity> below = Robolectric.buildActivity(MovieContentActivity.class).setup();
        final MovieContentActivity movies = Robolectric.buildActivity(MovieContentActivity.class).setup().get();
        contextItem(movies, R.id.menu_remove_moviesource, 0);
        // The list empties at once, while the database delete finishes later, hence the wait.
        assertEquals(0, movies._contentListAdapter.getCount());
        waitFor(() -> MovieTable.getAllBySourceId(sourceId, movies).isEmpty());
        assertTrue(MovieTable.getAllBySourceId(sourceId, movies).isEmpty());
        // Pausing and resuming makes the lower screen reload, and it finds no source either.
        below.pause().resume();
        assertEquals(0, below.get()._contentListAdapter.getCount());

        MovieContentActivity next = Robolectric.buildActivity(MovieContentActivity.class).setup().get();
        // A movie screen with no sources shows dialog 21.
        assertEquals(Integer.valueOf(21), shadowOf(next).getLastShownDialogId());
    }
}
