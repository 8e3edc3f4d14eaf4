package com.calvaria.android.mediahouselib;

/**
 * States of the playback services. Retrieving is the idle state (no player or no track yet),
 * Preparing covers the time between handing a track to the player and its start.
 */
public enum MediaState {
    Retrieving,
    Preparing,
    Playing,
    Paused,
    Stopped
}
