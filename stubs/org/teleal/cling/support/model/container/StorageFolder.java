/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model.container;

/**
 * object.container.storageFolder: a folder of a file system.
 */
public class StorageFolder extends Container {

    public static final Class CLASS = new Class("object.container.storageFolder");

    public StorageFolder() {
        setClazz(CLASS);
    }

    public StorageFolder(String id, String parentID, String title, String creator, Integer childCount,
                         Long storageUsed) {
        super(id, parentID, title, creator, CLASS, childCount);
        if (storageUsed != null) setStorageUsed(storageUsed);
    }

    public Long getStorageUsed() {
        return getFirstPropertyValue(Property.UPNP.STORAGE_USED.class);
    }

    public StorageFolder setStorageUsed(Long storageUsed) {
        replaceFirstProperty(new Property.UPNP.STORAGE_USED(storageUsed));
        return this;
    }
}
