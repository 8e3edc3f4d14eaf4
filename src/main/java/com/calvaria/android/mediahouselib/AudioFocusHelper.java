/*
 * Wraps the system AudioManager so a playback service can ask for long-term focus on the music
 * stream and later give it up. The helper passes itself as the focus listener in requestFocus and
 * again in abandonFocus, so both calls must go through the same instance. Each focus change the
 * system reports is logged and passed to the IAudioFocus given at creation, if one was given.
 */
package com.calvaria.android.mediahouselib;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;

import org.apache.log4j.Logger;

/**
 * Asks the AudioManager for the music stream's focus and hands every focus change on to the
 * IAudioFocus given at creation.
 */
@TargetApi(8)
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    
    private final Logger       _log = Logger.getLogger(AudioFocusHelper.class.getSimpleName());
    private final AudioManager _audioManager;
    private final IAudioFocus  _focusListener;
    
    public AudioFocusHelper(Context ctx, IAudioFocus focusListener) {
        
        // getSystemService may return null; requestFocus and abandonFocus then return false
        // without calling the manager.
        _audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        _focusListener = focusListener;
    }
    
    /**
     * Returns true when the focus was granted.
     */
    public boolean requestFocus() {
        
        if (_audioManager == null) {
            _log.warn("No audio manager, focus can't be requested");
            return false;
        }
        // Passing this as the listener is what lets abandonAudioFocus(this) later release this
        // same request.
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        _log.info(String.format("requestFocus result: %d", result));
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    /**
     * Returns true when the focus was given up.
     */
    public boolean abandonFocus() {
        
        if (_audioManager == null) {
            return false;
        }
        int result = _audioManager.abandonAudioFocus(this);
        _log.info(String.format("abandonFocus result: %d", result));
        // Giving up focus reports success with the same AUDIOFOCUS_REQUEST_GRANTED constant that a
        // granted request uses.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        
        _log.info(String.format("onAudioFocusChange: %d", focusChange));
        // A null listener is allowed; focus changes are then only logged.
        if (_focusListener != null) {
            _focusListener.onAudioFocusChange(focusChange);
        }
    }
}
