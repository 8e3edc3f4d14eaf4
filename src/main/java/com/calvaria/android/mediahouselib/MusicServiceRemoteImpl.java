/*
 * Runs the music service's player commands on a remote UPnP renderer instead of a local player.
 * Commands come in through the single Binder and go out as asynchronous actions on the control
 * point. Their callbacks arrive on other threads and are passed to the main thread by runOnMain.
 * Every new track raises _playToken, and runOnMain drops any callback tagged with an older token,
 * so a late answer never changes the state of the track that replaced it. The base class's seeker
 * thread calls getCurrentTrackInfo, which blocks on position and transport queries and hands the
 * move to the next track back to the main thread. The volatile fields are the state shared between
 * the main thread, the control point's callback threads and the seeker.
 */
package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetMute;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Implementer of the IMusicService services on the active media player (a UPnP renderer). The
 * track is handed to the renderer's AVTransport (SetAVTransportURI with the item's DIDL metadata,
 * then Play); volume and mute go through its RenderingControl. All actions run through the control
 * point of the app's UPnP service, and their answers are handed to the listener on the main
 * thread. The seeker polls the renderer's position; when the position no longer moves, or the
 * renderer has stopped by itself and the "Next track on stop" setting is on, the next track is played.
 */
public class MusicServiceRemoteImpl extends BaseMusicService {
    
    private final Logger         _log              = Logger.getLogger(MusicServiceRemoteImpl.class.getSimpleName());
    
    /**
     * Service type names that getService wraps in UDAServiceType to find the renderer's service by
     * its standard UPnP type.
     */
    private static final String  AV_TRANSPORT      = "AVTransport";
    private static final String  RENDERING_CONTROL = "RenderingControl";
    /** UPnP RenderingControl volumes run from 0 to 100. */
    private static final int     MAX_VOLUME        = 100;
    /** How long the seeker waits for the renderer's answer to a poll. */
    private static final int     POLL_TIMEOUT_MS   = 5000;
    /**
     * After a play, resume or seek the renderer is not checked for a stop or a stall for this
     * long: it may still be starting, and the position window still holds older samples.
     */
    private static final long    SETTLE_TIME_MS    = 4500;
    
    /**
     * Created once in onCreate and returned by both onBind and getMusicServiceImplementor. The
     * seeker's advance also calls onCompletion on it, and skips that call while it is still null.
     */
    protected Binder             _binder;
    /**
     * Set only by initializePlayer with a non-null value. While it is null, getUpnpService falls
     * back to the service held by SharedApiActivity.
     */
    private IUpnpService         _upnpService;
    
    /** Raised by every new track; answers that carry an older value are dropped. */
    private final AtomicInteger  _playToken        = new AtomicInteger(0);
    /**
     * Wall-clock time in milliseconds before which getCurrentTrackInfo skips its stall and stop
     * checks. For example, a play confirmed at 10000 blocks the checks until 14500. Play, resume,
     * stop and seek all push it forward.
     */
    private volatile long        _settleUntil      = 0;
    /** Length of the current track in milliseconds, -1 while unknown. */
    private volatile long        _duration         = -1;
    /**
     * Whether onMusicPlay has already gone out with a known track length. directPlay resets it,
     * and the seeker uses it to send one more onMusicPlay when the length only shows up after the
     * start.
     */
    private volatile boolean     _durationAnnounced = false;
    /**
     * True from the moment the seeker posts the move to the next track until the main thread runs
     * it, so a poll made in between does not post a second move.
     */
    private volatile boolean     _advancing        = false;
    /**
     * Last position read for the current track. directPlay clears it, and currentInfo falls back
     * to position 0 while it is null.
     */
    private volatile MediaTrackInfo _lastTrackInfo;
    
