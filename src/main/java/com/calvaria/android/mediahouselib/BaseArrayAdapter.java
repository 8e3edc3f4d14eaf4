package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * What the list adapters share: reading all items back, adding a list at once, and showing an
 * image from a URI through the image loader with a default resource for an empty URI or a failed
 * load.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    private final Logger _log = Logger.getLogger(BaseArrayAdapter.class.getSimpleName());

    /**
     * Display options per default resource, built on first use.
     */
    private final SparseArray<DisplayImageOptions> _options = new SparseArray<DisplayImageOptions>();

    public BaseArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * A copy of the items in adapter order; changing it does not change the adapter.
     */
    public List<T> getAll() {
        final int count = getCount();
        List<T> items = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            items.add(getItem(i));
        }
        return items;
    }

    /**
     * Appends all items of the list, with one change notification. A null list adds nothing.
     */
    public void addAlls(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        addAll(items);
    }

    /**
     * Loads the image at uri into imageView. The default resource shows for an empty URI or a
     * failed load; ContentViewModel.NO_DEFAULT_RESOURCE means there is none. The padding and
     * tint a default icon may have left on a recycled row are removed first.
     */
    protected void displayImage(String uri, ImageView imageView, int defaultResource) {
        if (imageView == null) {
            return;
        }
        imageView.setPadding(0, 0, 0, 0);
        imageView.clearColorFilter();

        final boolean hasDefault = defaultResource != ContentViewModel.NO_DEFAULT_RESOURCE && defaultResource != 0;
        final ImageLoader il = MediaHubApplication.getImageLoaderInstance(getContext());
        if (il == null) {
            _log.warn("No image loader, showing the default image for: " + uri);
            if (hasDefault) {
                imageView.setImageResource(defaultResource);
            }
            return;
        }
        il.displayImage(uri, imageView, getOptions(hasDefault ? defaultResource : 0));
    }

    private DisplayImageOptions getOptions(int defaultResource) {
        DisplayImageOptions options = _options.get(defaultResource);
        if (options == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(Prefs.cacheAlbumArt());
            if (defaultResource != 0) {
                builder.showImageForEmptyUri(defaultResource)
                        .showImageOnFail(defaultResource);
            }
            options = builder.build();
            _options.put(defaultResource, options);
        }
        return options;
    }
}
