/*
 * Tests favorites end to end. A folder is added from the browse context menu, added twice but
 * stored once, listed on the favorites screen reached through the navigation drawer, and removed
 * there. After removal, a second favorites screen drops the entry on resume, and a new screen
 * opened with nothing left shows dialog 3. setUp serves the sample folder, binds the services and
 * turns Wi-Fi on before any screen is built.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesContentActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
    }

    @Test
    public void browsedFolderAddedToFavoritesIsListedOnceAndRemoved() {
        BrowseContentActivity browseScreen = TestHost.browse("0");
        GridView browse = (GridView) browseScreen.findViewById(R.id.content_list);
        // A title of 0 picks no entry and just returns the titles; before any add, the Music row
        // has no "Remove from favorites".
        assertFalse(TestHost.contextMenu(browse, 1, 0).contains("Remove from favorites"));
        TestHost.contextMenu(browse, 1, R.string.mi_addtofav);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // A second add of the same folder toasts instead of adding again.
        TestHost.contextMenu(browse, 1, R.string.mi_addtofav);
        assertEquals("Already in your favorites", ShadowToast.getTextOfLatestToast());

        // Selecting the drawer's favorites item starts the favorites screen, whose intent is then
        // built into an activity.
        browseScreen.onNavigationItemSelected(browseScreen.mNavigationView.getMenu().findItem(R.id.nav_favorites));
        FavoritesContentActivity favorites = Robolectric.buildActivity(FavoritesContentActivity.class,
                shadowOf(browseScreen).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) favorites.findViewById(R.id.content_list);
        // Only one row, though the folder was added twice.
        assertEquals(1, grid.getAdapter().getCount());
        ContentViewModel music = (ContentViewModel) grid.getAdapter().getItem(0);
        // The row keeps the server name it was added from, along with the model's own text.
        assertEquals("Music [Music] CONTAINER Stand-in Media Server", music + " " + music.ServerName);

        // This second screen is built before the removal, to show that it reloads its list when it
        // resumes.
        ActivityController<FavoritesContentActivity> below = Robolectric.buildActivity(FavoritesContentActivity.class).setup();
        TestHost.contextMenu(grid, 0, R.string.mi_removefromfav);
        assertEquals(0, grid.getAdapter().getCount());
        below.pause().resume();
        assertEquals(0, below.get()._contentListAdapter.getCount());
        // With no favorites left, the screen shows the no-favorites dialog.
        favorites = Robolectric.buildActivity(FavoritesContentActivity.class).setup().get();
        assertEquals(Integer.valueOf(3), shadowOf(favorites).getLastShownDialogId());
    }
}
