/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * The UPnP control error codes of the architecture (service specific codes are plain ints).
 */
public enum ErrorCode {

    INVALID_ACTION(401, "No action by that name at this service"),
    INVALID_ARGS(402, "Not enough IN arguments, too many IN arguments, no IN argument by that name, or wrong type"),
    ACTION_FAILED(501, "Current state of service prevents invoking the action"),
    ARGUMENT_VALUE_INVALID(600, "The argument value is invalid"),
    ARGUMENT_VALUE_OUT_OF_RANGE(601, "An argument value is less than the minimum or more than the maximum value"),
    OPTIONAL_ACTION(602, "The requested action is optional and is not implemented by the device");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static ErrorCode getByCode(int code) {
        for (ErrorCode c : values()) {
            if (c.code == code) return c;
        }
        return null;
    }
}
