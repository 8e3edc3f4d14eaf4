/*
 * Stand-in for the maker's image loader library (not served). Wraps the failure reason of the served
 * com.nostra13.universalimageloader library, which does the real loading.
 */
package com.calvaria.android.imageloader.core.assist;

/**
 * Why an image failed to load: a type and, where known, the cause.
 */
public class FailReason {

    public enum FailType {
        IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN
    }

    private final FailType _type;
    private final Throwable _cause;

    public FailReason(FailType type, Throwable cause) {
        _type = type;
        _cause = cause;
    }

    /** Converts the served library's reason; null gives UNKNOWN without a cause. */
    public static FailReason from(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        if (reason == null || reason.getType() == null) {
            return new FailReason(FailType.UNKNOWN, reason == null ? null : reason.getCause());
        }
        return new FailReason(FailType.valueOf(reason.getType().name()), reason.getCause());
    }

    public FailType getType() {
        return _type;
    }

    public Throwable getCause() {
        return _cause;
    }

    @Override
    public String toString() {
        return _cause == null ? _type.name() : _type.name() + ": " + _cause.getMessage();
    }
}
