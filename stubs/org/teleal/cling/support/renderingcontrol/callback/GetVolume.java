/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Invokes RenderingControl "GetVolume" (channel Master) and hands over the volume.
 */
public abstract class GetVolume extends ActionCallback {

    public GetVolume(Service service) {
        this(new UnsignedIntegerFourBytes(0), service);
    }

    public GetVolume(UnsignedIntegerFourBytes instanceId, Service service) {
        super(new ActionInvocation(service.getAction("GetVolume")));
        getActionInvocation().setInput("InstanceID", instanceId);
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        Object value = invocation.getOutput("CurrentVolume").getValue();
        received(invocation, value instanceof Number ? ((Number) value).intValue()
                : Integer.parseInt(String.valueOf(value).trim()));
    }

    public abstract void received(ActionInvocation actionInvocation, int currentVolume);
}
