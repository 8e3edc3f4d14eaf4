/*
 * Static checks that compare Build.VERSION.SDK_INT with platform version codes, so callers can
 * branch before using a newer API. Each check is true on the named level and on every later one.
 */
package com.calvaria.android.mediahouselib;

import android.os.Build;

/**
 * Platform level checks against the running API level.
 */
public final class Constants {
    
    /**
     * The private constructor keeps this holder of static checks from being instantiated.
     */
    private Constants() {
    }
    
    public static boolean isGingerbreadOrHigher() {
        // 2.3, API 9
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    public static boolean isHoneycombOrHigher() {
        // 3.0, API 11
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    public static boolean isJellyBeanOrHigher() {
        // 4.1, API 16
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    
    public static boolean isLollypopOrHigher() {
        // 5.0, API 21
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
