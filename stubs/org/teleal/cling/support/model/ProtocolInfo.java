/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

/**
 * "&lt;protocol&gt;:&lt;network&gt;:&lt;contentFormat&gt;:&lt;additionalInfo&gt;", e.g. "http-get:*:audio/mpeg:*".
 */
public class ProtocolInfo {

    public static final String WILDCARD = "*";

    private final Protocol protocol;
    private final String network;
    private final String contentFormat;
    private final String additionalInfo;

    public ProtocolInfo(String s) throws IllegalArgumentException {
        if (s == null) throw new IllegalArgumentException("Protocol info is null");
        String[] parts = s.trim().split(":", 4);
        if (parts.length != 4) throw new IllegalArgumentException("Can't parse protocol info string: " + s);
        this.protocol = Protocol.value(parts[0]);
        this.network = parts[1];
        this.contentFormat = parts[2];
        this.additionalInfo = parts[3];
    }

    public ProtocolInfo(MimeType contentFormatMimeType) {
        this(Protocol.HTTP_GET, WILDCARD, contentFormatMimeType.toString(), WILDCARD);
    }

    public ProtocolInfo(Protocol protocol, String network, String contentFormat, String additionalInfo) {
        this.protocol = protocol;
        this.network = network;
        this.contentFormat = contentFormat;
        this.additionalInfo = additionalInfo;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getNetwork() {
        return network;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    /** @return the content format as a MIME type, or null when it is not one. */
    public MimeType getContentFormatMimeType() {
        try {
            return MimeType.valueOf(contentFormat);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolInfo && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
    }
}
