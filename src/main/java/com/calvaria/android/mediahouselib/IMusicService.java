package com.calvaria.android.mediahouselib;

import android.app.Activity;

import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.List;

/**
 * The binder interface of the music services (local player and remote renderer). Results and state
 * changes arrive through the listener given to registerEventListener.
 */
public interface IMusicService {
    
    /**
     * Creates the player if needed. The remote service keeps the UPnP service for its control
     * point; the local one ignores it.
     */
    void initializePlayer(IUpnpService svc);
    
    void registerEventListener(IMusicServiceEvents msEvents);
    
    // Play list (queue)
    void setIsDirty(boolean isDirty);
    void clearPlaylist();
    void addToPlaylist(ContentViewModel cvm);
    void removeFromPlaylist(ContentViewModel cvm);
    List<ContentViewModel> getPlayList();
    ContentViewModel getNowPlaying();
    
    // Playback
    void playAll(List<ContentViewModel> cvms, boolean isNew, boolean override);
    void play(ContentViewModel cvm, boolean addAlso, boolean ignoreIsPlaying);
    void pause(); // toggles between pause and play
    void stop();
    void skipForward();
    void skipBack();
    void seekTo(int position); // milliseconds
    void onCompletion();
    int getMediaDuration(); // milliseconds
    
    // Loop and shuffle
    void setLoopOn();
    void setLoopOff();
    void setLoopOne();
    boolean isLoopOn();
    boolean isLoopOff();
    boolean isLoopOne();
    void setShuffle(boolean value);
    boolean inShuffle();
    
    // Volume; getVolume and getMute answer through onVolumeUpdate and onMuteResult
    int getMaxVolume();
    void getVolume();
    void setVolume(int value);
    void getMute();
    void setMute(boolean flag);
    
    MediaState getMediaState();
    boolean isPlaying();
    boolean allowForwardOnRemoteStop();
    boolean openEqualizer(Activity act);
}
