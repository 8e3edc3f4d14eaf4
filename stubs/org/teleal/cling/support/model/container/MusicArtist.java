/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.container;

import java.net.URI;
import java.util.List;

/**
 * object.container.person.musicArtist
 */
public class MusicArtist extends PersonContainer {

    public static final Class CLASS = new Class("object.container.person.musicArtist");

    public MusicArtist() {
        setClazz(CLASS);
    }

    public MusicArtist(String id, String parentID, String title, String creator, Integer childCount) {
        super(id, parentID, title, creator, CLASS, childCount);
    }

    public String[] getGenres() {
        List<String> list = getPropertyValues(Property.UPNP.GENRE.class);
        return list.toArray(new String[0]);
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public URI getArtistDiscographyURI() {
        return getFirstPropertyValue(Property.UPNP.ARTIST_DISCO_URI.class);
    }
}
