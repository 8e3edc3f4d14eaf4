/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Res;

/**
 * object.item.imageItem.photo
 */
public class Photo extends ImageItem {

    public static final Class CLASS = new Class("object.item.imageItem.photo");

    public Photo() {
        setClazz(CLASS);
    }

    public Photo(String id, String parentID, String title, String creator, String album, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
        if (album != null) setAlbum(album);
    }

    public String getAlbum() {
        return getFirstPropertyValue(Property.UPNP.ALBUM.class);
    }

    public Photo setAlbum(String album) {
        replaceFirstProperty(new Property.UPNP.ALBUM(album));
        return this;
    }
}
