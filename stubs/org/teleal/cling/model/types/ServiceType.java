/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * "urn:&lt;namespace&gt;:service:&lt;type&gt;:&lt;version&gt;"
 */
public class ServiceType {

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type) {
        this(namespace, type, 1);
    }

    /**
     * No check of namespace or type is made here; Cling's constructor throws
     * IllegalArgumentException when either holds characters its patterns reject.
     */
    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public boolean implementsVersion(ServiceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type)
                && version >= that.version;
    }

    /**
     * A signed version such as -1 parses here, while "1.0" or any sixth part is refused; Cling
     * wants digits for the version and ignores text after them.
     */
    public static ServiceType valueOf(String s) throws InvalidValueException {
        String[] parts = s == null ? new String[0] : s.trim().split(":");
        if (parts.length != 5 || !"urn".equals(parts[0]) || !"service".equals(parts[2])) {
            throw new InvalidValueException("Can't parse service type string: " + s);
        }
        try {
            int version = Integer.parseInt(parts[4]);
            return UDAServiceType.DEFAULT_NAMESPACE.equals(parts[1])
                    ? new UDAServiceType(parts[3], version)
                    : new ServiceType(parts[1], parts[3], version);
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Can't parse service type version: " + s);
        }
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceType)) return false;
        ServiceType that = (ServiceType) o;
        return version == that.version && namespace.equals(that.namespace) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
