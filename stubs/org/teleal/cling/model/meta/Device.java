/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * A root device with its services (no embedded devices in this stand-in). Two devices are equal
 * when their identities (UDNs) are equal.
 */
public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {

    private final DI identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon[] icons;
    private final S[] services;

    @SuppressWarnings("unchecked")
    protected Device(DI identity, DeviceType type, DeviceDetails details, Icon[] icons, S[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icons = icons == null ? new Icon[0] : icons;
        this.services = services;
        for (S service : services) {
            service.setDevice(this);
        }
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    public boolean hasIcons() {
        return icons.length > 0;
    }

    public S[] getServices() {
        return services;
    }

    public boolean hasServices() {
        return services.length > 0;
    }

    /**
     * Only this device's own services are searched, since the stub has no embedded devices; the
     * real library also searches embedded devices.
     */
    public S findService(ServiceId serviceId) {
        for (S service : services) {
            if (service.getServiceId().equals(serviceId)) return service;
        }
        return null;
    }

    public S findService(ServiceType serviceType) {
        for (S service : services) {
            if (service.getServiceType().implementsVersion(serviceType)) return service;
        }
        return null;
    }

    public List<S> findServices(ServiceType serviceType) {
        List<S> found = new ArrayList<>();
        for (S service : services) {
            if (serviceType == null || service.getServiceType().implementsVersion(serviceType)) found.add(service);
        }
        return found;
    }

    /**
     * Always true in this stub, where the real library answers by whether a parent device is set.
     */
    public boolean isRoot() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public D getRoot() {
        return (D) this;
    }

    public D getParentDevice() {
        return null;
    }

    /** Every service is known from the start, so a stand-in device is always fully hydrated. */
    public boolean isFullyHydrated() {
        return true;
    }

    public String getDisplayString() {
        String model = details.getModelDetails() == null ? null : details.getModelDetails().getModelName();
        return model == null || model.equals(details.getFriendlyName())
                ? details.getFriendlyName() : details.getFriendlyName() + " (" + model + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && identity.equals(((Device) o).identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Identity: " + identity + ", Type: " + type;
    }
}
