/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;

/**
 * An action call: run() carries out the invocation on its service and then calls success or
 * failure. A failure the service reports comes with a "500 Internal Server Error" response, as a
 * SOAP fault would.
 */
public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this(actionInvocation, null);
    }

    protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        this.actionInvocation = actionInvocation;
        this.controlPoint = controlPoint;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public ActionCallback setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        return this;
    }

    public void run() {
        Service service = actionInvocation.getAction().getService();
        ActionExecutor executor = service == null ? null : service.getExecutor();
        // The stub runs every action in-process through the service's executor and reports a
        // missing executor as a failure with no response, where the real library sends a SOAP
        // request over the network for a remote service.
        if (executor == null) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Service can not be reached"));
            failure(actionInvocation, null);
            return;
        }
        try {
            executor.execute(actionInvocation);
        } catch (ActionException ex) {
            actionInvocation.setFailure(ex);
        } catch (RuntimeException ex) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, ex.toString(), ex));
        }
        if (actionInvocation.getFailure() != null) {
            failure(actionInvocation, new UpnpResponse(UpnpResponse.Status.INTERNAL_SERVER_ERROR));
        } else {
            success(actionInvocation);
        }
    }

    protected String createDefaultFailureMessage(ActionInvocation invocation, UpnpResponse operation) {
        StringBuilder msg = new StringBuilder("Error: ");
        ActionException failure = invocation.getFailure();
        if (failure != null) msg.append(failure.getMessage());
        if (operation != null) msg.append(" (HTTP response was: ").append(operation.getResponseDetails()).append(")");
        return msg.toString();
    }

    protected void failure(ActionInvocation invocation, UpnpResponse operation) {
        failure(invocation, operation, createDefaultFailureMessage(invocation, operation));
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public String toString() {
        return "(ActionCallback) " + actionInvocation;
    }
}
