/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Person;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;

import java.util.List;

/**
 * object.item.videoItem
 */
public class VideoItem extends Item {

    public static final Class CLASS = new Class("object.item.videoItem");

    public VideoItem() {
        setClazz(CLASS);
    }

    public VideoItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
    }

    protected VideoItem(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        super(id, parentID, title, creator, clazz, resources);
    }

    public String[] getGenres() {
        List<String> list = getPropertyValues(Property.UPNP.GENRE.class);
        return list.toArray(new String[0]);
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public VideoItem setDescription(String description) {
        replaceFirstProperty(new Property.DC.DESCRIPTION(description));
        return this;
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public PersonWithRole[] getActors() {
        List<PersonWithRole> list = getPropertyValues(Property.UPNP.ACTOR.class);
        return list.toArray(new PersonWithRole[0]);
    }

    public Person[] getDirectors() {
        List<Person> list = getPropertyValues(Property.UPNP.DIRECTOR.class);
        return list.toArray(new Person[0]);
    }

    public Person getFirstDirector() {
        return getFirstPropertyValue(Property.UPNP.DIRECTOR.class);
    }

    public Person[] getProducers() {
        List<Person> list = getPropertyValues(Property.UPNP.PRODUCER.class);
        return list.toArray(new Person[0]);
    }

    public Person[] getPublishers() {
        List<Person> list = getPropertyValues(Property.DC.PUBLISHER.class);
        return list.toArray(new Person[0]);
    }

    public String getRating() {
        return getFirstPropertyValue(Property.UPNP.RATING.class);
    }

    public String getLanguage() {
        return getFirstPropertyValue(Property.DC.LANGUAGE.class);
    }
}
