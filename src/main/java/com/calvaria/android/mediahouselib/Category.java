/*
 * Enumerates the fixed content categories, each pairing a constant identifier string, returned by
 * getKey, with a display name, returned by getValue.
 */
package com.calvaria.android.mediahouselib;

public enum Category {
    FAVORITES("8642F761-C820-49E7-8384-47FCF3DB88B7", "Favorites"), // First element, zero index
    MUSIC("3B90F872-7009-4013-B4A0-29E5D6A96AA2", "Music"),
    MOVIE("03979805-807C-4B8F-B3E6-1E23CBD62133", "Movie"),
    MOVIESOURCE("14AD711F-2437-4ADA-B69E-AB12B657436B", "MovieSource");
    
    private String _key;
    private String _value;
    
    Category(String key, String value) {
        
        _key = key;
        _value = value;
    }
    
    public String getKey() {
        
        return _key;
    }
    
    public String getValue() {
        
        return _value;
    }
}
