/*
 * Plays audio items on the device through one Android MediaPlayer, controlled by a binder returned
 * from onBind. A play request goes to directPlay, which resets the player, sets the item's URI,
 * asks for audio focus and starts prepareAsync. onPrepared then starts playback and tells the
 * event listener. The player, the base class's media state and the now-playing item are shared by
 * the binder methods, the MediaPlayer callbacks and the audio focus handler. initializePlayer must
 * run before the binder methods do anything, since each one first checks nullMp, and a permanent
 * focus loss releases the player until it is created again.
 */
package com.calvaria.android.mediahouselib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.utils.NetUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementer of the IMusicService services.
 */
public class MusicServiceImpl extends BaseMusicService
	implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnErrorListener, 
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnSeekCompleteListener,
	IAudioFocus {
	
	
	private final Logger _log = Logger.getLogger(MusicServiceImpl.class.getSimpleName());
	
	protected MediaPlayer _mp;	
	protected Binder _binder; 
	protected AudioFocusHelper _adHelper;
	WifiManager.WifiLock _wifiLock;
	/**
	 * Last buffering percentage passed to onBufferingUpdate (0 to 100), read back through
	 * getBufferPercentage.
	 */
	private int _bufferPosition;
	
    /**
     * -17 means no audio session id has been read. Only initEqualizer sets a real id, and
     * openEqualizer and closeEqualizer act only once it differs from -17.
     */
    private int _audioSessionId = -17;
	
		
	@Override
	public void onCreate() {		
		_log.info("onCreate...");
		super.onCreate();  
		// The binder is made once per service. onBind and getMusicServiceImplementor both hand out
		// this same instance.
		if (_binder == null) {
			_binder = new Binder();
		}
	}
	
	/**
	 * 
	 * Internal binder implementation for consumers of the MusicService
	 * 
	 */
    protected class Binder extends BaseMusicService.MusicBinder {
		
    	protected Binder() {
    		super();
    	}
   	 		
    	@Override
    	public void initializePlayer(IUpnpService svc) {
    		// Delegates to the outer initializePlayer, which does nothing when a player already
    		// exists.
    		MusicServiceImpl.this.initializePlayer();
    	}
		
		/**
		 * 
		 * Play a content item
		 * 
		 */
		@Override
	    public void play(ContentViewModel cvm, boolean addAlso, boolean ignoreIsPlaying) {
			// Without a player, or with a null or invalid item, the call does nothing. With
			// addAlso the item is queued. The toast shows only if the item was queued but not
			// played now. For example, addAlso=true while a track plays and ignoreIsPlaying=false
			// gives queued plus toast, while addAlso=true when idle gives queued and played, with
			// no toast.
			if ((!nullMp("play")) && cvm != null && cvm.isValid()) {
	    		boolean bShowToast = false;
	    		if (addAlso) {
	    			bShowToast = true;
	    			super.addToPlaylist(cvm);
	    		}
				
		    	// Note: ignoreIsPlaying will allow a play of a new device
		    	if (ignoreIsPlaying || ! _mp.isPlaying()) {
		    		_log.info("Play is trying to play...");
		    		bShowToast = false;
		    		directPlay(cvm);
		    	}
		    	
				if (bShowToast) {
					Context ctx = getApplicationContext();
		    		UiUtil.showToast(ctx, R.string.msg_addto_playlist);
				}
	    	}			
		}

		/**
		 * 
		 * Toggles between pause and play
		 * 
		 */
		@Override
	    public void pause() {
	    	MediaState state = getMediaState();
	    	_log.info(String.format("In Pause: Current media state is %s", state));
	    	
	    	// With no player yet this only creates one. The user must press again to start sound.
	    	if (nullMp("pause")) {
	    		_log.warn("In pause initializing player...");
				initializePlayer(null);
	    	} else { 
	    		if (!_mp.isPlaying() && getNowPlaying() != null) {
		    		// A stopped MediaPlayer cannot simply start again; it must be prepared again,
		    		// so the whole directPlay path is rerun with ignoreIsPlaying forced true.
		    		if (state.equals(MediaState.Stopped)) {
		    			_log.info("In Pause: Play ...");
		    			play(getNowPlaying(), false, true);
		    		} else {
		    			_log.info("In Pause: Start ...");
	    				// Paused (or not yet started after preparing) resumes in place, keeping
	    				// the current position.
	    				_mp.start();
	    				setMediaState(MediaState.Playing);
	    				if (_msEventListener != null) {
	    					_msEventListener.onMusicPlay(getNowPlaying(), new MediaTrackInfo(_mp));
	    				}
		    		}
	    		} else {
	    			// Stop the playing bastard...
	    			_log.info("In Pause: Pause ...");
	    			_mp.pause();
	   				setMediaState(MediaState.Paused);
	    			if (_msEventListener != null) {
	    				_msEventListener.onMusicPause();
	    			}
	    		}
	    	}
	    }
	
		/**
		 * 
		 * Stop
		 * 
		 */
		@Override
	    public void stop() {
			// Acts only while Playing or Paused, so stop is not issued while preparing or after an
			// earlier stop.
			if (!nullMp("stop") && (_mp.isPlaying() || getMediaState().equals(MediaState.Paused))) {
	    		_log.info("In stop...");
	    		_mp.stop();
				setMediaState(MediaState.Stopped);
				if (_msEventListener != null) {
					_msEventListener.onMusicStop();
				}			
	    	}
		}
		
		/**
		 * 
		 * Forward
		 * 
		 */
		@Override
	    public void skipForward() {
			_log.info("binder skipForwad...");
			
	    	// When skipForwardAndPlay returns false with the player idle, playback is over:
	    	// now-playing is cleared, the listener hears onMusicDone and the notification bar is
	    	// stopped. A false result while still playing only reports the end of the list.
	    	if (!nullMp("skipForward") && getNowPlaying() != null && getNowPlaying().isValid()) {
				boolean bRet = skipForwardAndPlay();
				if (!bRet && !_mp.isPlaying()) {
					clearNowPlaying();
					if (_msEventListener != null) {
						_msEventListener.onMusicDone();
					}
					MusicServiceImpl.this.stopNotificationBar();
				} else if (!bRet && _msEventListener != null) {
					_msEventListener.onEndOfList();
				}
	    	}	    		
		}
		
		/**
		 * 
		 * Back
		 * 
		 */
		@Override
	    public void skipBack() {			
			_log.info("binder skipBack...");
			
	    	if (!nullMp("skipBack") && getNowPlaying() != null && getNowPlaying().isValid()) {
				// Mirrors skipForward, but an idle player at the start only clears now-playing,
				// with no done event and no notification bar change.
				boolean bRet = skipBackwardAndPlay();
				if (!bRet && !_mp.isPlaying()) {
					_log.info("Nothing to do on skipBack...");
					clearNowPlaying();
				} else if (!bRet && _msEventListener != null) {
					_msEventListener.onBeginingOfList();
				}
            }
		}
		
		@Override
		public int getMediaDuration() {
			int iRet=0;
			
			if (! nullMp("getMusicDuration")) {
				MediaState state = getMediaState();
		    	// getDuration is only valid once the player is prepared, so 0 is returned while
		    	// the item is still Retrieving or Preparing.
		    	if (! state.equals(MediaState.Preparing) && ! state.equals(MediaState.Retrieving)) {
		    		iRet = _mp.getDuration();
		    	}
		    }			       
			
			return iRet;
		}
		
		public int getBufferPercentage() {
			return MusicServiceImpl.this._bufferPosition;
		}
							
		@Override
		public void seekTo(int pos) {
			_log.info(String.format("binder seekTo position: %d", pos));
			
			if (! nullMp("getCurrentPosition")) {
				MediaState state = getMediaState();
		    	// Seeks in other states are ignored rather than queued.
		    	if (state.equals(MediaState.Playing) || state.equals(MediaState.Paused)) {
		    		_mp.seekTo(pos);
		    	}
		    }
		}						
								
		@Override
		public int getMaxVolume() {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The stream's maximum index depends on the device, so callers should scale against
            // this value.
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		
		@Override
		public void getVolume() {			
			// Gives no return value; the result reaches the caller only through onVolumeUpdate, so
			// nothing happens without a listener. The raw STREAM_MUSIC index is reported as is.
			if (!nullMp("getVolume") && _msEventListener != null) {
				
				int currVolume, scaledVolume;
				
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        
		        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        scaledVolume = currVolume;
						
		    	_log.info(String.format("In getVolume: Max: %d, Curr: %d, Scaled: %d", maxVolume, currVolume, scaledVolume));
		    	
		    	if (_msEventListener != null) {		    		
		    		_msEventListener.onVolumeUpdate(scaledVolume, "");
		    	}
	    	}
		}
		
		@Override
		public void setVolume(int value) {			
			_log.info(String.format("set remote volume to: %d", value));
			
			if (!nullMp("setVolume")) {
				
				int currVolume, scaledVolume;
				
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        
		        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        scaledVolume = value;
						
		    	_log.info(String.format("In setVolume: Max: %d, Curr: %d, Scaled: %d", maxVolume, currVolume, scaledVolume));
				
				// value is used directly as a STREAM_MUSIC index, so it should lie within 0 and
				// getMaxVolume(). FLAG_SHOW_UI brings up the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, scaledVolume, AudioManager.FLAG_SHOW_UI);		
				// Notify listeners
		    	if (_msEventListener != null) {					
					_msEventListener.onMuteResult(scaledVolume, "");
		    	}
	    	}
		}
				
		@Override
		public void getMute() {			
			if (!nullMp("getMute") && _msEventListener != null) {
				
				int currVolume, scaledVolume;
				
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);		        
		        
		        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        scaledVolume = currVolume;
						
		    	_log.info(String.format("In getMute: Max: %d, Curr: %d, Scaled: %d", maxVolume, currVolume, scaledVolume));
				
				// Reports the current stream index through onMuteResult. A caller can treat 0 as
				// muted.
				_msEventListener.onMuteResult(scaledVolume, "");
	    	}
		}
						
		@Override
		public void setMute(boolean value) {			
			// true sets the stream index to 0, false sets it to 5. The listener then hears twice:
			// onMuteResult from setVolume, then onVolumeUpdate here with the same value.
			int tempValue = (value) ? 0 : 5;
			setVolume(tempValue);
											
			// Notify listeners
			if (_msEventListener != null) {					
				_msEventListener.onVolumeUpdate(tempValue, "");
			}
		}
		
		@Override
		public boolean openEqualizer(Activity act) {
			boolean bRet = false;
			// Needs a player and a session id read by initEqualizer. It returns false, with no
			// activity started, when no installed activity handles the equalizer panel intent.
			if(! nullMp("openEqualizer") && _audioSessionId != -17) {
				_log.warn("open equalizer");
				Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
				intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, _audioSessionId);
				if (isSafeToCall(intent)) {
					act.startActivityForResult(intent, 0);
					bRet = true;
				}
			}
			return bRet;
		}
	}
	
	/**
  	 * Returns the serviceImplementor
  	 */
	@Override
	public IMusicService getMusicServiceImplementor() {
		// Null if asked before onCreate has run.
		return _binder;
	}
		
	@Override
	public void onDestroy() {		
		_log.info("onDestroy...");
		// The player, equalizer session, Wi-Fi lock and audio focus are released before the base
		// class tears down.
		releasePlayer();
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		_log.info("onBind...");
		return _binder;
	}
						
	/**
	 * Creates the media player
	 * 
	 */
	public void initializePlayer() {
		// The guard makes repeated calls harmless. A new player is only created after
		// releasePlayer has set _mp to null.
		if(_mp == null) {
			_log.info("Initialize Player...");
			_mp = new MediaPlayer();
			_mp.setOnPreparedListener(this);
			_mp.setOnErrorListener(this);
			_mp.setOnCompletionListener(this);
			_mp.setOnBufferingUpdateListener(this);
						
			// A partial wake lock keeps the CPU running during playback with the screen off; it
			// requires the WAKE_LOCK permission.
			_mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	        
	        // Must follow player creation, since the session id comes from the new player.
	        initEqualizer();
	        
	       	// The Wi-Fi lock is taken only when the device is on Wi-Fi at this moment. A later
	       	// switch to Wi-Fi is not covered until the player is created again.
	       	if (NetUtil.isOnWifi(getApplicationContext())) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    		_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
	    		_wifiLock.acquire();
	    	}
	       	
	       	// Below Gingerbread _adHelper stays null, and directPlay then plays without requesting
	       	// focus.
	       	if (Constants.isGingerbreadOrHigher()) {
				_adHelper = new AudioFocusHelper(getApplicationContext(), this);
	       	} else {
	       		_adHelper = null;
	       	}	       	
	        // Clear now playing
	        clearNowPlaying();
		} 
	}  
	
	@TargetApi(9)
	private void initEqualizer() {
		if (Constants.isGingerbreadOrHigher()) {
			_log.warn("init equalizer");
			// The session id, with this package's name, is broadcast so equalizer apps can attach
			// effects to this player's output.
			_audioSessionId = _mp.getAudioSessionId();
	        // Announce the audio session to equalizer apps
	        Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
	        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, _audioSessionId);
	        i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.getPackageName());

	        sendBroadcast(i);
		}
		
	}
	
	private void closeEqualizer() {
		// Sends the matching close broadcast for the session opened in initEqualizer. It is called
		// before the player is released.
		if (_audioSessionId != -17) { // session id was set
			_log.warn("close equalizer");
		    Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, _audioSessionId);
		    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());	    
		    this.sendBroadcast(i);
		}
	}
	
	/**
     * Plays the given content
     * @param cvm
     */
    private void directPlay(ContentViewModel cvm) {
    	try { 
			if(_mp == null) {
				return;
			}
			
			// Retrieving marks the stretch where the data source is being set. getMediaDuration
			// and getCurrentTrackInfo avoid touching the player then.
			setMediaState(MediaState.Retrieving);
			
			// reset returns the player to its idle state, the only state in which setDataSource is
			// allowed, whatever the previous track left behind.
			_mp.reset();
			_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				_mp.setDataSource(cvm.ResourceUri);
			} catch (IllegalStateException ise) {
				// this will happen if nextPlaying is called quickly one after another (i.e. SkipForwardAndPlay() called quickly !)
				_log.warn(String.format("direct Play might have been called quickly, try again: %s", ise.getMessage()), ise);
				// One retry after a fresh reset. A second IllegalStateException falls through to
				// the outer catch and is reported as a failure.
				_mp.reset();
				_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				_mp.setDataSource(cvm.ResourceUri);
			}
			
			// Set now playing
			switchNowPlaying(cvm);
			if (_adHelper != null && !_adHelper.requestFocus()) {
				UiUtil.showToast(getApplicationContext(), R.string.msg_device_audio_control_denied);
				return;
			}
			
			
			if (_msEventListener != null) {
				_msEventListener.onPreparePlay(getNowPlaying());
			}
			
			// onPrepared is called when preparation completes, or onError if it fails.
			_mp.prepareAsync();	// Might take awhile, call us back when done
		} catch (Exception e) {
			String msg = String.format("Failed media playing: %s", e.getMessage());
			// Any exception here, including an IOException from setDataSource, is logged and
			// reported to the listener instead of being thrown.
			_log.error(msg, e);
			// The state stays Retrieving, as after a failed remote play
			if (_msEventListener != null) {
				_msEventListener.onFail(msg);
			}
			return;
		}
		// Only the normal path reaches this line. The early returns skip it, so on denied focus
		// the state stays Retrieving and prepareAsync is never called.
		setMediaState(MediaState.Preparing);
    }
    
    /**
     * Release the media player
     */
    private void releasePlayer() {
    	if(_mp != null) {
    		// Stops first if sound is still running, then closes the equalizer session while the
    		// player still exists.
    		if(_mp.isPlaying()) {
    			_mp.stop();
    		}
    		
    		closeEqualizer();
    		
    		_mp.release();
    		// Setting the field to null makes every nullMp guard reject calls until
    		// initializePlayer runs again.
    		_mp = null;
    		setMediaState(MediaState.Retrieving);
    		if (_wifiLock != null) {
    			_wifiLock.release();
    			_wifiLock = null;
    		}
    		if (_adHelper != null) {
    			// Focus is abandoned last, after the player and Wi-Fi lock are gone.
    			_adHelper.abandonFocus();
    		}
    	}
    }
    
    protected void setBufferPosition(int progress) {
    	this._bufferPosition = progress;
    }
    
    /**
     * Returns the info of the current track
     */
    public MediaTrackInfo getCurrentTrackInfo() {
    	// Returns an empty MediaTrackInfo when there is no player or the item is not yet prepared.
    	// Fields are read from the player only in the other states.
    	MediaTrackInfo mtI = new MediaTrackInfo();
    	
    	if (! nullMp("getCurrentTrackInfo")) {
    		MediaState state = getMediaState();
	    	if (! state.equals(MediaState.Preparing) && !state.equals(MediaState.Retrieving)) {
	    		mtI.updateFields(_mp);
	    	}	    	
	    	_log.info(mtI.toString());
	    }
    	
    	return mtI;
    }
    
	/**
	 * Utility function : checks that an activity can handle the intent
	 * 
	 */
	private boolean isSafeToCall(Intent testIntent) {
		PackageManager packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY limits the match to activities in CATEGORY_DEFAULT, the ones an
		// implicit startActivity can launch.
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent,
		PackageManager.MATCH_DEFAULT_ONLY);
		int size = list.size();
		return size > 0;
	}
	
	private boolean nullMp(String fnName) {
		boolean bRet = false;
		// Returns true (player missing) and logs the caller's name, so every guarded method fails
		// quietly instead of throwing.
		if (_mp == null) {
		    _log.warn("Music player needs to be initialized, method: " + fnName);
		    bRet = true;
		}
		
		return bRet;
	}
    
	
	/**
	 * Override methods of the <code>MediaPlayer</code> controlling playing music
	 */
	
	/**
	 * Media Player OnPrepared listener 
	 * Starts playing and notifies the listener
	 */
	@Override
	public void onPrepared(MediaPlayer player) {				
			
		// If now-playing was cleared while preparing, the prepared player is left unstarted. The
		// state is set to Playing before start, so a focus change that arrives at once sees
		// Playing.
		if(getNowPlaying() != null) {
		    	
			setMediaState(MediaState.Playing);
			
	    	player.start();
	    	// Notify updates
	    	if (_msEventListener != null) {
	    		_msEventListener.onMusicPlay(getNowPlaying(), new MediaTrackInfo(player));
	    	}
		}		
	}
	
	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
	    // The player is reset to idle and now-playing cleared, so the next play starts clean.
	    // Returning true tells MediaPlayer the error was handled, so onCompletion is not also
	    // called.
	    _log.error(String.format("MediaPlayer Error, what=%d, extra=%d", what, extra));
		setMediaState(MediaState.Retrieving);
		player.reset();
		clearNowPlaying();
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
	    if (_binder != null) {
            // The binder's onCompletion decides what follows the finished track; the notification
            // bar is then stopped either way.
            _binder.onCompletion();
	    }
	    stopNotificationBar();
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
		setBufferPosition(percent);
		// The value is always stored, but reaching 100 is not logged.
		if (percent < 100) {
			_log.info(String.format("onBufferingUpdate : %d", percent));
		}
	}
	
	@Override
	public void onSeekComplete(MediaPlayer player) {		
		_log.info("onSeekComplete...");
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN: 
        	_log.info("on focus gain...");
        	// A player created here is not started. Playback waits for the next play call. Only a
        	// player that a transient loss paused (its state still reads Playing) starts again.
        	if (_mp == null) initializePlayer();
        	else if (!_mp.isPlaying() && getMediaState().equals(MediaState.Playing)) _mp.start();
            // Restores full volume after a duck. On this branch _mp is never null, since
            // initializePlayer has just created it if it was missing.
            _mp.setVolume(1.0f, 1.0f);
            break;       
        case AudioManager.AUDIOFOCUS_LOSS: 
        	_log.info("on focus loss...");
        	// A permanent loss releases everything, so the next play needs initializePlayer first.
        	this.releasePlayer();
        	break;            
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
        	_log.info("on focus loss transient...");
            // The media state is left as Playing, which lets the gain branch tell this pause apart
            // from a user pause and resume it.
            if (_mp.isPlaying()) _mp.pause();
            break;            
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: 
        	_log.info("on focus loss transient can duck...");
            // Ducks to 10% of full volume; the next focus gain sets it back to 1.0.
            if (_mp.isPlaying()) _mp.setVolume(0.1f, 0.1f);
            break;            
        
        }  
	}
	
}
