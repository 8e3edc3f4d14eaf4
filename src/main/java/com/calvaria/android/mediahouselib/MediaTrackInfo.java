package com.calvaria.android.mediahouselib;

import android.media.MediaPlayer;

import java.util.Locale;

/**
 * Position and length of the track being played. Both are kept in milliseconds; -1 means unknown.
 * The text forms are "H:MM:SS" (for example 0:03:07), the form UPnP renderers use for RelTime and
 * TrackDuration.
 */
public class MediaTrackInfo {
    
    public static final String UNKNOWN_TIME = "-:--:--";
    
    private int     _currentPosition = -1;
    private long    _duration        = -1;
    private boolean _bailOutSeeker   = false;
    
    /**
     * Unknown position and length; the seeker ignores such an info.
     */
    public MediaTrackInfo() {
        
    }
    
    public MediaTrackInfo(MediaPlayer mp) {
        
        updateFields(mp);
    }
    
    /**
     * @param positionMs position in milliseconds, -1 when unknown
     * @param durationMs length in milliseconds, -1 (or 0) when unknown
     */
    public MediaTrackInfo(long positionMs, long durationMs) {
        
        _currentPosition = (positionMs < 0 || positionMs > Integer.MAX_VALUE) ? -1 : (int) positionMs;
        _duration = durationMs;
    }
    
    /**
     * From the time strings of a renderer, for example ("0:01:05", "0:04:30"). Strings that do not
     * parse (such as "NOT_IMPLEMENTED") give an unknown value.
     */
    public MediaTrackInfo(String relTime, String trackDuration) {
        
        this(toMillis(relTime), toMillis(trackDuration));
    }
    
    /**
     * Reads position and duration from a prepared player.
     */
    public void updateFields(MediaPlayer mp) {
        
        if (mp != null) {
            _currentPosition = mp.getCurrentPosition();
            _duration = mp.getDuration();
        }
    }
    
    /**
     * Position in milliseconds, -1 when unknown.
     */
    public int getCurrentPosition() {
        
        return _currentPosition;
    }
    
    /**
     * Length in milliseconds, 0 when unknown.
     */
    public long getDuration() {
        
        return (_duration > 0) ? _duration : 0;
    }
    
    public long getTimeElapsedInSec() {
        
        return (_currentPosition < 0) ? -1 : _currentPosition / 1000;
    }
    
    /**
     * -1 when the length is unknown.
     */
    public long getTotalTimeInSec() {
        
        return (_duration <= 0) ? -1 : _duration / 1000;
    }
    
    public String getTimeElapsed() {
        
        return toTimeString(getTimeElapsedInSec());
    }
    
    public String getTimeRemaining() {
        
        long total = getTotalTimeInSec();
        long elapsed = getTimeElapsedInSec();
        if (total == -1) {
            return UNKNOWN_TIME;
        }
        if (elapsed < 0) {
            elapsed = 0;
        }
        return toTimeString(Math.max(0, total - elapsed));
    }
    
    /**
     * Set by a service that wants the seeker thread to end after this poll.
     */
    public void setBailOutSeeker(boolean value) {
        
        _bailOutSeeker = value;
    }
    
    public boolean shouldBailOutSeeker() {
        
        return _bailOutSeeker;
    }
    
    /**
     * Seconds as "H:MM:SS"; unknown (negative) seconds give "0:00:00". Example: 3725 gives
     * "1:02:05".
     */
    public static String toTimeString(long seconds) {
        
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, secs);
    }
    
    /**
     * "H:MM:SS", "H:MM:SS.fff", "MM:SS" or plain seconds to milliseconds; -1 when it does not parse.
     */
    public static long toMillis(String time) {
        
        if (time == null) {
            return -1;
        }
        String t = time.trim();
        if (t.length() == 0) {
            return -1;
        }
        // A fraction may be written as F0/F1; only the part before the slash counts
        int slash = t.indexOf('/');
        if (slash >= 0) {
            t = t.substring(0, slash);
        }
        String[] parts = t.split(":");
        if (parts.length > 3) {
            return -1;
        }
        try {
            double total = 0;
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.startsWith("+")) {
                    p = p.substring(1);
                }
                double v = (i == parts.length - 1) ? Double.parseDouble(p) : Long.parseLong(p);
                if (v < 0 || Double.isNaN(v) || Double.isInfinite(v)) {
                    return -1;
                }
                total = total * 60 + v;
            }
            return Math.round(total * 1000);
        }
        catch (NumberFormatException ex) {
            return -1;
        }
    }
    
    @Override
    public String toString() {
        
        return String.format(Locale.ENGLISH, "MediaTrackInfo [position=%d ms, duration=%d ms, elapsed=%s, remaining=%s%s]",
            _currentPosition, _duration, getTimeElapsed(), getTimeRemaining(), _bailOutSeeker ? ", bail out" : "");
    }
}