    @Override
    public void onCreate() {
        
        _log.info("onCreate...");
        super.onCreate();
        // onBind and getMusicServiceImplementor always hand out this single instance.
        if (_binder == null) {
            _binder = new Binder();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        
        _log.info("onBind...");
        return _binder;
    }
    
    /**
     * Returns the serviceImplementor
     */
    @Override
    public IMusicService getMusicServiceImplementor() {
        
        return _binder;
    }
    
    @Override
    public void onDestroy() {
        
        _log.info("onDestroy...");
        // Answers still on their way belong to no track any more
        _playToken.incrementAndGet();
        super.onDestroy();
    }
    
    /**
     * Internal binder implementation for consumers of the MusicService
     */
    protected class Binder extends BaseMusicService.MusicBinder {
        
        protected Binder() {
            
            super();
        }
        
        /**
         * Keeps the UPnP service whose control point sends the actions. The renderer is looked up
         * on every action, so a change of the active media player is followed.
         */
        @Override
        public void initializePlayer(IUpnpService svc) {
            
            // A null argument keeps the earlier service instead of erasing it.
            if (svc != null) {
                _upnpService = svc;
            }
            _log.info(String.format("Initialize remote player, have upnp service: %b", getUpnpService() != null));
        }
        
        /**
         * Play a content item
         */
        @Override
        public void play(ContentViewModel cvm, boolean addAlso, boolean ignoreIsPlaying) {
            
            // A null or invalid item is ignored without any message.
            if (cvm != null && cvm.isValid()) {
                boolean bShowToast = false;
                // The toast only shows when the item was queued and not played at once.
                if (addAlso) {
                    bShowToast = true;
                    super.addToPlaylist(cvm);
                }
                
                // For example, addAlso true while something is playing queues the item and shows
                // the toast. addAlso true while nothing plays queues the item, plays it at once
                // and shows no toast.
                if (ignoreIsPlaying || !isPlaying()) {
                    _log.info("Play is trying to play on the renderer...");
                    bShowToast = false;
                    directPlay(cvm);
                }
                
                if (bShowToast) {
                    UiUtil.showToast(getApplicationContext(), R.string.msg_addto_playlist);
                }
            }
        }
        
        /**
         * Toggles between pause and play
         */
        @Override
        public void pause() {
            
            // The state is read once, and that single value picks the action sent to the renderer.
            final MediaState state = getMediaState();
            final ContentViewModel np = getNowPlaying();
            _log.info(String.format("In Pause: Current media state is %s", state));
            if (np == null) {
                _log.info("In Pause: nothing to pause or play...");
                return;
            }
            
            if (state.equals(MediaState.Playing)) {
                final Service avt = getService(AV_TRANSPORT, true);
                if (avt == null) {
                    return;
                }
                // The token is captured before sending, so runOnMain drops the answer if another
                // track has started by the time it arrives.
                final int token = _playToken.get();
                execute(new Pause(avt) {
                    
                    @Override
                    public void success(ActionInvocation invocation) {
                        
                        // The local state becomes Paused only after the renderer confirms the
                        // action, not when the command is sent.
                        runOnMain(token, new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                setMediaState(MediaState.Paused);
                                if (_msEventListener != null) {
                                    _msEventListener.onMusicPause();
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        
                        fail("Pause", defaultMsg);
                    }
                });
            }
            else if (state.equals(MediaState.Paused)) {
                final Service avt = getService(AV_TRANSPORT, true);
                if (avt == null) {
                    return;
                }
                final int token = _playToken.get();
                execute(new Play(avt) {
                    
                    @Override
                    public void success(ActionInvocation invocation) {
                        
                        runOnMain(token, new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                // A resume restarts the settle window just as a fresh start does,
                                // so the stall check waits before it judges the position again.
                                _settleUntil = System.currentTimeMillis() + SETTLE_TIME_MS;
                                setMediaState(MediaState.Playing);
                                if (_msEventListener != null) {
                                    _msEventListener.onMusicPlay(np, currentInfo());
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        
                        fail("Play", defaultMsg);
                    }
                });
            }
            else if (state.equals(MediaState.Preparing)) {
                _log.info("In Pause: renderer is still preparing, ignored...");
            }
            else {
                // Stopped (or a failed start): hand the track to the renderer again
                _log.info("In Pause: Play ...");
                // This goes through directPlay, so the token is raised, the URI is set again and
                // then Play is sent.
                play(np, false, true);
            }
        }
        
        /**
         * Stop
         */
        @Override
        public void stop() {
            
            MediaState state = getMediaState();
            // Preparing, Retrieving and Stopped are left alone, because there is nothing on the
            // renderer to stop yet.
            if (!state.equals(MediaState.Playing) && !state.equals(MediaState.Paused)) {
                _log.info(String.format("Stop ignored in state %s", state));
                return;
            }
            final Service avt = getService(AV_TRANSPORT, true);
            if (avt == null) {
                return;
            }
            _log.info("In stop...");
            // No stop or stall check while the renderer takes the stop
            _settleUntil = System.currentTimeMillis() + SETTLE_TIME_MS;
            final int token = _playToken.get();
            execute(new Stop(avt) {
                
                @Override
                public void success(ActionInvocation invocation) {
                    
                    runOnMain(token, new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            setMediaState(MediaState.Stopped);
                            if (_msEventListener != null) {
                                _msEventListener.onMusicStop();
                            }
                        }
                    });
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    fail("Stop", defaultMsg);
                }
            });
        }
        
        /**
         * Forward
         */
        @Override
        public void skipForward() {
            
            _log.info("binder skipForward...");
            ContentViewModel np = getNowPlaying();
            if (np != null && np.isValid()) {
                // A false result from skipForwardAndPlay means there was no next item to play.
                boolean bRet = skipForwardAndPlay();
                // With no next item and nothing playing, the session ends. While still playing,
                // only the end of the list is reported.
                if (!bRet && !isPlaying()) {
                    clearNowPlaying();
                    if (_msEventListener != null) {
                        _msEventListener.onMusicDone();
                    }
                    // The session is over, so the notification is removed along with the
                    // now-playing item.
                    MusicServiceRemoteImpl.this.stopNotificationBar();
                }
                else if (!bRet && _msEventListener != null) {
                    _msEventListener.onEndOfList();
                }
            }
        }
        
        /**
         * Back
         */
        @Override
        public void skipBack() {
            
            _log.info("binder skipBack...");
            ContentViewModel np = getNowPlaying();
            if (np != null && np.isValid()) {
                boolean bRet = skipBackwardAndPlay();
                // Unlike skipForward, an empty result here only clears the now-playing item; it
                // sends no onMusicDone and leaves the notification bar alone.
                if (!bRet && !isPlaying()) {
                    _log.info("Nothing to do on skipBack...");
                    clearNowPlaying();
                }
                else if (!bRet && _msEventListener != null) {
                    _msEventListener.onBeginingOfList();
                }
            }
        }
        
        /**
         * Length of the current track in milliseconds, as last reported by the renderer; 0 while
         * unknown.
         */
        @Override
        public int getMediaDuration() {
            
            MediaState state = getMediaState();
            // While a track is being handed over, the answer is 0 even though _duration has
            // already been reset for the new track.
            if (state.equals(MediaState.Preparing) || state.equals(MediaState.Retrieving)) {
                return 0;
            }
            long d = _duration;
            // For example, 215000 is returned as is, the unknown value -1 gives 0, and a length
            // too large for an int also gives 0 instead of a truncated number.
            return (d > 0 && d <= Integer.MAX_VALUE) ? (int) d : 0;
        }
        
        /**
         * Seeks to pos milliseconds (the seek bar uses the duration in milliseconds as maximum).
         */
        @Override
        public void seekTo(int pos) {
            
            _log.info(String.format("binder seekTo position: %d", pos));
            MediaState state = getMediaState();
            if (!state.equals(MediaState.Playing) && !state.equals(MediaState.Paused)) {
                _log.info(String.format("Seek ignored in state %s", state));
                return;
            }
            Service avt = getService(AV_TRANSPORT, true);
            if (avt == null) {
                return;
            }
            // Milliseconds are cut down to whole seconds: 83500 gives 83, and a negative position
            // becomes 0.
            String target = MediaTrackInfo.toTimeString(Math.max(0, pos) / 1000);
            // The window is set when the seek is sent and set again when the renderer confirms it,
            // so it counts from the moment the renderer has actually moved.
            _settleUntil = System.currentTimeMillis() + SETTLE_TIME_MS;
            // A successful seek only logs and moves the settle window; the new position reaches
            // the listener through the seeker's next poll.
            execute(new Seek(avt, target) {
                
                @Override
                public void success(ActionInvocation invocation) {
                    
                    _log.info("Seek done...");
                    _settleUntil = System.currentTimeMillis() + SETTLE_TIME_MS;
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    fail("Seek", defaultMsg);
                }
            });
        }
        
        @Override
        public int getMaxVolume() {
            
            return MAX_VOLUME;
        }
        
        /**
         * Answers through onVolumeUpdate; -1 with a reason on failure.
         */
        @Override
        public void getVolume() {
            
            // No renderer or no RenderingControl is answered through onVolumeUpdate with -1 and a
            // reason, not through onFail, because report is false.
            Service rc = getService(RENDERING_CONTROL, false);
            if (rc == null) {
                volumeResult(-1, getString(R.string.msg_remote_no_renderingcontrol));
                return;
            }
            execute(new GetVolume(rc) {
                
                @Override
                public void received(ActionInvocation invocation, int currentVolume) {
                    
                    _log.info(String.format("In getVolume: Curr: %d", currentVolume));
                    volumeResult(currentVolume, "");
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    _log.warn("GetVolume failed: " + defaultMsg);
                    volumeResult(-1, failMessage("GetVolume", defaultMsg));
                }
            });
        }
        
        @Override
        public void setVolume(int value) {
            
            _log.info(String.format("set remote volume to: %d", value));
            // The value is clamped to 0..100 before sending, so 130 becomes 100 and -5 becomes 0.
            final int volume = Math.max(0, Math.min(MAX_VOLUME, value));
            Service rc = getService(RENDERING_CONTROL, false);
            if (rc == null) {
                volumeResult(-1, getString(R.string.msg_remote_no_renderingcontrol));
                return;
            }
            execute(new SetVolume(rc, volume) {
                
                @Override
                public void success(ActionInvocation invocation) {
                    
                    // The listener gets the clamped value that was sent, not a value read back
                    // from the renderer.
                    volumeResult(volume, "");
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    _log.warn("SetVolume failed: " + defaultMsg);
                    volumeResult(-1, failMessage("SetVolume", defaultMsg));
                }
            });
        }
        
        /**
         * Answers through onMuteResult: 0 muted, 1 not muted, -1 with a reason on failure.
         */
        @Override
        public void getMute() {
            
            Service rc = getService(RENDERING_CONTROL, false);
            if (rc == null) {
                muteResult(-1, getString(R.string.msg_remote_no_renderingcontrol));
                return;
            }
            execute(new GetMute(rc) {
                
                @Override
                public void received(ActionInvocation invocation, boolean currentMute) {
                    
                    // The encoding is inverted: a muted renderer gives 0 and an unmuted one gives
                    // 1.
                    muteResult(currentMute ? 0 : 1, "");
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    _log.warn("GetMute failed: " + defaultMsg);
                    muteResult(-1, failMessage("GetMute", defaultMsg));
                }
            });
        }
        
        @Override
        public void setMute(final boolean flag) {
            
            Service rc = getService(RENDERING_CONTROL, false);
            if (rc == null) {
                muteResult(-1, getString(R.string.msg_remote_no_renderingcontrol));
                return;
            }
            execute(new SetMute(rc, flag) {
                
                @Override
                public void success(ActionInvocation invocation) {
                    
                    // On success the requested flag is reported in the same 0-or-1 encoding as
                    // getMute.
                    muteResult(flag ? 0 : 1, "");
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    
                    _log.warn("SetMute failed: " + defaultMsg);
                    muteResult(-1, failMessage("SetMute", defaultMsg));
                }
            });
        }
    }
    
    /**
     * Hands the item to the renderer: SetAVTransportURI, then Play. Once the renderer plays, the
     * state goes to Playing (which starts the seeker) and onMusicPlay is sent.
     */
    private void directPlay(final ContentViewModel cvm) {
        
        // Without a renderer or AVTransport, onFail is told and the state and now-playing item
        // stay unchanged.
        final Service avt = getService(AV_TRANSPORT, true);
        if (avt == null) {
            return;
        }
        // Raising the token here makes every answer still pending for an earlier track stale.
        // runOnMain drops those answers, and the check in the SetAVTransportURI callback below
        // skips their Play.
        final int token = _playToken.incrementAndGet();
        
        // Stops the seeker of the previous track
        setMediaState(MediaState.Retrieving);
        // The per-track values are reset before the listener is told, so getMediaDuration and
        // currentInfo do not report the old track.
        _duration = -1;
        _durationAnnounced = false;
        _lastTrackInfo = null;
        switchNowPlaying(cvm);
        
        if (_msEventListener != null) {
            _msEventListener.onPreparePlay(cvm);
        }
        
        String metadata = toDidlLite(cvm);
        _log.info(String.format("SetAVTransportURI: %s", cvm.ResourceUri));
        // Play is sent only from inside the success callback, because the renderer must hold the
        // new URI before it can play it.
        boolean sent = execute(new SetAVTransportURI(avt, cvm.ResourceUri, metadata) {
            
            @Override
            public void success(ActionInvocation invocation) {
                
                // This runs on the control point's callback thread, so the token is compared
                // directly and runOnMain is not involved.
                if (token != _playToken.get()) {
                    _log.info("A newer track was asked for, not starting this one...");
                    return;
                }
                execute(new Play(avt) {
                    
                    @Override
                    public void success(ActionInvocation invocation) {
                        
                        onRendererPlays(avt, cvm, token);
                    }
                    
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        
                        playFailed(token, "Play", defaultMsg);
                    }
                });
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                
                playFailed(token, "SetAVTransportURI", defaultMsg);
            }
        });
        
        // The state moves to Preparing only if the action was handed to the control point, no
        // newer track has taken over, and no callback has changed the state yet. If the action
        // could not be sent, the state stays Retrieving and execute has already reported the
        // failure.
        if (sent && token == _playToken.get() && getMediaState().equals(MediaState.Retrieving)) {
            setMediaState(MediaState.Preparing);
        }
    }
    
    /**
     * The renderer accepted Play: asks once for the position (for the track length), then goes to
     * Playing and tells the listener.
     */
    private void onRendererPlays(Service avt, final ContentViewModel cvm, final int token) {
        
        // This runs on the main thread. _durationAnnounced stays false when the length is still
        // unknown, which leaves the seeker to send a second onMusicPlay once the length is known.
        final Runnable announce = new Runnable() {
            
            @Override
            public void run() {
                
                _settleUntil = System.currentTimeMillis() + SETTLE_TIME_MS;
                setMediaState(MediaState.Playing);
                MediaTrackInfo mtI = currentInfo();
                _durationAnnounced = mtI.getTotalTimeInSec() > 0;
                if (_msEventListener != null) {
                    _msEventListener.onMusicPlay(cvm, mtI);
                }
            }
        };
        
        // Image items have no position to read, so they are announced at once without a query.
        if (cvm.isImageItemOrDerivative()) {
            runOnMain(token, announce);
            return;
        }
        
        // report is false, so a failed query is only logged and never reaches onFail; the track is
        // announced either way.
        boolean sent = execute(new GetPositionInfo(avt) {
            
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                
                // A stale answer is not stored, so it cannot overwrite the new track's _duration
                // or _lastTrackInfo.
                if (token == _playToken.get()) {
                    keepTrackInfo(positionInfo);
                }
                runOnMain(token, announce);
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                
                _log.warn("GetPositionInfo failed: " + defaultMsg);
                runOnMain(token, announce);
            }
        }, false);
        // If the query could not even be sent, the announcement is posted straight away so the
        // state still reaches Playing.
        if (!sent) {
            runOnMain(token, announce);
        }
    }
    
    private void playFailed(int token, final String action, String defaultMsg) {
        
        final String msg = failMessage(action, defaultMsg);
        _log.error(msg);
        runOnMain(token, new Runnable() {
            
            @Override
            public void run() {
                
                // A failed start leaves the state at Retrieving rather than Stopped. That keeps
                // the seeker idle, and a later pause() call sends the track again through its last
                // branch.
                setMediaState(MediaState.Retrieving);
                if (_msEventListener != null) {
                    _msEventListener.onFail(msg);
                }
            }
        });
    }
    
    /**
     * Polled by the seeker thread. Asks the renderer for the position (and its transport state);
     * returns null when there is nothing to poll. When the position stays the same, or the renderer
     * has stopped by itself and Prefs.handleStopEvent() is on, the move to the next track is posted
     * and the seeker told to end.
     */
    @Override
    protected MediaTrackInfo getCurrentTrackInfo() {
        
        ContentViewModel np = getNowPlaying();
        MediaState state = getMediaState();
        // Nothing is polled for image items or when nothing is playing.
        if (np == null || np.isImageItemOrDerivative()) {
            return null;
        }
        if (!state.equals(MediaState.Playing) && !state.equals(MediaState.Paused)) {
            return null;
        }
        // report is false because the seeker polls repeatedly, and a missing renderer should not
        // flood onFail.
        Service avt = getService(AV_TRANSPORT, false);
        if (avt == null) {
            return null;
        }
        // The token is read before the blocking query, and the check below discards the answer if
        // a new track started during the wait of up to POLL_TIMEOUT_MS.
        final int token = _playToken.get();
        
        PositionInfo pi = queryPositionInfo(avt);
        if (token != _playToken.get()) {
            return null;
        }
        // A query that timed out or failed yields an empty MediaTrackInfo and leaves _duration and
        // _lastTrackInfo unchanged.
        MediaTrackInfo mtI = (pi == null) ? new MediaTrackInfo() : keepTrackInfo(pi);
        
        // The length may only be known once the renderer has started; show it once it is
        if (!_durationAnnounced && mtI.getTotalTimeInSec() > 0 && getMediaState().equals(MediaState.Playing)) {
            _durationAnnounced = true;
            final ContentViewModel cvm = np;
            final MediaTrackInfo info = mtI;
            runOnMain(token, new Runnable() {
                
                @Override
                public void run() {
                    
                    if (_msEventListener != null) {
                        _msEventListener.onMusicPlay(cvm, info);
                    }
                }
            });
        }
        
        // The end-of-track checks run only while Playing, only when no move is already posted, and
        // only after the settle window has passed.
        if (getMediaState().equals(MediaState.Playing) && !_advancing && System.currentTimeMillis() > _settleUntil) {
            boolean stalled = isPositionOutsideMarginOfError();
            // The transport state is asked only when the position did not stall and the setting is
            // on. That can block the seeker for a second POLL_TIMEOUT_MS.
            boolean stopped = !stalled && Prefs.handleStopEvent() && isRendererStopped(avt);
            // The token is checked again, because the second blocking query gave a new track time
            // to start.
            if ((stalled || stopped) && token == _playToken.get()) {
                _log.info(String.format("Renderer %s, moving to the next track...", stalled ? "position stalled" : "stopped"));
                _advancing = true;
                mtI.setBailOutSeeker(true);
                boolean posted = runOnMain(token, new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // The flag is cleared before onCompletion, so the next track's polls are
                        // not blocked by it.
                        _advancing = false;
                        // The state is checked again on the main thread, because the user may have
                        // paused or stopped the track after the move was posted.
                        if (_binder != null && getMediaState().equals(MediaState.Playing)) {
                            _binder.onCompletion();
                        }
                    }
                });
                // When the handler is gone nothing was posted, so the flag is cleared here to keep
                // it from staying set.
                if (!posted) {
                    _advancing = false;
                }
            }
        }
        return mtI;
    }
    
    private MediaTrackInfo keepTrackInfo(PositionInfo pi) {
        
        // Built from the renderer's relative time and track duration strings.
        MediaTrackInfo mtI = new MediaTrackInfo(pi.getRelTime(), pi.getTrackDuration());
        // A zero length keeps the earlier _duration, so a renderer that stops reporting the length
        // does not erase a length already known.
        if (mtI.getTotalTimeInSec() > 0) {
            _duration = mtI.getDuration();
        }
        _lastTrackInfo = mtI;
        return mtI;
    }
    
    /**
     * The last position reported for the current track, or position 0 with the known length.
     */
    private MediaTrackInfo currentInfo() {
        
        MediaTrackInfo mtI = _lastTrackInfo;
        // Before any position has been read this gives position 0 with _duration, which is still
        // -1 while the length is unknown.
        return (mtI != null) ? mtI : new MediaTrackInfo(0, _duration);
    }
    
    /**
     * Blocking; only for the seeker thread.
     */
    private PositionInfo queryPositionInfo(Service avt) {
        
        // The one-element array carries the answer out of the callback thread, and the latch makes
        // that write visible to this thread after await returns.
        final PositionInfo[] result = new PositionInfo[1];
        final CountDownLatch latch = new CountDownLatch(1);
        boolean sent = execute(new GetPositionInfo(avt) {
            
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                
                result[0] = positionInfo;
                latch.countDown();
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                
                _log.warn("GetPositionInfo failed: " + defaultMsg);
                latch.countDown();
            }
        }, false);
        // A timeout, a failure or an unsent action all give null. An answer that arrives after the
        // timeout still writes into the array, but nothing reads it.
        return (sent && await(latch)) ? result[0] : null;
    }
    
    /**
     * Blocking; only for the seeker thread. True when the renderer reports STOPPED or
     * NO_MEDIA_PRESENT.
     */
    private boolean isRendererStopped(Service avt) {
        
        final String[] result = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        boolean sent = execute(new GetTransportInfo(avt) {
            
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                
                // The enum is turned into its name, so the comparison below works on the names of
                // the transport states.
                result[0] = (transportInfo == null) ? null : String.valueOf(transportInfo.getCurrentTransportState());
                latch.countDown();
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                
                _log.warn("GetTransportInfo failed: " + defaultMsg);
                latch.countDown();
            }
        }, false);
        // A failed or timed-out query counts as not stopped, so it never causes a move to the next
        // track.
        if (!sent || !await(latch)) {
            return false;
        }
        String state = result[0];
        return "STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state);
    }
    
    private boolean await(CountDownLatch latch) {
        
        try {
            return latch.await(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            // The interrupt flag is restored so the seeker thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    // ===================================================================
    //
    // Renderer, services and actions
    //
    // ===================================================================
    
    private IUpnpService getUpnpService() {
        
        // initializePlayer's service is preferred, and the activity's service is used only while
        // none has been set.
        return (_upnpService != null) ? _upnpService : SharedApiActivity.getUPnPService();
    }
    
    private ControlPoint getControlPoint() {
        
        IUpnpService svc = getUpnpService();
        return (svc == null) ? null : svc.getControlPoint();
    }
    
    /**
     * The device of the active media player, null when the local player (or none) is active.
     */
    private Device getRenderer() {
        
        DeviceViewModel dvm = SharedApiActivity.getActiveMediaPlayer();
        // With the local player active, this returns null, so every remote action fails as "no
        // renderer".
        if (dvm == null || SharedApiActivity.isLocalPlayer(dvm)) {
            return null;
        }
        return dvm.getDevice();
    }
    
    /**
     * The renderer's service of the given type; with report set, a missing one reaches onFail.
     */
    private Service getService(String type, boolean report) {
        
        Device device = getRenderer();
        if (device == null) {
            _log.warn("No active renderer...");
            if (report) {
                fail(getString(R.string.msg_remote_no_renderer));
            }
            return null;
        }
        // A device without that service gives null, which is returned to the caller after the
        // optional report.
        Service svc = device.findService(new UDAServiceType(type));
        if (svc == null) {
            _log.warn(String.format("Renderer has no %s service...", type));
            if (report) {
                fail(getString(R.string.msg_remote_no_service, type));
            }
        }
        return svc;
    }
    
    private boolean execute(ActionCallback callback) {
        
        // Commands use this form, so failures reach onFail. The seeker and the silent queries use
        // the two-argument form with report false.
        return execute(callback, true);
    }
    
    /**
     * Runs the action through the control point; false when there is no control point (reported
     * to onFail when report is set) or the call threw.
     */
    private boolean execute(ActionCallback callback, boolean report) {
        
        ControlPoint cp = getControlPoint();
        if (cp == null) {
            _log.error("No control point, upnp service is missing...");
            if (report) {
                fail(getString(R.string.msg_no_service));
            }
            return false;
        }
        try {
            // The control point runs the action asynchronously, so true only means it was handed
            // over; the callback's methods run later on another thread.
            cp.execute(callback);
            return true;
        }
        catch (Exception ex) {
            _log.error("Action failed to run: " + ex.getMessage(), ex);
            if (report) {
                fail(failMessage(callback.getClass().getSimpleName(), ex.getMessage()));
            }
            return false;
        }
    }
    
    private String failMessage(String action, String defaultMsg) {
        
        // A null message from the control point becomes an empty string in the formatted text.
        return getString(R.string.msg_remote_action_failed, action, StringUtils.defaultString(defaultMsg));
    }
    
    private void fail(String action, String defaultMsg) {
        
        String msg = failMessage(action, defaultMsg);
        _log.error(msg);
        fail(msg);
    }
    
    /**
     * Hands the message to onFail on the main thread.
     */
    private void fail(final String msg) {
        
        // The token -1 means this message is never dropped as stale.
        runOnMain(-1, new Runnable() {
            
            @Override
            public void run() {
                
                if (_msEventListener != null) {
                    _msEventListener.onFail(msg);
                }
            }
        });
    }
    
    private void volumeResult(final int volume, final String reason) {
        
        // Volume results also use -1, so they are never dropped when the track changes.
        runOnMain(-1, new Runnable() {
            
            @Override
            public void run() {
                
                if (_msEventListener != null) {
                    _msEventListener.onVolumeUpdate(volume, reason);
                }
            }
        });
    }
    
    private void muteResult(final int result, final String reason) {
        
        runOnMain(-1, new Runnable() {
            
            @Override
            public void run() {
                
                if (_msEventListener != null) {
                    _msEventListener.onMuteResult(result, reason);
                }
            }
        });
    }
    
    /**
     * Posts r to the main thread. With a token other than -1, r is dropped when a newer track
     * has been asked for by the time it runs. False when the service is gone.
     */
    private boolean runOnMain(final int token, final Runnable r) {
        
        // A null handler means the service is gone; the runnable is not run and false is returned.
        android.os.Handler h = _baseHandler;
        if (h == null) {
            return false;
        }
        return h.post(new Runnable() {
            
            @Override
            public void run() {
                
                // The token is compared when the runnable runs on the main thread, not when it is
                // posted, so a track started in between still makes it stale.
                if (token != -1 && token != _playToken.get()) {
                    _log.info("Dropping the answer for an older track...");
                    return;
                }
                r.run();
            }
        });
    }
    
    /**
     * A minimal DIDL-Lite document describing the item, for SetAVTransportURI.
     */
    static String toDidlLite(ContentViewModel cvm) {
        
        String upnpClass = cvm.ClassName;
        // A class name that does not start with "object." is replaced, checking audio first, then
        // image, then video, and using the generic item class otherwise.
        if (upnpClass == null || !upnpClass.startsWith("object.")) {
            if (cvm.isAudioItemOrDerivative()) {
                upnpClass = "object.item.audioItem.musicTrack";
            }
            else if (cvm.isImageItemOrDerivative()) {
                upnpClass = "object.item.imageItem.photo";
            }
            else if (cvm.isVideoItemOrDerivative()) {
                upnpClass = "object.item.videoItem";
            }
            else {
                upnpClass = "object.item";
            }
        }
        // A blank MIME type becomes the wildcard "*" in protocolInfo.
        String mime = StringUtils.isBlank(cvm.MimeType_2) ? "*" : cvm.MimeType_2;
        
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
        sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        sb.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        // The item is written with a fixed parentID of -1 and restricted set to 1.
        sb.append("<item id=\"").append(xml(cvm.Id)).append("\" parentID=\"-1\" restricted=\"1\">");
        sb.append("<dc:title>").append(xml(cvm.Title)).append("</dc:title>");
        // The subtitle goes out as dc:creator and is left out when blank, as the artwork URI is
        // below.
        if (StringUtils.isNotBlank(cvm.Subtitle)) {
            sb.append("<dc:creator>").append(xml(cvm.Subtitle)).append("</dc:creator>");
        }
        sb.append("<upnp:class>").append(xml(upnpClass)).append("</upnp:class>");
        if (StringUtils.isNotBlank(cvm.ArtworkUri)) {
            sb.append("<upnp:albumArtURI>").append(xml(cvm.ArtworkUri)).append("</upnp:albumArtURI>");
        }
        // For example, the MIME type audio/mpeg gives protocolInfo "http-get:*:audio/mpeg:*".
        sb.append("<res protocolInfo=\"http-get:*:").append(xml(mime)).append(":*\">");
        // The URI is escaped too, because an ampersand in a query string would otherwise make the
        // document invalid XML.
        sb.append(xml(cvm.ResourceUri)).append("</res>");
        sb.append("</item></DIDL-Lite>");
        return sb.toString();
    }
    
    private static String xml(String s) {
        
        // A null field becomes an empty string, so the element is still written but with no text.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the five characters with predefined XML entities are replaced; every other
            // character is copied as is.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
