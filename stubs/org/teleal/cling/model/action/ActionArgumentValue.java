/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Service;

/**
 * The value of one named input or output argument of an action invocation.
 */
public class ActionArgumentValue<S extends Service> {

    private final String name;
    private final Object value;

    public ActionArgumentValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /** The argument's name (the real library reaches it through getArgument().getName()). */
    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
