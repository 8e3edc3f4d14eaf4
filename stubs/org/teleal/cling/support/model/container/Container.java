/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * object.container: a DIDL object that holds others; childCount tells how many.
 */
public class Container extends DIDLObject {

    public static final Class CLASS = new Class("object.container");

    protected Integer childCount;
    protected boolean searchable;
    protected List<Container> containers = new ArrayList<>();
    protected List<Item> items = new ArrayList<>();

    public Container() {
        setClazz(CLASS);
    }

    public Container(String id, String parentID, String title, String creator, Class clazz, Integer childCount) {
        setId(id);
        setParentID(parentID);
        setTitle(title);
        setCreator(creator);
        setClazz(clazz);
        this.childCount = childCount;
    }

    public Container(String id, Container parent, String title, String creator, Class clazz, Integer childCount) {
        this(id, parent.getId(), title, creator, clazz, childCount);
    }

    public Integer getChildCount() {
        return childCount;
    }

    public Container setChildCount(Integer childCount) {
        this.childCount = childCount;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public Container setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public List<Container> getContainers() {
        return containers;
    }

    /**
     * Gives null when no child container has been added, unlike Cling, which takes element 0 of
     * the list and so throws IndexOutOfBoundsException when it is empty.
     */
    public Container getFirstContainer() {
        return containers.isEmpty() ? null : containers.get(0);
    }

    public Container addContainer(Container container) {
        containers.add(container);
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    public Container addItem(Item item) {
        items.add(item);
        return this;
    }
}
