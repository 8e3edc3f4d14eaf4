/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The containers and items of one Browse or Search result.
 */
public class DIDLContent {

    public static final String NAMESPACE_URI = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

    protected List<Container> containers = new ArrayList<>();
    protected List<Item> items = new ArrayList<>();

    public DIDLContent addContainer(Container container) {
        containers.add(container);
        return this;
    }

    public DIDLContent addItem(Item item) {
        items.add(item);
        return this;
    }

    /** Adds a Container or an Item; anything else is ignored. */
    public DIDLContent addObject(Object object) {
        if (object instanceof Container) addContainer((Container) object);
        else if (object instanceof Item) addItem((Item) object);
        return this;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(List<Container> containers) {
        this.containers = containers;
    }

    public Container getFirstContainer() {
        return containers.isEmpty() ? null : containers.get(0);
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public long getCount() {
        return containers.size() + items.size();
    }
}
