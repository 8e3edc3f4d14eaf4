/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.Person;
import org.teleal.cling.support.model.PersonWithRole;

import java.net.URI;
import java.util.List;

/**
 * object.container.album.musicAlbum
 */
public class MusicAlbum extends Album {

    public static final Class CLASS = new Class("object.container.album.musicAlbum");

    public MusicAlbum() {
        setClazz(CLASS);
    }

    public MusicAlbum(String id, String parentID, String title, String creator, Integer childCount) {
        super(id, parentID, title, creator, CLASS, childCount);
    }

    public PersonWithRole[] getArtists() {
        List<PersonWithRole> list = getPropertyValues(Property.UPNP.ARTIST.class);
        return list.toArray(new PersonWithRole[0]);
    }

    public PersonWithRole getFirstArtist() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    public MusicAlbum setArtists(PersonWithRole[] artists) {
        removeProperties(Property.UPNP.ARTIST.class);
        for (PersonWithRole a : artists) addProperty(new Property.UPNP.ARTIST(a));
        return this;
    }

    public String[] getGenres() {
        List<String> list = getPropertyValues(Property.UPNP.GENRE.class);
        return list.toArray(new String[0]);
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public Person[] getProducers() {
        List<Person> list = getPropertyValues(Property.UPNP.PRODUCER.class);
        return list.toArray(new Person[0]);
    }

    public URI[] getAlbumArtURIs() {
        List<URI> list = getPropertyValues(Property.UPNP.ALBUM_ART_URI.class);
        return list.toArray(new URI[0]);
    }

    public URI getFirstAlbumArtURI() {
        return getFirstPropertyValue(Property.UPNP.ALBUM_ART_URI.class);
    }

    public MusicAlbum setAlbumArtURIs(URI[] uris) {
        removeProperties(Property.UPNP.ALBUM_ART_URI.class);
        for (URI u : uris) addProperty(new Property.UPNP.ALBUM_ART_URI(u));
        return this;
    }
}
