/*
 * Stand-in for the maker's image loader library (not served). A thin wrapper: the served
 * com.nostra13.universalimageloader library (1.9.5) does the loading, caching and display.
 */
package com.calvaria.android.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.calvaria.android.imageloader.core.assist.FailReason;
import com.calvaria.android.imageloader.core.listener.ImageLoadingListener;

/**
 * The single image loader of the process. init() sets it up once; a display call before init() sets
 * it up with the defaults for the view's application.
 */
public class ImageLoader {

    private static volatile ImageLoader _instance;

    private final com.nostra13.universalimageloader.core.ImageLoader _loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (_instance == null) {
            synchronized (ImageLoader.class) {
                if (_instance == null) {
                    _instance = new ImageLoader();
                }
            }
        }
        return _instance;
    }

    /** A second call with the loader already set up is ignored, as in the served library. */
    public synchronized void init(ImageLoaderConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("ImageLoader configuration can not be initialized with null");
        }
        _loader.init(configuration.unwrap());
    }

    public boolean isInited() {
        return _loader.isInited();
    }

    public void displayImage(String uri, ImageView imageView) {
        displayImage(uri, imageView, null, null);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options, null);
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        displayImage(uri, imageView, null, listener);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
            ImageLoadingListener listener) {
        ensureInited(imageView);
        _loader.displayImage(fileUri(uri), imageView, options == null ? null : options.unwrap(), wrap(listener));
    }

    public void cancelDisplayTask(ImageView imageView) {
        if (isInited()) {
            _loader.cancelDisplayTask(imageView);
        }
    }

    public void clearMemoryCache() {
        if (isInited()) {
            _loader.clearMemoryCache();
        }
    }

    public void clearDiscCache() {
        if (isInited()) {
            _loader.clearDiskCache();
        }
    }

    /**
     * The stand-in media server's file URIs (file:/path, %-encoded) in the form the served library
     * reads files from (file:// and the plain path).
     */
    private static String fileUri(String uri) {
        if (uri != null && uri.startsWith("file:/") && !uri.startsWith("file://")) {
            return "file://" + android.net.Uri.parse(uri).getPath();
        }
        return uri;
    }

    private void ensureInited(ImageView imageView) {
        if (!isInited() && imageView != null) {
            synchronized (this) {
                if (!isInited()) {
                    init(ImageLoaderConfiguration.createDefault(imageView.getContext()));
                }
            }
        }
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(
            final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                    com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, FailReason.from(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
