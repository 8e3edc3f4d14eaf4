/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.action;

/**
 * Carries out an invocation on the device side: reads its inputs, sets its outputs, or throws.
 */
public interface ActionExecutor {

    void execute(ActionInvocation invocation) throws ActionException;
}
