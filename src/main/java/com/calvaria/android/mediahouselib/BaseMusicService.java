/*
 * Provides the base of a music playback service. It keeps a capacity-bounded play list cache, the
 * now-playing item, the media state and the loop and shuffle modes, and exposes them through the
 * MusicBinder returned by getMusicServiceImplementor. Changing the media state drives a background
 * Seeker thread: moving to Playing starts it along with the notification bar, and moving to
 * Retrieving or Stopped stops both. The Seeker polls getCurrentTrackInfo, posts progress to the
 * registered listener through the Handler created in onCreate, and records elapsed seconds only
 * while it still owns _seeker. On destroy, a dirty play list is written to the last-played
 * category on a separate thread; otherwise it is just cleared.
 */
package com.calvaria.android.mediahouselib;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.utils.ContentViewModelMap;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BaseMusicService extends Service implements IMediaState {
    
    /**
     * Play list items keyed by Id, as the containsKey(_nowPlaying.Id) checks in the skip methods
     * show; the capacity comes from preferences in onCreate.
     */
    private ContentViewModelMap     _playListCache;
    
    /**
     * Only switchNowPlaying and clearNowPlaying change this, so the now-playing flag on the
     * previous item is always reset.
     */
    private ContentViewModel        _nowPlaying;
    private MediaState              _mediaState;
    
    protected NotificationMgr       _notificationMgr;
    
    private final Logger            _log                    = Logger.getLogger(BaseMusicService.class.getSimpleName());
    /**
     * Running flag for the Seeker loop; setting it false makes the loop exit at its next check,
     * after the current sleep.
     */
    private Boolean                 threadState;
    /**
     * The Seeker that owns the position history; when seekerStart replaces it, an older Seeker
     * fails setLastElapsedTimeValue and leaves its loop.
     */
    private Seeker                  _seeker;
    
    protected IMusicServiceEvents   _msEventListener;
    private Thread                  seekerThread;
    protected Handler               _baseHandler;
    /**
     * When true at destroy time the play list is saved to the last-played category instead of
     * being cleared; MusicBinder.setIsDirty sets it.
     */
    protected boolean               _isDirty                = false;
    
    protected final boolean         _playDefault            = true;
    protected final int             BAIL_OUT_SEEKER         = -17;
    
    private boolean                 _inShuffle              = false;
    /**
     * Holds one of LOOP_OFF, LOOP_ON or LOOP_ONE; the skip methods read it to decide whether to
     * replay or wrap around.
     */
    private int                     _loop                   = 0;
    private static final int        LOOP_OFF                = 0;
    private static final int        LOOP_ON                 = 1;
    private static final int        LOOP_ONE                = 2;
    
    private boolean                 _allowForwardOnRemoteStop = false;
    
    /**
     * Sliding window of the last three elapsed-second values; seekerStart pushes -1 into it so
     * each run begins with a marker.
     */
    private final long[]            _lastPositions          =
                                        new long[] { -1, -1, -1 };       // _lastPositions[2] is always the most recent
    private int                     CACHE_CAPACITY;
    
    @Override
    public void onCreate() {
        
        _log.info("onCreate...");
        super.onCreate();
        // Starting in Retrieving means the first setMediaState(Playing) finds no seeker running
        // and starts one.
        _mediaState = MediaState.Retrieving;
        // The Handler is bound to the thread running onCreate, so progress callbacks posted by the
        // Seeker run on that thread.
        _baseHandler = new Handler();
        // threadState has to be non-null before isRunning or setThreadState synchronize on it.
        threadState = new Boolean(false);
        
        // Initialize the cache manager and notification bar.
        CACHE_CAPACITY = Prefs.getQueueCapacity(this);
        _playListCache = new ContentViewModelMap(CACHE_CAPACITY, false);
        initNotificationBar();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        
        // Binding through onBind returns no binder; the binder object comes from
        // getMusicServiceImplementor.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        _log.info(String.format("onStartCommand, flags=%d, startId=%d", flags, startId));
        // START_STICKY asks the system to recreate the service if it is killed after starting.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        
        _log.info("onDestroy...");
        // Runs first because a dirty cache starts a background save that still reads
        // _playListCache.
        clearCache();
        if (isRunning()) {
            seekerStop();
        }
        
        if (_baseHandler != null) {
            // With the handler gone, publishProgress queues no more progress callbacks.
            _baseHandler = null;
        }
        
        destroyNotificationBar();
        super.onDestroy();
    }
    
    /*
     * For use by actual bound service class derivation
     */
    public IMusicService getMusicServiceImplementor() {
        
        // Each call creates a new MusicBinder, but every instance works on the same service
        // fields.
        return new MusicBinder();
    }
    
    protected void clearCacheNoSave() {
        
        _log.info("Clear play list cache was called...");
        if (_playListCache != null) {
            _playListCache.clear();
        }
    }
    
    /**
     * Returning null here makes the Seeker skip every poll until an override supplies track info.
     */
    protected MediaTrackInfo getCurrentTrackInfo() {
        
        return null;
    }
    
    /*
     * Thread controls BEGIN here...start, stop and is the thread running...
     */
    private boolean isRunning() {
        
        synchronized (threadState) {
            return (threadState == null) ? false : threadState.booleanValue();
        }
    }
    
    private void setThreadState(boolean value) {
        
        synchronized (threadState) {
            if (threadState != null) {
                threadState = value;
            }
        }
    }
    
    /**
     * If the seeker is already running, the existing thread is returned unchanged. Otherwise the
     * flag is set before start() so the loop's first isRunning check passes. Pushing -1 for the
     * just-assigned _seeker cannot fail the ownership check.
     */
    private synchronized Thread seekerStart(int threadPoll) {
        
        if (isRunning()) {
            _log.info("Already RUNNING...");
        }
        else {
            _log.info("Call START...");
            _seeker = new Seeker(threadPoll);
            seekerThread = new Thread(_seeker);
            setThreadState(true);
            if (!setLastElapsedTimeValue(-1, _seeker)) {
                _log.error("This should never fail");
            }
            seekerThread.start();
        }
        return seekerThread;
    }
    
    /**
     * Clears the flag and waits at most 200 ms. The Seeker may still be sleeping for up to its
     * poll interval (1000 ms by default), so its thread can outlive this call and exits at its
     * next isRunning check.
     */
    protected synchronized void seekerStop() {
        
        if (!isRunning()) {
            _log.info("Already STOPPED...");
        }
        else {
            _log.info("Call STOP...");
            setThreadState(false);
            try {
                seekerThread.join(200);
            }
            catch (Exception ex) {
                _log.error("Wait didn't succeed.." + ex.getMessage(), ex);
                ex.printStackTrace();
            }
        }
    }
    
    private void initNotificationBar() {
        
        // Created once and bound to this service, so repeated calls reuse the same manager.
        if (_notificationMgr == null) {
            _notificationMgr = new NotificationMgr();
            _notificationMgr.initService(this);
        }
    }
    
    private void destroyNotificationBar() {
        
        if (_notificationMgr != null) {
            _notificationMgr = null;
        }
    }
    
    public void startNotificationBar() {
        
        // The bar only appears when switchNowPlaying has set an item before the state moves to
        // Playing.
        if (_nowPlaying == null) {
            _log.warn("Now playing is null but we were asked to prepare notification, bailing out!");
        }
        else {
            _notificationMgr.startNotificationBar();
        }
    }
    
    protected void stopNotificationBar() {
        
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(1717);
    }
    
    // ===================================================================
    //
    // IMediaState methods
    //
    // ===================================================================
    @Override
    public MediaState getMediaState() {
        
        return _mediaState;
    }
    
    @Override
    public void setMediaState(MediaState value) {
        
        // Uses the default poll interval of 1000 ms for the seeker.
        setMediaStateAndPoll(value, 1000);
    }
    
    /*
     * Starts the seeker when playing begins and stops it when retrieving or stopped.
     */
    protected void setMediaStateAndPoll(MediaState value, int pollInMs) {
        
        // Sampled once before the state changes. For example, Playing with no seeker starts the
        // bar and a seeker at pollInMs, and Stopped with a running seeker cancels both. Any other
        // state, or Playing while already running, changes only _mediaState.
        boolean isRunning = isRunning();
        _log.info(String.format("Setting media state to %s and seeker task is %b", value, isRunning));
        _mediaState = value;
        if (_mediaState.equals(MediaState.Playing) && !isRunning) {
            _log.info("Start seeker...");
            startNotificationBar();
            seekerStart(pollInMs);
        }
        else if ((_mediaState.equals(MediaState.Retrieving) || _mediaState.equals(MediaState.Stopped)) && isRunning) {
            _log.info("Stop seeker...");
            stopNotificationBar();
            seekerStop();
        }
    }
    
    /*
     * Seeker thread...
     */
    protected class Seeker implements Runnable {
        
        private int threadPoll;
        
        public Seeker(int poll) {
            
            threadPoll = poll;
        }
        
        @Override
        public void run() {
            
            _log.info("Call RUN start...");
            while (isRunning()) {
                try {
                    // Sleeps before the first read, so the first progress update arrives one poll
                    // interval after start.
                    Thread.sleep(this.threadPoll);
                    final MediaTrackInfo mtI = getCurrentTrackInfo();
                    // Positions of -1 are skipped without publishing or recording anything.
                    if (mtI == null || mtI.getCurrentPosition() == -1) {
                        _log.warn("Ignore null or -1 as current track info");
                        continue;
                    }
                    FormatUtil.safeLongToInt(mtI.getCurrentPosition());
                    // Published before the bail-out check so the final position still reaches the
                    // listener.
                    publishProgress(mtI);
                    
                    if (mtI.shouldBailOutSeeker()) {
                        
                        _log.warn("CONDITION MET BailOut...");
                        break;
                    }
                    // A false result means seekerStart has since installed a newer Seeker, so this
                    // one stops.
                    if (!setLastElapsedTimeValue(mtI.getTimeElapsedInSec(), this)) {
                        _log.warn("LOST OWNERSHIP BailOut...");
                        break;
                    }
                }
                catch (Exception e) {
                    // Any exception is logged and the loop keeps going, so one failed poll does
                    // not end the thread.
                    _log.error("Failure in Seeker... " + e.getMessage(), e);
                }
            }
            _log.info("Call RUN finish...");
        }
        
        protected void publishProgress(final MediaTrackInfo mtI) {
            
            // After onDestroy has nulled the handler, progress updates are dropped.
            if (_baseHandler != null) {
                _baseHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // The listener is read when the posted task runs, so the most recently
                        // registered listener receives the update.
                        if (_msEventListener != null) {
                            _msEventListener.onSeekProgress(mtI);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Synchronized on the service, so a shift never interleaves with
     * isPositionOutsideMarginOfError. Example: [-1, -1, 5] with value 6 becomes [-1, 5, 6].
     */
    private synchronized boolean setLastElapsedTimeValue(long value, Seeker seeker) {
        
        if (_seeker != seeker) {
            _log.warn("YOU lost ownership...");
            return false;
        }
        else {
            // Shift older positions down, the newest goes into the last slot
            _lastPositions[0] = _lastPositions[1];
            _lastPositions[1] = _lastPositions[2];
            _lastPositions[2] = value;
            return true;
        }
    }
    
    protected synchronized boolean isPositionOutsideMarginOfError() {
        
        // True only when all three slots hold the same value and it is neither 0 nor -1. Example:
        // [42, 42, 42] gives true, while [0, 0, 0] or [41, 42, 42] gives false.
        if ((_lastPositions[0] != 0 && _lastPositions[0] != -1) && (_lastPositions[0] == _lastPositions[1]) && (_lastPositions[1] == _lastPositions[2])) {
            _log.info("LAST 3 POSITIONS ARE NOT 0 or -1 and still are same...");
            return true;
        }
        else {
            return false;
        }
    }
    
    private void clearCache() {
        
        _log.info("Clear play list cache was called...");
        if (_playListCache != null) {
            // On the dirty path the cache is cleared by saveInThread after the write, not here.
            if (_isDirty) {
                saveToLastPlayed();
            }
            else {
                _playListCache.clear();
            }
        }
    }
    
    private List<ContentViewModel> getPlayListCopy() {
        
        // Return a copy of it...
        return new ArrayList<ContentViewModel>(_playListCache.values());
    }
    
    private void saveToLastPlayed() {
        
        // The application context is used because this runs from onDestroy and the save thread can
        // outlive the service.
        final Context ctx = getApplicationContext();
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                saveInThread(ctx);
            }
        });
        t.start();
    }
    
    private void saveInThread(Context ctx) {
        
        // Work on a copy of the cached play list
        List<ContentViewModel> cvms = new ArrayList<ContentViewModel>(_playListCache.values()); 
        // An empty cache returns without touching the database or clearing anything.
        if (cvms == null || cvms.size() == 0) {
            return;
        }
        
        _log.info("Saving the playlist..");
        int lpId = CategoryTable.getPlaylistLastPlayedId(ctx);
        ContentTable ct = new ContentTable(ctx);
        ct.open();
        try {
            // The last-played category is replaced as a whole rather than merged.
            ct.deleteAllByCategoryId(lpId);
            for (ContentViewModel cvm : cvms) {
                // Only audio items are saved, and their CategoryId is overwritten on the cached
                // objects themselves.
                if (cvm.isAudioItemOrDerivative()) {
                    cvm.CategoryId = lpId;
                    ct.createContent(cvm);
                }
            }
        }
        catch (Exception ex) {
            _log.error("Failure in saveToLastPlayed " + ex.getMessage(), ex);
        }
        finally {
            // The cache is emptied whether or not the write succeeded.
            ct.close();
            _playListCache.clear();
        }
    }
    
    // ===================================================================
    //
    // NOW PLAYING - THIS MUST BE KEPT UP TO DATE AND CALL switchNowPlaying!!!
    //
    // ===================================================================
    protected ContentViewModel getNowPlaying() {
        
        return _nowPlaying;
    }
    
    protected void switchNowPlaying(ContentViewModel cvm) {
        
        // The old flag is cleared only for a different object. cvm is dereferenced, so it must not
        // be null.
        if (_nowPlaying != null && _nowPlaying != cvm) {
            _log.info(String.format("Clear old (%s) and set new (%s)", _nowPlaying.Title, cvm.Title));
            _nowPlaying.setNowPlaying(false);
        }
        _nowPlaying = cvm;
        cvm.setNowPlaying(true);
    }
    
    protected void clearNowPlaying() {
        
        if (_nowPlaying != null) {
            _log.info(String.format("Clear now playing (%s)", _nowPlaying.Title));
            _nowPlaying.setNowPlaying(false);
            _nowPlaying = null;
        }
    }
    
    // ===================================================================
    // These methods represent what will be returned
    // after calling getMusicServiceImplementor()
    // ===================================================================
    
    protected class MusicBinder extends Binder implements IMusicService {
        
        public void initializePlayer(IUpnpService s) {
            
            // Does nothing here
        }
        
        // ===================================================================
        //
        // MediaListener methods
        //
        // ===================================================================
        @Override
        public void registerEventListener(IMusicServiceEvents msEvents) {
            
            // Only one listener is kept; registering replaces the previous one.
            _msEventListener = msEvents;
        }
        
        // ===================================================================
        //
        // END MediaListener methods
        //
        // ===================================================================
        
        @Override
        public void setIsDirty(boolean isDirty) {
            
            _isDirty = isDirty;
        }
        
        @Override
        public void clearPlaylist() {
            
            clearCacheNoSave();
        }
        
        @Override
        public void addToPlaylist(ContentViewModel cvm) {
            
            if (_playListCache != null) {
                _playListCache.addOne(cvm);
            }
        }
        
        @Override
        public void removeFromPlaylist(ContentViewModel cvm) {
            
            if (_playListCache != null) {
                _playListCache.removeOne(cvm);
            }
        }
        
        @Override
        public List<ContentViewModel> getPlayList() {
            
            return getPlayListCopy();
        }
        
        // Must return the similar object from the list which has
        // it's IsNowPlaying value set
        @Override
        public ContentViewModel getNowPlaying() {
            
            return _nowPlaying;
        }
        
        @Override
        public void playAll(List<ContentViewModel> cvms, boolean isNew, boolean override) {
            
            // A null or empty list is ignored, so the cache is not cleared in that case.
            if (cvms == null || cvms.size() < 1) {
                return;
            }
            if (isNew) {
                // A new list replaces the cache without saving it to last-played.
                clearCacheNoSave();
            }
            ContentViewModel firstCvm = _playListCache.addAll(cvms);
            if (firstCvm != null) {
                // Plays the item returned by addAll with isNew true, passing override as
                // ignoreIsPlaying.
                play(firstCvm, true, override);
            }
        }
        
        @Override
        public void play(ContentViewModel cvm, boolean isNew, boolean ignoreIsPlaying) {
            
            // implement
        }
        
        @Override
        public void pause() {
            
            // implement
        }
        
        @Override
        public void stop() {
            
            // implement
        }
        
        @Override
        public void skipForward() {
            
            // implement
        }
        
        @Override
        public void skipBack() {
            
            // implement
        }
        
        protected boolean skipForwardAndPlay() {
            
            // Decides in this order: loop-one replays the current item; a now-playing item missing
            // from the cache restarts at the first item; shuffle picks a random item; otherwise
            // the next item is used. At the end, loop-on wraps to the first item. Example: at the
            // last of 3 items with loop off, no play happens and the result is false. _nowPlaying
            // must be set on the non-loop-one paths.
            boolean moved = false;
            if (isLoopOne()) {
                moved = true;
                play(_nowPlaying, false, true);
                if (_msEventListener != null) {
                    _msEventListener.onActiveLoopOne();
                }
            }
            else {
                if (!_playListCache.containsKey(_nowPlaying.Id)) {
                    moved = true;
                    play(_playListCache.getFirst(), false, true);
                }
                else {
                    ContentViewModel cvm;
                    if (inShuffle()) {
                        cvm = _playListCache.getRandom();
                    }
                    else {
                        cvm = _playListCache.getNext(_nowPlaying);
                    }
                    if (cvm != null) {
                        moved = true;
                        play(cvm, false, true);
                    }
                    else if (cvm == null && isLoopOn()) {
                        moved = true;
                        play(_playListCache.getFirst(), false, true);
                        if (_msEventListener != null) {
                            _msEventListener.onActiveLoopForward();
                        }
                    }
                }
            }
            return moved;
        }
        
        protected boolean skipBackwardAndPlay() {
            
            // Mirrors skipForwardAndPlay but uses getPrev, and wraps to the last item when loop-on
            // reaches the start.
            boolean moved = false;
            if (isLoopOne()) {
                moved = true;
                play(_nowPlaying, false, true);
                if (_msEventListener != null) {
                    _msEventListener.onActiveLoopOne();
                }
            }
            else {
                if (!_playListCache.containsKey(_nowPlaying.Id)) {
                    moved = true;
                    play(_playListCache.getFirst(), false, true);
                }
                else {
                    ContentViewModel cvm;
                    if (inShuffle()) {
                        cvm = _playListCache.getRandom();
                    }
                    else {
                        cvm = _playListCache.getPrev(_nowPlaying);
                    }
                    if (cvm != null) {
                        moved = true;
                        play(cvm, false, true);
                    }
                    else if (cvm == null && isLoopOn()) {
                        moved = true;
                        play(_playListCache.getLast(), false, true);
                        if (_msEventListener != null) {
                            _msEventListener.onActiveLoopBackward();
                        }
                    }
                }
            }
            return moved;
        }
        
        @Override
        public void seekTo(int position) {
            
            // implement
        }
        
        @Override
        public void onCompletion() {
            
            _log.info("onCompletion called moving to next track...");
            // Moving to Stopped first stops the seeker and the notification bar before skipForward
            // runs.
            setMediaState(MediaState.Stopped);
            skipForward();
        }
        
        @Override
        public int getMediaDuration() {
            
            return 0;
        }
        
        @Override
        public void setLoopOn() {
            
            _loop = LOOP_ON;
        }
        
        @Override
        public void setLoopOff() {
            
            _loop = LOOP_OFF;
        }
        
        @Override
        public void setLoopOne() {
            
            _loop = LOOP_ONE;
        }
        
        @Override
        public boolean isLoopOn() {
            
            return _loop == LOOP_ON;
        }
        
        @Override
        public boolean isLoopOff() {
            
            return _loop == LOOP_OFF;
        }
        
        @Override
        public boolean isLoopOne() {
            
            return _loop == LOOP_ONE;
        }
        
        @Override
        public void setShuffle(boolean value) {
            
            _inShuffle = value;
        }
        
        @Override
        public boolean inShuffle() {
            
            return _inShuffle;
        }
        
        @Override
        public int getMaxVolume() {
            
            // A fixed maximum volume of 15 is reported.
            return 15;
        }
        
        @Override
        public void getVolume() {
            
        }
        
        @Override
        public void setVolume(int value) {
            
        }
        
        @Override
        public void getMute() {
            
        }
        
        @Override
        public void setMute(boolean flag) {
            
        }
        
        @Override
        public MediaState getMediaState() {
            
            return _mediaState;
        }
        
        @Override
        public boolean isPlaying() {
            
            // _mediaState is never null after onCreate, so equals is called directly on it.
            return _mediaState.equals(MediaState.Playing);
        }
        
        @Override
        public boolean allowForwardOnRemoteStop() {
            
            return _allowForwardOnRemoteStop;
        }
        
        @Override
        public boolean openEqualizer(Activity act) {
            
            return false;
        }
    }
}
