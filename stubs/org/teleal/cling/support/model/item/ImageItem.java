/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Person;
import org.teleal.cling.support.model.Res;

import java.util.List;

/**
 * object.item.imageItem
 */
public class ImageItem extends Item {

    public static final Class CLASS = new Class("object.item.imageItem");

    public ImageItem() {
        setClazz(CLASS);
    }

    public ImageItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
    }

    protected ImageItem(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        super(id, parentID, title, creator, clazz, resources);
    }

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public ImageItem setDescription(String description) {
        replaceFirstProperty(new Property.DC.DESCRIPTION(description));
        return this;
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public ImageItem setDate(String date) {
        replaceFirstProperty(new Property.DC.DATE(date));
        return this;
    }

    public String getRating() {
        return getFirstPropertyValue(Property.UPNP.RATING.class);
    }

    public Person[] getPublishers() {
        List<Person> list = getPropertyValues(Property.DC.PUBLISHER.class);
        return list.toArray(new Person[0]);
    }

    public String getRights() {
        return getFirstPropertyValue(Property.DC.RIGHTS.class);
    }
}
