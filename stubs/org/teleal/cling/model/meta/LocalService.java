/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

/**
 * A service of a device hosted by this process.
 */
public class LocalService extends Service<LocalDevice, LocalService> {

    public LocalService(ServiceType serviceType, ServiceId serviceId, ActionExecutor executor, String... actionNames) {
        super(serviceType, serviceId, executor, actionNames);
    }
}
