/*
 * Checks remote playback through the bound music service against the renderer singleton, driving
 * the browse and now-playing screens with helpers shared from NowPlayingActivityTest. Each test
 * starts from a fresh sample library, running services, Wi-Fi on, a bound remote service and
 * player 1 chosen. It then asserts on the renderer's URI, metadata, transport state, position,
 * volume and mute. Later tests cover a failed seek reaching a toast, automatic advance when the
 * position stalls or a track ends, a Stop from another controller that is only acted on once a
 * preference allows it, and video and photos pushed to the renderer.
 */
package com.calvaria.android.mediahouselib.activity;

import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.FIRST;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.SECOND;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.browseAndTap;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.choosePlayer;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.click;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.drag;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.idle;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.nowPlaying;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.text;
import static com.calvaria.android.mediahouselib.activity.NowPlayingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import com.calvaria.android.mediahouselib.MediaState;
import com.calvaria.android.mediahouselib.MusicServiceRemoteImpl;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.standin.StandInMediaRenderer;
import org.teleal.cling.support.model.TransportState;

/**
 * Remote playback on the stand-in renderer (issue 6). The renderer's clock is Robolectric's, so it
 * stands still unless a test advances it; the service's seeker polls in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingRemoteTest {

    /**
     * Gives each test its own root for the sample library built in setUp, so tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bound in setUp and destroyed in tearDown; tests compare each activity's _musicService with
     * its implementor to prove they share one instance.
     */
    private MusicServiceRemoteImpl remote;

    @Before
    public void setUp() throws Exception {
        // The sample library is written before services start, so they find it when they begin.
        TestHost.sampleFolder(tmp.getRoot());
        TestHost.services();
        TestHost.wifi(true);
        remote = TestHost.bind(MusicServiceRemoteImpl.class);
        // Picks player 1 before any browsing, so every test's playback goes to the renderer that
        // the assertions read.
        choosePlayer(1);
    }

    @After
    public void tearDown() {
        // Clears the implementor's dirty flag while it is still live, and only then destroys the
        // service.
        remote.getMusicServiceImplementor().setIsDirty(false);
        remote.onDestroy();
    }

    /**
     * Returns the process-wide renderer, so whatever a test played through the app is what these
     * assertions read.
     */
    private static StandInMediaRenderer renderer() {
        return StandInMediaRenderer.getInstance();
    }

    /**
     * Keeps the last path segment and turns only %20 back into spaces; for example
     * ".../Album%20One/02%20Second%20Song.mp3" gives "02 Second Song.mp3". With no slash,
     * lastIndexOf is -1 and the whole URI comes back.
     */
    private static String playing() {
        String uri = renderer().getCurrentURI();
        return uri.substring(uri.lastIndexOf('/') + 1).replace("%20", " ");
    }

    @Test
    public void tappedTrackPlaysOnTheChosenRenderer() {
        BrowseContentActivity browse = browseAndTap("Music/Album One", 0);

        // Identity, not equality: the screen and the bound remote must hold the same service
        // object.
        assertTrue(browse._musicService == remote.getMusicServiceImplementor());
        assertEquals(browse._musicService.getNowPlaying().ResourceUri, renderer().getCurrentURI());
        assertTrue(renderer().getCurrentURIMetaData().contains("<dc:title>" + FIRST + "</dc:title>"));
        assertEquals(TransportState.PLAYING, renderer().getTransportState());
        assertEquals(FIRST, text(browse, R.id.footer_title));

        NowPlayingActivity now = nowPlaying();
        assertEquals(FIRST, text(now, R.id.musicnp_songtitle));
        // The bar counts milliseconds, so 300000 is a five-minute first track.
        assertEquals(300000, ((SeekBar) now.findViewById(R.id.seekBar1)).getMax());
    }

    @Test
    public void controlsChangeTheRendererState() {
        // Taps items 0 and 1 so the queue holds both tracks, which back and next then move
        // between.
        browseAndTap("Music/Album One", 0, 1);
        NowPlayingActivity now = nowPlaying();

        // The play button toggles, going from playing to paused and from paused or stopped to
        // playing, and the service's MediaState follows the renderer.
        click(now, R.id.musicnp_btn_play);
        assertEquals(TransportState.PAUSED_PLAYBACK, renderer().getTransportState());
        assertEquals(MediaState.Paused, now._musicService.getMediaState());
        click(now, R.id.musicnp_btn_play);
        assertEquals(TransportState.PLAYING, renderer().getTransportState());
        click(now, R.id.musicnp_btn_stop);
        assertEquals(TransportState.STOPPED, renderer().getTransportState());
        assertEquals(MediaState.Stopped, now._musicService.getMediaState());
        click(now, R.id.musicnp_btn_play);
        assertEquals(TransportState.PLAYING, renderer().getTransportState());

        // click returns the title shown afterwards; playing() confirms the renderer really loaded
        // that track.
        assertEquals(FIRST, click(now, R.id.musicnp_btn_back));
        assertEquals(FIRST, playing());
        assertEquals(SECOND, click(now, R.id.musicnp_btn_next));
        assertEquals(SECOND, playing());
        // Bar milliseconds become renderer seconds: 60000 ms lands at 60 s.
        drag(now, R.id.seekBar1, 60000);
        assertEquals(60, renderer().getPositionSeconds());
    }

    @Test
    public void volumeAndMuteRoundTrip() {
        browseAndTap("Music/Album One", 0);
        NowPlayingActivity now = nowPlaying();
        SeekBar volume = (SeekBar) now.findViewById(R.id.volBar);
        // Volume runs from 0 to 100 and starts at 50; the renderer takes the bar's value
        // unchanged, so 70 stays 70.
        assertEquals(100, volume.getMax());
        assertEquals(50, volume.getProgress());

        drag(now, R.id.volBar, 70);
        assertEquals(70, renderer().getVolume());
        assertEquals(70, volume.getProgress());
        // The click's work is posted, so idle() must run before the renderer is read; the button's
        // tag is 0 while muted and 1 while unmuted.
        now.findViewById(R.id.btn_mute).performClick();
        idle();
        assertTrue(renderer().isMute());
        assertEquals(0, now.findViewById(R.id.btn_mute).getTag());
        now.findViewById(R.id.btn_mute).performClick();
        idle();
        assertEquals(false, renderer().isMute());
        assertEquals(1, now.findViewById(R.id.btn_mute).getTag());
    }

    @Test
    public void failedActionReachesOnFailWithItsMessage() {
        browseAndTap("Music/Album One", 0);
        NowPlayingActivity now = nowPlaying();

        // 400000 ms lies past the 300000 ms track, so the renderer refuses the seek; the toast
        // shows the target as 0:06:40, which is 400 s.
        now._musicService.seekTo(400000);
        idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Seek failed on the media player: ") && toast.contains("0:06:40"));
    }

    @Test
    public void stalledOrStoppedRendererMovesToTheNextTrackUntilTheQueueEnds() throws Exception {
        // Queues both tracks, then skipBack returns to the first one so that a next track exists.
        BrowseContentActivity browse = browseAndTap("Music/Album One", 0, 1);
        browse._musicService.skipBack();
        idle();
        final NowPlayingActivity now = nowPlaying();
        assertEquals(FIRST, playing());

        // The clock stands still after the seek: the position no longer moves
        drag(now, R.id.seekBar1, 60000);
        // With the position frozen at 60 s, the service's real-time poll sees a stall and
        // advances, so waitFor polls instead of idling the looper.
        waitFor(() -> SECOND.equals(playing()));
        assertEquals(SECOND, text(now, R.id.musicnp_songtitle));

        // The track plays to its end and the renderer stops by itself
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        assertEquals(TransportState.STOPPED, renderer().getTransportState());
        waitFor(() -> now.isFinishing());
        assertNull(now._musicService.getNowPlaying());
    }

    @Test
    public void stopSentByAnotherControllerMovesOnOnlyWithNextTrackOnStop() throws Exception {
        browseAndTap("Music/Album One", 0, 1)._musicService.skipBack();
        idle();
        // Looks up AVTransport and invokes Stop directly on the renderer, bypassing the app just
        // as another controller would.
        RemoteService avt = renderer().getDevice().findService(new UDAServiceType("AVTransport"));
        renderer().execute(new ActionInvocation<>(avt.getAction("Stop")));

        // Past the settle time and a few polls: the queue stays where it is
        Thread.sleep(7000);
        // Flushes anything the poll posted to the main looper during the real-time wait, before
        // checking that nothing advanced.
        idle();
        assertEquals(FIRST, playing());
        assertEquals(TransportState.STOPPED, renderer().getTransportState());

        // commit() writes synchronously, so the next poll sees the flag, treats the still-stopped
        // renderer as a finished track and moves to SECOND.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_handle_stop_event", true).commit();
        waitFor(() -> SECOND.equals(playing()));
    }

    @Test
    public void videoPlaysOnTheRendererAndTheViewerPushesEachShownPhoto() {
        browseAndTap("Movies", 0);
        assertEquals("Copper.Sky.2010.mp4", playing());
        assertEquals(TransportState.PLAYING, renderer().getTransportState());

        // Robolectric records the viewer intent instead of launching it, so the pager is built
        // from the captured intent.
        BrowseContentActivity photos = browseAndTap("Photos", 0);
        Intent viewer = shadowOf(photos).getNextStartedActivity();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, viewer).setup().get();
        idle();
        assertEquals("Beach.jpg", playing());
        ((ViewPager) pager.findViewById(R.id.image_pager)).setCurrentItem(1);
        idle();
        assertEquals("Forest.png", playing());
    }
}
