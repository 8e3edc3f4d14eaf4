/*
 * Runs MovieDbTask on single videos and checks which TMDb match it picks for the name cleaned from
 * the file title. lookUp builds a video, executes the task with AsyncTask work inline, drains the
 * main looper for the callbacks and returns the item's MovieInfo, which the task fills in place.
 * Events is also used by MovieDbServiceImplTest and logs every callback as one line of text.
 * Preferences are reset before each test and the default locale restored after it, since both
 * steer which language is searched.
 */
package com.calvaria.android.mediahouselib.moviedb;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MovieDbTaskTest {

    /** What the service hears from a task, as text. */
    static class Events implements IMovieDbServiceEvents {
        /**
         * Callbacks append in call order, so tests compare the whole log as one string.
         */
        final List<String> log = new ArrayList<>();
        public void onInfoRetrievalComplete(ContentViewModel cvm) { log.add("complete " + cvm.Id); }
        public void onInfoRetrievalFailure(ContentViewModel cvm, int reason) { log.add("failure " + cvm.Id + " " + reason); }
        public void onInfoRetrievalCancelled(ContentViewModel cvm) { log.add("cancelled " + cvm.Id); }
        public void onInfoRetrievalStart(ContentViewModel cvm) { log.add("start " + cvm.Id); }
        public void onInfoRetrievalsDone() { log.add("done"); }
        public void onAddToRetrievalQueue(ContentViewModel cvm) { log.add("queued " + cvm.Id); }
        /**
         * Only the first two values are logged, joined by a slash, such as "2/3".
         */
        public void onTotalRetrievalProgress(long... values) { log.add(values[0] + "/" + values[1]); }
    }

    private final Events events = new Events();
    private final Locale locale = Locale.getDefault();
    private TheMovieDb tmdb;

    @Before
    public void setUp() throws Exception {
        TestHost.resetPrefs();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tmdb = new TheMovieDb("key");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** A video of a movie source as ContentActivity.doMovieInfo hands it on. */
    static ContentViewModel video(String title) {
        ContentViewModel cvm = new ContentViewModel();
        cvm.Id = "Movies/" + title;
        cvm.Title = title;
        cvm.Type = ContentType.ITEM;
        // Lookups with no usable hit are expected to print as the cleaned name with the
        // MediaServer:internal source.
        cvm.MovieInfo = new MovieViewModel(cvm);
        return cvm;
    }

    private MovieViewModel lookUp(String title) {
        ContentViewModel cvm = video(title);
        new MovieDbTask(events, RuntimeEnvironment.getApplication(), tmdb).execute(cvm);
        ShadowLooper.idleMainLooper();
        // The result is read back from the item, not taken from a callback.
        return cvm.MovieInfo;
    }

    @Test
    public void firstHitIsUsedOnlyWithinTwiceTheNameLength() {
        // "Paper Comets" is 6 edits from "Comets" (limit 12); "Copper Sky" is 7 from "Sky" (limit 6)
        assertEquals("Paper Comets (Tmdb:1006)", lookUp("Comets.avi").toString());
        assertEquals("Sky (MediaServer:internal)", lookUp("Sky.mp4").toString());
        // A title with no hit at all still logs complete, not failure.
        assertEquals("No Such Film (MediaServer:internal)", lookUp("No.Such.Film.mkv").toString());
        assertEquals("[complete Movies/Comets.avi, complete Movies/Sky.mp4, complete Movies/No.Such.Film.mkv]",
                events.log.toString());

        // "1080p" is a filter word and ".mkv" the extension, so the name is empty and the task
        // reports a failure instead of completing.
        lookUp("1080p.mkv"); // nothing left to search for
        // Index 3, because each of the three earlier lookups logged one line.
        assertEquals("failure Movies/1080p.mkv " + MovieDbTask.FAILED_EMPTY_MOVIE_NAME, events.log.get(3));
    }

    @Test
    public void deviceLanguageFirstThenEnglishUnlessEnglishOnly() {
        Locale.setDefault(Locale.GERMAN);
        // With German as the default, the German title is expected to win for a close match.
        assertEquals("Papierkometen (Tmdb:1006)", lookUp("Paper Comets.mkv").toString());
        // The German title is too far from the name: the English search decides
        assertEquals("Harbor of Quiet Lanterns (Tmdb:1001)", lookUp("Lanterns.mkv").toString());

        // The English-only preference is expected to skip the device-language search.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_lang_search_default", Prefs.VAL_LSD_ENGLISH).commit();
        MovieViewModel english = lookUp("Paper Comets.mkv");
        assertEquals("Paper Comets (Tmdb:1006)", english.toString());
        // Runtime is set only on the full record (getMovieInfo with full = true), so "88" shows
        // the full record was fetched after the search.
        assertEquals("88", english.Runtime);
    }
}
