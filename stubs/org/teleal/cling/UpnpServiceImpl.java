/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.controlpoint.ControlPointImpl;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryImpl;
import org.teleal.cling.registry.RegistryListener;

/**
 * Builds the registry (with the given listeners) and a control point on it.
 */
public class UpnpServiceImpl implements UpnpService {

    private final Registry registry;
    private final ControlPoint controlPoint;

    public UpnpServiceImpl(RegistryListener... registryListeners) {
        registry = new RegistryImpl();
        for (RegistryListener l : registryListeners) {
            registry.addListener(l);
        }
        controlPoint = new ControlPointImpl(registry);
    }

    public Registry getRegistry() {
        return registry;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void shutdown() {
        registry.shutdown();
    }
}
