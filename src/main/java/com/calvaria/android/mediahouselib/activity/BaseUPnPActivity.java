package com.calvaria.android.mediahouselib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.clingoverrides.UpnpAndroidService;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * Base activity that binds the UPnP Android service and listens to its registry. Subclasses call
 * onMyCreate() from their onCreate to bind; the binder arrives in onServiceConnected. The same
 * activity is the ServiceConnection for every service its subclasses bind, so unbinding this
 * connection in onDestroy ends all of them.
 */
public class BaseUPnPActivity extends BaseDialogActivity implements ServiceConnection, RegistryListener {

    /**
     * True while the binding made in onMyCreate stands (bindService succeeded and onDestroy has not
     * unbound it yet). Subclasses read it before super.onDestroy() to learn whether this class
     * unbinds the shared connection.
     */
    protected boolean _isBound = false;

    private final Logger _log = Logger.getLogger(BaseUPnPActivity.class.getSimpleName());
    private IUpnpService _upnpService;

    /**
     * Binds the UPnP Android service.
     */
    protected void onMyCreate() {
        _log.info("Binding the UPnP service...");
        _isBound = bindService(new Intent(this, UpnpAndroidService.class), this, Context.BIND_AUTO_CREATE);
        if (!_isBound) {
            _log.error("UPnP service could not be bound");
        }
    }

    @Override
    protected void onDestroy() {
        _log.info("onDestroy, release the UPnP service...");

        if (_upnpService != null) {
            Registry registry = _upnpService.getRegistry();
            if (registry != null) {
                registry.removeListener(this);
            }
            _upnpService = null;
        }

        if (_isBound) {
            try {
                unbindService(this);
            } catch (Exception e) {
                _log.warn("Unbind failed: " + e.getMessage());
            }
            _isBound = false;
        }

        super.onDestroy();
    }

//<editor-fold desc="ServiceConnection">
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof IUpnpService) {
            _log.info("UPnP service connected...");
            _upnpService = (IUpnpService) service;
            SharedApiActivity.setUPnPService(_upnpService);

            Registry registry = _upnpService.getRegistry();
            if (registry != null) {
                // Devices the registry already knows are reported first, then the listener gets
                // every later change.
                for (RemoteDevice device : new ArrayList<RemoteDevice>(registry.getRemoteDevices())) {
                    remoteDeviceAdded(registry, device);
                }
                for (LocalDevice device : new ArrayList<LocalDevice>(registry.getLocalDevices())) {
                    localDeviceAdded(registry, device);
                }
                registry.addListener(this);
            }
        } else {
            _log.warn("onServiceConnected with an unknown binder: "
                    + ((className != null) ? className.getShortClassName() : "null"));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Called when the service process went away; the binding itself stays until onDestroy.
        _log.info("UPnP service disconnected...");
        _upnpService = null;
    }
//</editor-fold>

//<editor-fold desc="UPnP service access">
    /**
     * The bound UPnP service, null until onServiceConnected.
     */
    protected IUpnpService getUPnPService() {
        return _upnpService;
    }

    protected Registry getRegistry() {
        return (_upnpService == null) ? null : _upnpService.getRegistry();
    }

    protected ControlPoint getControlPoint() {
        return (_upnpService == null) ? null : _upnpService.getControlPoint();
    }
//</editor-fold>

//<editor-fold desc="Active devices">
    @Override
    protected DeviceViewModel getActiveMediaServer() {
        return SharedApiActivity.getActiveMediaServer();
    }

    protected void setActiveMediaServer(DeviceViewModel dvm) {
        _log.info("Active media server: " + ((dvm != null) ? dvm.getTitle() : "none"));
        SharedApiActivity.setActiveMediaServer(dvm);
    }

    protected DeviceViewModel getActiveMediaPlayer() {
        return SharedApiActivity.getActiveMediaPlayer();
    }

    protected void setActiveMediaPlayer(DeviceViewModel dvm) {
        _log.info("Active media player: " + ((dvm != null) ? dvm.getTitle() : "none"));
        SharedApiActivity.setActiveMediaPlayer(dvm);
    }

    /**
     * True when the active player is a network renderer, not the local player.
     */
    protected boolean isActivePlayerRemote() {
        return SharedApiActivity.inRemotePlay();
    }

    /**
     * Looks for a media server with this UDN among the devices the registry knows and makes it the
     * active media server. Returns the new active server, or null when none matches (the active
     * server is then left as it was).
     */
    protected DeviceViewModel findMatchAndSetAsActive(String udn) {
        DeviceViewModel match = null;
        Registry registry = getRegistry();
        if (udn == null || registry == null) {
            _log.warn("findMatchAndSetAsActive: no udn or no registry");
            return null;
        }

        List<Device> devices = new ArrayList<Device>(registry.getDevices());
        for (Device device : devices) {
            DeviceViewModel dvm = new DeviceViewModel(device);
            if (udn.equals(dvm.getUdn())
                    && SharedApiActivity.MEDIA_SERVER_TYPE.equalsIgnoreCase(dvm.getDeviceType())) {
                match = dvm;
                break;
            }
        }

        if (match != null) {
            _log.info(String.format("Found media server %s for udn %s", match.getTitle(), udn));
            setActiveMediaServer(match);
        } else {
            _log.info(String.format("No media server online for udn %s", udn));
        }
        return match;
    }
//</editor-fold>

//<editor-fold desc="RegistryListener: empty defaults, MediaDeviceActivity overrides them">
    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        _log.warn("Discovery failed: " + ((ex != null) ? ex.getMessage() : ""));
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }

    @Override
    public void beforeShutdown(Registry registry) {
    }

    @Override
    public void afterShutdown() {
    }
//</editor-fold>
}
