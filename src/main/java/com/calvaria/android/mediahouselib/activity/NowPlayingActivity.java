/*
 * Shows the track the music service is playing together with its queue, and lets the user control
 * playback, volume, shuffle, loop and seeking, and save the queue as a playlist. The activity
 * binds to a local or remote music service. Once onServiceConnected delivers it, updateUi
 * registers the activity as the service's event listener and copies the queue and now-playing
 * state into the views; changes after that arrive through the IMusicServiceEvents callbacks. The
 * seek and volume bars record user drags and send a seek or volume change only when the drag ends.
 * The now-playing pane and the queue pane share one container and are swapped by a two-half 3D
 * rotation, after which the options menu is rebuilt to match the visible pane.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvaria.android.mediahouselib.Category;
import com.calvaria.android.mediahouselib.Constants;
import com.calvaria.android.mediahouselib.IMusicService;
import com.calvaria.android.mediahouselib.IMusicServiceEvents;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.MediaTrackInfo;
import com.calvaria.android.mediahouselib.MusicServiceImpl;
import com.calvaria.android.mediahouselib.MusicServiceRemoteImpl;
import com.calvaria.android.mediahouselib.PlayListAdapter;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.ui.Rotate3dAnimation;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.utils.ImageUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.CategoryViewModel;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.tmdb.MovieDbException;
import com.calvaria.android.tmdb.TheMovieDb;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.teleal.cling.model.ModelUtil;

/**
 * This class is responsible to display all the information around the playlist
 * and the currently playing track.
 */
