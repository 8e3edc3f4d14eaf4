/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * "urn:&lt;namespace&gt;:device:&lt;type&gt;:&lt;version&gt;"
 */
public class DeviceType {

    public static final String UNKNOWN = "UNKNOWN";

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type) {
        this(namespace, type, 1);
    }

    /**
     * No check of namespace or type is made here; Cling's constructor throws
     * IllegalArgumentException when either holds characters its patterns reject.
     */
    public DeviceType(String namespace, String type, int version) {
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

    public String getDisplayString() {
        return getType();
    }

    public boolean implementsVersion(DeviceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type)
                && version >= that.version;
    }

    /**
     * A signed version such as -1 parses here, while "1.0" or any sixth part is refused; Cling
     * wants digits for the version and ignores text after them.
     */
    public static DeviceType valueOf(String s) throws InvalidValueException {
        String[] parts = s == null ? new String[0] : s.trim().split(":");
        if (parts.length != 5 || !"urn".equals(parts[0]) || !"device".equals(parts[2])) {
            throw new InvalidValueException("Can't parse device type string: " + s);
        }
        try {
            int version = Integer.parseInt(parts[4]);
            return UDADeviceType.DEFAULT_NAMESPACE.equals(parts[1])
                    ? new UDADeviceType(parts[3], version)
                    : new DeviceType(parts[1], parts[3], version);
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Can't parse device type version: " + s);
        }
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceType)) return false;
        DeviceType that = (DeviceType) o;
        return version == that.version && namespace.equals(that.namespace) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
