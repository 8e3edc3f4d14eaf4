package com.calvaria.android.mediahouselib.clingoverrides;

import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.teleal.cling.UpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * What the UPnP Android service hands to its clients: the UPnP stack with its registry and control
 * point, and the media server and player the application has made active.
 */
public interface IUpnpService {

    /**
     * The UPnP stack itself, null once the service has shut it down.
     */
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();

    /**
     * The media server chosen in the device list, or null.
     */
    DeviceViewModel getActiveMediaServer();

    /**
     * The media player chosen in the device list (the local player by default), or null.
     */
    DeviceViewModel getActiveMediaPlayer();
}
