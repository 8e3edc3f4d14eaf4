/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Invokes RenderingControl "GetMute" (channel Master) and hands over the mute state.
 */
public abstract class GetMute extends ActionCallback {

    public GetMute(Service service) {
        this(new UnsignedIntegerFourBytes(0), service);
    }

    public GetMute(UnsignedIntegerFourBytes instanceId, Service service) {
        super(new ActionInvocation(service.getAction("GetMute")));
        getActionInvocation().setInput("InstanceID", instanceId);
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        Object value = invocation.getOutput("CurrentMute").getValue();
        received(invocation, value instanceof Boolean ? (Boolean) value
                : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public abstract void received(ActionInvocation actionInvocation, boolean currentMute);
}
