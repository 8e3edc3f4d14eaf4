/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The common part of DIDL-Lite containers and items: id, parent id, title, creator, class,
 * resources and further properties (dc:* and upnp:* elements). Equal when the ids are equal.
 */
public abstract class DIDLObject {

    /**
     * A metadata element; the nested classes are the elements, typed by their value.
     */
    public abstract static class Property<V> {

        public interface NAMESPACE {
        }

        private V value;
        private final String descriptorName;

        protected Property(V value, String descriptorName) {
            this.value = value;
            this.descriptorName = descriptorName;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        /** @return the element name without prefix, e.g. "albumArtURI". */
        public String getDescriptorName() {
            return descriptorName;
        }

        /** @return the prefixed element name, e.g. "upnp:albumArtURI". */
        public String getQualifiedName() {
            return (this instanceof DC.NAMESPACE ? "dc:" : "upnp:") + descriptorName;
        }

        @Override
        public String toString() {
            return "(" + getClass().getSimpleName() + ") " + value;
        }

        /**
         * Cling's DC set also defines dc:relation, which this stub leaves out.
         */
        public static class DC {

            public interface NAMESPACE extends Property.NAMESPACE {
                String URI = "http://purl.org/dc/elements/1.1/";
            }

            public static class DESCRIPTION extends Property<String> implements NAMESPACE {
                public DESCRIPTION() { this(null); }
                public DESCRIPTION(String value) { super(value, "description"); }
            }

            public static class PUBLISHER extends Property<Person> implements NAMESPACE {
                public PUBLISHER() { this(null); }
                public PUBLISHER(Person value) { super(value, "publisher"); }
            }

            public static class CONTRIBUTOR extends Property<Person> implements NAMESPACE {
                public CONTRIBUTOR() { this(null); }
                public CONTRIBUTOR(Person value) { super(value, "contributor"); }
            }

            /** "YYYY-MM-DD" */
            public static class DATE extends Property<String> implements NAMESPACE {
                public DATE() { this(null); }
                public DATE(String value) { super(value, "date"); }
            }

            public static class LANGUAGE extends Property<String> implements NAMESPACE {
                public LANGUAGE() { this(null); }
                public LANGUAGE(String value) { super(value, "language"); }
            }

            public static class RIGHTS extends Property<String> implements NAMESPACE {
                public RIGHTS() { this(null); }
                public RIGHTS(String value) { super(value, "rights"); }
            }
        }

        /**
         * Cling defines more upnp elements here, such as lyricsURI, storageTotal and channelName.
         * This stub has only the classes below, so code that uses any other element will not
         * compile against it.
         */
        public static class UPNP {

            public interface NAMESPACE extends Property.NAMESPACE {
                String URI = "urn:schemas-upnp-org:metadata-1-0/upnp/";
            }

            public static class ARTIST extends Property<PersonWithRole> implements NAMESPACE {
                public ARTIST() { this(null); }
                public ARTIST(PersonWithRole value) { super(value, "artist"); }
            }

            public static class ACTOR extends Property<PersonWithRole> implements NAMESPACE {
                public ACTOR() { this(null); }
                public ACTOR(PersonWithRole value) { super(value, "actor"); }
            }

            public static class AUTHOR extends Property<PersonWithRole> implements NAMESPACE {
                public AUTHOR() { this(null); }
                public AUTHOR(PersonWithRole value) { super(value, "author"); }
            }

            public static class PRODUCER extends Property<Person> implements NAMESPACE {
                public PRODUCER() { this(null); }
                public PRODUCER(Person value) { super(value, "producer"); }
            }

            public static class DIRECTOR extends Property<Person> implements NAMESPACE {
                public DIRECTOR() { this(null); }
                public DIRECTOR(Person value) { super(value, "director"); }
            }

            public static class GENRE extends Property<String> implements NAMESPACE {
                public GENRE() { this(null); }
                public GENRE(String value) { super(value, "genre"); }
            }

            public static class ALBUM extends Property<String> implements NAMESPACE {
                public ALBUM() { this(null); }
                public ALBUM(String value) { super(value, "album"); }
            }

            public static class PLAYLIST extends Property<String> implements NAMESPACE {
                public PLAYLIST() { this(null); }
                public PLAYLIST(String value) { super(value, "playlist"); }
            }

            public static class RATING extends Property<String> implements NAMESPACE {
                public RATING() { this(null); }
                public RATING(String value) { super(value, "rating"); }
            }

            public static class LONG_DESCRIPTION extends Property<String> implements NAMESPACE {
                public LONG_DESCRIPTION() { this(null); }
                public LONG_DESCRIPTION(String value) { super(value, "longDescription"); }
            }

            public static class ALBUM_ART_URI extends Property<URI> implements NAMESPACE {
                public ALBUM_ART_URI() { this(null); }
                public ALBUM_ART_URI(URI value) { super(value, "albumArtURI"); }
            }

            public static class ARTIST_DISCO_URI extends Property<URI> implements NAMESPACE {
                public ARTIST_DISCO_URI() { this(null); }
                public ARTIST_DISCO_URI(URI value) { super(value, "artistDiscographyURI"); }
            }

            public static class ICON extends Property<URI> implements NAMESPACE {
                public ICON() { this(null); }
                public ICON(URI value) { super(value, "icon"); }
            }

            public static class ORIGINAL_TRACK_NUMBER extends Property<Integer> implements NAMESPACE {
                public ORIGINAL_TRACK_NUMBER() { this(null); }
                public ORIGINAL_TRACK_NUMBER(Integer value) { super(value, "originalTrackNumber"); }
            }

            public static class STORAGE_USED extends Property<Long> implements NAMESPACE {
                public STORAGE_USED() { this(null); }
                public STORAGE_USED(Long value) { super(value, "storageUsed"); }
            }
        }
    }

