package com.calvaria.android.mediahouselib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.log4j.Logger;

/**
 * Network checks through the ConnectivityManager. UPnP discovery (SSDP multicast) needs a local
 * network, which here means Wi-Fi or Ethernet; a mobile data connection does not count.
 */
public class NetUtil {

    private static final Logger _log = Logger.getLogger(NetUtil.class.getSimpleName());

    /**
     * True when Wi-Fi or Ethernet is connected.
     */
    public static boolean isSSDPEnabledNetwork(Context ctx) {
        boolean result = isConnected(ctx, ConnectivityManager.TYPE_WIFI)
                || isConnected(ctx, ConnectivityManager.TYPE_ETHERNET);
        _log.info("isSSDPEnabledNetwork returns: " + result);
        return result;
    }

    /**
     * True when Wi-Fi is connected.
     */
    public static boolean isOnWifi(Context ctx) {
        boolean result = isConnected(ctx, ConnectivityManager.TYPE_WIFI);
        _log.info("isOnWifi returns: " + result);
        return result;
    }

    /**
     * The active network counts when it is of the type and connected; otherwise the network of
     * that type is asked directly.
     */
    @SuppressWarnings("deprecation")
    private static boolean isConnected(Context ctx, int type) {
        if (ctx == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.getType() == type && active.isConnected()) {
                return true;
            }
            NetworkInfo info = cm.getNetworkInfo(type);
            return info != null && info.isConnected();
        } catch (Exception e) {
            // e.g. a SecurityException without ACCESS_NETWORK_STATE
            _log.error("Failed to read the network state: " + e.getMessage(), e);
            return false;
        }
    }
}
