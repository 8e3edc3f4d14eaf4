/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model;

/**
 * Runtime checks and "H+:MM:SS" time strings.
 */
public class ModelUtil {

    /** True when android.os.Build can be read, i.e. on an Android runtime (Robolectric included). */
    public static final boolean ANDROID_RUNTIME;

    /** True when android.os.Build.PRODUCT names an emulator image ("sdk", "google_sdk", "sdk_..."). */
    public static final boolean ANDROID_EMULATOR;

    static {
        boolean runtime = false;
        boolean emulator = false;
        try {
            Class<?> build = Class.forName("android.os.Build");
            runtime = build.getField("ID").get(null) != null;
            Object product = build.getField("PRODUCT").get(null);
            if (product instanceof String) {
                String p = (String) product;
                emulator = p.equals("sdk") || p.equals("google_sdk") || p.startsWith("sdk_");
            }
        } catch (Throwable ignored) {
            // not on Android
        }
        ANDROID_RUNTIME = runtime;
        ANDROID_EMULATOR = emulator;
    }

    /**
     * @return seconds as "HH:MM:SS" (hours grow past two digits when needed), e.g. 3725 gives "01:02:05".
     */
    public static String toTimeString(long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * @return the whole seconds of "H+:MM:SS" with an optional fraction (".F+" or ".F0/F1"), which is dropped.
     */
    public static long fromTimeString(String s) {
        if (s == null) throw new IllegalArgumentException("Can't parse time string: null");
        String v = s.trim();
        int dot = v.indexOf('.');
        if (dot >= 0) v = v.substring(0, dot);
        String[] parts = v.split(":");
        if (parts.length != 3) throw new IllegalArgumentException("Can't parse time string: " + s);
        try {
            return Long.parseLong(parts[0].trim()) * 3600 + Long.parseLong(parts[1].trim()) * 60
                    + Long.parseLong(parts[2].trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Can't parse time string: " + s);
        }
    }
}
