package com.calvaria.android.mediahouselib;

/**
 * Where the movie info of an item came from. The key is stored in the movie table's
 * provider_type column (an integer), so keys must not change once rows exist.
 */
public enum MovieInfoProvider {
    MediaServer(0),     // built from the media server item itself, no online info
    Tmdb(1);            // fetched from the online movie database
    
    private int _key;
    
    MovieInfoProvider(int key) {
        
        _key = key;
    }
    
    public int getKey() {
        
        return _key;
    }
    
    /**
     * Reverse of getKey. An unknown key gives MediaServer.
     */
    public static MovieInfoProvider fromKey(int key) {
        
        for (MovieInfoProvider provider : values()) {
            if (provider._key == key) {
                return provider;
            }
        }
        return MediaServer;
    }
}
