/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Person;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;

import java.util.List;

/**
 * object.item.audioItem.musicTrack
 */
public class MusicTrack extends AudioItem {

    public static final Class CLASS = new Class("object.item.audioItem.musicTrack");

    public MusicTrack() {
        setClazz(CLASS);
    }

    public MusicTrack(String id, String parentID, String title, String creator, String album, String artist,
                      Res... resources) {
        this(id, parentID, title, creator, album, artist == null ? null : new PersonWithRole(artist), resources);
    }

    public MusicTrack(String id, String parentID, String title, String creator, String album,
                      PersonWithRole artist, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
        if (album != null) setAlbum(album);
        if (artist != null) addProperty(new Property.UPNP.ARTIST(artist));
    }

    public String getAlbum() {
        return getFirstPropertyValue(Property.UPNP.ALBUM.class);
    }

    public MusicTrack setAlbum(String album) {
        replaceFirstProperty(new Property.UPNP.ALBUM(album));
        return this;
    }

    public Integer getOriginalTrackNumber() {
        return getFirstPropertyValue(Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
    }

    public MusicTrack setOriginalTrackNumber(Integer number) {
        replaceFirstProperty(new Property.UPNP.ORIGINAL_TRACK_NUMBER(number));
        return this;
    }

    public PersonWithRole[] getArtists() {
        List<PersonWithRole> list = getPropertyValues(Property.UPNP.ARTIST.class);
        return list.toArray(new PersonWithRole[0]);
    }

    public PersonWithRole getFirstArtist() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    public MusicTrack setArtists(PersonWithRole[] artists) {
        removeProperties(Property.UPNP.ARTIST.class);
        for (PersonWithRole a : artists) addProperty(new Property.UPNP.ARTIST(a));
        return this;
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public MusicTrack setDate(String date) {
        replaceFirstProperty(new Property.DC.DATE(date));
        return this;
    }

    public Person[] getContributors() {
        List<Person> list = getPropertyValues(Property.DC.CONTRIBUTOR.class);
        return list.toArray(new Person[0]);
    }
}
