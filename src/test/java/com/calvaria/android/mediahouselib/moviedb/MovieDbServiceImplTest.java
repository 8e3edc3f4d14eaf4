/*
 * Checks MovieDbServiceImpl's retrieval queue: one lookup runs at a time, later ones wait, and the
 * shared Events log records start, progress, queueing, completion, failure and done in order.
 * setUp resets preferences, makes AsyncTask work run inline, initializes the service and waits for
 * isInit before registering the listener. Because only result callbacks wait on the main looper,
 * assertions made before idleMainLooper see the first item started but nothing completed yet.
 */
package com.calvaria.android.mediahouselib.moviedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MovieDbServiceImplTest {

    private final MovieDbTaskTest.Events events = new MovieDbTaskTest.Events();
    private final MovieDbServiceImpl service = new MovieDbServiceImpl();

    @Before
    public void setUp() throws Exception {
        TestHost.resetPrefs();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.initialize(RuntimeEnvironment.getApplication());
        // The wait is capped at 200 × 25 ms, about 5 seconds.
        for (int i = 0; i < 200 && !service.isInit(); i++) {
            Thread.sleep(25); // the shared TMDb client is made on a thread of its own
        }
        service.registerEventListener(events);
    }

    @Test
    public void batchRunsOneAtATimeWithProgressAndEndsDone() {
        ContentViewModel a = MovieDbTaskTest.video("Paper Comets.mkv");
        service.beginMoviesInfoRetrieval(Arrays.asList(a,
                MovieDbTaskTest.video("Comets.avi"), MovieDbTaskTest.video("Sky.mp4")));
        // Before the looper runs, the log is expected to hold the first start with progress 1/1
        // and a queued event for Sky.mp4 only, while OutOf already counts all three items.
        assertEquals("[start Movies/Paper Comets.mkv, 1/1, queued Movies/Sky.mp4]", events.log.toString());
        assertEquals(a, service.getRetrievalStats().ActiveRetrieval);
        assertEquals(3, service.getRetrievalStats().OutOf);

        // Draining the looper finishes the whole batch in this one call; in the log each
        // completion is followed by the next start.
        ShadowLooper.idleMainLooper();
        assertEquals("[start Movies/Paper Comets.mkv, 1/1, queued Movies/Sky.mp4, complete Movies/Paper Comets.mkv,"
                + " start Movies/Comets.avi, 2/3, complete Movies/Comets.avi, start Movies/Sky.mp4, 3/3,"
                + " complete Movies/Sky.mp4, done]", events.log.toString());
        assertNull(service.getRetrievalStats().ActiveRetrieval);
        assertEquals(1, service.getRetrievalStats().On);

        // An invalid or missing item fails alone beside the running one
        events.log.clear();
        ContentViewModel bad = new ContentViewModel();
        bad.Id = "Movies/bad";
        service.beginMovieInfoRetrieval(a);
        service.beginMoviesInfoRetrieval(Arrays.asList(bad, MovieDbTaskTest.video("Sky.mp4")));
        assertEquals(a, service.getRetrievalStats().ActiveRetrieval);
        ShadowLooper.idleMainLooper();
        // bad has no Type or MovieInfo; it is expected to fail at once with -10 while the running
        // lookup goes on, and Sky.mp4 then runs with progress 3/3.
        assertEquals("[start Movies/Paper Comets.mkv, 1/1, failure Movies/bad -10, queued Movies/Sky.mp4,"
                + " complete Movies/Paper Comets.mkv, start Movies/Sky.mp4, 3/3, complete Movies/Sky.mp4, done]",
                events.log.toString());
        // A null listener and a null item are expected not to throw or change the stats.
        service.registerEventListener(null);
        service.beginMovieInfoRetrieval(null);
        assertEquals(1, service.getRetrievalStats().On);
    }

    @Test
    public void cancelDropsTheQueueAndTheActiveResult() {
        service.beginMovieInfoRetrieval(MovieDbTaskTest.video("Paper Comets.mkv"));
        service.beginMovieInfoRetrieval(MovieDbTaskTest.video("Comets.avi"));
        assertTrue(events.log.contains("queued Movies/Comets.avi"));
        events.log.clear();

        // With one lookup running and one queued, cancelling is expected to log only done, with no
        // completion or cancel events, and OutOf still reads 1.
        service.cancelMovieInfoRetrievals();
        ShadowLooper.idleMainLooper();
        assertEquals("[done]", events.log.toString());
        assertEquals(1, service.getRetrievalStats().OutOf);
    }
}
