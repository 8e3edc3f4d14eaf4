package com.calvaria.android.mediahouselib;

/**
 * Read and change the state of a playback service.
 */
public interface IMediaState {
    
    MediaState getMediaState();
    
    void setMediaState(MediaState value);
}
