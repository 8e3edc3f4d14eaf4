package com.calvaria.android.mediahouselib;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

/**
 * Callbacks of the music services. The services deliver them on the main thread.
 */
public interface IMusicServiceEvents {
    
    void onPreparePlay(ContentViewModel cvm);
    void onMusicPlay(ContentViewModel cvm, MediaTrackInfo mtI);
    void onChangeEventPlay();
    void onMusicPause();
    void onMusicStop();
    /**
     * Nothing is left to play; the now-playing item was cleared.
     */
    void onMusicDone();
    void onEndOfList();
    void onBeginingOfList();
    void onPlaylistSave();
    /**
     * A player action failed; msg is the message to show.
     */
    void onFail(String msg);
    void onSeekProgress(MediaTrackInfo mtI);
    
    void onActiveLoopOne();
    void onActiveLoopForward();
    void onActiveLoopBackward();
    
    /**
     * volume -1 with a non-empty reason is a failure report.
     */
    void onVolumeUpdate(int volume, String reason);
    /**
     * result 0 muted, &gt;0 unmuted, &lt;0 failure (reason says why).
     */
    void onMuteResult(int result, String reason);
}
