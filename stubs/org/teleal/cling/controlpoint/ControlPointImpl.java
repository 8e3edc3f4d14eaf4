/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.message.header.UpnpHeader;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.standin.StandInMediaRenderer;
import org.teleal.cling.standin.StandInMediaServer;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

/**
 * Stand-in control point. There is no network: a search "finds" the in-process stand-in devices
 * (a media renderer always, a media server when a folder is configured, see StandInMediaServer)
 * and adds them to the registry on the calling thread. Both are root devices, so they answer
 * every search target the callers use ("ssdp:all", "upnp:rootdevice"); the MX wait is not needed.
 * A repeated search finds the same device objects again, which the registry reports as updated.
 */
public class ControlPointImpl implements ControlPoint {

    private static final Logger log = Logger.getLogger(ControlPointImpl.class.getName());

    private final Registry registry;
    private StandInMediaServer server;
    private StandInMediaRenderer renderer;

    public ControlPointImpl(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void search() {
        search(new STAllHeader(), 3);
    }

    public void search(int mxSeconds) {
        search(new STAllHeader(), mxSeconds);
    }

    public void search(UpnpHeader searchType) {
        search(searchType, 3);
    }

    public void search(UpnpHeader searchType, int mxSeconds) {
        log.fine("Sending search: " + searchType);
        synchronized (this) {
            if (server == null) {
                File folder = StandInMediaServer.configuredFolder();
                if (folder != null) server = new StandInMediaServer(folder);
            }
            if (renderer == null) renderer = new StandInMediaRenderer();
        }
        if (server != null) registry.addDevice(server.getDevice());
        registry.addDevice(renderer.getDevice());
    }

    public Future execute(ActionCallback callback) {
        callback.setControlPoint(this);
        callback.run();
        FutureTask<Object> done = new FutureTask<>(new Runnable() {
            public void run() {
            }
        }, null);
        done.run();
        return done;
    }
}
