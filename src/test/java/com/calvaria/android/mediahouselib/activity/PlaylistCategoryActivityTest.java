/*
 * Walks a play list through its whole life on the list screens. Two queued tracks are saved from
 * the now-playing menu as a new list, which is then opened and trimmed, renamed (including a
 * refused reserved name), moved into a new list and into an existing one, played and deleted.
 * Small helpers read the visible grid titles, answer the latest list or name dialog, and count the
 * rows in the content table. The last check shows deletion leaves no content rows.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.db.ContentTable;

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
public class PlaylistCategoryActivityTest {

    /**
     * Holds the sample library for one test and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
    }

    /**
     * Reads only the children currently laid out in the grid, not the adapter, so it shows what
     * the user would see.
     */
    private static List<String> rows(GridView grid) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /** Picks entry item of the list dialog on top. */
    private static void chooseInDialog(int item) {
        // Looper idling is needed because the dialog's choice is handled by posted work.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    /** Types name into the name dialog (5) on top and presses OK. */
    private static void enterName(BaseDialogActivity activity, String name) {
        // Sets the activity's input field that the dialog shows, so OK reads the typed name.
        activity._inputText.setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts content rows across every list, opening and closing both the table and the cursor on
     * each call.
     */
    private static int contentRows(Activity ctx) {
        ContentTable ct = new ContentTable(ctx);
        ct.open();
        Cursor c = ct.fetchAllContent();
        int n = c.getCount();
        c.close();
        ct.close();
        return n;
    }

    @Test
    public void queueSavedAsPlayListIsOpenedRenamedMovedPlayedAndDeleted() {
        BrowseContentActivity browseScreen = TestHost.browse("Music/Album One");
        GridView browse = (GridView) browseScreen.findViewById(R.id.content_list);
        // Adds the first two album tracks to the queue through the context menu.
        TestHost.contextMenu(browse, 0, R.string.mi_just_add);
        TestHost.contextMenu(browse, 1, R.string.mi_just_add);
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        // The save menu opens a list dialog; its entry 0 creates a new play list.
        shadowOf(nowPlaying).clickMenuItem(R.id.media_menu_save);
        chooseInDialog(0); // Create new play list
        enterName(nowPlaying, "Rock");
        assertEquals("Play list saved.", ShadowToast.getTextOfLatestToast());

        browseScreen.onNavigationItemSelected(browseScreen.mNavigationView.getMenu().findItem(R.id.nav_playlists));
        PlaylistCategoryActivity lists = Robolectric.buildActivity(PlaylistCategoryActivity.class,
                shadowOf(browseScreen).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) lists.findViewById(R.id.content_list);
        // The reserved Last Played list always appears first, ahead of user lists.
        assertEquals("[Last Played (system reserved), Rock]", rows(grid).toString());
        // With a menu id of 0 the helper only returns the titles; the reserved list offers only
        // these two actions.
        assertEquals("[Play all, Move to another play list]", TestHost.contextMenu(grid, 0, 0).toString());

        // Open Rock and remove its first track.
        shadowOf(grid).performItemClick(1);
        PlaylistContentActivity rock = Robolectric.buildActivity(PlaylistContentActivity.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Rock-Play list", rock.getSupportActionBar().getTitle());
        GridView tracks = (GridView) rock.findViewById(R.id.content_list);
        assertEquals(2, tracks.getAdapter().getCount());
        TestHost.contextMenu(tracks, 0, R.string.mi_removefrom_playlist);
        // Only the second track is left after the first is removed.
        assertEquals("[02 Second Song.mp3]", rows(tracks).toString());

        TestHost.contextMenu(grid, 1, R.string.mi_rename_playlist);
        // The reserved name is refused with a toast and row 1 keeps its name, so a second rename
        // is needed.
        enterName(lists, "Last Played");
        assertEquals("The name Last Played is already taken.", ShadowToast.getTextOfLatestToast());
        TestHost.contextMenu(grid, 1, R.string.mi_rename_playlist);
        enterName(lists, "Jazz");
        assertEquals("[Last Played (system reserved), Jazz]", rows(grid).toString());

        // Moving into a new play list takes the content along and drops the old list.
        TestHost.contextMenu(grid, 1, R.string.mi_move_playlist);
        // Entry 0 of the target dialog creates a new list, here named Blues.
        chooseInDialog(0);
        enterName(lists, "Blues");
        assertEquals("[Last Played (system reserved), Blues]", rows(grid).toString());
        // A system list moved into an existing one is kept.
        TestHost.contextMenu(grid, 0, R.string.mi_move_playlist);
        // Entry 1 picks the existing Blues list; the reserved list stays because system lists are
        // never dropped by a move.
        chooseInDialog(1);
        assertEquals("[Last Played (system reserved), Blues]", rows(grid).toString());

        // Clears the queue first, so afterwards it holds only what play all added: the single
        // remaining track, shown as title, path and kind.
        lists._musicService.clearPlaylist();
        TestHost.contextMenu(grid, 1, R.string.mi_playall_playlist);
        assertEquals("[02 Second Song.mp3 [Music/Album One/02 Second Song.mp3] ITEM]",
                lists._musicService.getPlayList().toString());

        TestHost.contextMenu(grid, 1, R.string.mi_delete_playlist);
        assertEquals("[Last Played (system reserved)]", rows(grid).toString());
        // Zero rows after deleting Blues shows that its track is gone and that the reserved list
        // holds none.
        assertEquals(0, contentRows(lists));
    }
}
