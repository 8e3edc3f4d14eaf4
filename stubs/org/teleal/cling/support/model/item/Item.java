/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;

import java.util.Arrays;

/**
 * object.item: a DIDL object with resources (files, streams).
 */
public class Item extends DIDLObject {

    public static final Class CLASS = new Class("object.item");

    protected String refID;

    public Item() {
        setClazz(CLASS);
    }

    public Item(String id, String parentID, String title, String creator, Class clazz) {
        this(id, parentID, title, creator, clazz, (String) null);
    }

    public Item(String id, String parentID, String title, String creator, Class clazz, String refID) {
        setId(id);
        setParentID(parentID);
        setTitle(title);
        setCreator(creator);
        setClazz(clazz);
        this.refID = refID;
    }

    protected Item(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        this(id, parentID, title, creator, clazz, (String) null);
        if (resources != null) getResources().addAll(Arrays.asList(resources));
    }

    public String getRefID() {
        return refID;
    }

    public Item setRefID(String refID) {
        this.refID = refID;
        return this;
    }
}