public class NowPlayingActivity extends NavigationDrawerActivity
        implements IMusicServiceEvents, ServiceConnection,
        SeekBar.OnSeekBarChangeListener {
    private final Logger _log = Logger.getLogger(NowPlayingActivity.class
            .getSimpleName());

    /**
     * Seek bar max is set from the track duration and volume bar max from the service's maximum
     * volume; both use this activity as their change listener.
     */
    private SeekBar _seekBar, _volBar;
    private PlayListAdapter _playListAdapter;
    private ImageButton _btnPlay, _btnShuffle, _btnLoop, _btnMute;
    private ListView _playListView;

    /**
     * Last seek position dragged by the user; -1 means there is nothing to send when the drag
     * ends. It is reset on each touch start.
     */
    private int _seekProgress = -1;
    /**
     * Last volume level dragged by the user, with the same -1 rule as _seekProgress.
     */
    private int _volLevel = -1;

    private ImageView _songImage;
    private TextView _songTitle, _songSubtitle, _timeElapsed, _timeRemaining,
            _albumTitle;
    /**
     * Null until onServiceConnected receives the music service binder, and null again after
     * onServiceDisconnected; the button handlers check it before calling.
     */
    protected IMusicService _musicService;
    /**
     * Built once in initializeUi: memory caching is always on, disk caching only when the album
     * art preference is set.
     */
    private DisplayImageOptions _options;

    /**
     * Rotated as a whole by applyRotation and SwapViews when switching panes.
     */
    private ViewGroup _frmContainer;
    /**
     * The visibility of this container decides which pane is showing and which options menu
     * onCreateOptionsMenu inflates.
     */
    private ViewGroup _nowPlayingContainer;
    private ViewGroup _playListContainer;
    private ViewGroup _nowplaying_layout;
    /**
     * Looked up by the same id as _playListContainer, so both fields refer to the same view; its
     * background is recolored from the album art or reset.
     */
    private ViewGroup _queue_layout;

    /**
     * Keeps current now playing DO to compare input to do less work
     */
    private ContentViewModel _currentNowPlaying;
    /**
     * Latest track info from onSeekProgress; potentialSeekTime scales drag previews with it. It is
     * cleared on resume until the next progress event arrives.
     */
    private MediaTrackInfo _lastMTI;

    /*
     * (non-Javadoc)
     * @see com.calvaria.android.mediahouselib.activity.NavigationDrawerActivity#onCreate
     * (android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The overlay theme is set before super.onCreate so that it is in place when the base
        // class builds its window.
        setTheme(R.style.AppTheme_NoActionBar_Overlay);

        super.onCreate(savedInstanceState);
        super.onMyCreate();

        _log.info("onCreate...");
        // Inflates the layout and wires every control; this must run before
        // registerForContextMenu, which needs _playListView.
        initializeUi();

        // we are starting fresh so lets make sure it is screen is not dirty
        cleanupUi();

        // Register context menu
        registerForContextMenu(_playListView);

        // hook music service to this activity
        if (SharedApiActivity.inRemotePlay()) {
            // The activity is its own ServiceConnection, so the music service arrives later in
            // onServiceConnected and nothing here uses _musicService yet.
            bindService(new Intent(this, MusicServiceRemoteImpl.class), this,
                    Context.BIND_AUTO_CREATE);
        } else {
            bindService(new Intent(this, MusicServiceImpl.class), this,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        _log.info("onResume, update footer...");
        super.onResume();
        // Re-registers as the event listener and refreshes the views from the service state; with
        // no service yet it only calls cleanupUi, and onServiceConnected repeats the refresh
        // later.
        updateUi();
        // Dropping the stored track info means potentialSeekTime shows no preview until a fresh
        // onSeekProgress arrives.
        _lastMTI = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service stops calling into this screen while it is paused; onResume registers it
        // again through updateUi.
        if (_musicService != null)
            _musicService.registerEventListener(null);
    }

    @Override
    protected void onDestroy() {
        // retain value
        boolean temp = _isBound;
        super.onDestroy();
        _log.info("onDestroy, cleanup music service...");
        // The base flag was read before super.onDestroy ran; the music service is unbound only
        // when that saved value is false and a music service was connected.
        if (!temp) {
            if (_musicService != null) {
                unbindService(this);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.calvaria.android.mediahouselib.activity.NavigationDrawerActivity#onCreateOptionsMenu
     * (android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Showing the queue hides the now-playing container, so GONE here means the queue is
        // visible; SwapViews calls invalidateOptionsMenu, so this runs again after each flip.
        if (_nowPlayingContainer.getVisibility() == View.GONE) {
            inflater.inflate(R.menu.queue_options_menu, menu);
            setTitle(R.string.np_queue);
        } else {
            inflater.inflate(R.menu.mediaplayer_menu, menu);
            setTitle(R.string.now_playing);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // The cast and the item lookup sit inside the try, so a missing or unexpected menu
            // info is logged instead of breaking the menu.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ContentViewModel cvm = _playListAdapter.getItem(info.position);
            menu.setHeaderTitle(cvm.Title);

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.queue_context_menu, menu);
        } catch (Exception e) {
            _log.error(
                    String.format("Failed onCreateContextMenu: %s",
                            e.getMessage()), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.calvaria.android.mediahouselib.activity.NavigationDrawerActivity#onOptionsItemSelected
     * (android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        // A negative position flips to the now-playing pane and a positive one to the queue; both
        // start with a 0 to 45 degree half-turn.
        if (id == R.id.media_menu_now_playing) {
            applyRotation(-1, 0f, 45f);
        } else if (id == R.id.media_menu_save) {
            onOptionSaveAsPlaylist();
        } else if (id == R.id.media_menu_queue) {
            applyRotation(1, 0f, 45f);
        } else if (id == R.id.media_menu_remove_all) {
            onOptionRemoveAll();
        } else if (id == R.id.media_menu_color) {
            Intent i = new Intent(getApplicationContext(),
                    PrefsColorActivity.class);
            startActivity(i);
        } else if (id == R.id.media_menu_equalizer) {
            onOptionEqualizer();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Saving needs a connected service and a non-empty queue; otherwise it only logs an error.
     */
    private void onOptionSaveAsPlaylist() {
        if (_musicService == null) {
            _log.error("No music service how can we save play list...");
        } else {
            List<ContentViewModel> cvms = _musicService.getPlayList();

            if (cvms == null || cvms.size() == 0) {
                _log.error("Play list cache is empty. Nothing to save...");
            } else {
                // Names are loaded before the dialog is shown because the list dialog's click
                // listener indexes into _playListNames.
                fillPlayListNames();
                // play list names dialog
                removeDialog(DIALOG_PLAYLIST);
                // removeDialog above drops any cached instance, so showDialog builds the dialog
                // again from the freshly filled names.
                showDialog(DIALOG_PLAYLIST);
            }
        }
    }

    /**
     * Empties both the on-screen adapter and the service queue, then puts the current track back
     * so the queue keeps the playing item.
     */
    private void onOptionRemoveAll() {

        if (_musicService != null) {
            _playListAdapter.clear();
            _musicService.clearPlaylist();

            // set at least now playing
            ContentViewModel cvm = _musicService.getNowPlaying();
            if (cvm != null) {
                _musicService.addToPlaylist(cvm);
                _playListAdapter.add(cvm);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The position comes from the long-pressed row, so it indexes the same adapter item whose
        // title became the context menu header.
        ContentViewModel cvm = _playListAdapter.getItem(info.position);

        int id = item.getItemId();
        if (id == R.id.menu_removefrom_queue) {
            ret = onContextRemove(cvm);
        } else {
            _log.info("menu not found");
            ret = false;
        }
        return ret;
    }

    /**
     * Returns false only when there is neither a service nor an adapter; refusing to remove the
     * current track still returns true, so the menu counts as handled.
     */
    private boolean onContextRemove(ContentViewModel cvm) {
        boolean ret = true;
        if (_musicService == null) {
            if (_playListAdapter != null) {
                _playListAdapter.remove(cvm);
            } else {
                ret = false;
            }
        } else {
            ContentViewModel np = _musicService.getNowPlaying();
            // Comparison is by Id, so the current track is protected even when the row holds a
            // different object with the same Id.
            if ((np != null) && cvm.Id.equals(np.Id)) {

                UiUtil.showToast(this, R.string.msg_nowplaying_no_remove);
            } else {
                // The adapter is updated after the service so both stop showing the removed item.
                _musicService.removeFromPlaylist(cvm);
                if (_playListAdapter != null) {
                    _playListAdapter.remove(cvm);
                }
            }
        }
        return ret;
    }

    /**
     * The equalizer is only offered for local playback; a false result or an exception from
     * openEqualizer both show the unsupported message.
     */
    private void onOptionEqualizer() {

        if (SharedApiActivity.inRemotePlay()) {
            UiUtil.showToast(this, R.string.msg_noremote_equalizer);
        } else {
            if (_musicService != null) {
                try {
                    if (!_musicService.openEqualizer(this)) {
                        UiUtil.showToast(this, R.string.msg_nosupport_equalizer);
                    }
                } catch (Exception ex) {
                    _log.warn(ex.getMessage(), ex);
                    UiUtil.showToast(this, R.string.msg_nosupport_equalizer);
                }
            }
        }
    }

    // In landscape the remaining time is only shown on screens larger than normal
    protected boolean showSeekRemainingTime() {
        Configuration con = getResources().getConfiguration();
        // Masking screenLayout leaves the size class: a landscape screen reporting
        // SCREENLAYOUT_SIZE_LARGE (3) passes the check against NORMAL (2), while a normal phone in
        // landscape gets false. Portrait always returns true.
        int size = con.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        int orient = con.orientation;

        if (orient == Configuration.ORIENTATION_LANDSCAPE) {
            return size > Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }

        return true;
    }

    private void initializeUi() {

        setTheme(R.style.AppTheme_B);
        // The layout is inflated into mFrameLayout, so every findViewById below depends on this
        // call coming first.
        getLayoutInflater().inflate(R.layout.music_player_layout,
                mFrameLayout);
        makeABTransparent();

        // configure image options
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        if (Prefs.cacheAlbumArt()) {
            builder.cacheOnDisk(true);
        }
        _options = builder.build();

        // _queue_layout and _playListContainer are found by the same id, so they are one view
        // under two fields.
        _nowplaying_layout = (ViewGroup) findViewById(R.id.nowplaying_layout);
        _queue_layout = (ViewGroup) findViewById(R.id.mp_playlist_container);
        _frmContainer = (ViewGroup) findViewById(R.id.mp_container);
        _nowPlayingContainer = (LinearLayout) findViewById(R.id.mp_nowplaying_container);
        _playListContainer = (LinearLayout) findViewById(R.id.mp_playlist_container);

        _playListView = (ListView) findViewById(R.id.playlist);

        // The adapter starts empty; updateUi fills it from the service queue.
        _playListAdapter = new PlayListAdapter(this,
                R.layout.music_item_layout);

        _playListView.setAdapter(_playListAdapter);
        _playListView.setOnItemClickListener(onContentListViewClick);

        _seekBar = (SeekBar) findViewById(R.id.seekBar1);
        _volBar = (SeekBar) findViewById(R.id.volBar);
        // Both bars share this activity as listener, and the handlers tell them apart by view id.
        _volBar.setOnSeekBarChangeListener(this);
        _seekBar.setOnSeekBarChangeListener(this);

        _timeElapsed = (TextView) findViewById(R.id.musicnp_timeElapsed);
        _timeRemaining = (TextView) findViewById(R.id.musicnp_timeRemaining);
        // When hidden, the remaining-time view still receives setText calls; only its visibility
        // changes here.
        if (!showSeekRemainingTime()) {
            _timeRemaining.setVisibility(View.GONE);
        }

        _songImage = (ImageView) findViewById(R.id.musicnp_icon);
        _albumTitle = (TextView) findViewById(R.id.musicnp_albumtitle);
        _songTitle = (TextView) findViewById(R.id.musicnp_songtitle);
        _songSubtitle = (TextView) findViewById(R.id.musicnp_songsubtitle);

        ImageButton btnBack = (ImageButton) findViewById(R.id.musicnp_btn_back);
        _btnPlay = (ImageButton) findViewById(R.id.musicnp_btn_play);
        ImageButton btnNext = (ImageButton) findViewById(R.id.musicnp_btn_next);
        ImageButton btnPlaylist = (ImageButton) findViewById(R.id.musicnp_btn_playlist);

        _btnShuffle = (ImageButton) findViewById(R.id.musicnp_btn_shuffle);
        _btnLoop = (ImageButton) findViewById(R.id.musicnp_btn_loop);
        ImageButton btnStop = (ImageButton) findViewById(R.id.musicnp_btn_stop);
        _btnMute = (ImageButton) findViewById(R.id.btn_mute);
        // Tag 1 means currently unmuted and 0 means muted; onMuteResult keeps the tag in step with
        // what the service reports.
        _btnMute.setTag(1);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_musicService != null)
                    _musicService.skipBack();
            }
        });

        // The play button always calls pause on the service; its icon is switched by callbacks
        // such as onMusicPause and onChangeEventPlay, not here.
        _btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_musicService != null)
                    _musicService.pause();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_musicService != null)
                    _musicService.stop();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_musicService != null)
                    _musicService.skipForward();
            }
        });

        _btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With tag 1 this asks the service to mute, with tag 0 to unmute; the tag itself
                // changes only when onMuteResult reports back.
                Object tag = _btnMute.getTag();
                if (tag instanceof Integer && _musicService != null) {
                    Integer i = (Integer) tag;
                    _musicService.setMute(i == 1);
                }
            }
        });

        // The playlist button is wired only when the inflated layout contains one.
        if (btnPlaylist != null) {
            btnPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    applyRotation(1, 0f, 45f);
                }
            });
        }

        _btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (_musicService != null) {
                    // Shuffle on tints the icon with the accent color and shuffle off with the
                    // icon color; tinting needs Lollipop, so older devices get only the toast.
                    if (_musicService.inShuffle()) {
                        _musicService.setShuffle(false);
                        UiUtil.showToast(getApplicationContext(),
                                R.string.msg_shuffle_off);

                        ColorStateList csl = AppCompatResources
                                .getColorStateList(
                                        getApplicationContext(),
                                        R.color.colorIcons);

                        if (Constants.isLollypopOrHigher()) {
                            _btnShuffle.setImageTintList(csl);
                        }
                    } else {
                        _musicService.setShuffle(true);
                        UiUtil.showToast(getApplicationContext(),
                                R.string.msg_shuffle_on);

                        ColorStateList csl = AppCompatResources
                                .getColorStateList(
                                        getApplicationContext(),
                                        R.color.colorAccent);

                        if (Constants.isLollypopOrHigher()) {
                            _btnShuffle.setImageTintList(csl);
                        }
                    }
                }
            }
        });
        _btnLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (_musicService != null) {
                    // Each click advances off to on to one and back to off. Off and on share
                    // ic_loop and differ only by tint; going from one back to off sets no tint, so
                    // it keeps the icon color applied when loop one started.
                    if (_musicService.isLoopOff()) {
                        _musicService.setLoopOn();
                        _btnLoop.setImageResource(R.drawable.ic_loop);

                        if (Constants.isLollypopOrHigher()) {
                            ColorStateList csl = AppCompatResources
                                    .getColorStateList(
                                            getApplicationContext(),
                                            R.color.colorAccent);
                            _btnLoop.setImageTintList(csl);
                        }
                    } else if (_musicService.isLoopOn()) {
                        _musicService.setLoopOne();
                        _btnLoop.setImageResource(R.drawable.ic_loop_one);

                        if (Constants.isLollypopOrHigher()) {
                            ColorStateList csl = AppCompatResources
                                    .getColorStateList(
                                            getApplicationContext(),
                                            R.color.colorIcons);
                            _btnLoop.setImageTintList(csl);
                        }
                    } else if (_musicService.isLoopOne()) {
                        _musicService.setLoopOff();
                        _btnLoop.setImageResource(R.drawable.ic_loop);
                    }
                }
            }
        });
        // The playlist dialog listener fields are set here so they exist before any dialog can be
        // shown.
        dialogOverrides();
        // Keeps the drawing caches of the container's children after an animation, which the
        // repeated flips reuse.
        _frmContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
    }

    /**
     * Formats milliseconds as minutes and seconds with no hour field: 125000 ms is 125 s, giving
     * 02:05, and 3725000 ms gives 62:05. Seconds are the total seconds minus whole minutes times
     * 60.
     */
    protected String getAsTime(int t) {
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toSeconds(t)
                        / 60,
                TimeUnit.MILLISECONDS.toSeconds(t)
                        - TimeUnit.MILLISECONDS.toSeconds(t)
                        / 60 * 60);
    }

    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param position positive to show the queue, otherwise the now playing
     *                 view
     * @param start    the start angle at which the rotation must begin
     * @param end      the end angle of the rotation
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = _frmContainer.getWidth() / 2.0f;
        final float centerY = _frmContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
                centerX, centerY, 310.0f, true);
        // The first half turns 0 to 45 degrees over 500 ms at an accelerating rate; fill-after
        // holds the container at 45 degrees until SwapViews starts the second half.
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // The listener carries the direction so that the swap knows which pane to show.
        rotation.setAnimationListener(new DisplayNextView(position));

        _frmContainer.startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation. It
     * then posts a new action that swaps the views once the container has
     * reached the end angle.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Posting defers the swap to a later pass of the UI thread's message queue instead of
         * running it inside the animation callback.
         */
        public void onAnimationEnd(Animation animation) {

            _frmContainer.post(new SwapViews(mPosition));

        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            final float centerX = _frmContainer.getWidth() / 2.0f;
            final float centerY = _frmContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // Both branches run the same 45 to 0 degree second half over 500 ms, decelerating;
            // only which container becomes GONE and which VISIBLE differs.
            if (mPosition > 0) {
                _nowPlayingContainer.setVisibility(View.GONE);
                _playListContainer.setVisibility(View.VISIBLE);
                _playListContainer.requestFocus();

                rotation = new Rotate3dAnimation(45, 0, centerX, centerY,
                        310.0f, false);
            } else {
                _playListContainer.setVisibility(View.GONE);
                _nowPlayingContainer.setVisibility(View.VISIBLE);
                _nowPlayingContainer.requestFocus();

                rotation = new Rotate3dAnimation(45, 0, centerX, centerY,
                        310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            _frmContainer.startAnimation(rotation);

            // Rebuilding the menu lets onCreateOptionsMenu switch between the queue menu and the
            // player menu and set the matching title.
            invalidateOptionsMenu();
        }
    }

    private void updateUi() {
        _log.info("update ui...");

        if (_musicService == null) {
            cleanupUi();
        } else {
            // The player is initialized and this activity registered as listener on each call,
            // which is how onResume undoes the null registration made in onPause.
            _musicService.initializePlayer(getUPnPService());
            _musicService.registerEventListener(this);
            ContentViewModel cvm = _musicService.getNowPlaying();
            // The adapter is cleared and refilled from the service queue in the service's order,
            // so the list on screen always mirrors the service.
            _playListAdapter.clear();

            List<ContentViewModel> lcvm = _musicService.getPlayList();
            // The service's playlist must not be null here, since its size is read without a
            // check.
            _log.info("Playlist count: " + lcvm.size());
            for (ContentViewModel item : lcvm) {

                _playListAdapter.add(item);
            }

            if (cvm == null) {
                cleanupUi();
            } else {
                // Elapsed time starts at 0 and the duration comes from the service, so the time
                // fields and seek bar range reset until the next onSeekProgress.
                int duration = _musicService.getMediaDuration();
                setUiToNowPlaying(cvm, new MediaTrackInfo(0, duration));

                // unlock the play button
                _btnPlay.setEnabled(true);
                // setUiToNowPlaying has just set the pause icon; this switches it to play when the
                // service is not playing.
                if (_musicService.isPlaying()) {
                    _btnPlay.setImageResource(R.drawable.ic_pause);
                } else {
                    _btnPlay.setImageResource(R.drawable.ic_play);
                }
                // Volume and mute are read with their return values unused; the bar and the mute
                // button change only through onVolumeUpdate and onMuteResult.
                _volBar.setMax(_musicService.getMaxVolume());
                _musicService.getVolume();
                _musicService.getMute();
            }
            ColorStateList csl;
            // Shuffle and loop tints are refreshed even when there is no current track, using the
            // same colors as the button handlers.
            if (_musicService.inShuffle()) {
                // Set accent color
                csl = AppCompatResources
                        .getColorStateList(
                                getApplicationContext(),
                                R.color.colorAccent);
            } else {
                // Set icons color
                csl = AppCompatResources
                        .getColorStateList(
                                getApplicationContext(),
                                R.color.colorIcons);
            }
            if (Constants.isLollypopOrHigher()) {
                _btnShuffle.setImageTintList(csl);
            }

            // Loop off and loop on share ic_loop and differ by tint; only loop one has its own icon.
            _btnLoop.setImageResource(_musicService.isLoopOff() ? R.drawable.ic_loop
                    : _musicService.isLoopOn() ? R.drawable.ic_loop
                    : R.drawable.ic_loop_one);
            // Only loop on gets the accent tint; loop off and loop one both use the icon color,
            // matching the click handler's cycle.
            if (Constants.isLollypopOrHigher()) {
                _btnLoop.setImageTintList(AppCompatResources.getColorStateList(getApplicationContext(),
                        _musicService.isLoopOn() ? R.color.colorAccent : R.color.colorIcons));
            }

        }
    }

    /**
     * Returns the item's ArtworkUri unless it asks for a movie poster, in which case a poster URL
     * is built from the movie's poster path at the size held in the size_poster string.
     */
    private String getImage(ContentViewModel cvm) {

        String imgUri = cvm.ArtworkUri;
        if (cvm.useMoviePoster()) {
            TheMovieDb tmdb = SharedApiActivity.getTMDbAsync();
            URL url;
            String posterSize = getString(R.string.size_poster);
            try {

                // Without a shared TheMovieDb instance the static URL builder is used instead.
                if (tmdb == null) {
                    url = TheMovieDb.createImageUrlEx(
                            cvm.MovieInfo.PosterPath, posterSize);
                } else {
                    url = tmdb.createImageUrl(
                            cvm.MovieInfo.PosterPath, posterSize);
                }

                // A null URL or a MovieDbException leaves the artwork URI as the result.
                if (url != null) {
                    imgUri = url.toString();
                }

            } catch (MovieDbException ex) {
                _log.error(ex.getMessage());
            }
        }

        return imgUri;
    }

    private void setImage(ContentViewModel cvm) {
        String imgUri = getImage(cvm);
        // Held in a final local so that the listener callbacks below can use it.
        final int defaultResource = cvm.DefaultResource;

        ImageLoader _imgLoader = MediaHubApplication
                .getImageLoaderInstance(this);

        // A blank URI or no shared loader shows the item's default image and default background at
        // once, without starting a load.
        if (imgUri == null || imgUri.trim().isEmpty() || _imgLoader == null) {
            _songImage.setImageResource(cvm.DefaultResource);
            showDefaultColors();
        } else {
            _imgLoader.displayImage(imgUri, _songImage, _options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // With colors turned off, the backgrounds are cleared as soon as a
                            // load begins, so the previous track's colors do not stay while the
                            // new art loads.
                            if (!Prefs.showColorsInNowPlay()) {
                                _nowplaying_layout.setBackgroundColor(0);
                                _queue_layout.setBackgroundColor(0);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // Failure and cancellation both fall back to the default image and the
                            // default colors.
                            _songImage.setImageResource(defaultResource);
                            showDefaultColors();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view,
                                                      Bitmap loadedImage) {
                            // Only a completed load recolors the panes from the artwork.
                            showColors();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                            _songImage.setImageResource(defaultResource);
                            showDefaultColors();
                        }
                    });

        }
    }

    private void showDefaultColors() {
        if (Prefs.showColorsInNowPlay()) {

            // setBackground needs API 16, so older devices use setBackgroundDrawable; each pane
            // gets its drawable from a separate getDrawable call.
            if (Constants.isJellyBeanOrHigher()) {
                _nowplaying_layout.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.primary_color_gradient));
                _queue_layout.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.primary_color_gradient));
            } else {
                _nowplaying_layout.setBackgroundDrawable(ContextCompat
                        .getDrawable(this,
                        R.drawable.primary_color_gradient));
                _queue_layout.setBackgroundDrawable(ContextCompat.getDrawable(this,
                        R.drawable.primary_color_gradient));
            }
        } else {
            // With colors turned off both panes become transparent.
            _nowplaying_layout.setBackgroundColor(0);
            _queue_layout.setBackgroundColor(0);
        }
    }

    private void showColors() {
        if (Prefs.showColorsInNowPlay()) {
            // The bitmap is read back from the image view, so the view must hold a BitmapDrawable
            // at this point or the cast throws.
            Bitmap bMap = ((BitmapDrawable) _songImage.getDrawable())
                    .getBitmap();

            // The blur preference chooses between a blurred artwork background and colors
            // extracted from the artwork, applied to both panes.
            if (Prefs.blurImage()) {
                ImageUtil.stackBlurToLayout(_nowplaying_layout, _queue_layout,
                        bMap);
            } else {
                ImageUtil.extractImageColorsToLayout(_nowplaying_layout,
                        _queue_layout, bMap);
            }
        }
    }

    private void setUiToNowPlaying(ContentViewModel cvm, MediaTrackInfo mtI) {
        _log.info("setUiToNowPlaying..." + cvm.Title);

        _btnPlay.setImageResource(R.drawable.ic_pause);

        // show image
        setImage(cvm);

        // set title
        _songTitle.setText(cvm.Title);

        // set sub title
        _songSubtitle.setText(cvm.Subtitle);

        // reset the play button
        _btnPlay.setImageResource(R.drawable.ic_pause);

        // unlock the play button
        _btnPlay.setEnabled(true);

        // Seek bar max is the track duration narrowed to int; onSeekProgress sets progress in the
        // same units through getCurrentPosition, and potentialSeekTime divides by the same
        // duration.
        _seekBar.setMax(FormatUtil.safeLongToInt(mtI.getDuration()));
        _timeElapsed.setText(mtI.getTimeElapsed());
        _timeRemaining.setText(mtI.getTimeRemaining());

        // Items without music metadata show "..." as the album title.
        if (cvm.MusicItem != null) {
            _albumTitle.setText(cvm.MusicItem.AlbumName);
        } else {
            _albumTitle.setText("...");
        }
        // The list highlight refresh runs last and also records cvm as the current track for the
        // next change.
        updateListViewNowPlaying(cvm);
    }

    /**
     * Rebinds only the on-screen rows of the previous and the new current track instead of
     * refreshing the whole list.
     */
    private void updateListViewNowPlaying(ContentViewModel cvm) {
        boolean setOld = false, setNew = false;
        String oldTitle = "", newTitle = "";

        // A missing side counts as already handled: no previous track means no old row to rebind,
        // and a null cvm means no new row.
        if (_currentNowPlaying == null) {
            setOld = true;
        }else {
            oldTitle = _currentNowPlaying.Title;
        }

        if (cvm == null) {
            setNew = true;
        }else {
            newTitle = cvm.Title;
        }

        int start = _playListView.getFirstVisiblePosition();
        // Adapter positions map to child views by subtracting the first visible position: with
        // rows 10 to 15 on screen, position 12 is child 2. Tracks scrolled out of view are
        // skipped, and the loop stops once both rows are done.
        for (int i = start, j = _playListView.getLastVisiblePosition(); i <= j; i++) {
            ContentViewModel item = _playListAdapter.getItem(i);
            if (!setOld) {
                if (_currentNowPlaying.Id.equals(item.Id)) {
                    View view = _playListView.getChildAt(i - start);
                    // Passing the on-screen child as the convert view lets the adapter rebind that
                    // row in place; the returned view is not used.
                    _playListAdapter.getView(i, view, _playListView);
                    setOld = true;
                }
            }

            if (!setNew) {
                if (cvm.Id.equals(item.Id)) {
                    View view = _playListView.getChildAt(i - start);
                    _playListAdapter.getView(i, view, _playListView);
                    setNew = true;
                }
            }

            if (setOld && setNew) {
                _log.info(String.format("Switch from title: %s to %s",oldTitle, newTitle));
                break;
            }
        }

        // Stored after the loop so that the comparisons above still used the previous track.
        _currentNowPlaying = cvm;
    }

    /**
     * Only logs; it is called wherever the screen has no service or no current track to show.
     */
    private void cleanupUi() {

        _log.info("cleanup ui...");
    }

    public void onPreparePlay(ContentViewModel cvm) {
        _log.info("onPreparePlay..." + cvm.Title);

        // The loading indicator stays until onMusicPlay dismisses it.
        UiUtil.showLoading(this);
    }

    public void onMusicPlay(ContentViewModel cvm, MediaTrackInfo mtI) {
        _log.info("onMusicPlay..." + cvm.Title);
        UiUtil.dismissLoading();
        setUiToNowPlaying(cvm, mtI);
    }

    // OnMusicPause event
    public void onMusicPause() {
        _log.info("onMusicPause...");
        _btnPlay.setImageResource(R.drawable.ic_play);
    }

    // OnMusicStop event
    public void onMusicStop() {
        _log.info("onMusicStop...");
        _btnPlay.setImageResource(R.drawable.ic_play);
        // Only the elapsed time is reset; remaining time and the seek bar keep their last values.
        _timeElapsed.setText("00:00:00");
    }

    public void onMusicDone() {
        _log.info("onMusicDone...");
        cleanupUi();
        // Closes the screen once the service reports that playback is done.
        finish();
    }

    public void onChangeEventPlay() {
        _log.info("onChangeEventPlay...");
        _btnPlay.setImageResource(R.drawable.ic_pause);

        // Enable pause
        _btnPlay.setEnabled(true);
    }

    public void onEndOfList() {
        UiUtil.showToast(this, R.string.msg_endof_playlist);
    }

    public void onBeginingOfList() {
        UiUtil.showToast(this, R.string.msg_begnningof_playlist);
    }

    public void onPlaylistSave() {
        UiUtil.showToast(this, R.string.msg_nowplaying_saved);
    }

    public void onFail(String msg) {
        // Shows the message text as given, unlike the other callbacks, which use string resources.
        UiUtil.showToast(this, msg);
    }

    /*
     * (non-Javadoc)
     * @see com.calvaria.android.mediahouselib.IMusicServiceEvents#onSeekProgress
     * (com.calvaria.android.mediahouselib.MediaTrackInfo)
     */
    public void onSeekProgress(MediaTrackInfo mtI) {

        // A null track info is ignored, and any exception while applying it is logged and
        // swallowed.
        if (mtI != null) {
            try {
                _log.info("onSeekProgress " + mtI.toString());

                // Need to keep and use for potentialSeekTime
                _lastMTI = mtI;

                // These programmatic setProgress calls report fromUser as false, so
                // onProgressChanged does not treat them as a user seek.
                _seekBar.setProgress(mtI.getCurrentPosition());
                _timeElapsed.setText(mtI.getTimeElapsed());
                _timeRemaining.setText(mtI.getTimeRemaining());
            } catch (Exception ex) {
                _log.warn(String.format("onSeekProgress: Ignore exception %s",
                        ex.getMessage()), ex);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.calvaria.android.mediahouselib.IMusicServiceEvents#onActiveLoopOne()
     */
    public void onActiveLoopOne() {
        UiUtil.showToast(this, R.string.msg_loop_one_active);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.calvaria.android.mediahouselib.IMusicServiceEvents#onActiveLoopForward()
     */
    public void onActiveLoopForward() {
        UiUtil.showToast(this, R.string.msg_loop_forward_to_first);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.calvaria.android.mediahouselib.IMusicServiceEvents#onActiveLoopBackward
     * ()
     */
    public void onActiveLoopBackward() {
        UiUtil.showToast(this, R.string.msg_loop_back_to_last);
    }

    public void onVolumeUpdate(int volume, String reason) {
        if (_volBar != null) {
            _log.info(String.format("Received volume %d", volume));
            // -1 with a non-empty reason is a failed update and only shows a toast; -1 with an
            // empty reason goes to setProgress, which clamps it to 0.
            if (volume == -1 && StringUtils.isNotEmpty(reason)) {
                UiUtil.showToast(this, R.string.msg_failed_vol_update);
            } else {
                _volBar.setProgress(volume);
            }
        }
    }

    /**
     * Result can be
     * <code>
     *  0 muted
     * &gt;0 unmuted, reason is ignored
     * &lt;0 failure, a toast is shown when reason is not empty
     * </code>
     */
    public void onMuteResult(int result, String reason) {
        if (result == 0) {
            _btnMute.setImageResource(R.drawable.ic_volume_off);
            // The tag mirrors the reported state so that the next click on the mute button asks
            // for the opposite; a negative result leaves the tag unchanged.
            _btnMute.setTag(0);
        } else if (result > 0) {
            _btnMute.setImageResource(R.drawable.ic_volume_up);
            _btnMute.setTag(1);
        } else if (result < 0 && StringUtils.isNotEmpty(reason)) {
            UiUtil.showToast(this, R.string.msg_failed_mute_update);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.ServiceConnection#onServiceConnected(android.content.
     * ComponentName, android.os.IBinder)
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        // One connection object serves two bindings, told apart by binder type: the UPnP binder
        // goes to the base class handler, the music service binder is kept and the screen filled
        // from it.
        if (service instanceof IUpnpService) {
            super.onServiceConnected(className, service);
        } else if (service instanceof IMusicService) {
            _musicService = (IMusicService) service;
            updateUi();
        } else {
            _log.error("onServiceConnected unidentified service..." +
                    className.getShortClassName());
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.ServiceConnection#onServiceDisconnected(android.content
     * .ComponentName)
     */
    public void onServiceDisconnected(ComponentName className) {
        _log.info("Stopping music service...");
        if (_musicService != null) {
            // After this, updateUi only calls cleanupUi until the service connects again.
            _musicService = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
     * .widget.SeekBar, int, boolean)
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Only user drags are recorded; progress set from onSeekProgress or onVolumeUpdate arrives
        // with fromUser false and is ignored.
        if (fromUser) {
            if (_musicService == null) {
                _log.error("We are missing music service...");
            } else {
                int barId = seekBar.getId();
                if (barId == R.id.seekBar1) {
                    // The seek position is kept for onStopTrackingTouch and previewed as time text
                    // during the drag, while the volume level is only kept.
                    _seekProgress = progress;
                    potentialSeekTime(progress);
                } else if (barId == R.id.volBar) {
                    _volLevel = progress;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android
     * .widget.SeekBar)
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resetting to -1 at touch start means a tap that never moves the thumb sends nothing on
        // release.
        int barId = seekBar.getId();
        if (barId == R.id.seekBar1) {
            _seekProgress = -1;
        } else if (barId == R.id.volBar) {
            _volLevel = -1;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
     * .widget.SeekBar)
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The service gets one seek or one volume change per drag, at release, rather than one per
        // progress step.
        int barId = seekBar.getId();
        if (barId == R.id.seekBar1) {
            if (_seekProgress > -1) {
                _musicService.seekTo(_seekProgress);
            }
        } else if (barId == R.id.volBar) {
            if (_volLevel > -1) {
                _musicService.setVolume(_volLevel);
            }
        }
    }

    // Previews elapsed and remaining time while the seek bar is dragged
    private void potentialSeekTime(int progress) {
        if (_lastMTI != null) {
            try {

                // A total of -1 with a known elapsed time is replaced below by 600 seconds past
                // the elapsed time, so previews still work.
                long totalTime = _lastMTI.getTotalTimeInSec();
                long elapsedTime = _lastMTI.getTimeElapsedInSec();
                if ((totalTime == -1) && (elapsedTime != -1)) {
                    totalTime = 600 + elapsedTime;
                }

                // Bar units are scaled to seconds in long arithmetic: with duration 240000, a
                // total of 240 s and progress 60000, 60000 * 240 / 240000 gives 60 s, leaving 180
                // s. A zero duration throws and is logged below.
                long seekToTime = Double.valueOf((progress
                        * totalTime / _lastMTI
                        .getDuration())).intValue();

                long remainingTime = totalTime - seekToTime;
                // The text changes only when both values are positive, so dragging to either end
                // keeps the last preview.
                if (remainingTime > 0 && seekToTime > 0) {
                    _timeElapsed.setText(ModelUtil.toTimeString(seekToTime));
                    _timeRemaining.setText(ModelUtil
                            .toTimeString(remainingTime));
                }
            } catch (Exception e) {
                _log.warn(String.format(
                        "Ignoring failure in potentialSeekTime: %s",
                        e.getMessage()), e);
            }
        }
    }

    /*
     * DIALOG work
     */
    private void dialogOverrides() {
        onEnterNameClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = _inputText.getText().toString();

                // Blank names and names already taken are refused with a toast, and nothing is
                // saved.
                if (value == null || value.trim().equals("")) {
                    UiUtil.showToast(getApplicationContext(), R.string.msg_playlist_name_empty);
                } else if (checkIfNameTaken(value)) {
                    String msg = String.format(getString(R.string.msg_playlist_name_taken), value);
                    UiUtil.showToast(getApplicationContext(), msg);
                } else if (savePlaylist(value, true)) {
                    UiUtil.showToast(getApplicationContext(), R.string.msg_playlist_saved);
                    _musicService.setIsDirty(false);
                }
            }
        };

        onPlayListClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int item) {
                // item indexes _playListNames as filled by fillPlayListNames, whose first entry is
                // the create-new label.
                String value = _playListNames.get(item);

                // The create entry is matched by its text, so a saved playlist with exactly that
                // name would also open the name dialog.
                if (value.equals("Create new play list")) {
                    _enterForRename = false;
                    dialog.dismiss();
                    // enter play list name dialog
                    showDialog(DIALOG_NAME_PLAYLIST);
                } else if (savePlaylist(value, false)) {
                    UiUtil.showToast(getApplicationContext(), R.string.msg_playlist_saved);
                    _musicService.setIsDirty(false);
                }

            }
        };

    }

    /**
     * Parses category table to get all the playlists we have saved
     */
    private void fillPlayListNames() {
        _log.info("Fill play list names...");

        // The list is created on first use and emptied on each call, so repeated saves never
        // duplicate names.
        if (_playListNames == null) {
            _log.info("Play list names were null initializing...");
            _playListNames = new ArrayList<String>();
        }
        _playListNames.clear();
        // This label is added first so that it is always at index 0 in the dialog.
        _playListNames.add("Create new play list");

        int musicId = CategoryTable.getMusicCategoryId(this);
        CategoryTable cat = new CategoryTable(this);
        cat.open();
        Cursor c = null;
        try {
            c = cat.getAllSubCategories(musicId);
            if (c != null && c.moveToFirst()) {
                do {
                    CategoryViewModel cavm = new CategoryViewModel(c,
                            this, true);
                    // System categories under the music category are left out, so only user
                    // playlists can be picked.
                    if (!cavm.isSystem()) {
                        _playListNames.add(cavm.Name);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // On failure the list keeps whatever names were read before the error.
            _log.error("Failure in fillPlayListNames " + e.getMessage(), e);
        } finally {
            // be sure we release DB resources
            if (c != null)
                c.close();
            cat.close();
        }
    }

    /**
     * Save some items to this play list
     *
     * @param newPlaylist
     */
    private boolean savePlaylist(String newPlaylist, boolean create) {
        boolean saved = false;
        List<ContentViewModel> cvms = _musicService.getPlayList();
        // A null or empty queue returns false before any table is opened.
        if (cvms == null || cvms.size() == 0) {
            return saved;
        }
        _log.info("Need to save the playlist in: " + newPlaylist);

        int musicId = CategoryTable.getMusicCategoryId(this);
        CategoryTable cat = new CategoryTable(this);
        ContentTable ct = new ContentTable(this);

        cat.open();
        try {
            // Save the category
            long newId;

            // With create a new category is made under the music category; otherwise the id of the
            // existing category with that name is used.
            if (create) {
                newId = cat.createCategory(newPlaylist,
                        Category.MUSIC.getValue(), musicId);
            } else {
                newId = cat.getIdByName(newPlaylist);
            }

            // open connection
            ct.open();

            // Save the files...
            for (ContentViewModel cvm : cvms) {
                // Only audio items and their derivatives are written; other queue entries are
                // skipped.
                if (cvm.isAudioItemOrDerivative()) {
                    // The category id is written onto each queued item before it is inserted.
                    cvm.CategoryId = newId;
                    ct.createContent(cvm);
                }
            }
            // saved becomes true only after every insert; an exception midway is logged and false
            // is returned, and rows inserted before it are not removed here.
            saved = true;
        } catch (Exception e) {
            _log.error("Failure in savePlaylist " + e.getMessage(), e);
        } finally {
            // be sure we release DB resources; closing an unopened table does nothing
            ct.close();
            cat.close();
        }

        return saved;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new
        // ARGB_8888 bitmap at its intrinsic size, which must be positive for createBitmap to
        // succeed.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static void ImageViewAnimatedChange(Context c, final ImageView v,
                                               final Bitmap new_image) {
        // Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back
        // in; the fade-in listener does nothing.
        final Animation anim_out = AnimationUtils.loadAnimation(c,
                android.R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(c,
                android.R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setImageBitmap(new_image);
                anim_in
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Occurs when an item in the list is clicked
     */
    protected AdapterView.OnItemClickListener onContentListViewClick = new AdapterView.OnItemClickListener() {
        /*
         * (non-Javadoc)
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
         * .widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            _log.info(String.format("Play list postion %s was clicked.",
                    position));
            try {
                // A null item shows a toast and a missing service only logs; exceptions from the
                // lookup or the play call are logged rather than breaking the click.
                ContentViewModel cvm = _playListAdapter.getItem(position);
                if (cvm == null) {
                    UiUtil.showToast(getApplicationContext(),
                            R.string.msg_issue_item);
                } else {
                    if (_musicService == null) {
                        _log.error("We are missing music service...");
                    } else {
                        // Always play
                        _musicService.play(cvm, false, true);
                    }

                }
            } catch (Exception e) {
                _log.error(String.format("Failed onItemClickListener: %s",
                        e.getMessage()), e);
            }
        }
    };
}
