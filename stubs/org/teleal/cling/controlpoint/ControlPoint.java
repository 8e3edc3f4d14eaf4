/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.message.header.UpnpHeader;
import org.teleal.cling.registry.Registry;

import java.util.concurrent.Future;

/**
 * Searches for devices (they arrive through the registry) and runs actions on their services.
 */
public interface ControlPoint {

    Registry getRegistry();

    /** Searches for all devices ("ssdp:all"). */
    void search();

    void search(int mxSeconds);

    void search(UpnpHeader searchType);

    void search(UpnpHeader searchType, int mxSeconds);

    /**
     * Runs the callback: the action is carried out and success or failure is called before this
     * returns (stand-in: synchronously, on the calling thread).
     */
    Future execute(ActionCallback callback);
}
