/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

public enum BrowseFlag {

    METADATA("BrowseMetadata"),
    DIRECT_CHILDREN("BrowseDirectChildren");

    private final String protocolString;

    BrowseFlag(String protocolString) {
        this.protocolString = protocolString;
    }

    @Override
    public String toString() {
        return protocolString;
    }

    public static BrowseFlag valueOrNullOf(String s) {
        for (BrowseFlag f : values()) {
            if (f.protocolString.equals(s)) return f;
        }
        return null;
    }
}
