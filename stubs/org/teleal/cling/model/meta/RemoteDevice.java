/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

/**
 * A device found by a search of the control point.
 */
public class RemoteDevice extends Device<DeviceIdentity, RemoteDevice, RemoteService> {

    public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, RemoteService... services) {
        super(identity, type, details, null, services);
    }

    public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons,
                        RemoteService[] services) {
        super(identity, type, details, icons, services);
    }
}
