/*
 * Covers local playback against the bound MusicServiceImpl. Tapping browse rows queues and plays
 * tracks, and the footer and a notification follow the playing track. NowPlayingActivity controls
 * play state, seeking, volume, muting, the queue, loop and shuffle, and saving the queue as a
 * playlist. setUp keeps the bound service in local, which tests use to read positions, give audio
 * focus, skip and destroy; every test but the last chooses the local player first. Tracks run
 * 180000 ms on the simulated clock, so playback moves only when the main looper is idled for that
 * time. The last test parses MediaTrackInfo times directly.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.MediaState;
import com.calvaria.android.mediahouselib.MediaTrackInfo;
import com.calvaria.android.mediahouselib.MusicServiceImpl;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Local playback: browse taps, the footer, Now Playing and its queue (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    /**
     * Titles of rows 0 and 1 of Music/Album One.
     */
    static final String FIRST = "01 First Song.mp3";
    static final String SECOND = "02 Second Song.mp3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicServiceImpl local;

    @Before
    public void setUp() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
        // Binding returns the running service instance, used directly in the tests.
        local = TestHost.bind(MusicServiceImpl.class);
    }

    @After
    public void tearDown() {
        // onDestroy writes a dirty queue to the last-played playlist, as the last-played test
        // shows, so the flag is cleared first to keep teardown from writing.
        local.getMusicServiceImplementor().setIsDirty(false);
        local.onDestroy();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The launcher with the stand-in server chosen and the player of the given row (0 local). */
    static void choosePlayer(int row) {
        MediaDeviceActivity devices = Robolectric.buildActivity(MediaDeviceActivity.class).setup().get();
        idle();
        shadowOf((ListView) devices.findViewById(R.id.media_server_list)).performItemClick(0);
        shadowOf((ListView) devices.findViewById(R.id.media_player_list)).performItemClick(row);
        idle();
    }

    /** Browses the folder and taps the given rows (default tap: add to the queue and play). */
    static BrowseContentActivity browseAndTap(String folder, int... rows) {
        Intent intent = new Intent().putExtra("ContainerId", folder);
        BrowseContentActivity browse = Robolectric.buildActivity(BrowseContentActivity.class, intent).setup().get();
        idle();
        GridView grid = (GridView) browse.findViewById(R.id.content_list);
        for (int row : rows) {
            // A null view and id 0 are passed; the click handler works from the position alone.
            grid.performItemClick(null, row, 0);
            idle();
        }
        return browse;
    }

    static NowPlayingActivity nowPlaying() {
        NowPlayingActivity now = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        idle();
        return now;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String click(NowPlayingActivity now, int id) {
        now.findViewById(id).performClick();
        idle();
        // Returns the title playing after the click; throws if nothing is playing.
        return now._musicService.getNowPlaying().Title;
    }

    /**
     * Calls the activity's SeekBar listener in touch order with fromUser true, as a finger drag
     * would, so the value is applied on release.
     */
    static void drag(NowPlayingActivity now, int barId, int value) {
        SeekBar bar = (SeekBar) now.findViewById(barId);
        now.onStartTrackingTouch(bar);
        now.onProgressChanged(bar, value, true);
        now.onStopTrackingTouch(bar);
        idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 100 ms, about 15 s, then the assertion fails.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * onContextItemSelected reads the queue position from the menu info, so this item carries it
     * with a null view and id 0.
     */
    private static RoboMenuItem queueRow(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    private static List<String> rows(long categoryId, Context ctx) {
        List<String> titles = new ArrayList<String>();
        ContentTable ct = new ContentTable(ctx);
        ct.open();
        Cursor c = ct.getAllContentByCategoryId(categoryId);
        // Reads the current row before moving, so the cursor must already sit on its first row
        // when returned; an empty cursor reads nothing.
        for (boolean ok = c.getCount() > 0; ok; ok = c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex(ContentTable.C_TITLE)));
        }
        c.close();
        ct.close();
        return titles;
    }

    @Test
    public void tappedTrackPlaysAndShowsInFooterAndNowPlaying() {
        choosePlayer(0);
        BrowseContentActivity browse = browseAndTap("Music/Album One", 0);

        // The tap added the track to the queue and started it.
        assertTrue(browse._musicService.isPlaying());
        assertEquals(FIRST, browse._musicService.getNowPlaying().Title);
        assertEquals(View.VISIBLE, browse.findViewById(R.id.footer_layout).getVisibility());
        assertEquals(FIRST, text(browse, R.id.footer_title));
        NotificationManager nm = (NotificationManager) browse.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1717 carries the playing title.
        assertEquals(FIRST, String.valueOf(shadowOf(nm).getNotification(1717).extras.getCharSequence(Notification.EXTRA_TITLE)));

        // Tapping the footer opens Now Playing.
        browse.findViewById(R.id.footer_layout).performClick();
        Intent next = shadowOf(browse).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), next.getComponent().getClassName());
        NowPlayingActivity now = Robolectric.buildActivity(NowPlayingActivity.class, next).setup().get();
        idle();
        assertEquals(FIRST, text(now, R.id.musicnp_songtitle));
        // The seek bar spans the track's 180000 ms.
        assertEquals(180000, ((SeekBar) now.findViewById(R.id.seekBar1)).getMax());
    }

    @Test
    public void playPauseStopReplaySeekVolumeAndMute() {
        choosePlayer(0);
        browseAndTap("Music/Album One", 0);
        NowPlayingActivity now = nowPlaying();
        NotificationManager nm = (NotificationManager) now.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first play click pauses, since the track is playing.
        click(now, R.id.musicnp_btn_play);
        assertEquals(MediaState.Paused, now._musicService.getMediaState());
        int pausedAt = local.getCurrentTrackInfo().getCurrentPosition();
        local.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Regaining audio focus while paused does not resume: the position stays put for 5
        // simulated seconds.
        assertEquals(pausedAt, local.getCurrentTrackInfo().getCurrentPosition());
        click(now, R.id.musicnp_btn_play);
        assertEquals(MediaState.Playing, now._musicService.getMediaState());
        click(now, R.id.musicnp_btn_stop);
        assertEquals(MediaState.Stopped, now._musicService.getMediaState());
        // Stop also removes the notification.
        assertNull(shadowOf(nm).getNotification(1717));
        // Play after stop starts the same track again.
        assertEquals(FIRST, click(now, R.id.musicnp_btn_play));
        assertTrue(now._musicService.isPlaying());

        drag(now, R.id.seekBar1, 60000);
        assertEquals(60000, local.getCurrentTrackInfo().getCurrentPosition());

        AudioManager am = (AudioManager) now.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set through the bar; mute sets 0 and tags the button 0, and unmute leaves
        // both the stream and the bar at 5.
        drag(now, R.id.volBar, 7);
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        now.findViewById(R.id.btn_mute).performClick();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, now.findViewById(R.id.btn_mute).getTag());
        now.findViewById(R.id.btn_mute).performClick();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, ((SeekBar) now.findViewById(R.id.volBar)).getProgress());

        // With the service gone, the buttons do nothing
        now.onServiceDisconnected(null);
        for (int id : new int[] {R.id.musicnp_btn_back, R.id.musicnp_btn_play, R.id.musicnp_btn_stop, R.id.musicnp_btn_next, R.id.btn_mute}) {
            now.findViewById(id).performClick();
        }
        assertTrue(local.getMusicServiceImplementor().isPlaying());
    }

    @Test
    public void nextAndBackFollowTheQueueLoopWrapsOrRepeatsAndShuffleStaysInIt() {
        choosePlayer(0);
        // Tapping two rows queues both; the second tap leaves SECOND playing.
        browseAndTap("Music/Album One", 0, 1);
        // A now playing screen that has been left is told nothing more
        ActivityController<NowPlayingActivity> left = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        // This screen is destroyed before the skip, so its title stays SECOND though FIRST now
        // plays.
        left.pause().stop().destroy();
        local.getMusicServiceImplementor().skipBack();
        idle();
        assertEquals(SECOND, text(left.get(), R.id.musicnp_songtitle));
        NowPlayingActivity now = nowPlaying();

        // Back at the first track stays on it and toasts the start of the playlist.
        assertEquals(FIRST, click(now, R.id.musicnp_btn_back));
        assertEquals(FIRST, click(now, R.id.musicnp_btn_back));
        assertEquals(now.getString(R.string.msg_begnningof_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(SECOND, click(now, R.id.musicnp_btn_next));
        // Next at the last track stays on it and toasts the end.
        assertEquals(SECOND, click(now, R.id.musicnp_btn_next));
        assertEquals(now.getString(R.string.msg_endof_playlist), ShadowToast.getTextOfLatestToast());

        // Loop clicks cycle through three states: loop all, loop one, then off.
        now.findViewById(R.id.musicnp_btn_loop).performClick(); // loop on
        // With loop all, next past the end wraps to FIRST and back before the start wraps to
        // SECOND.
        assertEquals(FIRST, click(now, R.id.musicnp_btn_next));
        assertEquals(now.getString(R.string.msg_loop_forward_to_first), ShadowToast.getTextOfLatestToast());
        assertEquals(SECOND, click(now, R.id.musicnp_btn_back));
        assertEquals(now.getString(R.string.msg_loop_back_to_last), ShadowToast.getTextOfLatestToast());
        now.findViewById(R.id.musicnp_btn_loop).performClick(); // loop one
        // With loop one, next keeps the current track.
        assertEquals(SECOND, click(now, R.id.musicnp_btn_next));
        assertEquals(now.getString(R.string.msg_loop_one_active), ShadowToast.getTextOfLatestToast());
        now.findViewById(R.id.musicnp_btn_loop).performClick(); // loop off
        assertTrue(now._musicService.isLoopOff());

        now.findViewById(R.id.musicnp_btn_shuffle).performClick();
        assertTrue(now._musicService.inShuffle());
        // Shuffled next picks only queued tracks and keeps playing.
        for (int i = 0; i < 4; i++) {
            String title = click(now, R.id.musicnp_btn_next);
            assertTrue(title, title.equals(FIRST) || title.equals(SECOND));
            assertTrue(now._musicService.isPlaying());
        }
    }

    @Test
    public void removeRefusesThePlayingTrackAndRemoveAllKeepsIt() {
        choosePlayer(0);
        BrowseContentActivity browse = browseAndTap("Music/Album One", 0, 1);
        // A track from Album Two is added third and plays; skipping back makes SECOND, at queue
        // row 1, the playing track.
        browseAndTap("Music/Album Two", 0);
        browse._musicService.skipBack();
        idle();
        NowPlayingActivity now = nowPlaying();
        ListView queue = (ListView) now.findViewById(R.id.playlist);
        assertEquals(3, queue.getAdapter().getCount());

        // Removing the playing row is refused with a toast and the queue stays at 3.
        now.onContextItemSelected(queueRow(R.id.menu_removefrom_queue, 1));
        assertEquals(now.getString(R.string.msg_nowplaying_no_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(3, now._musicService.getPlayList().size());
        // Row 0 goes, so SECOND moves to the front.
        now.onContextItemSelected(queueRow(R.id.menu_removefrom_queue, 0));
        assertEquals(2, queue.getAdapter().getCount());
        assertEquals(SECOND, now._musicService.getPlayList().get(0).Title);

        // Remove all keeps only the playing track.
        shadowOf(now).clickMenuItem(R.id.media_menu_remove_all);
        assertEquals(1, queue.getAdapter().getCount());
        assertEquals(SECOND, ((ContentViewModel) queue.getAdapter().getItem(0)).Title);
        assertEquals(1, now._musicService.getPlayList().size());
    }

    @Test
    public void saveQueueAsNewOrExistingPlayListRejectsEmptyAndTakenNames() {
        choosePlayer(0);
        browseAndTap("Music/Album One", 0, 1);
        NowPlayingActivity now = nowPlaying();

        shadowOf(now).clickMenuItem(R.id.media_menu_save);
        // Item 0 of the save dialog creates a new playlist and opens the name dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // create new
        idle();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        // An empty name is refused with a toast.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(now.getString(R.string.msg_playlist_name_empty), ShadowToast.getTextOfLatestToast());
        now._inputText.setText("Mine");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(now.getString(R.string.msg_playlist_saved), ShadowToast.getTextOfLatestToast());
        // Saving "Mine" a second time is refused as a taken name.
        now._inputText.setText("Mine");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format(now.getString(R.string.msg_playlist_name_taken), "Mine"),
                ShadowToast.getTextOfLatestToast());

        shadowOf(now).clickMenuItem(R.id.media_menu_save);
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        // Existing playlists follow the create item, so "Mine" is item 1.
        assertEquals("Mine", shadowOf(lists).getItems()[1].toString());
        shadowOf(lists).clickOnItem(1);
        idle();

        CategoryTable cat = new CategoryTable(now);
        cat.open();
        long mine = cat.getIdByName("Mine");
        cat.close();
        // Saving into an existing playlist appends the queue: FIRST, SECOND twice.
        assertEquals("[" + FIRST + ", " + SECOND + ", " + FIRST + ", " + SECOND + "]", rows(mine, now).toString());
    }

    @Test
    public void trackEndPlaysTheNextAndTheLastEndHidesFooterAndNotification() {
        choosePlayer(0);
        BrowseContentActivity browse = browseAndTap("Music/Album One", 0, 1);
        // Skipping back makes FIRST play, so one track end leads to SECOND.
        browse._musicService.skipBack();
        idle();
        NotificationManager nm = (NotificationManager) browse.getSystemService(Context.NOTIFICATION_SERVICE);

        // 181 s passes the end of a 180 s track, so the service moves on to SECOND and keeps
        // playing.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertEquals(SECOND, browse._musicService.getNowPlaying().Title);
        assertTrue(browse._musicService.isPlaying());
        assertEquals(SECOND, text(browse, R.id.footer_title));

        // The end of the last track clears now playing, hides the footer and removes the
        // notification.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertNull(browse._musicService.getNowPlaying());
        assertEquals(View.GONE, browse.findViewById(R.id.footer_layout).getVisibility());
        assertNull(shadowOf(nm).getNotification(1717));
    }

    @Test
    public void destroyedServiceSavesTheDirtyQueueAsLastPlayed() throws Exception {
        choosePlayer(0);
        final BrowseContentActivity browse = browseAndTap("Music/Album One", 0, 1);
        final long lastPlayed = CategoryTable.getPlaylistLastPlayedId(browse);
        // The last-played playlist starts empty.
        assertTrue(rows(lastPlayed, browse).isEmpty());

        local.onDestroy();
        // The write happens after onDestroy returns, so the test polls for both rows.
        waitFor(() -> rows(lastPlayed, browse).size() == 2);
        assertEquals("[" + FIRST + ", " + SECOND + "]", rows(lastPlayed, browse).toString());
    }

    @Test
    public void trackInfoTimesFromPlayerAndRendererValues() {
        MediaTrackInfo renderer = new MediaTrackInfo("0:01:05.500", "0:04:30");
        // "0:01:05.500" is 65 s plus 500 ms, 65500 ms, and "0:04:30" is 270000 ms.
        assertEquals(65500, renderer.getCurrentPosition());
        assertEquals(270000, renderer.getDuration());
        assertEquals("0:01:05", renderer.getTimeElapsed());
        // Elapsed drops the fraction, while remaining is 270000 - 65500 = 204500 ms, 3 min 24.5 s,
        // shown as 0:03:25.
        assertEquals("0:03:25", renderer.getTimeRemaining());

        MediaTrackInfo unknown = new MediaTrackInfo("NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
        // An unparsable value gives position -1, duration 0 and UNKNOWN_TIME remaining.
        assertEquals(-1, unknown.getCurrentPosition());
        assertEquals(0, unknown.getDuration());
        assertEquals(MediaTrackInfo.UNKNOWN_TIME, unknown.getTimeRemaining());
        // 3725000 ms is 1 h 2 min 5 s; a position past the 3600000 ms duration shows 0:00:00
        // remaining, never a negative time.
        assertEquals("1:02:05", new MediaTrackInfo(3725000, 3600000).getTimeElapsed());
        assertEquals("0:00:00", new MediaTrackInfo(3725000, 3600000).getTimeRemaining());
    }
}
