/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

/**
 * Identifies a device by its UDN.
 */
public class DeviceIdentity {

    private final UDN udn;
    private final Integer maxAgeSeconds;

    public DeviceIdentity(UDN udn) {
        this(udn, 1800);
    }

    public DeviceIdentity(UDN udn, Integer maxAgeSeconds) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public UDN getUdn() {
        return udn;
    }

    public Integer getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceIdentity && udn.equals(((DeviceIdentity) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}
