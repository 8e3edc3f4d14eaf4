/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Unique device name, "uuid:&lt;identifier&gt;".
 */
public class UDN {

    public static final String PREFIX = "uuid:";

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public UDN(UUID uuid) {
        this.identifierString = uuid.toString();
    }

    public String getIdentifierString() {
        return identifierString;
    }

    public boolean isUDA11Compliant() {
        try {
            UUID.fromString(identifierString);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static UDN valueOf(String udnString) {
        return new UDN(udnString.startsWith(PREFIX) ? udnString.substring(PREFIX.length()) : udnString);
    }

    /**
     * A UDN that is the same on every run for the same salt.
     */
    public static UDN uniqueSystemIdentifier(String salt) {
        return new UDN(UUID.nameUUIDFromBytes(salt.getBytes(Charset.forName("UTF-8"))));
    }

    @Override
    public String toString() {
        return PREFIX + identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
