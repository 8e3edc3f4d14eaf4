/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.common.util;

/**
 * A MIME type "type/subtype" (parameters after ';' are dropped).
 */
public class MimeType {

    public static final String WILDCARD = "*";

    private final String type;
    private final String subtype;

    public MimeType() {
        this(WILDCARD, WILDCARD);
    }

    public MimeType(String type, String subtype) {
        this.type = type == null ? WILDCARD : type;
        this.subtype = subtype == null ? WILDCARD : subtype;
    }

    /**
     * The part after ';' is cut off here, so "text/html; charset=UTF-8" gives type text and
     * subtype html with the charset lost, while the library's MimeType keeps such parameters and
     * hands them out through getParameters.
     */
    public static MimeType valueOf(String s) throws IllegalArgumentException {
        if (s == null) throw new IllegalArgumentException("String value is null");
        String v = s.trim();
        int semi = v.indexOf(';');
        if (semi >= 0) v = v.substring(0, semi).trim();
        if (v.equals(WILDCARD)) return new MimeType();
        int slash = v.indexOf('/');
        if (slash <= 0 || slash == v.length() - 1) throw new IllegalArgumentException("Invalid MIME type: " + s);
        return new MimeType(v.substring(0, slash), v.substring(slash + 1));
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isWildcardType() {
        return WILDCARD.equals(type);
    }

    public boolean isWildcardSubtype() {
        return WILDCARD.equals(subtype);
    }

    public boolean isCompatible(MimeType other) {
        if (other == null) return false;
        if (isWildcardType() || other.isWildcardType()) return true;
        if (!type.equalsIgnoreCase(other.type)) return false;
        return isWildcardSubtype() || other.isWildcardSubtype() || subtype.equalsIgnoreCase(other.subtype);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MimeType)) return false;
        MimeType m = (MimeType) o;
        return type.equalsIgnoreCase(m.type) && subtype.equalsIgnoreCase(m.subtype);
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
