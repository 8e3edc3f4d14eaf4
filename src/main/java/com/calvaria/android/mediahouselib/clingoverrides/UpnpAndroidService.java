/*
 * Hosts the UPnP stack and hands it to bound clients. onCreate first takes a Wi-Fi multicast lock,
 * then builds the stack and the binder, and onDestroy shuts the stack down before it releases the
 * lock. The binder reads _upnpService on each call, so once the service is destroyed, clients get
 * null for the stack. The active server and player are not stored here; each call reads the
 * application-wide values from SharedApiActivity.
 */
package com.calvaria.android.mediahouselib.clingoverrides;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.apache.log4j.Logger;
import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/*
 * Android service hosting the UPnP stack. The stack lives from onCreate to onDestroy, every bind
 * gets the same binder.
 */
public class UpnpAndroidService extends Service {

    private final Logger _log = Logger.getLogger(UpnpAndroidService.class.getSimpleName());

    private UpnpService _upnpService;
    private UpnpServiceBinder _binder;
    private WifiManager.MulticastLock _multicastLock;

    @Override
    public void onCreate() {
        _log.info("onCreate...");
        super.onCreate();

        // SSDP discovery needs multicast packets, which Wi-Fi drops unless a lock is held.
        acquireMulticastLock();

        _upnpService = new UpnpServiceImpl();
        _binder = new UpnpServiceBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        _log.info("onBind...");
        return _binder;
    }

    /**
     * The stack is shut down here, the binder then answers null for the stack, registry and
     * control point.
     */
    @Override
    public void onDestroy() {
        _log.info("UPnP service is getting destroyed, shut down the stack...");
        if (_upnpService != null) {
            try {
                _upnpService.shutdown();
            } catch (Exception e) {
                _log.error("Failure in UPnP shutdown " + e.getMessage(), e);
            }
            // Cleared even when shutdown threw, so the binder's getters return null from now on
            // and a repeated onDestroy skips shutdown.
            _upnpService = null;
        }
        releaseMulticastLock();
        super.onDestroy();
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                _multicastLock = wifi.createMulticastLock(UpnpAndroidService.class.getSimpleName());
                // Not reference counted, so a single release frees the lock however often acquire
                // ran.
                _multicastLock.setReferenceCounted(false);
                _multicastLock.acquire();
            }
        } catch (Exception e) {
            _log.warn("No multicast lock: " + e.getMessage());
            // The failure is only logged, so onCreate still builds the stack, just without a
            // multicast lock.
            _multicastLock = null;
        }
    }

    private void releaseMulticastLock() {
        try {
            // Only a held lock is released; the field is cleared afterwards in every case.
            if (_multicastLock != null && _multicastLock.isHeld()) {
                _multicastLock.release();
            }
        } catch (Exception e) {
            _log.warn("Multicast lock release failed: " + e.getMessage());
        }
        _multicastLock = null;
    }

    /**
     * The binder clients test with instanceof IUpnpService. The active devices are the ones
     * SharedApiActivity keeps for the whole application.
     */
    protected class UpnpServiceBinder extends Binder implements IUpnpService {

        @Override
        public UpnpService get() {
            return _upnpService;
        }

        @Override
        public Registry getRegistry() {
            // The field is read once into a local, so an onDestroy that clears it between the null
            // test and the call cannot cause a NullPointerException.
            UpnpService svc = _upnpService;
            return (svc == null) ? null : svc.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            UpnpService svc = _upnpService;
            return (svc == null) ? null : svc.getControlPoint();
        }

        @Override
        public DeviceViewModel getActiveMediaServer() {
            return SharedApiActivity.getActiveMediaServer();
        }

        @Override
        public DeviceViewModel getActiveMediaPlayer() {
            return SharedApiActivity.getActiveMediaPlayer();
        }
    }
}