    /**
     * The upnp:class of an object, e.g. "object.item.audioItem.musicTrack".
     */
    public static class Class {

        private final String value;
        private final String friendlyName;
        private final boolean includeDerived;

        public Class(String value) {
            this(value, null, false);
        }

        public Class(String value, String friendlyName) {
            this(value, friendlyName, false);
        }

        public Class(String value, String friendlyName, boolean includeDerived) {
            this.value = value;
            this.friendlyName = friendlyName;
            this.includeDerived = includeDerived;
        }

        public String getValue() {
            return value;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public boolean isIncludeDerived() {
            return includeDerived;
        }

        /** @return true when this class is the given class or derived from it. */
        public boolean isDerivedFrom(String base) {
            return value != null && (value.equals(base) || value.startsWith(base + "."));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Class && String.valueOf(value).equals(String.valueOf(((Class) o).value));
        }

        @Override
        public int hashCode() {
            return value == null ? 0 : value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Cling's DIDLObject also carries a write status and desc metadata. This stub has neither, so
     * the DIDLParser stub never writes upnp:writeStatus or desc elements.
     */
    protected String id;
    protected String parentID;
    protected String title;
    protected String creator;
    protected boolean restricted = true;
    protected Class clazz;
    protected List<Res> resources = new ArrayList<>();
    protected List<Property> properties = new ArrayList<>();

    protected DIDLObject() {
    }

    protected DIDLObject(String id, String parentID, String title, String creator, boolean restricted,
                         Class clazz, List<Res> resources, List<Property> properties) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.restricted = restricted;
        this.clazz = clazz;
        if (resources != null) this.resources.addAll(resources);
        if (properties != null) this.properties.addAll(properties);
    }

    public String getId() {
        return id;
    }

    public DIDLObject setId(String id) {
        this.id = id;
        return this;
    }

    public String getParentID() {
        return parentID;
    }

    public DIDLObject setParentID(String parentID) {
        this.parentID = parentID;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DIDLObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    public DIDLObject setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public DIDLObject setRestricted(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    public Class getClazz() {
        return clazz;
    }

    public DIDLObject setClazz(Class clazz) {
        this.clazz = clazz;
        return this;
    }

    public List<Res> getResources() {
        return resources;
    }

    public DIDLObject setResources(List<Res> resources) {
        this.resources = resources == null ? new ArrayList<Res>() : resources;
        return this;
    }

    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    public DIDLObject addResource(Res resource) {
        resources.add(resource);
        return this;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public DIDLObject setProperties(List<Property> properties) {
        this.properties = properties == null ? new ArrayList<Property>() : properties;
        return this;
    }

    public DIDLObject addProperty(Property property) {
        if (property != null) properties.add(property);
        return this;
    }

    /** Replaces the first property of the same class, or adds it. */
    public DIDLObject replaceFirstProperty(Property property) {
        if (property == null) return this;
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getClass() == property.getClass()) {
                properties.set(i, property);
                return this;
            }
        }
        properties.add(property);
        return this;
    }

    public DIDLObject replaceProperties(java.lang.Class<? extends Property> propertyClass, Property[] replacement) {
        removeProperties(propertyClass);
        if (replacement != null) {
            for (Property p : replacement) addProperty(p);
        }
        return this;
    }

    public DIDLObject removeProperties(java.lang.Class<? extends Property> propertyClass) {
        for (Iterator<Property> it = properties.iterator(); it.hasNext(); ) {
            if (propertyClass.isInstance(it.next())) it.remove();
        }
        return this;
    }

    public boolean hasProperty(java.lang.Class<? extends Property> propertyClass) {
        for (Property p : properties) {
            if (propertyClass.isInstance(p)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <V> Property<V> getFirstProperty(java.lang.Class<? extends Property<V>> propertyClass) {
        for (Property p : properties) {
            if (propertyClass.isInstance(p)) return (Property<V>) p;
        }
        return null;
    }

    public <V> V getFirstPropertyValue(java.lang.Class<? extends Property<V>> propertyClass) {
        Property<V> p = getFirstProperty(propertyClass);
        return p == null ? null : p.getValue();
    }

    @SuppressWarnings("unchecked")
    public <V> List<V> getPropertyValues(java.lang.Class<? extends Property<V>> propertyClass) {
        List<V> values = new ArrayList<>();
        for (Property p : properties) {
            if (propertyClass.isInstance(p)) values.add((V) p.getValue());
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DIDLObject && id != null && id.equals(((DIDLObject) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + id + " " + title;
    }
}
