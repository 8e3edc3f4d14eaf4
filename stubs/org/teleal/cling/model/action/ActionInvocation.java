/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call of an action: its input values, then its output values or its failure.
 */
public class ActionInvocation<S extends Service> {

    private final Action<S> action;
    private final Map<String, ActionArgumentValue<S>> input = new LinkedHashMap<>();
    private final Map<String, ActionArgumentValue<S>> output = new LinkedHashMap<>();
    private ActionException failure;

    public ActionInvocation(Action<S> action) {
        if (action == null) throw new IllegalArgumentException("Action can not be null");
        this.action = action;
    }

    public Action<S> getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public ActionArgumentValue<S>[] getInput() {
        return input.values().toArray(new ActionArgumentValue[0]);
    }

    public ActionArgumentValue<S> getInput(String argumentName) {
        return input.get(argumentName);
    }

    public Map<String, ActionArgumentValue<S>> getInputMap() {
        return Collections.unmodifiableMap(input);
    }

    /**
     * Any name is accepted and the value is stored as given, unlike the real library, which looks
     * the name up among the action's declared input arguments and rejects an unknown one.
     */
    public void setInput(String argumentName, Object value) {
        input.put(argumentName, new ActionArgumentValue<S>(argumentName, value));
    }

    @SuppressWarnings("unchecked")
    public ActionArgumentValue<S>[] getOutput() {
        return output.values().toArray(new ActionArgumentValue[0]);
    }

    public ActionArgumentValue<S> getOutput(String argumentName) {
        return output.get(argumentName);
    }

    public Map<String, ActionArgumentValue<S>> getOutputMap() {
        return Collections.unmodifiableMap(output);
    }

    public void setOutput(String argumentName, Object value) {
        output.put(argumentName, new ActionArgumentValue<S>(argumentName, value));
    }

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + action;
    }
}
