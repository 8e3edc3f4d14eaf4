/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * A service id in the "upnp-org" namespace, e.g. new UDAServiceId("ContentDirectory").
 */
public class UDAServiceId extends ServiceId {

    public static final String DEFAULT_NAMESPACE = "upnp-org";

    public UDAServiceId(String id) {
        super(DEFAULT_NAMESPACE, id);
    }
}
