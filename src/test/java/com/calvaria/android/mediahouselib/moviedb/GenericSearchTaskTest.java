/*
 * Drives GenericSearchTask through each search style and each failure code, with the test class
 * itself as the event listener. run clears the recorded outcome, executes a task with the given
 * client, and drains the main looper so the result callback has fired before the outcome is
 * returned. The callbacks turn each result into one string: a list of titles (or image paths where
 * the title is empty), "info" plus the movie, or "failed" plus the reason code. Tests that change
 * the default locale rely on tearDown to put it back.
 */
package com.calvaria.android.mediahouselib.moviedb;

import static org.junit.Assert.assertEquals;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieSearchViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GenericSearchTaskTest implements IGenericSearchEvents {

    private String outcome;
    private final Locale locale = Locale.getDefault();
    private TheMovieDb tmdb;

    public void onSearchComplete(List<MovieSearchViewModel> result) {
        List<String> found = new ArrayList<>();
        for (MovieSearchViewModel msvm : result) {
            // Artwork hits are expected to carry no title, so their image path identifies them;
            // movie and actor hits use the title.
            found.add(msvm.Title.isEmpty() ? msvm.ImagePath : msvm.Title);
        }
        outcome = found.toString();
    }
    public void onMovieInfoSearchComplete(MovieViewModel mvm) { outcome = "info " + mvm; }
    public void onSearchFailed(MovieSearchViewModel msvm, int reasonCode) { outcome = "failed " + reasonCode; }
    /**
     * Cancellation is not exercised here, so nothing is recorded and outcome would stay null.
     */
    public void onSearchCancelled(ContentViewModel cvm) { }

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs on the calling thread, so after execute only the posted
        // result callbacks wait for idleMainLooper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // TheMovieDb throws only for a null or blank key, so any other key builds a working
        // client.
        tmdb = new TheMovieDb("key");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private String run(TheMovieDb client, MovieSearchViewModel request) {
        // Reset first so that a request whose callback never fires returns null, not the previous
        // request's outcome.
        outcome = null;
        new GenericSearchTask(this, client).execute(request);
        ShadowLooper.idleMainLooper();
        return outcome;
    }

    @Test
    public void eachRequestReportsItsOutcome() throws Exception {
        assertEquals("[Copper Sky, Copper Sky Returns]",
                run(tmdb, new MovieSearchViewModel(MovieSearchStyle.MOVIES, "copper sky", "")));
        assertEquals("info Paper Comets (Tmdb:1006)", run(tmdb, new MovieSearchViewModel(MovieSearchStyle.MOVIEINFO,
                new MovieSearchViewModel(MovieSearchStyle.MOVIES, tmdb.getMovieInfo(1006, ""), ""))));
        assertEquals("[Nadia Orsolya, Ruben Castellane]",
                run(tmdb, new MovieSearchViewModel(MovieSearchStyle.ACTORS, 1002)));

        assertEquals("failed " + GenericSearchTask.FAILED_NO_ONLINE_INFO,
                run(tmdb, new MovieSearchViewModel(MovieSearchStyle.MOVIES, "no such film", "")));
        // With a blank title and a null client, the expected code is invalid input, not a missing
        // client.
        assertEquals("failed " + GenericSearchTask.FAILED_INVALID_SEARCH_INPUT,
                run(null, new MovieSearchViewModel(MovieSearchStyle.MOVIES, " ", "")));
        assertEquals("failed " + GenericSearchTask.FAILED_NULL_TMDB,
                run(null, new MovieSearchViewModel(MovieSearchStyle.POSTERS, 1002)));
        // Id 9999 is expected to fail inside the client and come back as the unknown-exception
        // code.
        assertEquals("failed " + GenericSearchTask.FAILED_UNKNOWN_EXCEPTION,
                run(tmdb, new MovieSearchViewModel(MovieSearchStyle.POSTERS, 9999)));
    }

    @Test
    public void artworkOfTheDeviceLanguageFollowsTheDefaultSet() {
        MovieSearchViewModel posters = new MovieSearchViewModel(MovieSearchStyle.POSTERS, 1002);
        assertEquals("[/p1002_en.jpg]", run(tmdb, posters));
        Locale.setDefault(Locale.GERMAN);
        // With German as the default, the default-set posters (English or no text) are expected
        // first, then the German ones.
        assertEquals("[/p1002_en.jpg, /p1002_de.jpg]", run(tmdb, posters));
        assertEquals("[/b1002_a.jpg, /b1002_b.jpg]", run(tmdb, new MovieSearchViewModel(MovieSearchStyle.BACKDROPS, 1002)));
    }
}
