/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;

import java.util.Collection;

/**
 * The known devices and the listeners told about them.
 */
public interface Registry {

    void addListener(RegistryListener listener);

    void removeListener(RegistryListener listener);

    Collection<RegistryListener> getListeners();

    /** Adds a discovered device (remoteDeviceAdded), or refreshes a known one (remoteDeviceUpdated). */
    void addDevice(RemoteDevice device);

    void addDevice(LocalDevice device);

    boolean removeDevice(RemoteDevice device);

    boolean removeDevice(LocalDevice device);

    boolean removeDevice(UDN udn);

    void removeAllRemoteDevices();

    void removeAllLocalDevices();

    Device getDevice(UDN udn, boolean rootOnly);

    RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly);

    LocalDevice getLocalDevice(UDN udn, boolean rootOnly);

    Collection<Device> getDevices();

    Collection<RemoteDevice> getRemoteDevices();

    Collection<LocalDevice> getLocalDevices();

    Collection<Device> getDevices(DeviceType deviceType);

    Collection<Device> getDevices(ServiceType serviceType);

    /** Stops registry maintenance until resume(); devices and listeners stay as they are. */
    void pause();

    void resume();

    boolean isPaused();

    void shutdown();
}
