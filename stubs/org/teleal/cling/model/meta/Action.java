/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

/**
 * A named action of a service.
 */
public class Action<S extends Service> {

    private final String name;
    private S service;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public S getService() {
        return service;
    }

    void setService(S service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ", " + name + ")";
    }
}
