/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * A string could not be turned into a typed value.
 */
public class InvalidValueException extends RuntimeException {

    public InvalidValueException(String s) {
        super(s);
    }
}
