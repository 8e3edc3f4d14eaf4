/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.message.header;

/**
 * Search target "upnp:rootdevice": every root device answers.
 */
public class RootDeviceHeader extends UpnpHeader<String> {

    public RootDeviceHeader() {
        setValue("upnp:rootdevice");
    }

    @Override
    public String getString() {
        return getValue();
    }
}
