/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.message.header;

/**
 * Search target "ssdp:all": every device answers (the target of ControlPoint.search()).
 */
public class STAllHeader extends UpnpHeader<String> {

    public STAllHeader() {
        setValue("ssdp:all");
    }

    @Override
    public String getString() {
        return getValue();
    }
}
