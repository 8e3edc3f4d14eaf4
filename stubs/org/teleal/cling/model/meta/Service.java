/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service of a device: its type, its id, the names of its actions, and (in this stand-in) the
 * executor that carries out its actions in-process.
 */
public abstract class Service<D extends Device, S extends Service> {

    private final ServiceType serviceType;
    private final ServiceId serviceId;
    private final Map<String, Action<S>> actions = new LinkedHashMap<>();
    private final ActionExecutor executor;
    private D device;

    @SuppressWarnings("unchecked")
    protected Service(ServiceType serviceType, ServiceId serviceId, ActionExecutor executor, String... actionNames) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.executor = executor;
        for (String name : actionNames) {
            Action<S> action = new Action<>(name);
            action.setService((S) this);
            actions.put(name, action);
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public boolean hasActions() {
        return !actions.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public Action<S>[] getActions() {
        return actions.values().toArray(new Action[0]);
    }

    /**
     * @return the action, or null when the service has no action of that name.
     */
    public Action<S> getAction(String name) {
        return actions.get(name);
    }

    public D getDevice() {
        return device;
    }

    void setDevice(D device) {
        this.device = device;
    }

    /** Stand-in only: where ActionCallback.run() sends an invocation of this service. */
    public ActionExecutor getExecutor() {
        return executor;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") ServiceId: " + serviceId;
    }
}
