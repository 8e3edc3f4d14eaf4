/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

public enum TransportStatus {

    OK,
    ERROR_OCCURED,
    CUSTOM;

    private String value;

    TransportStatus() {
        this.value = name();
    }

    public String getValue() {
        return value;
    }

    public TransportStatus setValue(String value) {
        this.value = value;
        return this;
    }

    public static TransportStatus valueOrCustomOf(String s) {
        for (TransportStatus t : values()) {
            if (t != CUSTOM && t.name().equals(s)) return t;
        }
        return CUSTOM.setValue(s);
    }
}
