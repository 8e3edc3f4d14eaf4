/*
 * Stand-in for the maker's image loader library (not served). A thin wrapper over the configuration of
 * the served com.nostra13.universalimageloader library.
 */
package com.calvaria.android.imageloader.core;

import android.content.Context;

/**
 * Set-up of the loader: caches and threads. createDefault uses the served library's defaults (a disk
 * cache in the application's cache directory).
 */
public final class ImageLoaderConfiguration {

    private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration _config;

    private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
        _config = config;
    }

    public static ImageLoaderConfiguration createDefault(Context context) {
        return new Builder(context).build();
    }

    com.nostra13.universalimageloader.core.ImageLoaderConfiguration unwrap() {
        return _config;
    }

    public static class Builder {

        private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder _builder;

        public Builder(Context context) {
            _builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
                    context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }

        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            _builder.defaultDisplayImageOptions(options.unwrap());
            return this;
        }

        public Builder threadPoolSize(int size) {
            _builder.threadPoolSize(size);
            return this;
        }

        public Builder memoryCacheSize(int bytes) {
            _builder.memoryCacheSize(bytes);
            return this;
        }

        public Builder diskCacheSize(int bytes) {
            _builder.diskCacheSize(bytes);
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(_builder.build());
        }
    }
}
