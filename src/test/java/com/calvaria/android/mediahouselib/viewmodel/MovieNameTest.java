/*
 * Checks ContentViewModel.movieName, which turns a file title into search words: dots become
 * spaces, and the extension and filter words are dropped. Preferences are reset before each test
 * so the filter words start from their defaults.
 */
package com.calvaria.android.mediahouselib.viewmodel;

import static org.junit.Assert.assertEquals;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieNameTest {

    @Before
    public void setUp() {
        TestHost.resetPrefs();
    }

    private static String movieName(ContentType type, String title) {
        ContentViewModel cvm = new ContentViewModel();
        cvm.Type = type;
        cvm.Title = title;
        return cvm.movieName();
    }

    @Test
    public void extensionAndFilterWordsAreRemovedAsWholeWords() {
        assertEquals("The Movie 2010", movieName(ContentType.ITEM, "The.Movie.2010.1080p.x264.mkv"));
        assertEquals("Isaac", movieName(ContentType.ITEM, "Isaac [AAC].avi"));
        assertEquals("Film", movieName(ContentType.ITEM, "Film.DD5.1.mkv"));
        assertEquals("Movie 2010", movieName(ContentType.ITEM, "Movie.2010"));
        // Containers keep "mkv" as a word; only items lose the extension.
        assertEquals("Box Set mkv", movieName(ContentType.CONTAINER, "Box.Set.mkv"));

        Prefs.setMovieFilterWords("2010, Director's Cut");
        // New filter words take effect only after initMovieFilterRegex rebuilds the pattern, so
        // 2010 is still kept here.
        assertEquals("Copper Sky 2010", movieName(ContentType.ITEM, "Copper.Sky.2010.mp4")); // cached words
        Prefs.initMovieFilterRegex();
        // Both words are removed once the pattern is rebuilt, including the phrase with an
        // apostrophe, and the dash left between them goes too.
        assertEquals("Copper Sky", movieName(ContentType.ITEM, "Copper.Sky.2010 - Director's Cut.mp4"));
    }
}
