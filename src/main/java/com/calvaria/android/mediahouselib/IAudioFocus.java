package com.calvaria.android.mediahouselib;

/**
 * Receives the audio focus changes AudioFocusHelper gets from the AudioManager. The values are
 * the AudioManager.AUDIOFOCUS_* constants.
 */
public interface IAudioFocus {
    
    void onAudioFocusChange(int focusChange);
}
