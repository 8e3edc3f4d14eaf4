/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * "urn:&lt;namespace&gt;:serviceId:&lt;id&gt;"; equal when namespace and id are equal.
 */
public class ServiceId {

    private final String namespace;
    private final String id;

    /**
     * No check of namespace or id is made here; Cling's constructor throws
     * IllegalArgumentException when either holds characters its patterns reject.
     */
    public ServiceId(String namespace, String id) {
        this.namespace = namespace;
        this.id = id;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getId() {
        return id;
    }

    public static ServiceId valueOf(String s) throws InvalidValueException {
        String[] parts = s == null ? new String[0] : s.trim().split(":");
        if (parts.length != 4 || !"urn".equals(parts[0]) || !"serviceId".equals(parts[2])) {
            throw new InvalidValueException("Can't parse service ID string: " + s);
        }
        return UDAServiceId.DEFAULT_NAMESPACE.equals(parts[1])
                ? new UDAServiceId(parts[3]) : new ServiceId(parts[1], parts[3]);
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":serviceId:" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceId)) return false;
        ServiceId that = (ServiceId) o;
        return namespace.equals(that.namespace) && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + id.hashCode();
    }
}
