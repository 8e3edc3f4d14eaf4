/*
 * Each test starts on a new database, created as the table classes first open it after
 * TestHost.services(). The tests cover category names and the system play list under Music, a
 * content row's round trip and moves between categories, and movie rows grouped by source and
 * provider.
 */
package com.calvaria.android.mediahouselib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.MovieInfoProvider;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.CategoryViewModel;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The table rules the favourites, play lists and movie sources rest on, on a new database. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.services();
    }

    @Test
    public void playListNamesAreUniqueAndLastPlayedIsTheSystemListUnderMusic() {
        // The first subcategory under Music is expected to be the last-played list, marked as a
        // system category.
        int music = CategoryTable.getMusicCategoryId(ctx);
        CategoryTable cat = new CategoryTable(ctx);
        cat.open();
        Cursor c = cat.getAllSubCategories(music);
        c.moveToFirst();
        CategoryViewModel lastPlayed = new CategoryViewModel(c, ctx, true);
        c.close();
        assertEquals(CategoryTable.getPlaylistLastPlayedId(ctx), lastPlayed.Id);
        assertTrue(lastPlayed.isSystem());

        // A name already in use is refused with -1, so category names stay unique.
        assertEquals(-1, cat.createCategory(CategoryTable.PL_LAST_PLAYED, "Music", music));
        long rock = cat.createCategory("Rock", "Music", music);
        // Renaming fails when the old name is absent; after a rename, the old name no longer
        // resolves, and getIdByName gives -1.
        assertFalse(cat.updateName("Pop", "Jazz"));
        assertTrue(cat.updateName("Rock", "Jazz"));
        assertEquals(-1, cat.getIdByName("Rock"));
        c = cat.getById(rock);
        CategoryViewModel jazz = new CategoryViewModel(c, ctx, false);
        c.close();
        // The renamed row keeps its parent and its id and is not a system category.
        assertEquals("Jazz " + music + " false", jazz.Name + " " + jazz.ParentId + " " + jazz.isSystem());
        c = cat.getAllSubCategories(music);
        // Two subcategories remain under Music: last played and the renamed list.
        assertEquals(2, c.getCount());
        c.close();
        cat.close();
    }

    @Test
    public void contentRowKeepsEveryColumnAndMovesBetweenCategories() {
        ContentViewModel cvm = new ContentViewModel();
        // The apostrophes in Id and Path check that such values round-trip intact.
        cvm.Id = "Music/Bob's Album/Song.mp3";
        cvm.Title = "Song.mp3";
        cvm.Subtitle = "Bob";
        cvm.ClassName = ContentViewModel.CLASS_AUDIO_ITEM + ".musicTrack";
        cvm.Type = ContentType.ITEM;
        cvm.ServerName = "Server";
        cvm.Path = "Music/Bob's Album";
        cvm.DeviceUdn = "uuid:server";
        cvm.ResourceUri = "file:/music/Song.mp3";
        cvm.ArtworkUri = "file:/music/cover.jpg";
        cvm.MimeType_2 = "audio/mpeg";
        cvm.CategoryId = 6;
        ContentTable ct = new ContentTable(ctx);
        ct.open();
        // createContent returns the new row id, which the read-back row carries as DbId.
        long id = ct.createContent(cvm);

        Cursor c = ct.getContentByCatCon(6, cvm.Id);
        c.moveToFirst();
        ContentViewModel back = new ContentViewModel(c);
        c.close();
        assertEquals(id, back.DbId);
        assertEquals(cvm.toString(), back.toString());
        // isAudioItemOrDerivative is true here because ClassName extends CLASS_AUDIO_ITEM with a
        // suffix.
        assertEquals("Bob|Server|Music/Bob's Album|uuid:server|file:/music/Song.mp3|file:/music/cover.jpg|audio/mpeg|6|true",
                String.join("|", back.Subtitle, back.ServerName, back.Path, back.DeviceUdn, back.ResourceUri,
                        back.ArtworkUri, back.MimeType_2, String.valueOf(back.CategoryId),
                        String.valueOf(back.isAudioItemOrDerivative())));

        // The first move reports rows changed; the second finds none left in category 6 and
        // returns false.
        assertTrue(ct.updateCategory(6, 7));
        assertFalse(ct.updateCategory(6, 7));
        c = ct.getAllContentByCategoryId(7);
        assertEquals(1, c.getCount());
        c.close();
        // Returns the number of rows deleted, here the one row moved.
        assertEquals(1, ct.deleteAllByCategoryId(7));
        cvm.Title = null;
        // A row without a title is refused with -1.
        assertEquals(-1, ct.createContent(cvm));
        ct.close();
    }

    @Test
    public void moviesOfASourceAreKeyedByContainerAndCountedByProvider() {
        ContentViewModel item = new ContentViewModel();
        item.Id = "Movies/Copper.Sky.2010.mp4";
        item.Title = "Copper.Sky.2010.mp4";
        item.Type = ContentType.ITEM;
        MovieViewModel local = new MovieViewModel(item);
        local.SourceId = 5;
        // The second movie shares source 5 but gets its own container id, so the map keeps both.
        MovieViewModel online = new MovieViewModel(item);
        online.SourceId = 5;
        online.ContainerId = "Movies/Paper Comets.mkv";
        online.ProviderType = MovieInfoProvider.Tmdb;
        online.Genre = "Drama, Comedy";
        MovieTable.saveMovieinDb(local, ctx);
        MovieTable.saveMovieinDb(online, ctx);

        Map<String, MovieViewModel> movies = MovieTable.getAllBySourceId(5, ctx);
        // The name comes from the item title: "Copper.Sky.2010.mp4" loses its extension and its
        // dots become spaces.
        assertEquals("Copper Sky 2010", movies.get("Movies/Copper.Sky.2010.mp4").Name);
        assertEquals("Drama, Comedy", movies.get("Movies/Paper Comets.mkv").Genre);
        // Only the online movie was given Tmdb, so the count by that provider's key is 1.
        assertEquals(1, MovieTable.getCountByProviderType(MovieInfoProvider.Tmdb.getKey(), ctx));
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        // After deleting by source, the map for source 5 is empty.
        assertTrue(mt.deleteAllBySourceId(5));
        mt.close();
        assertTrue(MovieTable.getAllBySourceId(5, ctx).isEmpty());
    }
}
