/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.container;

/**
 * object.container.album
 */
public class Album extends Container {

    public static final Class CLASS = new Class("object.container.album");

    public Album() {
        setClazz(CLASS);
    }

    public Album(String id, String parentID, String title, String creator, Integer childCount) {
        super(id, parentID, title, creator, CLASS, childCount);
    }

    protected Album(String id, String parentID, String title, String creator, Class clazz, Integer childCount) {
        super(id, parentID, title, creator, clazz, childCount);
    }

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public Album setDescription(String description) {
        replaceFirstProperty(new Property.DC.DESCRIPTION(description));
        return this;
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public Album setDate(String date) {
        replaceFirstProperty(new Property.DC.DATE(date));
        return this;
    }
}
