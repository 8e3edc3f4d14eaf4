/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

/**
 * The protocol part of a protocol info.
 */
public enum Protocol {

    ALL("*"),
    HTTP_GET("http-get"),
    RTSP_RTP_UDP("rtsp-rtp-udp"),
    INTERNAL("internal"),
    IEC61883("iec61883"),
    OTHER("other");

    private final String protocolString;

    Protocol(String protocolString) {
        this.protocolString = protocolString;
    }

    public String getProtocolString() {
        return protocolString;
    }

    @Override
    public String toString() {
        return protocolString;
    }

    public static Protocol value(String s) {
        for (Protocol p : values()) {
            if (p.protocolString.equals(s)) return p;
        }
        return OTHER;
    }
}
