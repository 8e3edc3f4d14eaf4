/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Keeps devices by UDN and tells the listeners, synchronously on the calling thread, outside the
 * registry's lock. The stand-in devices never expire, so pause() only stops a maintenance that has
 * nothing to do; it is kept as a flag so callers see their own pause/resume.
 */
public class RegistryImpl implements Registry {

    private static final Logger log = Logger.getLogger(RegistryImpl.class.getName());

    private final List<RegistryListener> listeners = new ArrayList<>();
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<>();
    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<>();
    private boolean paused;

    public synchronized void addListener(RegistryListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<RegistryListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    public void addDevice(RemoteDevice device) {
        boolean known;
        synchronized (this) {
            UDN udn = device.getIdentity().getUdn();
            if (localDevices.containsKey(udn)) {
                log.fine("Ignoring remote announcement of a local device: " + udn);
                return;
            }
            known = remoteDevices.containsKey(udn);
            remoteDevices.put(udn, device);
        }
        for (RegistryListener l : getListeners()) {
            if (known) {
                l.remoteDeviceUpdated(this, device);
            } else {
                // Here discovery-started and added come back to back on the first add of a UDN; in
                // Cling, discovery-started is sent while the device's descriptors are still being
                // fetched, before the device is in the registry.
                l.remoteDeviceDiscoveryStarted(this, device);
                l.remoteDeviceAdded(this, device);
            }
        }
    }

    public void addDevice(LocalDevice device) {
        synchronized (this) {
            UDN udn = device.getIdentity().getUdn();
            if (localDevices.containsKey(udn)) return;
            localDevices.put(udn, device);
        }
        for (RegistryListener l : getListeners()) {
            l.localDeviceAdded(this, device);
        }
    }

    public boolean removeDevice(RemoteDevice device) {
        synchronized (this) {
            if (remoteDevices.remove(device.getIdentity().getUdn()) == null) return false;
        }
        for (RegistryListener l : getListeners()) {
            l.remoteDeviceRemoved(this, device);
        }
        return true;
    }

    public boolean removeDevice(LocalDevice device) {
        synchronized (this) {
            if (localDevices.remove(device.getIdentity().getUdn()) == null) return false;
        }
        for (RegistryListener l : getListeners()) {
            l.localDeviceRemoved(this, device);
        }
        return true;
    }

    public boolean removeDevice(UDN udn) {
        Device device = getDevice(udn, false);
        if (device instanceof LocalDevice) return removeDevice((LocalDevice) device);
        if (device instanceof RemoteDevice) return removeDevice((RemoteDevice) device);
        return false;
    }

    public void removeAllRemoteDevices() {
        for (RemoteDevice d : getRemoteDevices()) {
            removeDevice(d);
        }
    }

    public void removeAllLocalDevices() {
        for (LocalDevice d : getLocalDevices()) {
            removeDevice(d);
        }
    }

    /** The stand-in devices are all root devices, so rootOnly changes nothing. */
    public synchronized Device getDevice(UDN udn, boolean rootOnly) {
        Device d = localDevices.get(udn);
        return d != null ? d : remoteDevices.get(udn);
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly) {
        return remoteDevices.get(udn);
    }

    public synchronized LocalDevice getLocalDevice(UDN udn, boolean rootOnly) {
        return localDevices.get(udn);
    }

    public synchronized Collection<Device> getDevices() {
        List<Device> all = new ArrayList<>();
        all.addAll(localDevices.values());
        all.addAll(remoteDevices.values());
        return all;
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(remoteDevices.values());
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<>(localDevices.values());
    }

    public Collection<Device> getDevices(DeviceType deviceType) {
        List<Device> found = new ArrayList<>();
        for (Device d : getDevices()) {
            if (d.getType().implementsVersion(deviceType)) found.add(d);
        }
        return found;
    }

    public Collection<Device> getDevices(ServiceType serviceType) {
        List<Device> found = new ArrayList<>();
        for (Device d : getDevices()) {
            if (d.findService(serviceType) != null) found.add(d);
        }
        return found;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void shutdown() {
        for (RegistryListener l : getListeners()) {
            l.beforeShutdown(this);
        }
        removeAllRemoteDevices();
        removeAllLocalDevices();
        for (RegistryListener l : getListeners()) {
            l.afterShutdown();
        }
        synchronized (this) {
            listeners.clear();
        }
    }
}
